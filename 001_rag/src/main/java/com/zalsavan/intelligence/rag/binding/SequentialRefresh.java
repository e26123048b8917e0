/*
 * Enforces that an enabled DATABASE source with a refresh is never used SEQUENTIAL, and computes
 * which source names a role binds SEQUENTIAL. The requireNone methods overlay builder sources or
 * agent entries on the declared entries in a name-keyed map of Merged records, then requireNone
 * throws the refusal for the first refusable SEQUENTIAL source; requireNoneInActions applies the
 * same check to the entries each action resolves. sequentialEntries builds the effective view
 * (declared entries, then builder sources as bare SEARCH entries, then reach entries, each
 * skipping sticky names), collects its SEQUENTIAL entries and adds the SEQUENTIAL entries the
 * actions resolve. The strict flag decides whether an IllegalStateException from a broken action
 * propagates or is skipped. Everything is static and stateless.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSelection;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * The rule that an enabled DATABASE source with a {@code refresh} may not be used
 * SEQUENTIAL, checked across builder sources, agent entries and action knowledge, plus
 * the computation of which sources a role binds SEQUENTIAL.
 */
final class SequentialRefresh {

    /**
     * Phrases inserted into the refusal message, either after "sets refresh in" or as the party
     * that "declares it SEQUENTIAL".
     */
    private static final String BUILDER = "a builder source";
    private static final String AGENT = "the agent's knowledge";

    private SequentialRefresh() {}

    /**
     * The builder sources merged over the declared entries: one whose name re-declares a
     * role-declared SEQUENTIAL entry under {@code host} stays sequential, otherwise it
     * replaces the entry.
     */
    static void requireNoneWithBuilderSources(Class<?> host,
            List<KnowledgeEntry> declared, List<KnowledgeSourceConfig> builderSources) {

        // Insertion order keeps declared names in declaration order with builder-only names after
        // them, which decides which violation is reported first.
        Map<String, Merged> merged = new LinkedHashMap<>();
        declared.forEach(entry -> merged.put(entry.name(), declaredView(entry)));
        for (KnowledgeSourceConfig source : builderSources) {
            Merged replaced = merged.get(source.name());
            // A builder source carries no use of its own, so ownSequential is false and it only
            // stays sequential through declaredSequential. Example: "orders" declared SEQUENTIAL
            // in @RoleSpec, builder source "orders" with a refresh, so declaredSequential is true
            // and the rule fails with "sets refresh in a builder source, but <host> declares it
            // SEQUENTIAL".
            merged.put(source.name(), new Merged(source,
                    replaced != null && replaced.declaredSequential()
                            && roleDeclared(host).contains(source.name()),
                    false, BUILDER));
        }
        requireNone(host, merged.values());
    }

    /**
     * The agent's outer entries merged over the declared entries: an outer entry equal to
     * the declared one keeps the declared view, a differing one replaces it.
     */
    static void requireNoneWithAgentEntries(Class<?> host, List<KnowledgeEntry> declared,
            List<KnowledgeEntry> outer) {

        Map<String, KnowledgeEntry> declaredByName = byName(declared);
        Set<String> roleDeclared = roleDeclared(host);
        Map<String, Merged> merged = new LinkedHashMap<>();
        declared.forEach(entry -> merged.put(entry.name(), declaredView(entry)));
        for (KnowledgeEntry entry : outer) {
            KnowledgeEntry own = declaredByName.get(entry.name());
            // For an outer name with no declaration, own is null and equals is false, so the entry
            // goes through the conflict branch with sticky false.
            if (entry.equals(own)) {
                merged.put(entry.name(), declaredView(own));
                continue;
            }
            // A conflicting outer entry (same name, different configuration): the
            // declared SEQUENTIAL use stays when the role declares that name, and the
            // outer entry's own use counts as well.
            boolean sticky = own != null && own.use() == Knowledge.Use.SEQUENTIAL
                    && roleDeclared.contains(entry.name());
            // Either flag triggers the check; requireNone names the host when the declared use is
            // sticky and the agent's knowledge otherwise.
            merged.put(entry.name(), new Merged(entry.source(), sticky,
                    entry.use() == Knowledge.Use.SEQUENTIAL, AGENT));
        }
        requireNone(host, merged.values());
    }

