/*
 * Enforces declared knowledge sources on actions and chat sessions: it validates bindings before
 * dispatch, gathers whole (DIRECT) documents, runs searches and reads sequential units, then
 * publishes the assembled context and usage into the dispatch context map. Validation flows
 * through validate, which runs the declaration, provider, path, loader and budget checks in that
 * order and warns last. Dispatch flows through enforce, enforceOn and enforceKnowledge. These
 * collect the reach, apply per-run paths, select the action's entries, lease a binding, load only
 * the named sources and place each block in declaration order under the _rag_* keys. Providers
 * come from LazyRetrievalProviders, which discovers registries on first need, unless a
 * package-private constructor injects registries or an engine factory. Every leased binding is
 * released in a finally block by the code that leased it, and the warning sets are shared so each
 * warning is logged once.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.agents.execution.AgentToolExecutor;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.context.assembler.TokenEstimator;
import com.zalsavan.enums.ActionType;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.ModelCapabilities;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ActionParams;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.rag.ChatKnowledgeContext;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSelection;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalDiagnostics;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEvidence;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalResult;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.rag.SequentialConfig;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role-action retrieval enforcer backed by discovered RAG providers.
 */
public final class DefaultRetrievalSpi implements RetrievalSpi {

    private static final Logger logger = LoggerFactory.getLogger(DefaultRetrievalSpi.class);
    /**
     * One assembler shared by all instances; it builds both the whole-document blocks in giveWhole
     * and the search block in searchBlock.
     */
    private static final RetrievedContextAssembler CONTEXT_ASSEMBLER =
            new RetrievedContextAssembler();
    /**
     * Context-map key under which an action's ChatRetrievalContext is looked up: the fully
     * qualified class name of ChatRetrievalContext.
     */
    private static final String CONTEXT_KEY = ChatRetrievalContext.class.getName();
    /**
     * Checks that rerankers and query expanders named by search declarations are available. It
     * reuses lazily discovered registries, checks against injected registries, or does nothing,
     * depending on the constructor.
     */
    private final ConfigurationValidator configurationValidator;
    /**
     * Supplies the engine provider that binds a reach; a Supplier so the default constructor
     * defers discovery until the first binding is needed.
     */
    private final Supplier<DefaultRetrievalEngineProvider> knowledge;
    /**
     * Produces the engine for one search; the engine-factory constructor ignores the binding and
     * builds from host and reach instead.
     */
    private final KnowledgeSearch searches;
    /**
     * Keys of the form declaringClass#actionName already warned about positional query binding,
     * kept per instance in a concurrent set so concurrent dispatches still warn once.
     */
    private final Set<String> positionalWarnings = ConcurrentHashMap.newKeySet();
    // Class and unused-set keys already warned about, so each warning is logged once.
    private static final Set<String> UNUSED_KNOWLEDGE_CHECKED = ConcurrentHashMap.newKeySet();

    /**
     * Empties the once-only set, so the next validation of a class logs its unused-knowledge
     * warning again even for a set of names it already reported.
     */
    static void resetUnusedKnowledgeChecks() {
        UNUSED_KNOWLEDGE_CHECKED.clear();
    }

    /**
     * Creates the enforcer backed by lazily discovered providers.
     */
    public DefaultRetrievalSpi() {
        // A single providers object backs both the validator and the engine supplier, so both
        // reuse the same discovered registries.
        final LazyRetrievalProviders providers = new LazyRetrievalProviders();
        this.configurationValidator = providers::validateDeclarations;
        this.knowledge = providers::engineProvider;
        // knowledge.get() runs on each search, so with the default constructor the engine provider
        // is created at the first search rather than here; host and sources are not used on this
        // path.
        this.searches = (host, sources, binding) -> knowledge.get().searchKnowledge(binding);
    }

    DefaultRetrievalSpi(RerankerRegistry rerankers) {
        // Query expanders are discovered, while the given rerankers are used as they are.
        this(rerankers, QueryExpanderRegistry.discover());
    }

    DefaultRetrievalSpi(RerankerRegistry rerankers, QueryExpanderRegistry queryExpanders) {
        // Defaults to the system UTC clock.
        this(rerankers, queryExpanders, Clock.systemUTC());
    }

    DefaultRetrievalSpi(RerankerRegistry rerankers,
                        QueryExpanderRegistry queryExpanders,
                        Clock clock) {
        // The provider is built eagerly here, and a null argument fails now with its parameter
        // name.
        final DefaultRetrievalEngineProvider provider = new DefaultRetrievalEngineProvider(
                Objects.requireNonNull(rerankers, "rerankers"),
                Objects.requireNonNull(queryExpanders, "queryExpanders"),
                Objects.requireNonNull(clock, "clock"));
        // Provider checks run against the injected registries, not against discovered ones, so
        // validation sees exactly what the engine will use.
        this.configurationValidator = (targetClass, outer, actionKnowledge) ->
                validateDeclarations(targetClass, outer, actionKnowledge, rerankers, queryExpanders);
        this.knowledge = () -> provider;
        this.searches = (host, sources, binding) -> provider.searchKnowledge(binding);
    }

    DefaultRetrievalSpi(EngineFactory engines) {
        // The factory is required even though it is only called when a search runs.
        Objects.requireNonNull(engines, "engines");
        // Provider availability is not checked with an injected factory; bindings still come from
        // lazily discovered providers while search engines come from the factory.
        this.configurationValidator = (ignored, outer, actionKnowledge) -> {};
        final LazyRetrievalProviders providers = new LazyRetrievalProviders();
        this.knowledge = () -> providers.engineProvider();
        this.searches = (host, sources, binding) -> engines.create(host, sources);
    }

    /**
     * Validates static enhancer configuration for a target class before first dispatch.
     *
     * <p>Outer knowledge and action-knowledge assignments are unknown at this
     * boundary, so reranker/query-expander availability for {@code @Knowledge}
     * search is settled by the outer-aware {@link #validateConfiguration(Class,
     * List, LLMClient)} overload. This overload also requires that a FILE source
     * carrying a {@code refresh} interval is served by a
     * {@link LocalFileSourceLoader}.</p>
     *
     * @param targetClass actor type to validate; must not be null
     * @throws RetrievalException with {@code CONFIGURATION} reason when a
     *                            declaration is invalid or unresolvable
     */
    @Override
    public void validateConfiguration(final Class<?> targetClass) {
        // Passing null as outer makes effectiveDeclarations skip bindings it cannot resolve
        // instead of throwing, since outer knowledge is not known yet.
        configurationValidator.validate(
                Objects.requireNonNull(targetClass, "targetClass"),
                null,
                Map.of());
        // Only the class's own declarations are checked for refresh loaders here, because outer
        // entries are not yet given.
        requireRefreshingLoaders(targetClass, List.of());
        // With no assignments, only names on LLM and LOCAL action annotations count as using role
        // knowledge.
        warnUnusedRoleKnowledge(targetClass, Map.of());
    }

    @Override
    public void validateConfiguration(final Class<?> targetClass,
                                      final List<KnowledgeEntry> outer,
                                      final LLMClient llm) {
        // pathsPerRun is false here, so an action naming enabled FILE knowledge with no path is
        // rejected at validation.
        validate(targetClass, outer, llm, false, Map.of());
    }

    @Override
    public void validateConfiguration(final Class<?> targetClass,
                                      final List<KnowledgeEntry> outer,
                                      final LLMClient llm,
                                      final boolean pathsPerRun) {
        // With pathsPerRun true, path-less FILE sources are expected per run, so requirePaths is
        // skipped and those sources are left out of the budget measurement.
        validate(targetClass, outer, llm, pathsPerRun, Map.of());
    }

    /**
     * Dynamic-executor overload: additionally validates the request's
     * action-knowledge assignments against the outer knowledge before any
     * dispatch.
     */
    public void validateConfiguration(final Class<?> targetClass,
                                      final List<KnowledgeEntry> outer,
                                      final LLMClient llm,
                                      final Map<String, List<String>> actionKnowledge) {
        // A null assignment map is rejected here with its parameter name rather than deeper in the
        // checks.
        validate(targetClass, outer, llm, false, Objects.requireNonNull(actionKnowledge, "actionKnowledge"));
    }

