package com.zalsavan.rag;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Host entry to declared knowledge: validation, per-dispatch injection, chat and readiness. */
public interface RetrievalSpi {

    /** Rejects invalid knowledge and search declarations of the class before first dispatch. */
    void validateConfiguration(Class<?> targetClass);

    /** As {@link #validateConfiguration(Class)}, with outer knowledge and the model that will run. */
    void validateConfiguration(Class<?> targetClass, List<KnowledgeEntry> outer, LLMClient llm);

    /** As above; with {@code pathsPerRun} a FILE source without a path is located per run. */
    void validateConfiguration(Class<?> targetClass, List<KnowledgeEntry> outer, LLMClient llm,
                               boolean pathsPerRun);

    /** Checks DIRECT budgets once and returns the per-turn chat knowledge. */
    ChatKnowledgeContext prepareChatKnowledge(Object agent, List<KnowledgeEntry> entries, LLMClient llm);

    /** Injects the action's knowledge into the dispatch context. */
    void enforce(ActionMetadata action, Role role, Map<String, Object> params, Map<String, Object> context);

    /** As above, for any actor. */
    void enforce(ActionMetadata action, Object target, Map<String, Object> params, Map<String, Object> context);

    /** Loads the named sources; returns source name to loaded document count. */
    Map<String, Integer> requireLoaded(Object target, Collection<String> names, Map<String, Object> context);

    /** Checks readiness of every declaration in reach; returns source name to document count. */
    Map<String, Integer> requireReady(Object target, Map<String, Object> context);
}
