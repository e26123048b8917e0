package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * One knowledge declaration as a host sees it: the source, how it is read, the token budget of a
 * DIRECT read and the search settings of a SEARCH read.
 *
 * @throws IllegalArgumentException when the parts do not fit together
 */
public record KnowledgeEntry(KnowledgeSourceConfig source, Knowledge.Use use, OptionalInt maxTokens,
                             Optional<RetrievalConfig> search) {

    public KnowledgeEntry {
        if (maxTokens.isPresent() && (use != Knowledge.Use.DIRECT || maxTokens.getAsInt() <= 0)) {
            throw new IllegalArgumentException("Knowledge '" + source.name()
                    + "' sets maxTokens, which needs a positive budget and use DIRECT, not " + use);
        }
        if (search.isPresent() && use != Knowledge.Use.SEARCH) {
            throw new IllegalArgumentException("Knowledge '" + source.name() + "' is read " + use
                    + " and carries search settings, which only a SEARCH read uses");
        }
        if (use != Knowledge.Use.SEARCH
                && (source.type() == Knowledge.Type.GRAPH || source.type() == Knowledge.Type.MEMORY)) {
            throw new IllegalArgumentException("Knowledge '" + source.name() + "' is a " + source.type()
                    + " source, which can only be searched, not read " + use);
        }
    }

    /** The source's name. */
    public String name() {
        return source.name();
    }
}