    private void validate(final Class<?> targetClass,
                          final List<KnowledgeEntry> outer,
                          final LLMClient llm,
                          final boolean pathsPerRun,
                          final Map<String, List<String>> actionKnowledge) {
        // Both arguments are checked before any declaration is read; llm may be null, and
        // inputWindow then yields zero.
        Objects.requireNonNull(targetClass, "targetClass");
        Objects.requireNonNull(outer, "outer");
        // Shape and vocabulary of every binding: a misspelled assignment
        // must not reach dispatch as a per-run fault.
        KnowledgeDeclarations.validate(targetClass, outer, actionKnowledge);
        // Runs after the declaration shape check, so provider lookup only sees well-formed
        // bindings.
        configurationValidator.validate(targetClass, outer, actionKnowledge);
        if (!pathsPerRun) {
            requirePaths(targetClass, outer, actionKnowledge);
        }
        // The declarative checks all run before requireDirectBudgets, which actually loads
        // sources, so a malformed declaration is reported before any document is read.
        requireRefreshingLoaders(targetClass, outer);
        requireDirectBudgets(targetClass, outer, llm, pathsPerRun, actionKnowledge);
        warnUnusedRoleKnowledge(targetClass, actionKnowledge);
    }

    /**
     * Rejects an action that names enabled FILE knowledge with no path.
     */
    private static void requirePaths(final Class<?> targetClass,
                                     final List<KnowledgeEntry> outer,
                                     final Map<String, List<String>> actionKnowledge) {
        // The class's own declarations come first, followed by the outer entries; each action's
        // selection is resolved from this combined list.
        final List<KnowledgeEntry> available = new ArrayList<>(KnowledgeDeclarations.declared(targetClass));
        available.addAll(outer);
        for (final ActionMetadata action : ActionDiscovery.discoverActions(targetClass).getActions()) {
            final Method method = action.getMethod();
            // Only actions backed by a Method and bound to knowledge, either by annotation or by
            // an entry in actionKnowledge, are checked.
            if (method != null && KnowledgeDeclarations.hasKnowledge(method, actionKnowledge)) {
                requirePaths(
                        "Action '" + action.getName() + "' on " + targetClass.getName(),
                        KnowledgeDeclarations.forAction(method, available, actionKnowledge),
                        "nothing gives it one: set a path in @Knowledge or the @Config file");
            }
        }
    }

    /**
     * Refuses an enabled FILE source with a refresh interval whose loader is not a
     * {@link LocalFileSourceLoader}, rather than silently ignoring the refresh.
     */
    private static void requireRefreshingLoaders(final Class<?> targetClass,
                                                 final List<KnowledgeEntry> outer) {
        // The production resolver looks the loader up in SourceLoaderRegistry by source type.
        requireRefreshingLoaders(targetClass, outer, SourceLoaderRegistry::find);
    }

    /**
     * Only an enabled FILE source with a non-empty refresh is examined. An empty Optional from the
     * resolver passes, so only a loader that is found and is not a LocalFileSourceLoader fails.
     * For example, a FILE source with refresh set and a remote loader registered for FILE throws
     * CONFIGURATION.
     */
    static void requireRefreshingLoaders(
            final Class<?> targetClass,
            final List<KnowledgeEntry> outer,
            final Function<Knowledge.Type, Optional<SourceLoader>> loaderResolver) {
        final List<KnowledgeEntry> available = new ArrayList<>(KnowledgeDeclarations.declared(targetClass));
        available.addAll(outer);
        // Outer entries are checked the same way, and entries sharing a name are each checked.
        for (final KnowledgeEntry entry : available) {
            final KnowledgeSourceConfig source = entry.source();
            if (source.enabled() && !source.refresh().isEmpty()
                    && source.type() == Knowledge.Type.FILE) {
                final Optional<SourceLoader> loader = loaderResolver.apply(source.type());
                if (loader.isPresent() && !(loader.get() instanceof LocalFileSourceLoader)) {
                    throw new RetrievalException(
                            RetrievalException.Reason.CONFIGURATION,
                            DefaultRetrievalEngineProvider.cannotRefresh(source, loader.get()));
                }
            }
        }
    }

    /**
     * Walks the selection in order and throws on the first enabled entry that locatedPerRun flags;
     * disabled entries never fail, whatever their path.
     */
    private static void requirePaths(final String where,
                                     final KnowledgeSelection selection,
                                     final String why) {
        for (final KnowledgeEntry entry : selection.entries()) {
            if (entry.source().enabled() && locatedPerRun(entry)) {
                throw new RetrievalException(
                        RetrievalException.Reason.CONFIGURATION,
                        where + " names FILE knowledge '" + entry.name()
                                + "', which has no path, and " + why);
            }
        }
    }

    /**
     * Warns when role-level {@code @Knowledge} is declared but no {@code LLM}
     * or {@code LOCAL} action names it.
     *
     * <p>Role-level knowledge reaches the model only through the actions that
     * name it, so a role that names its knowledge only at the role level would
     * otherwise answer as though the source were never given. Pure reporting:
     * every rejection belongs to {@code validate}.</p>
     */
    private static void warnUnusedRoleKnowledge(
            final Class<?> targetClass, final Map<String, List<String>> actionKnowledge) {
        // A class without RoleSpec has no role-level knowledge, so nothing is reported for it.
        final RoleSpec role = targetClass.getAnnotation(RoleSpec.class);
        if (role == null) {
            return;
        }
        // Role-level names come from the annotation, stripped, and from every configured role
        // level; insertion order keeps the warning's list in declaration order.
        final Set<String> roleNames = new LinkedHashSet<>();
        for (final Knowledge declaration : role.knowledge()) {
            roleNames.add(declaration.name().strip());
        }
        for (final ClassConfig.Level level : ClassConfig.roleLevels(targetClass)) {
            roleNames.addAll(level.knowledgeNames());
        }
        if (roleNames.isEmpty()) {
            return;
        }
        final Set<String> unused = new LinkedHashSet<>();
        // The candidates are the enabled, non-SEQUENTIAL declarations whose name is one of the
        // role-level names.
        for (final KnowledgeEntry entry : KnowledgeDeclarations.declared(targetClass)) {
            if (roleNames.contains(entry.name()) && entry.source().enabled()
                    && entry.use() != Knowledge.Use.SEQUENTIAL) {
                // SEQUENTIAL sources are not required to be named by an action.
                unused.add(entry.name());
            }
        }
        // Each action then strikes the names it uses. For example, a role declaring "docs" and
        // "faq" whose only LLM action names "docs" ends with unused = [faq].
        for (final ActionMetadata action : ActionDiscovery.discoverActions(targetClass).getActions()) {
            final Method method = action.getMethod();
            final ActionSpec spec = method == null ? null : method.getAnnotation(ActionSpec.class);
            // Assignments are keyed by method name; a method-less action has neither a spec nor an
            // assignment and so clears no names.
            final List<String> given = method == null ? null : actionKnowledge.get(method.getName());
            if (given != null) {
                // An assignment for this action replaces the annotation's names.
                given.forEach(name -> unused.remove(name.strip()));
                continue;
            }
            // Names on actions of any type other than LLM or LOCAL do not count as use.
            if (spec == null || (spec.type() != ActionType.LLM && spec.type() != ActionType.LOCAL)) {
                continue;
            }
            for (final Knowledge named : spec.knowledge()) {
                unused.remove(named.name().strip());
            }
        }
        // The once-key joins the class name with the set's text, so a class warns again if its
        // unused set changes, e.g. "com.x.Analyst[faq]" and then "com.x.Analyst[faq, docs]".
        if (!unused.isEmpty() && UNUSED_KNOWLEDGE_CHECKED.add(targetClass.getName() + unused)) {
            logger.warn("Role {} declares knowledge {} that no LLM or LOCAL action names; "
                    + "role knowledge reaches the model only through the actions that name it",
                    targetClass.getName(), unused);
        }
    }

