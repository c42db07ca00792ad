package com.weldemex.http;

import java.util.Collections;

import com.google.gson.JsonElement;

import retrofit2.http.GET;
import retrofit2.http.Url;
import rx.Observable;

/**
 * Usage: Example <base URL ending in "/"> <path>. GETs the path and prints the JSON it gets.
 */
public class Example {
    interface Api {
        @GET
        Observable<JsonElement> get(@Url String path);
    }

    public static void main(String[] args) {
        RetrofitClient client = new RetrofitClient.Builder()
                .setBaseUrl(args[0])
                .setHeaders(Collections.singletonMap("X-Client", "example"))
                .setLogging(true)
                .build();
        JsonElement json = client.newRetrofit().create(Api.class).get(args[1]).toBlocking().single();
        System.out.println(json);
    }
}
