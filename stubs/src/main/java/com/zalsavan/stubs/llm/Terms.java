/*
 * Part of the stand-ins for LLM-backed providers (reranker, query expander, tree navigator): the
 * word matching they use in place of a model.
 */
package com.zalsavan.stubs.llm;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class Terms {

    private Terms() {
    }

    /** The distinct lower-case words of {@code text}, in order of first appearance. */
    static Set<String> of(String text) {
        Set<String> terms = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                terms.add(word);
            }
        }
        return terms;
    }

    /** How many of {@code query}'s words occur in {@code text}. */
    static int overlap(Set<String> query, String text) {
        Set<String> words = of(text);
        return (int) query.stream().filter(words::contains).count();
    }
}
