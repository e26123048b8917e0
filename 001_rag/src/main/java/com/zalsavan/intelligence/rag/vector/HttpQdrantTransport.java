package com.zalsavan.intelligence.rag.vector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * {@link QdrantTransport} over Qdrant's REST API with OkHttp. Every call is bounded (5 s connect,
 * 15 s in all); a non-success status throws {@link QdrantRequestException}, an I/O failure
 * {@link UncheckedIOException}. The API key goes in the {@code api-key} header, never in messages.
 */
public final class HttpQdrantTransport implements QdrantTransport {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** Shared by every transport, so indexes do not each hold a connection pool and threads. */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(5))
            .readTimeout(Duration.ofSeconds(15))
            .callTimeout(Duration.ofSeconds(15))
            .retryOnConnectionFailure(false)
            .build();

    private final String baseUrl;
    private final String apiKey;

    public HttpQdrantTransport(QdrantTransport.Config config) {
        String url = config.url();
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        apiKey = config.apiKey();
    }

    @Override
    public String exchange(String method, String path, String body) {
        Request.Builder request = new Request.Builder().url(baseUrl + path)
                .method(method, body == null ? null : RequestBody.create(body, JSON));
        if (!apiKey.isBlank()) {
            request.header("api-key", apiKey);
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new QdrantRequestException(response.code(), "Qdrant " + method + " " + path
                        + " failed with HTTP " + response.code() + ": " + text);
            }
            return text;
        } catch (IOException ex) {
            throw new UncheckedIOException("Qdrant " + method + " " + path + " failed: " + ex.getMessage(), ex);
        }
    }
}