    /**
     * Refuses a DIRECT action whose sources, given whole, do not fit the
     * budgets and input window of the model that will call it.
     */
    private void requireDirectBudgets(final Class<?> targetClass,
                                      final List<KnowledgeEntry> outer,
                                      final LLMClient llm,
                                      final boolean pathsPerRun,
                                      final Map<String, List<String>> actionKnowledge) {
        // Unlike requirePaths, this check loads the documents and measures them, so it fails on
        // real content that is too large, not only on declared limits.
        final List<KnowledgeEntry> available = new ArrayList<>(KnowledgeDeclarations.declared(targetClass));
        available.addAll(outer);
        // One leased binding serves every action here and is released at the end.
        RoleRagBinding binding = null;
        try {
            // Each action's selection is resolved against the same combined list, so an outer
            // entry is measured wherever an action names it.
            for (final ActionMetadata action : ActionDiscovery.discoverActions(targetClass).getActions()) {
                final Method method = action.getMethod();
                if (method != null && KnowledgeDeclarations.hasKnowledge(method, actionKnowledge)) {
                    final List<KnowledgeEntry> direct = enabledDirect(
                            KnowledgeDeclarations.forAction(method, available, actionKnowledge)).stream()
                            // A path the run has not been given yet cannot be measured here.
                            .filter(entry -> !pathsPerRun || !locatedPerRun(entry))
                            .toList();
                    if (direct.isEmpty()) {
                        continue;
                    }
                    if (binding == null) {
                        // Sources located per run are bound disabled, since they have no file yet.
                        binding = leaseReach(targetClass, available.stream()
                                .map(entry -> pathsPerRun && locatedPerRun(entry) ? unloaded(entry) : entry)
                                .toList(), null);
                    }
                    // Loaded for exactly this action's whole sources.
                    final RoleRagBinding loaded = binding.loadedFor(
                            direct.stream().map(KnowledgeEntry::name).toList());
                    // loadedFor can hand back a different binding; the old one is then released
                    // and the new one carried forward, and the finally block releases whichever is
                    // held at the end.
                    if (loaded != binding) {
                        binding.release();
                        binding = loaded;
                    }
                    // No filters apply at validation, and the window supplier is only evaluated
                    // when the selection needs an input window, so a null llm only matters then.
                    giveWhole(
                            "Action '" + action.getName() + "'", binding, direct, Map.of(),
                            () -> inputWindow(llm), CancellationToken.none());
                }
            }
        } finally {
            if (binding != null) {
                binding.release();
            }
        }
    }

    /**
     * Whether this is FILE knowledge with no path, to be located per run.
     */
    static boolean locatedPerRun(final KnowledgeEntry entry) {
        // A path that is blank after whitespace counts as absent, so a FILE source whose path is "
        // " is also located per run.
        return entry.source().type() == Knowledge.Type.FILE && entry.source().path().isBlank();
    }

    /**
     * The same declaration with its source disabled, for a document that does
     * not exist yet.
     */
    private static KnowledgeEntry unloaded(final KnowledgeEntry entry) {
        // Copies every field unchanged except enabled, which is set false, so the binding still
        // knows the source by name without trying to load it.
        final KnowledgeSourceConfig source = entry.source();
        return new KnowledgeEntry(
                new KnowledgeSourceConfig(
                        source.name(), source.type(), source.format(), source.path(), source.connection(),
                        source.query(), false, source.include(), source.exclude(), source.unit(),
                        source.chunkContext(), source.chunkContextModel(), source.select(), source.refresh()),
                entry.use(), entry.maxTokens(), entry.search());
    }

    /**
     * Prepares chat knowledge: DIRECT documents are checked against the budget
     * once up front and given whole on every turn; SEARCH entries split the
     * blocks into those before and after the search.
     */
    @Override
    public ChatKnowledgeContext prepareChatKnowledge(
            final Object agent, final List<KnowledgeEntry> entries, final LLMClient llm) {
        Objects.requireNonNull(agent, "agent");
        // The caller's list is copied so later changes to it do not alter the session; List.copyOf
        // also rejects null elements.
        final List<KnowledgeEntry> all = List.copyOf(Objects.requireNonNull(entries, "entries"));
        // declared is the chat-visible subset; all is kept so per-turn paths can be located
        // against every entry.
        final List<KnowledgeEntry> declared = KnowledgeDeclarations.chatScope(all);
        final Class<?> host = agent.getClass();
        final String where = "Chat on " + host.getName();
        final List<KnowledgeEntry> direct = declared.stream()
                .filter(entry -> entry.use() == Knowledge.Use.DIRECT).toList();
        // The up-front check uses neither per-turn paths nor filters, so it measures the documents
        // as declared.
        if (!direct.isEmpty()) {
            // Fail the session up front on an overflowing whole document
            // rather than on the caller's first message.
            giveWholeLeased(where, host, all, declared, direct, Map.of(), Map.of(), () -> inputWindow(llm),
                    CancellationToken.none());
        }
        // The returned function runs once per turn; a null context behaves as a default, empty
        // ChatRetrievalContext.
        return context -> {
            final ChatRetrievalContext turn = context == null
                    ? ChatRetrievalContext.builder().build() : context;
            final CancellationToken cancellation = turn.cancellationToken();
            cancellation.throwIfCancelled();
            // DIRECT documents are gathered again on each turn rather than reused from the
            // up-front check, so the turn's paths and filters take effect.
            final Map<String, RetrievedContextAssembler.Assembly> whole = direct.isEmpty()
                    ? Map.of()
                    // The turn's source paths and metadata filters apply to this turn only.
                    : giveWholeLeased(where, host, all, declared, direct, turn.sourcePaths(),
                            ChatRetrievalContext.documentFilters(turn.metadataFilters()), () -> inputWindow(llm),
                            cancellation);
            final List<String> before = new ArrayList<>();
            final List<String> after = new ArrayList<>();
            final List<KnowledgeUsage> usage = new ArrayList<>();
            // Blocks go to before until the first SEARCH entry, then to after. For example, [A
            // DIRECT, S SEARCH, B DIRECT] yields before=[A] and after=[B].
            List<String> blocks = before;
            for (final KnowledgeEntry entry : declared) {
                if (entry.use() == Knowledge.Use.SEARCH) {
                    blocks = after;
                    // No search runs here, so a SEARCH entry reports zero documents and zero
                    // tokens.
                    usage.add(new KnowledgeUsage(entry.name(), Knowledge.Use.SEARCH, 0, 0));
                    continue;
                }
                final RetrievedContextAssembler.Assembly block = whole.get(entry.name());
                usage.add(givenWhole(entry, block));
                // An entry whose block has no documents still reports usage but adds no text.
                if (block != null && block.documentCount() > 0) {
                    blocks.add(block.context());
                }
            }
            return new ChatKnowledgeContext.Turn(before, after, usage);
        };
    }

    @Override
    public void enforce(ActionMetadata action,
                        Role role,
                        Map<String, Object> params,
                        Map<String, Object> context) {
        // Without a role or a context map, nothing is enforced and the call returns silently.
        if (role == null || context == null) {
            return;
        }
        final KnowledgeScope scope = knowledgeScope(context);
        // The scope lease is held for the whole enforcement; try-with-resources skips close for a
        // null resource, so having no scope needs no lease.
        try (KnowledgeScope.Lease ignored = scope == null ? null : scope.acquire()) {
            // The role's identity name becomes the default agent name for the request's filters.
            enforceOn(action, role, role.getClass(), role.getIdentity().getName(), params, context, scope);
        }
    }

    /**
     * Enforces knowledge on an action dispatched against any actor. The
     * concrete actor type is the knowledge root.
     */
    @Override
    public void enforce(ActionMetadata action,
                        Object target,
                        Map<String, Object> params,
                        Map<String, Object> context) {
        // Roles take the role overload so their identity name is used.
        if (target instanceof Role role) {
            enforce(action, role, params, context);
            return;
        }
        if (target == null || context == null) {
            return;
        }
        final KnowledgeScope scope = knowledgeScope(context);
        try (KnowledgeScope.Lease ignored = scope == null ? null : scope.acquire()) {
            // For a non-role target, the simple class name stands in for the identity name.
            enforceOn(action, target, target.getClass(), target.getClass().getSimpleName(), params, context, scope);
        }
    }

    /** Requires every named source to be loaded. */
    @Override
    public Map<String, Integer> requireLoaded(final Object target, final Collection<String> names,
                                              final Map<String, Object> context) {
        // Unlike enforce, null arguments are rejected here rather than skipped.
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(names, "names");
        Objects.requireNonNull(context, "context");
        final KnowledgeScope scope = knowledgeScope(context);
        // Per-run paths are read before the lease, and a malformed value fails before any scope is
        // acquired.
        final Map<String, Path> resolved = resolvedSourcePaths(context);
        try (KnowledgeScope.Lease ignored = scope == null ? null : scope.acquire()) {
            return KnowledgePreflight.requireLoaded(target, names, resolved == null ? Map.of() : resolved, scope,
                    Map.of());
        }
    }

