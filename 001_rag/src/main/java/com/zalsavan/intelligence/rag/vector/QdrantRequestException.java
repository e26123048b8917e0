package com.zalsavan.intelligence.rag.vector;

/** A Qdrant response with a non-success HTTP status. 404 means the collection or point is absent. */
public final class QdrantRequestException extends RuntimeException {
    private final int statusCode;

    public QdrantRequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }

    public boolean notFound() {
        return statusCode == 404;
    }
}
