/*
 * Shared singleton reranker that reports no model as supported and returns the request's candidate
 * list unchanged.
 */
package com.zalsavan.intelligence.rag;

import java.util.List;

final class NoOpReranker implements Reranker {

    static final NoOpReranker INSTANCE = new NoOpReranker();

    private NoOpReranker() {
    }

    @Override
    public boolean supports(String model) {
        return false;
    }

    @Override
    public List<RetrievedDocument> rerank(Request request) {
        return request.documents();
    }
}
