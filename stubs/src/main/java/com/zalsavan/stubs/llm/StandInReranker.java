/*
 * Stand-in for a reranker model (a cross-encoder a user installs as a Reranker provider), for tests
 * and the example. It serves only the model "stand-in-reranker" and orders the candidates by how
 * many of the query's words each contains, keeping retrieval order among equals.
 */
package com.zalsavan.stubs.llm;

import com.zalsavan.intelligence.rag.Reranker;
import com.zalsavan.intelligence.rag.RetrievedDocument;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class StandInReranker implements Reranker {

    public static final String MODEL = "stand-in-reranker";

    @Override
    public boolean supports(String model) {
        return MODEL.equals(model);
    }

    @Override
    public List<RetrievedDocument> rerank(Request request) {
        Set<String> query = Terms.of(request.query());
        return request.documents().stream()
                .sorted(Comparator.comparingInt(
                        (RetrievedDocument document) -> Terms.overlap(query, document.content())).reversed())
                .toList();
    }
}
