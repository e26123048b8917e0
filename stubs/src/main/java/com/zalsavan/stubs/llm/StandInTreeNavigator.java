/*
 * Stand-in for a tree-navigation model (an LLM a user installs as a TreeNavigator provider), for
 * tests and the example. It serves only the model "stand-in-navigator" and opens the child whose
 * title and summary share the most words with the query, or stops when none shares any.
 */
package com.zalsavan.stubs.llm;

import com.zalsavan.intelligence.rag.TreeNavigator;

import java.util.Set;

public final class StandInTreeNavigator implements TreeNavigator {

    public static final String MODEL = "stand-in-navigator";

    @Override
    public boolean supports(String model) {
        return MODEL.equals(model);
    }

    @Override
    public Decision navigate(Request request) {
        Set<String> query = Terms.of(request.query());
        Node best = null;
        int bestOverlap = 0;
        for (Node candidate : request.candidates()) {
            int overlap = Terms.overlap(query, candidate.title() + " " + candidate.summary());
            if (overlap > bestOverlap) {
                best = candidate;
                bestOverlap = overlap;
            }
        }
        return best == null ? Decision.stop() : Decision.descend(best.id());
    }
}
