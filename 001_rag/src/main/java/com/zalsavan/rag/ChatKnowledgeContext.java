package com.zalsavan.rag;

import java.util.List;

/** Chat knowledge prepared once per session and gathered again for every turn. */
@FunctionalInterface
public interface ChatKnowledgeContext {

    /** The knowledge for one turn; a null context means a default, empty one. */
    Turn forTurn(ChatRetrievalContext context);

    /**
     * DIRECT blocks placed before and after the first SEARCH entry, and one usage row per entry.
     */
    record Turn(List<String> before, List<String> after, List<KnowledgeUsage> usage) {

        public Turn {
            before = List.copyOf(before);
            after = List.copyOf(after);
            usage = List.copyOf(usage);
        }
    }
}
