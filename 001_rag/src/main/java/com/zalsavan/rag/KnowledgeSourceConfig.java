package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One declared knowledge source: the {@link Knowledge} annotation as a value, compared by value.
 * String components are never null; blank means "not set". {@code options} holds the
 * loader-specific {@code key=value} options.
 */
public record KnowledgeSourceConfig(String name, Knowledge.Type type, DocumentFormat format, String path,
                                    String connection, String query, boolean enabled, List<String> include,
                                    List<String> exclude, KnowledgeUnit unit, ChunkContext chunkContext,
                                    String chunkContextModel, String select, Optional<Duration> refresh,
                                    Map<String, String> options) {

    public KnowledgeSourceConfig {
        include = List.copyOf(include);
        exclude = List.copyOf(exclude);
        options = Map.copyOf(options);
    }

    /** A source with no loader options. */
    public KnowledgeSourceConfig(String name, Knowledge.Type type, DocumentFormat format, String path,
                                 String connection, String query, boolean enabled, List<String> include,
                                 List<String> exclude, KnowledgeUnit unit, ChunkContext chunkContext,
                                 String chunkContextModel, String select, Optional<Duration> refresh) {
        this(name, type, format, path, connection, query, enabled, include, exclude, unit, chunkContext,
                chunkContextModel, select, refresh, Map.of());
    }

    /** A copy with {@code path} replaced. */
    public KnowledgeSourceConfig withPath(String path) {
        return new KnowledgeSourceConfig(name, type, format, path, connection, query, enabled, include, exclude,
                unit, chunkContext, chunkContextModel, select, refresh, options);
    }
}
