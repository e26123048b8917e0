package com.zalsavan.intelligence.rag.vector;

import java.util.Objects;

/**
 * One HTTP exchange with Qdrant, the boundary {@link QdrantVectorIndex} drives.
 * {@link HttpQdrantTransport} is the production binding.
 */
public interface QdrantTransport {

    /**
     * Sends {@code method} to {@code path} (relative to the server, query string included) with a
     * JSON {@code body}, or none when it is null, and returns the response body.
     *
     * @throws QdrantRequestException on a non-success status
     */
    String exchange(String method, String path, String body);

    /**
     * The endpoint and collection.
     *
     * @param url        the server base URL, e.g. {@code http://localhost:6333}
     * @param apiKey     the API key (empty means none)
     * @param collection the collection name
     */
    record Config(String url, String apiKey, String collection) {
        public Config {
            url = requireText(url, "url");
            apiKey = apiKey == null ? "" : apiKey;
            collection = requireText(collection, "collection");
        }

        private static String requireText(String value, String name) {
            String checked = Objects.requireNonNull(value, name).strip();
            if (checked.isEmpty()) {
                throw new IllegalArgumentException(name + " must not be blank");
            }
            return checked;
        }
    }
}
