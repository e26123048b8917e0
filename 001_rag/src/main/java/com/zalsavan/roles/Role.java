package com.zalsavan.roles;

import com.zalsavan.llm.LLMClient;

/** A role an agent plays; the concrete class, marked with {@code @RoleSpec}, hosts its knowledge. */
public interface Role {

    /** Who the role is. */
    Identity getIdentity();

    /** The role's own model, or null to use the context's or the agent's. */
    LLMClient getLLM();

    /** A role's identity. */
    interface Identity {

        String getName();
    }
}