    /**
     * The same rule for each {@code @Action} that declares its own knowledge and is not
     * overridden by {@code actionKnowledge}: the entries the action resolves from the
     * declared and outer entries are checked. An unresolvable selection checks nothing.
     */
    static void requireNoneInActions(Class<?> host, List<KnowledgeEntry> declared,
            List<KnowledgeEntry> outer, Map<String, List<String>> actionKnowledge) {

        Map<String, KnowledgeEntry> declaredByName = byName(declared);
        // Names whose outer entry differs from, or is absent from, the declarations; a refresh on
        // these is attributed to the agent's knowledge rather than searched for in levels.
        Set<String> replaced = new HashSet<>();
        byName(outer).forEach((name, entry) -> {
            if (!entry.equals(declaredByName.get(name))) {
                replaced.add(name);
            }
        });
        // Actions resolve against declared and outer entries together.
        List<KnowledgeEntry> available = new ArrayList<>(declared);
        available.addAll(outer);
        for (ActionMetadata action : ActionDiscovery.discoverActions(host).getActions()) {
            Method method = action.getMethod();
            // Skips actions without a Method, actions whose knowledge is overridden by
            // actionKnowledge (keyed by method name), and actions with no knowledge declaration of
            // their own.
            if (method == null || actionKnowledge.containsKey(method.getName())
                    || !KnowledgeDeclarations.hasKnowledge(method)) {
                continue;
            }
            Optional<KnowledgeSelection> selection = KnowledgeDeclarations
                    .forActionIfResolvable(method, available, actionKnowledge);
            // An unresolvable selection yields an empty list, so the action is not checked.
            for (KnowledgeEntry entry : selection.map(KnowledgeSelection::entries)
                    .orElse(List.of())) {
                KnowledgeSourceConfig source = entry.source();
                // The first refusable SEQUENTIAL entry aborts the check, and the message names
                // this action as the one that declares it SEQUENTIAL.
                if (refusable(source) && entry.use() == Knowledge.Use.SEQUENTIAL) {
                    throw refusal(source.name(),
                            replaced.contains(source.name()) ? AGENT : declaredRefreshIn(
                                    host, source.name()),
                            "Action " + method.getDeclaringClass().getName() + "."
                                    + method.getName());
                }
            }
        }
    }

    /**
     * The source names bound SEQUENTIAL to {@code roleClass}: SEQUENTIAL entries of the
     * merged view and those its actions resolve. A broken action declaration propagates.
     */
    static Set<String> sequentialNames(Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources, List<KnowledgeEntry> reach,
            Map<String, List<String>> actionKnowledge) {
        // Strict mode lets an IllegalStateException from action discovery or resolution propagate;
        // the result is an immutable set with no defined order.
        return Set.copyOf(sequentialEntries(roleClass, builderSources, reach,
                actionKnowledge, true).keySet());
    }

    /**
     * The sorted names of the SEQUENTIAL DATABASE sources; broken action declarations are
     * skipped.
     */
    static List<String> sequentialDatabaseNames(Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources, List<KnowledgeEntry> reach,
            Map<String, List<String>> actionKnowledge) {
        // Non-strict: actions that cannot be discovered or resolved are skipped, so the result may
        // leave out their sources.
        return databaseNames(sequentialEntries(roleClass, builderSources, reach,
                actionKnowledge, false));
    }

    /**
     * The sorted names of the SEQUENTIAL DATABASE sources, or empty when an action
     * declaration cannot be resolved.
     */
    static Optional<List<String>> syncedDatabaseNames(Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources, List<KnowledgeEntry> reach,
            Map<String, List<String>> actionKnowledge) {
        // Any IllegalStateException raised while computing in strict mode turns into an empty
        // result rather than a partial list.
        try {
            return Optional.of(databaseNames(sequentialEntries(roleClass, builderSources,
                    reach, actionKnowledge, true)));
        } catch (IllegalStateException brokenAction) {
            return Optional.empty();
        }
    }

    /**
     * Keeps only DATABASE entries and sorts their names in natural String order.
     */
    private static List<String> databaseNames(Map<String, KnowledgeEntry> sequential) {
        return sequential.values().stream()
                .filter(entry -> entry.source().type() == Knowledge.Type.DATABASE)
                .map(KnowledgeEntry::name).sorted().toList();
    }

