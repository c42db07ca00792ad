package com.weldemex.http;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets every entry of the header map on each request. The map is read at each request, not copied.
 */
public class RequestInterceptor implements Interceptor {
    private Map<String, String> mHeaders;

    public RequestInterceptor(Map<String, String> headers) {
        mHeaders = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(requestBuilder.build());
    }
}
