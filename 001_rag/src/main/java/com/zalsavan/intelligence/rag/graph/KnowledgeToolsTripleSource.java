package com.zalsavan.intelligence.rag.graph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reflective binding to {@code KnowledgeTools.liveTriples()}.
 * {@link #tryLoad()} returns {@code null} when the {@code KnowledgeTools}
 * class is absent, and fails when it is present but its live-triple method
 * is not callable.
 */
final class KnowledgeToolsTripleSource
        implements KnowledgeToolsGraphStore.TripleSource {

    private static final String TOOLS_CLASS = "com.zalsavan.tools.knowledge.KnowledgeTools";
    private static final String LIVE_TRIPLES = "liveTriples";

    private final Method liveTriples;

    private KnowledgeToolsTripleSource(Method liveTriples) {
        this.liveTriples = liveTriples;
    }

    static KnowledgeToolsTripleSource tryLoad() {
        try {
            Class<?> toolsClass = Class.forName(TOOLS_CLASS);
            // getMethod finds only a public, no-argument liveTriples.
            Method liveTriples = toolsClass.getMethod(LIVE_TRIPLES);
            return new KnowledgeToolsTripleSource(liveTriples);
        } catch (ClassNotFoundException e) {
            // An absent class means the optional module is not on the classpath, so this is not an
            // error.
            return null;
        } catch (ReflectiveOperationException e) {
            // The class is present but its public live-triple surface is missing —
            // a real incompatibility, not an absent optional module.
            throw new GraphCapabilityException(
                    "KnowledgeTools.liveTriples is not callable", e);
        }
    }

    @Override
    public List<KnowledgeToolsGraphStore.SpoTriple> snapshot() {
        List<?> raw;
        try {
            // Invoked with a null receiver, so liveTriples is called as a static method;
            // exceptions it throws arrive wrapped in InvocationTargetException and are rethrown
            // below.
            raw = (List<?>) liveTriples.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new GraphCapabilityException("KnowledgeTools.liveTriples failed", e);
        }
        Objects.requireNonNull(raw, "KnowledgeTools.liveTriples returned null");
        List<KnowledgeToolsGraphStore.SpoTriple> triples = new ArrayList<>(raw.size());
        for (Object triple : raw) {
            Objects.requireNonNull(triple, "KnowledgeTools.liveTriples returned a null triple");
            triples.add(toSpo(triple));
        }
        // An immutable copy, so callers never see later changes to the live list.
        return List.copyOf(triples);
    }

    /** Reads the public {@code subject()}/{@code predicate()}/{@code object()} accessors. */
    private static KnowledgeToolsGraphStore.SpoTriple toSpo(Object triple) {
        try {
            // Accessors are looked up on each triple's runtime class, so each triple is resolved
            // by its own type at the cost of one lookup per triple.
            Method subject = triple.getClass().getMethod("subject");
            Method predicate = triple.getClass().getMethod("predicate");
            Method object = triple.getClass().getMethod("object");
            // A non-String accessor result fails the cast, and a null or blank part fails
            // SpoTriple validation; neither is wrapped in GraphCapabilityException.
            return new KnowledgeToolsGraphStore.SpoTriple(
                    (String) subject.invoke(triple),
                    (String) predicate.invoke(triple),
                    (String) object.invoke(triple));
        } catch (ReflectiveOperationException e) {
            throw new GraphCapabilityException(
                    "KnowledgeTools.Triple accessors are not callable", e);
        }
    }
}