    /** Checks readiness of every declaration in reach of the target. */
    @Override
    public Map<String, Integer> requireReady(final Object target, final Map<String, Object> context) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(context, "context");
        // The reach is the host's declarations plus the agent's knowledge entries when an agent
        // context is present, the same reach enforcement uses.
        final Class<?> host = target.getClass();
        final KnowledgeScope scope = knowledgeScope(context);
        final Map<String, Path> resolved = resolvedSourcePaths(context);
        try (KnowledgeScope.Lease ignored = scope == null ? null : scope.acquire()) {
            final List<KnowledgeEntry> inReach = new ArrayList<>(KnowledgeDeclarations.declared(host));
            resolveAgentContext(context).map(AgentToolExecutor.AgentContext::getAgentKnowledgeEntries)
                    .ifPresent(inReach::addAll);
            return KnowledgePreflight.requireReady(target, inReach, resolved == null ? Map.of() : resolved, scope);
        }
    }

    private static KnowledgeScope knowledgeScope(final Map<String, Object> context) {
        // An absent scope means bindings are made without one.
        final Object value = context.get("_rag_knowledge_scope");
        if (value == null) {
            return null;
        }
        if (value instanceof KnowledgeScope scope) {
            return scope;
        }
        // A value of the wrong type fails loudly instead of being treated as absent.
        throw new IllegalArgumentException("Knowledge scope context must be a KnowledgeScope");
    }

    private void enforceOn(final ActionMetadata action,
                           final Object target,
                           final Class<?> host,
                           final String identityName,
                           final Map<String, Object> params,
                           final Map<String, Object> context,
                           final KnowledgeScope scope) {
        // An action with no backing Method is never enforced.
        final Method method = action.getMethod();
        // An action with no knowledge binding costs nothing: enforce runs on every call.
        if (method != null && KnowledgeDeclarations.hasKnowledge(method, agentActionKnowledge(context))) {
            enforceKnowledge(action, method, target, host, identityName, params, context, scope);
        }
    }

    /** The action-knowledge assignments of the request's agent, or empty when there is none. */
    private static Map<String, List<String>> agentActionKnowledge(final Map<String, Object> context) {
        // Assignments come from the agent context under the "agent" key; without one, only
        // annotations bind knowledge.
        return resolveAgentContext(context)
                .map(AgentToolExecutor.AgentContext::getAgentActionKnowledge)
                .orElseGet(Map::of);
    }

    private void enforceKnowledge(final ActionMetadata action,
                                  final Method method,
                                  final Object target,
                                  final Class<?> host,
                                  final String identityName,
                                  final Map<String, Object> params,
                                  final Map<String, Object> context,
                                  final KnowledgeScope scope) {
        // The reach is built as in requireReady: host declarations first, then the agent's
        // entries.
        final List<KnowledgeEntry> inReach = new ArrayList<>(KnowledgeDeclarations.declared(host));
        resolveAgentContext(context)
                .map(AgentToolExecutor.AgentContext::getAgentKnowledgeEntries)
                .ifPresent(inReach::addAll);
        // Per-run paths are applied before selection, so path checks and the binding see located
        // sources.
        final List<KnowledgeEntry> available = locateDeclared(host, inReach, context);
        final KnowledgeSelection selection;
        try {
            selection = KnowledgeDeclarations.forAction(method, available, agentActionKnowledge(context));
        } catch (final IllegalStateException declarationFault) {
            // A contradictory declaration surfaces as a configuration fault.
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                    declarationFault.getMessage(), declarationFault);
        }
        KnowledgePresence.requireNotDirect(host, selection, "Action '" + action.getName() + "'");
        // After locating, a path-less enabled FILE entry means this run supplied no path for it.
        requirePaths("Action '" + action.getName() + "' on " + host.getName(), selection, "this run gives it none");
        // One source per name, the last wins, built from the located entries; it is used both for
        // the search engine and for sequential readers.
        final List<KnowledgeSourceConfig> sources = reach(available);
        final ActionRequestContext requestContext = ActionRequestContext.from(host, identityName, context);
        // The token comes from the request's ChatRetrievalContext and is checked once before any
        // source is bound.
        final CancellationToken cancellation = requestContext.retrieval().cancellationToken();
        cancellation.throwIfCancelled();

        final List<KnowledgeEntry> directEntries = enabledDirect(selection);
        final Optional<RetrievalConfig> search = selection.search();
        // Only enabled SEARCH entries are loaded for the search and credited with usage.
        final List<String> searchedNames = selection.entries(Knowledge.Use.SEARCH).stream()
                .filter(entry -> entry.source().enabled()).map(KnowledgeEntry::name).toList();
        // The reach is bound only when a whole document is fetched or a search runs.
        RoleRagBinding binding = null;
        final Map<String, RetrievedContextAssembler.Assembly> direct;
        final SearchBlock searched;
        try {
            // Nothing is leased for an action that uses only SEQUENTIAL entries.
            if (!directEntries.isEmpty() || search.isPresent()) {
                try {
                    binding = leaseReach(host, available, scope);
                    // Search names come first and then the direct names; together they decide
                    // which sources loadedFor loads.
                    final List<String> named = new ArrayList<>(searchedNames);
                    directEntries.forEach(entry -> named.add(entry.name()));
                    if (!named.isEmpty()) {
                        // The whole reach is bound; only the named sources are loaded.
                        final RoleRagBinding loaded = binding.loadedFor(named);
                        if (loaded != binding) {
                            binding.release();
                            binding = loaded;
                        }
                    }
                } catch (final RetrievalException failure) {
                    // Only a search-only action with onFailure=CONTINUE may skip a
                    // source that failed to load; a whole-document fetch has no fallback.
                    if (directEntries.isEmpty()
                            && failure.reason() == RetrievalException.Reason.SOURCE_LOADING
                            && search.orElseThrow().onFailure() == Search.FallbackAction.CONTINUE) {
                        // If leaseReach itself threw, binding is still null; if loadedFor threw,
                        // the leased binding is released here before the search is dropped.
                        if (binding != null) {
                            binding.release();
                            binding = null;
                        }
                        // Checked after the release so a cancellation is not reported as a skipped
                        // search.
                        cancellation.throwIfCancelled();
                        logger.warn("Knowledge on '{}' failed to load a source; onFailure=CONTINUE, outcome=SKIPPED",
                                action.getName());
                    } else {
                        throw failure;
                    }
                }
            }
            // When there are direct entries, binding is non-null here, because a failure while
            // leasing with direct entries is rethrown above.
            direct = directEntries.isEmpty()
                    ? Map.of()
                    // Measured against the window of the model that will run the action.
                    : giveWhole(
                            "Action '" + action.getName() + "'", binding, directEntries,
                            ChatRetrievalContext.documentFilters(requestContext.filters()),
                            () -> inputWindow(modelOf(target, context)), cancellation);
            // Without a binding (a skipped load) there is nothing to search.
            searched = search.isPresent() && binding != null
                    ? searchBlock(action, search.orElseThrow(), params, requestContext, host, sources,
                            binding, searchedNames)
                    : null;
        } finally {
            // The binding is released before sequential reading, which opens its own readers
            // through RoleRagBinding.openSequential.
            if (binding != null) {
                binding.release();
            }
        }
        // Maps an entry name to the content of the unit its reader returned.
        final Map<String, String> units = new LinkedHashMap<>();
        // Sequential readers open against the sources beyond the host's own declarations.
        final List<KnowledgeSourceConfig> beyondHost = beyondHost(host, sources);
        for (final KnowledgeEntry entry : selection.entries(Knowledge.Use.SEQUENTIAL)) {
            final SequentialConfig config = SequentialConfig.from(entry);
            // With a scope, the reader is opened inside that scope; otherwise the overload without
            // one is used.
            final SequentialUnitReader reader = scope == null
                    ? RoleRagBinding.openSequential(target, config, beyondHost, cancellation)
                    : RoleRagBinding.openSequential(target, config, beyondHost, cancellation, scope);
            cancellation.throwIfCancelled();
            // A drained source injects nothing rather than failing the action.
            reader.next(cancellation).ifPresentOrElse(
                    loadedUnit -> units.put(entry.name(), loadedUnit.content()),
                    () -> logger.debug("Knowledge '{}' on action '{}' is exhausted", entry.name(), action.getName()));
        }

        final List<String> blocks = new ArrayList<>();
        final List<KnowledgeUsage> usage = new ArrayList<>();
        // An empty map when no search ran, so every enabled SEARCH entry falls back to zero usage.
        final Map<String, KnowledgeUsage> searchUsage = searched == null
                ? Map.of() : searched.usage();
        // Blocks are placed in declaration order.
        int documentCount = 0;
        boolean searchPlaced = false;
        // For example, [D DIRECT, S1 SEARCH, Q SEQUENTIAL, S2 SEARCH] gives the blocks D, the
        // search context and Q's unit, and documentCount is their document counts summed.
        for (final KnowledgeEntry entry : selection.entries()) {
            switch (entry.use()) {
                case DIRECT -> {
                    final RetrievedContextAssembler.Assembly block = direct.get(entry.name());
                    if (block != null && block.documentCount() > 0) {
                        blocks.add(block.context());
                        documentCount += block.documentCount();
                    }
                    // Disabled usage is withheld; an enabled entry is reported
                    // even when nothing was read.
                    if (entry.source().enabled()) {
                        usage.add(givenWhole(entry, block));
                    }
                }
                case SEARCH -> {
                    // The search block is placed once, at the first search's position.
                    if (!searchPlaced && searched != null && searched.assembly().documentCount() > 0) {
                        blocks.add(searched.assembly().context());
                        documentCount += searched.assembly().documentCount();
                    }
                    // Set at the first SEARCH entry even when no search block was added, so a
                    // later SEARCH entry never adds it.
                    searchPlaced = true;
                    if (entry.source().enabled()) {
                        usage.add(searchUsage.getOrDefault(entry.name(),
                                new KnowledgeUsage(entry.name(), Knowledge.Use.SEARCH, 0, 0)));
                    }
                }
                case SEQUENTIAL -> {
                    final String unit = units.get(entry.name());
                    if (unit != null) {
                        blocks.add(unit);
                        // A sequential unit always counts as one document, with its tokens
                        // estimated from the unit text.
                        documentCount++;
                    }
                    if (entry.source().enabled()) {
                        usage.add(new KnowledgeUsage(
                                entry.name(), Knowledge.Use.SEQUENTIAL, unit == null ? 0 : 1,
                                unit == null ? 0 : TokenEstimator.estimate(unit)));
                    }
                }
            }
        }
        // Usage is published before the counters, so the list is in the map even when it is empty.
        publishUsage(action, context, usage);
        context.put("_rag_document_count", documentCount);
        // The stale and truncated flags are false whenever no search block exists.
        context.put("_rag_stale_fallback", searched != null && searched.stale());
        context.put("_rag_context_truncated", searched != null && searched.assembly().truncated());
        if (blocks.isEmpty()) {
            // Removed rather than left in place, so a _rag_context from an earlier call on the
            // same map does not remain when this action has no blocks.
            context.remove("_rag_context");
        } else {
            // Blocks are joined with a single newline, in placement order.
            context.put("_rag_context", String.join("\n", blocks));
        }
    }

    /**
     * Applies per-run locations (the {@code _rag_resolved_source_paths}
     * context entry) to the declared sources.
     *
     * <p>A location naming a source that is not declared is rejected.
     * Sources without a per-run location are untouched.</p>
     */
    private static List<KnowledgeEntry> locateDeclared(
            final Class<?> host,
            final List<KnowledgeEntry> declared,
            final Map<String, Object> context) {
        // A malformed _rag_resolved_source_paths value throws IllegalArgumentException before any
        // entry is matched.
        return locate(host, declared, resolvedSourcePaths(context));
    }

    static List<KnowledgeEntry> locate(
            final Class<?> host, final List<KnowledgeEntry> declared, final Map<String, Path> resolved) {
        // Without locations the same list is returned unchanged.
        if (resolved == null || resolved.isEmpty()) {
            return declared;
        }
        final Set<String> declaredNames = new LinkedHashSet<>();
        declared.forEach(entry -> declaredNames.add(entry.name()));
        // Every location must name a declared source. For example, declared [faq, guide] with a
        // location for "notes" throws and lists [faq, guide].
        for (final String name : resolved.keySet()) {
            if (!declaredNames.contains(name)) {
                throw new IllegalArgumentException("No @Knowledge named '" + name + "' is declared on "
                        + host.getName() + "; declared sources: " + declaredNames);
            }
        }
        // Every entry with a located name gets its source replaced by RoleRagBinding.located,
        // while its use, maxTokens and search are kept.
        return declared.stream()
                .map(entry -> resolved.containsKey(entry.name())
                        ? new KnowledgeEntry(RoleRagBinding.located(
                                entry.source(), resolved.get(entry.name())), entry.use(),
                                entry.maxTokens(), entry.search())
                        : entry)
                .toList();
    }

    /**
     * The sources that are not among the host's own declarations, compared by
     * value.
     */
    static List<KnowledgeSourceConfig> beyondHost(final Class<?> host,
                                                   final List<KnowledgeSourceConfig> sources) {
        // Configs are compared with equals, so a host source changed by locate no longer matches
        // and counts as beyond the host.
        final List<KnowledgeSourceConfig> hostSources = KnowledgeDeclarations.declared(host).stream()
                .map(KnowledgeEntry::source).toList();
        return sources.stream()
                .filter(source -> !hostSources.contains(source)).toList();
    }

    /**
     * The sources the entries span, one per entry name, the last entry of a
     * name winning.
     */
    static List<KnowledgeSourceConfig> reach(final List<KnowledgeEntry> declared) {
        final Map<String, KnowledgeSourceConfig> reach = new LinkedHashMap<>();
        // A repeated name keeps its first position but takes the later source. For example, [a:X,
        // b:Y, a:Z] gives [Z, Y].
        declared.forEach(entry -> reach.put(entry.name(), entry.source()));
        return List.copyOf(reach.values());
    }

    /**
     * Binds the reach of the given entries; an invalid declaration surfaces as
     * a configuration fault.
     */
    private RoleRagBinding bindReach(final Class<?> host, final List<KnowledgeEntry> declared,
                                     final KnowledgeScope scope) {
        try {
            // Only IllegalArgumentException is translated into a CONFIGURATION RetrievalException;
            // other failures pass through unchanged.
            return knowledge.get().bindKnowledge(host, reach(declared), scope);
        } catch (final IllegalArgumentException invalid) {
            throw new RetrievalException(
                    RetrievalException.Reason.CONFIGURATION, invalid.getMessage(), invalid);
        }
    }

    /**
     * Leases the current binding for the host, binding the reach when needed.
     * The caller must release the returned binding.
     */
    private RoleRagBinding leaseReach(final Class<?> host, final List<KnowledgeEntry> declared,
                                      final KnowledgeScope scope) {
        // The bind supplier runs only when leaseCurrent needs a new binding for the host.
        return RoleRagBinding.leaseCurrent(() -> bindReach(host, declared, scope), host);
    }

    /**
     * Chat's whole-document gathering over a leased binding released
     * afterwards. Pinned paths join the session's reach.
     */
    private Map<String, RetrievedContextAssembler.Assembly> giveWholeLeased(
            final String where, final Class<?> host, final List<KnowledgeEntry> all,
            final List<KnowledgeEntry> declared, final List<KnowledgeEntry> entries,
            final Map<String, Path> paths, final Map<String, String> filters, final IntSupplier window,
            final CancellationToken cancellation) {
        // With pinned paths, locate runs over all entries before narrowing to chat scope, so a
        // path naming an undeclared source throws IllegalArgumentException.
        final List<KnowledgeEntry> reach = paths.isEmpty()
                ? declared : KnowledgeDeclarations.chatScope(locate(host, all, paths));
        // Chat binds without a knowledge scope.
        final RoleRagBinding binding = leaseReach(host, reach, null);
        try {
            return giveWhole(where, binding, entries, filters, window, cancellation);
        } finally {
            binding.release();
        }
    }

    /** The enabled DIRECT entries of the selection. */
    private static List<KnowledgeEntry> enabledDirect(final KnowledgeSelection selection) {
        return selection.entries(Knowledge.Use.DIRECT).stream()
                .filter(entry -> entry.source().enabled()).toList();
    }

    /**
     * Gathers every DIRECT source whole, measures it, and checks the budgets
     * against the model's input window before anything is handed to the model.
     */
    private static Map<String, RetrievedContextAssembler.Assembly> giveWhole(
            final String where, final RoleRagBinding binding,
            final List<KnowledgeEntry> entries, final Map<String, String> filters,
            final IntSupplier window, final CancellationToken cancellation) {
        // The budget passed to the assembler is effectively unlimited, so nothing is cut there;
        // the limits are enforced below by requireDirectBudget instead.
        final RetrievedContextAssembler.Settings whole = wholeDocuments();
        final Map<String, RetrievedContextAssembler.Assembly> blocks = new LinkedHashMap<>();
        final Map<String, Integer> measured = new LinkedHashMap<>();
        for (final KnowledgeEntry entry : entries) {
            // Each entry is fetched by its own name, so a failure names the exact source; an empty
            // result becomes a CONFIGURATION RetrievalException.
            final List<RetrievedDocument> documents = binding.directDocuments(List.of(entry.name()), filters)
                    .orElseThrow(() -> new RetrievalException(
                            RetrievalException.Reason.CONFIGURATION,
                            where + " gives DIRECT knowledge '" + entry.name()
                                    + "', which did not load as whole documents for this request."
                                    + " Use SEARCH, or filter on whole documents."));
            // Checked between sources, so a cancelled request stops before the next source is
            // fetched.
            cancellation.throwIfCancelled();
            final RetrievedContextAssembler.Assembly block = CONTEXT_ASSEMBLER.assemble(documents, whole);
            blocks.put(entry.name(), block);
            // Measured as it will ship, framing included.
            measured.put(entry.name(), TokenEstimator.estimate(block.context()));
        }
        // A selection holding only these entries and no search exists just to apply the DIRECT
        // budget rules.
        final KnowledgeSelection selection = new KnowledgeSelection(entries, Optional.empty());
        try {
            // The window is only read when the selection needs one; otherwise zero is passed.
            // Nothing is returned unless every source fits.
            selection.requireDirectBudget(measured, selection.needsInputWindow() ? window.getAsInt() : 0);
            return blocks;
        } catch (final IllegalStateException over) {
            // The budget message is prefixed with the caller's location, e.g. "Action 'answer':
            // ...".
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION, where + ": " + over.getMessage(), over);
        }
    }

    /**
     * The assembled search context, whether it came from a stale cache, and
     * per-source usage.
     */
    private record SearchBlock(RetrievedContextAssembler.Assembly assembly,
                               boolean stale,
                               Map<String, KnowledgeUsage> usage) {}

    /**
     * What a DIRECT entry contributed: how many documents and their token
     * estimate, zero for an entry that contributed nothing.
     */
    private static KnowledgeUsage givenWhole(final KnowledgeEntry entry,
                                             final RetrievedContextAssembler.Assembly block) {
        // A null block, meaning the source was not gathered, reports zero, the same as a block
        // without documents.
        return block == null || block.documentCount() == 0
                ? new KnowledgeUsage(entry.name(), Knowledge.Use.DIRECT, 0, 0)
                : new KnowledgeUsage(entry.name(), Knowledge.Use.DIRECT, block.documentCount(),
                        TokenEstimator.estimate(block.context()));
    }

    /**
     * Apportions the rendered search documents among the sources that supplied
     * them, counting documents and the tokens of their renderings.
     *
     * <p>With a single searched source every rendering is attributed to it;
     * otherwise each document's provenance names its source. Documents from a
     * source not among the searched names are not counted.</p>
     */
    private static List<KnowledgeUsage> searchUsage(final List<String> sources,
                                                    final List<RetrievalEvidence> evidence,
                                                    final List<String> renderings) {
        // Each row holds [document count, tokens], keyed by source in searched-name order;
        // duplicate names share one row. renderings.get(i) must belong to evidence.get(i).
        final Map<String, int[]> given = new LinkedHashMap<>();
        sources.forEach(source -> given.putIfAbsent(source, new int[2]));
        for (int index = 0; index < renderings.size(); index++) {
            final String rendered = renderings.get(index);
            // A null rendering is a document that did not make it into the context, so it is not
            // counted.
            if (rendered == null) {
                continue;
            }
            // For example, with sources [a, b] a 120-token rendering from b makes b's row [1, 120]
            // and leaves a at [0, 0]; with sources [a] alone, every rendering goes to a.
            final String source = given.size() == 1 && !sources.isEmpty()
                    ? sources.getFirst() : evidence.get(index).provenance().sourceName();
            final int[] row = sources.isEmpty()
                    ? given.computeIfAbsent(source, ignored -> new int[2]) : given.get(source);
            if (row != null) {
                row[0]++;
                row[1] += TokenEstimator.estimate(rendered);
            }
        }
        return given.entrySet().stream()
                .map(row -> new KnowledgeUsage(row.getKey(), Knowledge.Use.SEARCH, row.getValue()[0], row.getValue()[1]))
                .toList();
    }

    /**
     * Publishes the usage under {@code _rag_knowledge_usage} and reports it to
     * the agent, if there is one.
     */
    private static void publishUsage(final ActionMetadata action,
                                     final Map<String, Object> context,
                                     final List<KnowledgeUsage> usage) {
        // The list is copied so later changes to the caller's list do not reach what is published
        // or reported.
        final List<KnowledgeUsage> rows = List.copyOf(usage);
        // Published with or without an agent to report to.
        context.put("_rag_knowledge_usage", rows);
        if (rows.isEmpty()) {
            return;
        }
        logger.debug("Knowledge usage on action '{}': {}", action.getName(), rows);
        // The agent is only told about non-empty usage.
        resolveAgentContext(context).ifPresent(agent -> agent.reportKnowledgeUsage(action.getName(), rows));
    }

    private SearchBlock searchBlock(final ActionMetadata action,
                                    final RetrievalConfig config,
                                    final Map<String, Object> params,
                                    final ActionRequestContext requestContext,
                                    final Class<?> host,
                                    final List<KnowledgeSourceConfig> sources,
                                    final RoleRagBinding binding,
                                    final List<String> searchedNames) {
        // A missing or blank query skips the search, and each SEARCH entry then reports zero
        // usage.
        final String query = pickQuery(action, params, config.queryParam());
        if (query == null || query.isBlank()) {
            logger.debug("Knowledge search on action '{}' had no String query parameter — skipping",
                    action.getName());
            return null;
        }
        // The configuration is checked before an engine is opened.
        RetrievedContextAssembler.validate(config);
        // The metadata filters include the reserved chat identity keys added by
        // ActionRequestContext.from.
        final RetrievalRequest.Builder request = RetrievalRequest.builder(query, config)
                .scope(requestContext.retrieval().scope())
                .cancellationToken(requestContext.retrieval().cancellationToken())
                .metadataFilters(requestContext.filters());
        requestContext.retrieval().deadline().ifPresent(request::deadline);
        final RetrievalResult result;
        // The engine is closed once the search is done.
        try (RetrievalEngine engine = searches.search(host, sources, binding)) {
            result = engine.retrieve(request.build());
        } catch (final RetrievalException failure) {
            // Only a source-loading failure under onFailure=CONTINUE is skipped; any other reason
            // or policy is rethrown.
            if (failure.reason() == RetrievalException.Reason.SOURCE_LOADING
                    && config.onFailure() == Search.FallbackAction.CONTINUE) {
                requestContext.retrieval().cancellationToken().throwIfCancelled();
                logger.warn("Knowledge search on '{}' failed to load a source; onFailure=CONTINUE, outcome=SKIPPED",
                        action.getName());
                return null;
            }
            throw failure;
        }
        // A search that failed open is recognised by a warning carrying the runtime's CONTINUE
        // suffix and is dropped like a skipped load.
        if (failedOpen(result.diagnostics())) {
            logger.warn("Knowledge search on '{}' failed; onFailure=CONTINUE, outcome=SKIPPED", action.getName());
            return null;
        }
        // Documents keep the evidence order, which searchUsage relies on to match renderings to
        // provenance by index.
        final List<RetrievedDocument> documents = result.evidence().stream()
                .map(DefaultRetrievalSpi::toDocument).toList();
        final RetrievedContextAssembler.Detailed detailed = CONTEXT_ASSEMBLER.assembleDetailed(
                documents, RetrievedContextAssembler.Settings.from(config));
        final RetrievedContextAssembler.Assembly assembly = detailed.assembly();
        // Logged only when documents came back but none fit the context window, not when the
        // search found nothing.
        if (assembly.documentCount() == 0 && !documents.isEmpty()) {
            logger.warn("Knowledge search on '{}' retrieved {} document(s) but none fit contextWindow={};"
                    + " the action will run without them", action.getName(), documents.size(),
                    config.contextWindow());
        }
        final Map<String, KnowledgeUsage> usage = new LinkedHashMap<>();
        searchUsage(searchedNames, result.evidence(), detailed.renderings())
                .forEach(row -> usage.put(row.source(), row));
        // The result counts as stale only when the cache outcome is exactly STALE.
        return new SearchBlock(assembly,
                result.diagnostics().cacheOutcome() == RetrievalDiagnostics.CacheOutcome.STALE, usage);
    }

    /** Assembly settings with an unlimited budget and the default include spec and format. */
    private static RetrievedContextAssembler.Settings wholeDocuments() {
        // A default builder supplies the include spec and format, so whole documents render the
        // same way as a search with default settings.
        final RetrievalConfig defaults = RetrievalConfig.builder().build();
        return new RetrievedContextAssembler.Settings(
                Integer.MAX_VALUE, defaults.includeSpec(), defaults.contextFormat());
    }

    /**
     * The model that will run the action: the role's own model, else the
     * context's {@code llm}, else the agent's model.
     */
    private static LLMClient modelOf(final Object target, final Map<String, Object> context) {
        // A role's own model wins, then an LLMClient under the "llm" key, then the agent's model;
        // null when none applies.
        if (target instanceof Role role && role.getLLM() != null) {
            return role.getLLM();
        }
        if (context.get("llm") instanceof final LLMClient model) {
            return model;
        }
        return resolveAgentContext(context)
                .map(AgentToolExecutor.AgentContext::getAgentLLM).orElse(null);
    }

    /**
     * The input window of the model, or zero when it is not known.
     */
    static int inputWindow(final LLMClient model) {
        // Zero stands for an unknown window, for a missing model, missing capabilities, a
        // non-positive maximum or the UNKNOWN placeholder.
        if (model == null) {
            return 0;
        }
        final LLMCapabilities capabilities = model.getCapabilities();
        return capabilities != null
                && capabilities.knowsInputWindow()
                && capabilities.getMaxInputTokens() > 0
                // The UNKNOWN capabilities name no real model.
                && capabilities != ModelCapabilities.UNKNOWN
                && !ModelCapabilities.UNKNOWN.getModelId().equals(capabilities.getModelId())
                ? capabilities.getMaxInputTokens() : 0;
    }

    private static RetrievedDocument toDocument(final RetrievalEvidence evidence) {
        final Map<String, String> metadata = new LinkedHashMap<>();
        // Metadata values are converted with String.valueOf, so a null value becomes "null", and
        // insertion order is kept.
        evidence.metadata().forEach((key, value) -> metadata.put(key, String.valueOf(value)));
        return new RetrievedDocument(
                evidence.content(), evidence.provenance().location(), evidence.provenance().score(), metadata);
    }

    private static boolean failedOpen(final RetrievalDiagnostics diagnostics) {
        // Any single warning ending with the suffix is enough.
        return diagnostics.warnings().stream()
                .anyMatch(warning -> warning.endsWith(UnifiedRetrievalRuntime.CONTINUE_WARNING_SUFFIX));
    }

    private String pickQuery(final ActionMetadata action, final Map<String, Object> params, final String queryParam) {
        if (queryParam != null && !queryParam.isBlank()) {
            // The configured name is stripped before matching, so queryParam = " q " binds the
            // parameter q.
            final String name = queryParam.strip();
            // A name that matches no parameter is a configuration fault.
            final List<String> declared = ActionParams.parameterNames(action);
            if (!declared.contains(name)) {
                // A name matching no declared parameter fails with IllegalArgumentException and
                // lists the parameters the action does declare.
                throw new IllegalArgumentException("@Search.queryParam=\"" + name + "\" on action '"
                        + action.getName() + "' names a parameter the action does not declare."
                        + " Declared parameters: " + (declared.isEmpty() ? "(none)" : String.join(", ", declared)));
            }
            // A named parameter without a String value gives null, and the search is then skipped.
            return ActionParams.stringValue(params, name).orElse(null);
        }
        // Fallback: the first String with a value, in declaration order.
        warnOnAmbiguousPositionalQuery(action);
        return ActionParams.firstStringValueInDeclarationOrder(action, params).orElse(null);
    }

    /**
     * Warns once per action when the query binds positionally among two or
     * more String parameters.
     */
    private void warnOnAmbiguousPositionalQuery(final ActionMetadata action) {
        final List<ParamSpec> declared = action == null ? null : action.getParameters();
        // With no parameter list there is nothing to judge, so no warning is given.
        if (declared == null) {
            return;
        }
        final List<String> strings = declared.stream()
                .filter(ParamSpec::isString)
                .map(ParamSpec::getName)
                .toList();
        // Only two or more String parameters make positional binding ambiguous; the set add makes
        // the warning once per action key for each instance.
        if (strings.size() >= 2 && positionalWarnings.add(actionKey(action))) {
            logger.warn("Search on action '{}' does not set queryParam, so retrieval binds positionally to the"
                    + " first of {} String parameters carrying a value, in declaration order: {}. Reordering them"
                    + " silently rebinds the query. Set @Search(queryParam = \"...\") to pin it.",
                    action.getName(), strings.size(), String.join(", ", strings));
        }
    }

    private static String actionKey(final ActionMetadata action) {
        final Method method = action.getMethod();
        // For example, method answer declared on com.x.Analyst gives "com.x.Analyst#answer", and
        // an action without a method gives "?#answer".
        final String owner = method == null ? "?" : method.getDeclaringClass().getName();
        return owner + "#" + action.getName();
    }

    private static void validateDeclarations(final Class<?> targetClass,
                                             final List<KnowledgeEntry> outer,
                                             final Map<String, List<String>> actionKnowledge,
                                             final RerankerRegistry rerankers,
                                             final QueryExpanderRegistry queryExpanders) {
        // Each distinct search configuration is checked once against the injected registries.
        for (final RetrievalConfig config : effectiveDeclarations(
                targetClass, outer, actionKnowledge)) {
            DeclaredRetrievalProviders.validate(config, rerankers, queryExpanders);
        }
    }

    private static Set<RetrievalConfig> effectiveDeclarations(
            final Class<?> targetClass,
            final List<KnowledgeEntry> outer,
            final Map<String, List<String>> actionKnowledge) {
        final List<KnowledgeEntry> available = new ArrayList<>(KnowledgeDeclarations.declared(targetClass));
        // A null outer comes from the single-argument validateConfiguration.
        if (outer != null) {
            available.addAll(outer);
        }
        final LinkedHashSet<RetrievalConfig> effective = new LinkedHashSet<>();
        for (final ActionMetadata action : ActionDiscovery.discoverActions(targetClass).getActions()) {
            final Method method = action.getMethod();
            if (method != null && KnowledgeDeclarations.hasKnowledge(method, actionKnowledge)) {
                // Without outer knowledge an unresolvable binding is skipped here;
                // with it, resolution faults are thrown.
                final Optional<KnowledgeSelection> selection = outer == null
                        ? KnowledgeDeclarations.forActionIfResolvable(method, available, actionKnowledge)
                        : Optional.of(KnowledgeDeclarations.forAction(method, available, actionKnowledge));
                // Only search configurations need providers; duplicates collapse by value.
                selection.flatMap(KnowledgeSelection::search).ifPresent(effective::add);
            }
        }
        // Equal configurations collapse into one, so each is validated once, in first-seen order.
        return Collections.unmodifiableSet(effective);
    }

    /**
     * Per-run {@code @Knowledge} source locations carried in the context, or
     * {@code null} when none were supplied.
     *
     * <p>The value must be a {@code Map<String, Path>} with non-blank names; a
     * malformed value fails loudly rather than being silently dropped.</p>
     */
    private static Map<String, Path> resolvedSourcePaths(final Map<String, Object> context) {
        // Absent means no per-run paths, which callers treat as an empty map.
        final Object raw = context.get("_rag_resolved_source_paths");
        if (raw == null) {
            return null;
        }
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException(
                    "context key _rag_resolved_source_paths must be Map<String, Path>");
        }
        // The entries are copied into a new map, keeping order, so later changes to the context
        // value do not alter this result.
        final Map<String, Path> out = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            // Any non-String key, blank name or non-Path value fails the whole map; an empty map
            // is returned empty and changes nothing in locate.
            if (!(entry.getKey() instanceof String name) || name.isBlank()
                    || !(entry.getValue() instanceof Path path)) {
                throw new IllegalArgumentException(
                        "context key _rag_resolved_source_paths must map non-blank source names to Path values");
            }
            out.put(name, path);
        }
        return out;
    }

    /**
     * Resolves the optional agent context from the dispatch context; a missing
     * value or one of another type yields empty.
     */
    private static Optional<AgentToolExecutor.AgentContext> resolveAgentContext(
            final Map<String, Object> context) {
        // The agent context is read from the "agent" key; anything else stored there is ignored.
        final Object agent = context.get("agent");
        if (agent instanceof AgentToolExecutor.AgentContext agentContext) {
            return Optional.of(agentContext);
        }
        return Optional.empty();
    }

    /**
     * Resolved per-action retrieval data.
     *
     * @param retrieval resolved per-action retrieval data
     * @param filters reserved chat identity and structured metadata filters
     */
    private record ActionRequestContext(ChatRetrievalContext retrieval, Map<String, String> filters) {

        private static ActionRequestContext from(final Class<?> host,
                                                 final String identityName,
                                                 final Map<String, Object> context) {
            // A missing or wrongly typed value falls back to a default context with no filters,
            // token or deadline.
            final ChatRetrievalContext retrieval = context.get(CONTEXT_KEY) instanceof ChatRetrievalContext chatRetrieval
                    ? chatRetrieval : ChatRetrievalContext.builder().build();

            final Optional<AgentToolExecutor.AgentContext> agent = resolveAgentContext(context);
            // The owner id is the agent's id unless it is absent or blank, otherwise the host
            // class name.
            final String ownerId = agent.map(AgentToolExecutor.AgentContext::getAgentId)
                    .filter(id -> !id.isBlank())
                    .orElse(host.getName());
            // The agent name falls back the same way, to the identity name supplied by enforce.
            final String agentName = agent.map(AgentToolExecutor.AgentContext::getAgentName)
                    .filter(name -> !name.isBlank())
                    .orElse(identityName);
            final ChatRetrievalContext effective = retrieval.withIdentityDefaults(retrieval.scope(), agentName);
            // The caller's filters are copied first, so the reserved chat keys written below
            // overwrite any caller value of the same name.
            final Map<String, String> filters = new LinkedHashMap<>(effective.metadataFilters());
            filters.put("zalsavan.chat.ownerId", ownerId);
            effective.runId().ifPresent(value -> filters.put("zalsavan.chat.runId", value));
            effective.agentName().ifPresent(value -> filters.put("zalsavan.chat.agentName", value));
            effective.simulationState().ifPresent(value -> filters.put("zalsavan.chat.simulationState", value));
            effective.currentEpisode().ifPresent(value -> filters.put("zalsavan.chat.currentEpisode", value));
            effective.sourceRevision().ifPresent(value -> filters.put("zalsavan.chat.sourceRevision", value));
            // The binding revision filter is always the string "0".
            filters.put("zalsavan.chat.bindingRevision", "0");
            // Map.copyOf makes the filters immutable for the rest of the request.
            return new ActionRequestContext(effective, Map.copyOf(filters));
        }
    }

    @FunctionalInterface
    interface EngineFactory {

        /**
         * Builds a search engine from the host and its reach; the package-private constructor uses
         * it in place of the binding-backed engine.
         */
        RetrievalEngine create(Class<?> host, List<KnowledgeSourceConfig> sources);
    }

    @FunctionalInterface
    private interface KnowledgeSearch {

        /**
         * Returns an engine that the caller closes once its single search is done.
         */
        RetrievalEngine search(Class<?> host, List<KnowledgeSourceConfig> sources, RoleRagBinding binding);
    }

    @FunctionalInterface
    private interface ConfigurationValidator {

        /**
         * outer may be null when validation runs before outer knowledge is known.
         */
        void validate(
                Class<?> targetClass,
                List<KnowledgeEntry> outer,
                Map<String, List<String>> actionKnowledge);
    }

    /**
     * Initializes RAG binding services only when declarative retrieval is used.
     */
    private static final class LazyRetrievalProviders {

        /**
         * Empty registries are used when no declaration needs them, so validation does not trigger
         * discovery.
         */
        private static final RerankerRegistry NO_RERANKERS = new RerankerRegistry(List.of());
        private static final QueryExpanderRegistry NO_QUERY_EXPANDERS =
                new QueryExpanderRegistry(List.of());

        /**
         * Volatile fields support double-checked locking: a fast unlocked read, then a second read
         * under the lock.
         */
        private volatile RerankerRegistry rerankers;
        private volatile QueryExpanderRegistry queryExpanders;
        private volatile DefaultRetrievalEngineProvider engineProvider;

        private void validateDeclarations(final Class<?> targetClass,
                                          final List<KnowledgeEntry> outer,
                                          final Map<String, List<String>> actionKnowledge) {
            final Set<RetrievalConfig> declarations = DefaultRetrievalSpi.effectiveDeclarations(
                    targetClass, outer, actionKnowledge);
            if (declarations.isEmpty()) {
                return;
            }
            // Rerankers are discovered only if some declaration reranks, and expanders only if
            // some declaration needs expansion.
            final RerankerRegistry rerankerRegistry =
                    declarations.stream().anyMatch(RetrievalConfig::rerank) ? rerankers() : NO_RERANKERS;
            final QueryExpanderRegistry queryExpanderRegistry = declarations.stream()
                    .anyMatch(LazyRetrievalProviders::requiresExpansion) ? queryExpanders()
                    : NO_QUERY_EXPANDERS;
            for (final RetrievalConfig declaration : declarations) {
                DeclaredRetrievalProviders.validate(
                        declaration, rerankerRegistry, queryExpanderRegistry);
            }
        }

        private static boolean requiresExpansion(final RetrievalConfig config) {
            // Expansion is needed whenever the mode for the strategy and its setting is anything
            // but NONE.
            return QueryExpanderRegistry.effectiveMode(
                    config.strategy(), config.queryExpansion()) != Search.QueryExpansion.NONE;
        }

        /**
         * The provider is built with the same registries validation uses; the nested calls take
         * the same monitor again, which Java locks allow.
         */
        private DefaultRetrievalEngineProvider engineProvider() {
            DefaultRetrievalEngineProvider current = engineProvider;
            if (current != null) {
                return current;
            }
            synchronized (this) {
                current = engineProvider;
                if (current == null) {
                    current = new DefaultRetrievalEngineProvider(
                            rerankers(), queryExpanders(), Clock.systemUTC());
                    engineProvider = current;
                }
                return current;
            }
        }

        private RerankerRegistry rerankers() {
            RerankerRegistry current = rerankers;
            if (current != null) {
                return current;
            }
            synchronized (this) {
                current = rerankers;
                if (current == null) {
                    // Discovery runs at most once per instance; every later call returns the
                    // cached registry.
                    current = RerankerRegistry.discover();
                    rerankers = current;
                }
                return current;
            }
        }

        private QueryExpanderRegistry queryExpanders() {
            QueryExpanderRegistry current = queryExpanders;
            if (current != null) {
                return current;
            }
            synchronized (this) {
                current = queryExpanders;
                if (current == null) {
                    // Like rerankers, expanders are discovered once under the lock and cached.
                    current = QueryExpanderRegistry.discover();
                    queryExpanders = current;
                }
                return current;
            }
        }
    }
}
