package com.zalsavan.agents.execution;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeUsage;

import java.util.List;
import java.util.Map;

/** Runs an agent's tool actions; owner of the {@link AgentContext} it passes to them. */
public final class AgentToolExecutor {

    private AgentToolExecutor() {
    }

    /** The dispatching agent, put into an action's context map under {@code "agent"}. */
    public interface AgentContext {

        String getAgentId();

        String getAgentName();

        /** The agent's model, the last fallback after the role's and the context's. */
        LLMClient getAgentLLM();

        /** The agent's own knowledge, added to the host's declarations. */
        List<KnowledgeEntry> getAgentKnowledgeEntries();

        /** Knowledge names assigned per action method name; they replace the action's own names. */
        Map<String, List<String>> getAgentActionKnowledge();

        /** Receives what knowledge an action call was given. */
        void reportKnowledgeUsage(String actionName, List<KnowledgeUsage> usage);
    }
}
