package com.zalsavan.annotations;

import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.KnowledgeUnit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One knowledge source a role or agent declares in {@link RoleSpec#knowledge()} or
 * {@link AgentSpec#knowledge()}; a SEARCH source is searched as the host's {@link Search} says.
 * String members are never null; a blank value means "not set". In {@link ActionSpec#knowledge()}
 * a declaration only names a source in the actor's reach: there only {@link #name()},
 * {@link #use()} and {@link #maxTokens()} may be set, and SEARCH, the default, keeps the use the
 * source was declared with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Knowledge {

    /** The source's name, unique within its host; compared stripped. */
    String name();

    Type type() default Type.FILE;

    /** How the source is read. */
    Use use() default Use.SEARCH;

    /** A FILE path (relative to the configured base directory) or a URL; blank FILE path: located per run. */
    String path() default "";

    DocumentFormat format() default DocumentFormat.AUTO;

    /** The name of a connection a DATABASE source uses. */
    String connection() default "";

    /** The query a DATABASE source runs. */
    String query() default "";

    boolean enabled() default true;

    /** Glob patterns of the files a FILE directory includes / excludes. */
    String[] include() default {};

    String[] exclude() default {};

    KnowledgeUnit unit() default KnowledgeUnit.AUTO;

    ChunkContext chunkContext() default ChunkContext.NONE;

    /** The model that writes chunk context when {@link #chunkContext()} is LLM. */
    String chunkContextModel() default "";

    /** A structural path narrowing each document to one part. */
    String select() default "";

    /** The re-read interval as an ISO-8601 duration ({@code PT10M}); blank: never re-read. */
    String refresh() default "";

    /** Loader-specific options, each {@code key=value}. */
    String[] options() default {};

    /** The token budget of a DIRECT read; 0: no budget of its own. */
    int maxTokens() default 0;

    /** At most one policy; none means the default presence. */
    KnowledgePolicy[] policy() default {};

    /** The kind of source. */
    enum Type {
        /** A local file or directory. */
        FILE,
        /** A JDBC query. */
        DATABASE,
        /** An HTTP(S) document. */
        URL,
        /** A graph-store handle, which loads no corpus. */
        GRAPH,
        /** Supplied by the application at runtime; it loads nothing. */
        MEMORY
    }

    /** How a source is read. */
    enum Use {
        /** The whole source goes into the prompt. */
        DIRECT,
        /** Retrieved by query. */
        SEARCH,
        /** One unit per call from a per-target cursor. */
        SEQUENTIAL
    }
}
