package com.zalsavan.rag;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.KnowledgePolicy;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.metadata.ActionMetadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reads the knowledge declarations of a host class and of its actions.
 *
 * <p>A host's knowledge is its {@code @RoleSpec} declarations, then its {@code @AgentSpec} ones
 * (a name both declare is the role's), then the {@link ClassConfig} levels: role levels, then agent
 * levels, each overriding members of a declared name or declaring a new one. Its SEARCH entries
 * search as the host's {@code @Search} says.
 *
 * <p>An action's {@code @ActionSpec} knowledge, or the agent's assignment for the action's method
 * name, names entries in the action's reach. SEARCH, the default use, keeps the entry's declared
 * use; an action's own {@code @Search} replaces the entries' settings. All SEARCH entries of a
 * selection share one search. Malformed declarations fail with {@link IllegalStateException}.
 */
public final class KnowledgeDeclarations {

    private static final List<Method> MEMBERS = List.of(Knowledge.class.getDeclaredMethods());
    /** The members an action's declaration may set. */
    private static final Set<String> ACTION_MEMBERS = Set.of("name", "use", "maxTokens");

    private KnowledgeDeclarations() {
    }

    /** The host's entries in declaration order. */
    public static List<KnowledgeEntry> declared(Class<?> host) {
        Optional<RetrievalConfig> search = Optional.ofNullable(host.getAnnotation(Search.class))
                .map(RetrievalConfig::from);
        return drafts(host).values().stream().map(draft -> draft.entry(search)).toList();
    }

    /** Whether the host declares any knowledge, in annotations or configuration. */
    public static boolean declaresKnowledge(Class<?> host) {
        return !drafts(host).isEmpty();
    }

    /** The presence policy compiled into the host's declaration of {@code name}, role first. */
    public static Optional<KnowledgePolicy> policy(Class<?> host, String name) {
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        AgentSpec agent = host.getAnnotation(AgentSpec.class);
        return Stream.concat(role == null ? Stream.empty() : Arrays.stream(role.knowledge()),
                        agent == null ? Stream.empty() : Arrays.stream(agent.knowledge()))
                .filter(knowledge -> knowledge.name().strip().equals(name))
                .findFirst().flatMap(knowledge -> Arrays.stream(knowledge.policy()).findFirst());
    }

    /** Whether the action's {@code @ActionSpec} names knowledge. */
    public static boolean hasKnowledge(Method action) {
        ActionSpec spec = action.getAnnotation(ActionSpec.class);
        return spec != null && spec.knowledge().length > 0;
    }

    /** As {@link #hasKnowledge(Method)}, where an assignment for the method name replaces the annotation. */
    public static boolean hasKnowledge(Method action, Map<String, List<String>> actionKnowledge) {
        List<String> given = actionKnowledge.get(action.getName());
        return given != null ? !given.isEmpty() : hasKnowledge(action);
    }

    /**
     * The knowledge the action reads from {@code available} (the last entry of a name wins).
     *
     * @throws IllegalStateException when the declaration is malformed or names knowledge out of reach
     */
    public static KnowledgeSelection forAction(Method action, List<KnowledgeEntry> available,
            Map<String, List<String>> actionKnowledge) {
        return resolve(action, available, actionKnowledge, true).orElseThrow();
    }

    /** As {@link #forAction}, with no assignments, empty when a name is out of reach. */
    public static Optional<KnowledgeSelection> forActionIfResolvable(Method action,
            List<KnowledgeEntry> available) {
        return forActionIfResolvable(action, available, Map.of());
    }

    /** As {@link #forAction}, empty when a name is out of reach; malformed declarations still throw. */
    public static Optional<KnowledgeSelection> forActionIfResolvable(Method action,
            List<KnowledgeEntry> available, Map<String, List<String>> actionKnowledge) {
        return resolve(action, available, actionKnowledge, false);
    }

    /**
     * Checks every declaration of the host, and every action's binding against the host's and
     * the {@code outer} knowledge.
     *
     * @throws RetrievalException with reason CONFIGURATION for the first fault
     */
    public static void validate(Class<?> host, List<KnowledgeEntry> outer,
            Map<String, List<String>> actionKnowledge) {
        try {
            List<KnowledgeEntry> available = new ArrayList<>(declared(host));
            available.addAll(outer);
            for (ActionMetadata action : ActionDiscovery.discoverActions(host).getActions()) {
                Method method = action.getMethod();
                if (method == null) {
                    continue;
                }
                if (hasKnowledge(method, actionKnowledge)) {
                    forAction(method, available, actionKnowledge);
                } else if (method.isAnnotationPresent(Search.class)) {
                    throw new IllegalStateException("@Search on action " + where(method)
                            + ", which reads no knowledge");
                }
            }
        } catch (IllegalStateException fault) {
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION, fault.getMessage(), fault);
        }
    }

    /** The enabled entries a chat turn uses: DIRECT and SEARCH ones; SEQUENTIAL needs an action. */
    public static List<KnowledgeEntry> chatScope(List<KnowledgeEntry> entries) {
        return entries.stream().filter(entry -> entry.source().enabled()
                && entry.use() != Knowledge.Use.SEQUENTIAL).toList();
    }

    /**
     * Drops the SEARCH entries of MEMORY sources when another source is searched: the engine
     * searches loaded corpora, and the application supplies memory itself.
     */
    public static List<KnowledgeEntry> withoutMemoryBesideSearch(List<KnowledgeEntry> entries) {
        boolean corpus = entries.stream().anyMatch(entry -> entry.use() == Knowledge.Use.SEARCH
                && entry.source().type() != Knowledge.Type.MEMORY);
        return corpus ? entries.stream().filter(entry -> entry.use() != Knowledge.Use.SEARCH
                || entry.source().type() != Knowledge.Type.MEMORY).toList() : entries;
    }

    /**
     * The selection of {@code entries}: one search over the enabled SEARCH entries, with their
     * settings, or the defaults when none carries any.
     *
     * @throws IllegalStateException when SEARCH entries carry different settings
     */
    public static KnowledgeSelection select(List<KnowledgeEntry> entries, String where) {
        List<String> searched = entries.stream()
                .filter(entry -> entry.use() == Knowledge.Use.SEARCH && entry.source().enabled())
                .map(KnowledgeEntry::name).toList();
        Set<RetrievalConfig> settings = new LinkedHashSet<>();
        entries.stream().filter(entry -> searched.contains(entry.name()))
                .forEach(entry -> entry.search().ifPresent(config -> settings.add(config.withSources(List.of()))));
        if (settings.size() > 1) {
            throw new IllegalStateException(where + " searches knowledge " + searched
                    + " under different @Search settings; one search serves them all");
        }
        Optional<RetrievalConfig> search = searched.isEmpty() ? Optional.empty()
                : Optional.of(settings.stream().findFirst().orElseGet(() -> RetrievalConfig.builder().build())
                        .withSources(searched));
        return new KnowledgeSelection(entries, search);
    }

    private static Optional<KnowledgeSelection> resolve(Method action, List<KnowledgeEntry> available,
            Map<String, List<String>> actionKnowledge, boolean strict) {
        String where = "Action " + where(action);
        Map<String, KnowledgeEntry> reach = new HashMap<>();
        available.forEach(entry -> reach.put(entry.name(), entry));
        Optional<RetrievalConfig> own = Optional.ofNullable(action.getAnnotation(Search.class))
                .map(RetrievalConfig::from);
        List<KnowledgeEntry> entries = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Named named : named(action, actionKnowledge, where)) {
            if (!seen.add(named.name())) {
                throw new IllegalStateException(where + " names knowledge '" + named.name() + "' twice");
            }
            KnowledgeEntry found = reach.get(named.name());
            if (found == null) {
                if (strict) {
                    throw new IllegalStateException(where + " names knowledge '" + named.name()
                            + "', which is not in its reach: " + reach.keySet());
                }
                return Optional.empty();
            }
            Knowledge.Use use = named.use() == Knowledge.Use.SEARCH ? found.use() : named.use();
            OptionalInt maxTokens = named.maxTokens() != 0 ? OptionalInt.of(named.maxTokens())
                    : use == found.use() ? found.maxTokens() : OptionalInt.empty();
            Optional<RetrievalConfig> search = use != Knowledge.Use.SEARCH ? Optional.empty()
                    : own.isPresent() ? own : found.search();
            try {
                entries.add(new KnowledgeEntry(found.source(), use, maxTokens, search));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalStateException(where + ": " + invalid.getMessage(), invalid);
            }
        }
        return Optional.of(select(entries, where));
    }

    /** What the action names: the assignment for its method name, else its annotation. */
    private static List<Named> named(Method action, Map<String, List<String>> actionKnowledge, String where) {
        List<String> given = actionKnowledge.get(action.getName());
        if (given != null) {
            return given.stream().map(name -> new Named(name(name, where), Knowledge.Use.SEARCH, 0)).toList();
        }
        ActionSpec spec = action.getAnnotation(ActionSpec.class);
        List<Named> named = new ArrayList<>();
        for (Knowledge knowledge : spec == null ? new Knowledge[0] : spec.knowledge()) {
            String name = name(knowledge.name(), where);
            for (Method member : MEMBERS) {
                if (!ACTION_MEMBERS.contains(member.getName())
                        && !Objects.deepEquals(value(member, knowledge), member.getDefaultValue())) {
                    throw new IllegalStateException(where + " sets " + member.getName() + " on knowledge '"
                            + name + "'; an action only names knowledge (with use and maxTokens):"
                            + " declare the source on the role, the agent or in the config file");
                }
            }
            named.add(new Named(name, knowledge.use(), knowledge.maxTokens()));
        }
        return named;
    }

    private record Named(String name, Knowledge.Use use, int maxTokens) {
    }

    private static String where(Method action) {
        return action.getDeclaringClass().getName() + "." + action.getName();
    }

    private static String name(String name, String where) {
        if (name.isBlank()) {
            throw new IllegalStateException(where + " declares knowledge with a blank name");
        }
        return name.strip();
    }

    private static Object value(Method member, Knowledge knowledge) {
        try {
            return member.invoke(knowledge);
        } catch (IllegalAccessException | InvocationTargetException unreadable) {
            throw new IllegalStateException("Cannot read @Knowledge." + member.getName(), unreadable);
        }
    }

    private static Map<String, Draft> drafts(Class<?> host) {
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        AgentSpec agent = host.getAnnotation(AgentSpec.class);
        Map<String, Draft> drafts = new LinkedHashMap<>();
        if (role != null) {
            compile(drafts, role.knowledge(), "@RoleSpec on " + host.getName());
        }
        if (agent != null) {
            compile(drafts, agent.knowledge(), "@AgentSpec on " + host.getName());
        }
        if (role != null) {
            configure(drafts, ClassConfig.roleLevels(host));
        }
        if (agent != null) {
            configure(drafts, ClassConfig.levels(host, null));
        }
        return drafts;
    }

    private static void compile(Map<String, Draft> drafts, Knowledge[] declarations, String where) {
        Set<String> names = new LinkedHashSet<>();
        for (Knowledge knowledge : declarations) {
            String name = name(knowledge.name(), where);
            if (!names.add(name)) {
                throw new IllegalStateException(where + " declares knowledge '" + name + "' twice");
            }
            drafts.putIfAbsent(name, new Draft(name, where, knowledge));
        }
    }

    private static void configure(Map<String, Draft> drafts, List<ClassConfig.Level> levels) {
        for (ClassConfig.Level level : levels) {
            level.knowledge().forEach((name, members) -> {
                Draft draft = drafts.computeIfAbsent(name, declared -> new Draft(declared, level.where(), null));
                members.forEach((member, value) -> draft.set(member, value, level.where()));
            });
        }
    }

    /** One declaration's member values, from an annotation (or the defaults) and config levels. */
    private static final class Draft {

        private final String name;
        private final Map<String, Object> values = new HashMap<>();
        private final Map<String, String> options = new LinkedHashMap<>();
        private String where;

        private Draft(String name, String where, Knowledge knowledge) {
            this.name = name;
            this.where = where;
            MEMBERS.forEach(member -> values.put(member.getName(),
                    knowledge == null ? member.getDefaultValue() : value(member, knowledge)));
        }

        /** Sets a member from its configured text. */
        private void set(String member, String text, String level) {
            if (!where.contains(level)) {
                where += " and " + level;
            }
            if (member.startsWith("options.") && member.length() > "options.".length()) {
                options.put(member.substring("options.".length()), text.strip());
                return;
            }
            Class<?> type = MEMBERS.stream().filter(candidate -> candidate.getName().equals(member)
                            && !candidate.getName().equals("name")).findFirst()
                    .<Class<?>>map(Method::getReturnType).orElse(Void.class);
            String value = text.strip();
            Object parsed;
            if (type == String.class) {
                parsed = value;
            } else if (type == boolean.class && (value.equals("true") || value.equals("false"))) {
                parsed = Boolean.valueOf(value);
            } else if (type == int.class && value.matches("-?\\d{1,9}")) {
                parsed = Integer.valueOf(value);
            } else if (type == String[].class) {
                parsed = Arrays.stream(value.split(",")).map(String::strip).filter(part -> !part.isEmpty())
                        .toArray(String[]::new);
            } else if (type.isEnum()) {
                parsed = Arrays.stream(type.getEnumConstants())
                        .filter(constant -> ((Enum<?>) constant).name().equals(value.toUpperCase(Locale.ROOT)))
                        .findFirst().orElse(null);
            } else {
                parsed = null;
            }
            if (parsed == null) {
                throw new IllegalStateException(level + " sets " + member + " of knowledge '" + name + "' to '"
                        + text + "', which " + (type == Void.class || type.isArray()
                                ? "is not a member a config file can set" : "is not a valid " + type.getSimpleName()));
            }
            values.put(member, parsed);
        }

        private KnowledgeEntry entry(Optional<RetrievalConfig> search) {
            try {
                if (this.<KnowledgePolicy[]>get("policy").length > 1) {
                    throw new IllegalArgumentException("it sets more than one policy");
                }
                Knowledge.Use use = get("use");
                int maxTokens = get("maxTokens");
                KnowledgeSourceConfig source = new KnowledgeSourceConfig(name, get("type"), get("format"),
                        get("path"), get("connection"), get("query"), get("enabled"),
                        List.of(this.<String[]>get("include")), List.of(this.<String[]>get("exclude")),
                        get("unit"), get("chunkContext"), get("chunkContextModel"), get("select"),
                        refresh(get("refresh")), options());
                return new KnowledgeEntry(source, use,
                        maxTokens == 0 ? OptionalInt.empty() : OptionalInt.of(maxTokens),
                        use == Knowledge.Use.SEARCH ? search : Optional.empty());
            } catch (IllegalArgumentException invalid) {
                throw new IllegalStateException("Knowledge '" + name + "' in " + where + ": " + invalid.getMessage(),
                        invalid);
            }
        }

        private Map<String, String> options() {
            Map<String, String> all = new LinkedHashMap<>();
            for (String option : this.<String[]>get("options")) {
                int equals = option.indexOf('=');
                if (equals <= 0) {
                    throw new IllegalArgumentException("option '" + option + "' is not key=value");
                }
                all.put(option.substring(0, equals).strip(), option.substring(equals + 1).strip());
            }
            all.putAll(options);
            return all;
        }

        private static Optional<Duration> refresh(String refresh) {
            if (refresh.isBlank()) {
                return Optional.empty();
            }
            Duration interval;
            try {
                interval = Duration.parse(refresh.strip());
            } catch (DateTimeParseException unparsable) {
                throw new IllegalArgumentException("refresh '" + refresh + "' is not an ISO-8601 duration such as PT10M");
            }
            if (interval.isNegative() || interval.isZero()) {
                throw new IllegalArgumentException("refresh " + refresh + " is not positive");
            }
            return Optional.of(interval);
        }

        @SuppressWarnings("unchecked")
        private <T> T get(String member) {
            return (T) values.get(member);
        }
    }
}
