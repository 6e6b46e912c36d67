/*
 * Builds GET and form-encoded POST requests on one OkHttpClient configured at construction and
 * turns every outcome into a ResponseWrapper. The public methods taking URL text parse it first
 * and return a wrapper holding an IllegalArgumentException, without any network call, when it is
 * invalid; otherwise builder adds the headers and execute sends the request. Non-2xx statuses, I/O
 * failures and runtime errors all come back as wrappers, so callers test isSuccess instead of
 * catching.
 */
package de.priritor.commons.net;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends HTTP requests with OkHttp and reads their responses whole. Failures are returned, not thrown. One instance
 * may be shared by threads.
 */
public class HTTPWrapper {

    private static final Logger logger = LoggerFactory.getLogger(HTTPWrapper.class);
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final OkHttpClient client;

    public HTTPWrapper() {
        this(DEFAULT_TIMEOUT_SECONDS, DEFAULT_TIMEOUT_SECONDS, HttpLoggingInterceptor.Level.NONE);
    }

    public HTTPWrapper(int connectTimeoutSeconds, int readTimeoutSeconds, @Nullable HttpLoggingInterceptor.Level logLevel) {
        // Request logging goes to this class's logger at info level; the Authorization header
        // value is hidden in those logs, and with the NONE level nothing is logged.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger::info);
        loggingInterceptor.setLevel(logLevel == null ? HttpLoggingInterceptor.Level.NONE : logLevel);
        loggingInterceptor.redactHeader("Authorization");
        // Timeouts are in seconds; the no-argument constructor uses 30 for both connecting and
        // reading.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    @Nonnull
    public ResponseWrapper get(@Nonnull String url) {
        return get(url, Collections.emptyMap());
    }

    @Nonnull
    public ResponseWrapper get(@Nonnull String url, @Nonnull Map<String, String> headers) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return new ResponseWrapper(new IllegalArgumentException("Invalid URL: " + url));
        }
        return get(httpUrl, headers);
    }

    @Nonnull
    public ResponseWrapper get(@Nonnull HttpUrl url, @Nonnull Map<String, String> headers) {
        return execute(builder(url, headers).get().build());
    }

    @Nonnull
    public ResponseWrapper postAsForm(@Nonnull String url, @Nonnull Map<Object, Object> formFields) {
        return postAsForm(url, formFields, Collections.emptyMap());
    }

    /**
     * Posts the fields URL-encoded; fields whose value is {@code null} are left out.
     */
    @Nonnull
    public ResponseWrapper postAsForm(@Nonnull String url, @Nonnull Map<Object, Object> formFields, @Nonnull Map<String, String> headers) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return new ResponseWrapper(new IllegalArgumentException("Invalid URL: " + url));
        }
        FormBody.Builder form = new FormBody.Builder();
        formFields.forEach((name, value) -> {
            if (name != null && value != null) {
                // Keys and values become text through toString, so a field count mapped to the
                // Integer 5 is sent as count=5.
                form.add(name.toString(), value.toString());
            }
        });
        return execute(builder(httpUrl, headers).post(form.build()).build());
    }

    private static Request.Builder builder(HttpUrl url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        headers.forEach((name, value) -> {
            if (value != null) {
                // header replaces any earlier value of the same name, and entries with a null
                // value are skipped rather than sent empty.
                builder.header(name, value);
            }
        });
        return builder;
    }

    private ResponseWrapper execute(Request request) {
        // Try-with-resources closes the response after body.string has read the whole body into
        // memory.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            return new ResponseWrapper(response.code(), body == null ? null : body.string(), response.headers().toMultimap(), response.message());
        } catch (IOException | RuntimeException e) {
            logger.debug("Request to {} failed", request.url(), e);
            return new ResponseWrapper(e);
        }
    }
}