    private static Map<String, KnowledgeEntry> sequentialEntries(Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources, List<KnowledgeEntry> reach,
            Map<String, List<String>> actionKnowledge, boolean strict) {
        // A frozen copy of the merged view in insertion order, reused for every action's
        // resolution.
        List<KnowledgeEntry> view = List.copyOf(
                view(roleClass, builderSources, reach).values());
        Map<String, KnowledgeEntry> sequential = new LinkedHashMap<>();
        // Top-level SEQUENTIAL entries go in first with put; action-resolved entries later use
        // putIfAbsent, so the view's entry wins for a shared name.
        view.stream().filter(entry -> entry.use() == Knowledge.Use.SEQUENTIAL)
                .forEach(entry -> sequential.put(entry.name(), entry));
        List<ActionMetadata> actions;
        try {
            actions = ActionDiscovery.discoverActions(roleClass).getActions();
        } catch (IllegalStateException brokenAction) {
            if (strict) {
                throw brokenAction;
            }
            return sequential;
        }
        for (ActionMetadata action : actions) {
            Method method = action.getMethod();
            // Unlike requireNoneInActions, actions named in actionKnowledge are not skipped here.
            if (method == null || !KnowledgeDeclarations.hasKnowledge(
                    method, actionKnowledge)) {
                continue;
            }
            Optional<KnowledgeSelection> selection;
            try {
                // Resolution runs against the merged view, so builder and reach overrides apply to
                // action selections as well.
                selection = KnowledgeDeclarations.forActionIfResolvable(method, view,
                        actionKnowledge);
            } catch (IllegalStateException brokenAction) {
                if (strict) {
                    throw brokenAction;
                }
                continue;
            }
            // Only SEQUENTIAL entries are added; an absent selection adds nothing.
            selection.map(KnowledgeSelection::entries).orElse(List.of()).stream()
                    .filter(entry -> entry.use() == Knowledge.Use.SEQUENTIAL)
                    .forEach(entry -> sequential.putIfAbsent(entry.name(), entry));
        }
        return sequential;
    }

    /**
     * The entries of {@code actionKnowledge} for actions present on {@code roleClass};
     * all of them when the actions cannot be discovered.
     */
    static Map<String, List<String>> actionKnowledgeOn(Class<?> roleClass,
            Map<String, List<String>> actionKnowledge) {
        // An empty map returns at once, without discovering actions.
        if (actionKnowledge.isEmpty()) {
            return Map.of();
        }
        List<ActionMetadata> actions;
        try {
            actions = ActionDiscovery.discoverActions(roleClass).getActions();
        } catch (IllegalStateException brokenAction) {
            // If discovery fails, every entry is kept, returned as a mutable copy.
            return new LinkedHashMap<>(actionKnowledge);
        }
        Map<String, List<String>> on = new LinkedHashMap<>();
        for (ActionMetadata action : actions) {
            Method method = action.getMethod();
            // Keeps only entries whose key is a discovered method name, in the order the actions
            // are discovered.
            if (method != null && actionKnowledge.containsKey(method.getName())) {
                on.put(method.getName(), actionKnowledge.get(method.getName()));
            }
        }
        return on;
    }

    private static Map<String, KnowledgeEntry> view(Class<?> roleClass,
            List<KnowledgeSourceConfig> builderSources, List<KnowledgeEntry> reach) {
        // Builds the effective view: start from the declarations; a builder source is skipped when
        // it equals the declared source or the declared entry is sticky, and otherwise becomes a
        // bare SEARCH entry for that name; reach entries then overwrite everything except sticky
        // names. Example: "docs" declared SEQUENTIAL in @RoleSpec keeps its entry even when a
        // builder source and a reach entry both name "docs".
        Map<String, KnowledgeEntry> declaredByName = byName(
                KnowledgeDeclarations.declared(roleClass));
        Set<String> roleDeclared = roleDeclared(roleClass);
        Map<String, KnowledgeEntry> view = new LinkedHashMap<>(declaredByName);
        for (KnowledgeSourceConfig source : builderSources) {
            KnowledgeEntry own = declaredByName.get(source.name());
            if (own != null && (own.source().equals(source)
                    || sticky(own, roleDeclared))) {
                continue;
            }
            KnowledgeEntry searched = searched(source);
            // A source that cannot form a bare entry leaves the name as it was: declared, or
            // absent.
            if (searched != null) {
                view.put(source.name(), searched);
            }
        }
        byName(reach).forEach((name, entry) -> {
            if (!sticky(declaredByName.get(name), roleDeclared)) {
                view.put(name, entry);
            }
        });
        return view;
    }

    /** A role-declared SEQUENTIAL entry for a name is never displaced by another level. */
    private static boolean sticky(KnowledgeEntry own, Set<String> roleDeclared) {
        // Entries declared only outside the @RoleSpec and its role levels are not sticky, even
        // when SEQUENTIAL.
        return own != null && own.use() == Knowledge.Use.SEQUENTIAL
                && roleDeclared.contains(own.name());
    }

