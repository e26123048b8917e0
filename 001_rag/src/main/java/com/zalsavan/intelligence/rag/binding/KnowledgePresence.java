package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.KnowledgePolicy;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeSelection;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Path-presence rules for {@code WHEN_CONFIGURED} knowledge sources.
 */
final class KnowledgePresence {

    /**
     * Static helpers only; never instantiated.
     */
    private KnowledgePresence() {}

    /**
     * Whether a {@code WHEN_CONFIGURED} {@code FILE} source is skipped on this host: its
     * effective path resolves to the same location as the path compiled into the
     * host's {@link Knowledge} declaration.
     */
    static boolean skipped(Class<?> host, KnowledgeSourceConfig source) {
        // Only a WHEN_CONFIGURED FILE source can be skipped, and only when its effective path
        // resolves to the same place as the compiled one. skipped and checked never both hold, and
        // both are false for any other type or policy.
        return whenConfigured(host, source) && !configured(host, source);
    }

    /** The {@code WHEN_CONFIGURED} {@code FILE} source is checked on this host. */
    static boolean checked(Class<?> host, KnowledgeSourceConfig source) {
        return whenConfigured(host, source) && configured(host, source);
    }

    /**
     * Whether the knowledge named {@code name} on {@code host} declares the
     * {@code WHEN_CONFIGURED} presence policy.  Names without a policy report false.
     */
    static boolean whenConfigured(Class<?> host, String name) {
        return KnowledgeDeclarations.policy(host, name)
                .map(policy -> policy.presence() == KnowledgePolicy.Presence.WHEN_CONFIGURED)
                .orElse(false);
    }

    /**
     * Whether a {@code path} binding for {@code name} exists at any declaration level of
     * the host.  A host that is neither an agent nor a role supplies none.
     */
    static boolean pathConfigured(Class<?> host, String name) {
        Objects.requireNonNull(name, "name");
        // A class annotated as both agent and role is passed as both levels.
        Class<?> agent = host.isAnnotationPresent(AgentSpec.class) ? host : null;
        Class<?> role = host.isAnnotationPresent(RoleSpec.class) ? host : null;
        if (agent == null && role == null) {
            return false;
        }
        // One level binding "path" is enough.
        return ClassConfig.levels(agent, role).stream()
                .anyMatch(level -> level.knowledgeMembers(name).contains("path"));
    }

    /**
     * Rejects a {@code WHEN_CONFIGURED} {@code FILE} source that the selection reads
     * {@code DIRECT} into the prompt: a DIRECT source must always load.
     */
    static void requireNotDirect(Class<?> host, KnowledgeSelection selection, String where) {
        // Only DIRECT entries are checked; other uses of a WHEN_CONFIGURED source may still be
        // skipped.
        for (KnowledgeEntry entry : selection.entries(Knowledge.Use.DIRECT)) {
            if (entry.source().type() == Knowledge.Type.FILE && whenConfigured(host, entry.name())) {
                throw new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                        where + " on " + host.getName() + " reads knowledge '" + entry.name()
                        + "' DIRECT, and its policy is WHEN_CONFIGURED; a DIRECT source is"
                        + " prompt text and must load");
            }
        }
    }

    /** Whether the source is a {@code FILE} source whose policy is {@code WHEN_CONFIGURED}. */
    private static boolean whenConfigured(Class<?> host, KnowledgeSourceConfig source) {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(source, "source");
        return source.type() == Knowledge.Type.FILE && whenConfigured(host, source.name());
    }

    /**
     * Whether the source counts as configured.  A source with no {@link Knowledge}
     * declaration on the host, or with no resolvable effective path, is treated as
     * configured; otherwise it is configured when its effective path differs from the
     * compiled one.
     */
    private static boolean configured(Class<?> host, KnowledgeSourceConfig source) {
        Optional<Knowledge> compiled = compiled(host, source.name());
        if (compiled.isEmpty()) {
            // With no compiled declaration there is nothing to compare against, so the source is
            // checked rather than skipped.
            return true;
        }
        // The base may be null; it is passed on as is to KnowledgePaths.resolve.
        Path base = ClassConfig.baseDirectory().orElse(null);
        Optional<Path> effective = resolved(source.path(), base);
        if (effective.isEmpty()) {
            // A blank or unresolvable effective path also counts as configured, so it fails when
            // loaded instead of being skipped quietly.
            return true;
        }
        // Paths are compared after resolution, not as strings.
        Optional<Path> declared = resolved(compiled.get().path(), base);
        // A blank or invalid compiled path never matches, so the source is checked.
        return declared.isEmpty() || !declared.get().equals(effective.get());
    }

    /** The class-level {@link Knowledge} declaration named {@code name}, role first, then agent. */
    private static Optional<Knowledge> compiled(Class<?> host, String name) {
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        AgentSpec agent = host.getAnnotation(AgentSpec.class);
        // Role declarations come first, so on a class with both annotations the role's declaration
        // wins.
        return Stream.concat(
                        role == null ? Stream.empty() : Arrays.stream(role.knowledge()),
                        agent == null ? Stream.empty() : Arrays.stream(agent.knowledge()))
                .filter(knowledge -> knowledge.name().strip().equals(name))
                .findFirst();
    }

    /**
     * Resolves a declared path through {@link KnowledgePaths#resolve}; a blank or
     * invalid path resolves to nothing.
     */
    private static Optional<Path> resolved(String path, Path base) {
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(KnowledgePaths.resolve(path, base));
        } catch (InvalidPathException e) {
            // An invalid path is treated like a blank one.
            return Optional.empty();
        }
    }
}
