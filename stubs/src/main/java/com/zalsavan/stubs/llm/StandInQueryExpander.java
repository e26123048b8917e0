/*
 * Stand-in for a query-expansion model (an LLM a user installs as a QueryExpander provider), for
 * tests and the example. It serves only MULTI_QUERY with the model "stand-in-expander" and
 * re-phrases the query from its own words: the words in reverse order, then each word alone.
 */
package com.zalsavan.stubs.llm;

import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.QueryExpander;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInQueryExpander implements QueryExpander {

    public static final String MODEL = "stand-in-expander";

    @Override
    public boolean supports(Search.QueryExpansion mode, String model) {
        return mode == Search.QueryExpansion.MULTI_QUERY && MODEL.equals(model);
    }

    @Override
    public List<String> expand(Request request) {
        List<String> words = new ArrayList<>(Terms.of(request.query()));
        List<String> queries = new ArrayList<>();
        if (words.size() > 1) {
            List<String> reversed = new ArrayList<>(words);
            Collections.reverse(reversed);
            queries.add(String.join(" ", reversed));
            queries.addAll(words);
        }
        return List.copyOf(queries.subList(0, Math.min(queries.size(), request.maxExpansions())));
    }
}
