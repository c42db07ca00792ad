/*
 * Exercises RetrofitClient end to end against a MockWebServer that the JUnit rule starts for each
 * test. Each test configures a RetrofitClient.Builder, and the api helper points it at the server
 * and creates the Api proxy from newRetrofit(). Responses are enqueued before the calls and served
 * in that order, and takeRequest returns the recorded requests in the same order. The tests cover
 * JSON conversion, per-request headers, Observable results, logging, read timeouts, redirects and
 * isolation between separately built instances.
 */
package com.weldemex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.IntStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Rule;
import org.junit.Test;
import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import rx.Observable;

public class RetrofitClientTest {
    interface Api {
        @GET("items")
        Call<List<Item>> items();

        @POST("items")
        Call<List<Item>> add(@Body Item item);

        @GET("items")
        Observable<List<Item>> observe();
    }

    static class Item {
        String name;
    }

    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * The server URL for "/" ends in a slash, so the relative "items" paths in Api resolve under
     * it.
     */
    private Api api(RetrofitClient.Builder builder) {
        return builder.setBaseUrl(server.url("/").toString()).build().newRetrofit().create(Api.class);
    }

    private void enqueue(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    @Test
    public void callParsesJsonAndSendsTheHeaderMapAtEachRequest() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "1");
        Api api = api(new RetrofitClient.Builder().setHeaders(headers));
        enqueue("[{\"name\":\"a\"},{\"name\":\"b\"}]");
        // Response for the POST made below.
        enqueue("[]");
        assertEquals("b", api.items().execute().body().get(1).name);
        assertEquals("1", server.takeRequest().getHeader("X-Token"));

        // The map is changed after the client was built, and the test expects "2" on the next
        // request, so the header map must be read at each request rather than copied.
        headers.put("X-Token", "2");
        Item item = new Item();
        item.name = "c";
        api.add(item).execute();
        RecordedRequest request = server.takeRequest();
        assertEquals("2", request.getHeader("X-Token"));
        assertEquals("{\"name\":\"c\"}", request.getBody().readUtf8());
    }

    @Test
    public void observableEmitsTheBodyAndErrorsOnHttpError() {
        Api api = api(new RetrofitClient.Builder());
        enqueue("[{\"name\":\"a\"}]");
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("a", api.observe().toBlocking().single().get(0).name);
        // The second subscription gets the enqueued 500, which must surface as an HttpException
        // carrying that code rather than as an emitted value.
        assertEquals(500, assertThrows(HttpException.class, () -> api.observe().toBlocking().single()).code());
    }

    @Test
    public void loggingWritesTheBodyOnlyWhenOn() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger("okhttp3.OkHttpClient");
        logger.addHandler(handler);
        try {
            enqueue("[{\"name\":\"off\"}]");
            enqueue("[{\"name\":\"on\"}]");
            api(new RetrofitClient.Builder()).items().execute();
            // StreamHandler buffers its output, so it is flushed before the stream size is read.
            handler.flush();
            assertEquals(0, log.size());
            api(new RetrofitClient.Builder().setLogging(true)).items().execute();
            handler.flush();
            assertTrue(log.toString().contains("[{\"name\":\"on\"}]"));
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    public void slowServerTimesOut() {
        Api api = api(new RetrofitClient.Builder().setReadTimeout(1));
        server.enqueue(new MockResponse().setBody("[]").setHeadersDelay(2, TimeUnit.SECONDS));
        // The test expects the read timeout of 1 to run out before the two-second header delay
        // ends.
        assertThrows(SocketTimeoutException.class, () -> api.items().execute());
    }

    @Test
    public void redirectsAreFollowedOnlyWhenOn() throws Exception {
        MockResponse redirect = new MockResponse().setResponseCode(302).setHeader("Location", "/items");
        server.enqueue(redirect);
        Response<List<Item>> response = api(new RetrofitClient.Builder()).items().execute();
        // Without redirect following, the 302 itself comes back as the response.
        assertEquals(302, response.code());
        assertEquals("/items", response.headers().get("Location"));

        // The same MockResponse is enqueued again, and the following client then requests /items,
        // which is served the second response.
        server.enqueue(redirect);
        enqueue("[{\"name\":\"target\"}]");
        Api following = api(new RetrofitClient.Builder().setFollowRedirects(true));
        assertEquals("target", following.items().execute().body().get(0).name);
    }

    @Test
    public void eachRetrofitKeepsItsOwnBaseUrlAcrossThreadsAndNoBaseUrlThrows() {
        // The converter factory count of one instance is the baseline, and each of 200 instances
        // built in parallel must keep its own base URL and the same count, so no state set by one
        // build may leak into another.
        int factories = new RetrofitClient.Builder().setBaseUrl("http://localhost/").build().newRetrofit().converterFactories().size();
        assertTrue(IntStream.range(0, 200).parallel().allMatch(i -> {
            Retrofit retrofit = new RetrofitClient.Builder().setBaseUrl("http://localhost/" + i + "/").build().newRetrofit();
            return retrofit.baseUrl().toString().endsWith("/" + i + "/") && retrofit.converterFactories().size() == factories;
        }));

        // A client with no base URL set is expected to throw NullPointerException from
        // newRetrofit().
        assertThrows(NullPointerException.class, () -> new RetrofitClient().newRetrofit());
    }
}
