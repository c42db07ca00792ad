/*
 * Builds configured Retrofit instances. Builder collects the settings, and RetrofitClient copies
 * them. Each newRetrofit call reuses one static Retrofit.Builder, created lazily with a Gson
 * converter and an RxJava call adapter. It then sets the base URL and a fresh OkHttpClient on that
 * builder and builds. All of this runs under a class-wide lock because that builder is shared
 * state.
 */
package com.weldemex.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 使用静态的Retrofit.Builder缓存初始化设置，每次调用RetrofitClient.newRetrofit()获得一个新的Retrofit实例
 */
public class RetrofitClient {
    /**
     * Shared by every RetrofitClient and changed on each newRetrofit call, so it is only touched
     * inside the lock.
     */
    private static Retrofit.Builder retrofitBuilder;
    private String mBaseUrl;
    private boolean isLogging;
    /**
     * The Builder's map is kept by reference, not copied, so later changes to it reach clients
     * built afterwards.
     */
    private Map<String, String> mHeaders;
    private int mReadTimeout;
    private int mWriteTimeout;
    private int mConnectTimeout;
    private boolean mFollowRedirects;
    private boolean mFollowSslRedirects;

    /**
     * Uses Builder defaults: 15-second timeouts, no logging, no redirects, an empty header map and
     * a null base URL.
     */
    public RetrofitClient() {
        this(new Builder());
    }

    RetrofitClient(Builder builder) {
        mBaseUrl = builder.baseUrl;
        isLogging = builder.isLogging;
        mHeaders = builder.headers;
        mReadTimeout = builder.readTimeout;
        mWriteTimeout = builder.writeTimeout;
        mConnectTimeout = builder.connectTimeout;
        mFollowRedirects = builder.followRedirects;
        mFollowSslRedirects = builder.followSslRedirects;
    }

    public Retrofit newRetrofit() {
        // Without the lock, two calls could interleave baseUrl and client on the shared builder
        // and build with another instance's settings.
        synchronized (RetrofitClient.class) {
            if (retrofitBuilder == null) {
                retrofitBuilder = new Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            }
            // A new OkHttpClient is built on every call. Timeouts are read as seconds, so the
            // default 15 becomes 15 s.
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                    .followRedirects(mFollowRedirects)
                    .followSslRedirects(mFollowSslRedirects)
                    .addInterceptor(new RequestInterceptor(this.mHeaders))
                    .readTimeout(mReadTimeout, TimeUnit.SECONDS)
                    .writeTimeout(mWriteTimeout, TimeUnit.SECONDS)
                    .connectTimeout(mConnectTimeout, TimeUnit.SECONDS);

            // 检测是否为打印log信息
            if (isLogging) {
                // 为okhttp注入打印请求体的HttpLoggingInterceptor
                okHttpClientBuilder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY));
            }

            // Overwrites the URL and client left by any earlier call, while the converter and
            // adapter from first creation remain.
            retrofitBuilder
                    .baseUrl(mBaseUrl)
                    .client(okHttpClientBuilder.build());

            return retrofitBuilder.build();
        }
    }

    /**
     * Fluent setters each return this, so settings chain before build.
     */
    public static final class Builder {
        private String baseUrl;
        private Map<String, String> headers;
        // 默认不打开
        private boolean isLogging = false;
        private int readTimeout = 15;
        private int writeTimeout = 15;
        private int connectTimeout = 15;
        private boolean followRedirects = false;
        private boolean followSslRedirects = false;

        public RetrofitClient build() {
            return new RetrofitClient(this);
        }

        public Builder() {
            // Starts empty so RequestInterceptor receives a non-null map unless setHeaders passes
            // null.
            this.headers = new HashMap<>();
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            // Stored by reference, not copied.
            this.headers = headers;
            return this;
        }

        public Builder setLogging(boolean logging) {
            isLogging = logging;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Builder setFollowSslRedirects(boolean followSslRedirects) {
            this.followSslRedirects = followSslRedirects;
            return this;
        }

    }
}