    /** A bare SEARCH entry for the source, or null when the source cannot form one. */
    private static KnowledgeEntry searched(KnowledgeSourceConfig source) {
        try {
            // The entry constructor throws IllegalArgumentException when the source does not
            // accept this bare form, and that case is mapped to null.
            return new KnowledgeEntry(source, Knowledge.Use.SEARCH, OptionalInt.empty(),
                    Optional.empty());
        } catch (IllegalArgumentException notBare) {
            return null;
        }
    }

    private static Map<String, KnowledgeEntry> byName(List<KnowledgeEntry> entries) {
        Map<String, KnowledgeEntry> byName = new LinkedHashMap<>();
        // A later duplicate name overwrites the earlier entry but keeps the position of its first
        // insertion.
        entries.forEach(entry -> byName.put(entry.name(), entry));
        return byName;
    }

    private static Merged declaredView(KnowledgeEntry entry) {
        // A null replacedBy makes requireNone look up where the refresh was set through
        // declaredRefreshIn.
        return new Merged(entry.source(), entry.use() == Knowledge.Use.SEQUENTIAL, false,
                null);
    }

    /** The knowledge names a {@link RoleSpec} declares, its role levels included. */
    private static Set<String> roleDeclared(Class<?> host) {
        // A host without @RoleSpec declares no role names, so none of its entries can be sticky.
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        if (role == null) {
            return Set.of();
        }
        Set<String> names = new HashSet<>();
        // Names are stripped so that whitespace around a declared name still matches.
        Arrays.stream(role.knowledge()).forEach(declaration -> names.add(
                declaration.name().strip()));
        ClassConfig.roleLevels(host).forEach(level -> names.addAll(level.knowledgeNames()));
        return names;
    }

    private static void requireNone(Class<?> host, Collection<Merged> merged) {
        for (Merged entry : merged) {
            KnowledgeSourceConfig source = entry.source();
            // Only refusable sources that are SEQUENTIAL through either flag fail; every other
            // entry passes.
            if (!refusable(source)
                    || !entry.declaredSequential() && !entry.ownSequential()) {
                continue;
            }
            throw refusal(source.name(),
                    entry.replacedBy() != null ? entry.replacedBy()
                            : declaredRefreshIn(host, source.name()),
                    entry.declaredSequential() ? host.getName() : AGENT);
        }
    }

    private static boolean refusable(KnowledgeSourceConfig source) {
        // All three conditions must hold; a disabled source, one without a refresh, or a
        // non-DATABASE source is never refused.
        return source.enabled() && source.refresh().isPresent()
                && source.type() == Knowledge.Type.DATABASE;
    }

    private static RetrievalException refusal(String name, String setIn, String sequentialBy) {
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                "Knowledge source '" + name + "' sets refresh in " + setIn + ", but "
                        + sequentialBy + " declares it SEQUENTIAL, and a SEQUENTIAL "
                        + "DATABASE source reads its rows once");
    }

    /**
     * Where the {@code refresh} of a source was set: the last role or agent level whose
     * knowledge members for {@code name} include {@code refresh}, otherwise the spec
     * annotation that declares the source.
     */
    private static String declaredRefreshIn(Class<?> host, String name) {
        // Role levels are added before agent levels and the loop searches from the end, so the
        // last level that sets refresh wins, and agent levels take precedence over role levels.
        List<ClassConfig.Level> levels = new ArrayList<>();
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        if (role != null) {
            levels.addAll(ClassConfig.roleLevels(host));
        }
        if (host.isAnnotationPresent(AgentSpec.class)) {
            levels.addAll(ClassConfig.levels(host, null));
        }
        for (int i = levels.size() - 1; i >= 0; i--) {
            if (levels.get(i).knowledgeMembers(name).contains("refresh")) {
                return levels.get(i).where();
            }
        }
        // Falls back to "@AgentSpec on" whenever the @RoleSpec does not list the name, even if the
        // host carries no @AgentSpec.
        boolean roleDeclares = role != null && Arrays.stream(role.knowledge())
                .anyMatch(declaration -> declaration.name().strip().equals(name));
        return (roleDeclares ? "@RoleSpec on " : "@AgentSpec on ") + host.getName();
    }

    /**
     * declaredSequential is the sticky or declared SEQUENTIAL use, ownSequential the replacing
     * entry's own use, and replacedBy the label of the level that replaced the entry, or null when
     * nothing did.
     */
    private record Merged(KnowledgeSourceConfig source, boolean declaredSequential,
            boolean ownSequential, String replacedBy) {}

}
