package com.zalsavan.annotations;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The per-class external configuration (the "@Config file"). In the directory named by the system
 * property {@code zalsavan.config.dir} (or the environment variable {@code ZALSAVAN_CONFIG_DIR}),
 * each class of a host's hierarchy may have a properties file {@code <binary class name>.properties}.
 * Each file is one level, the topmost class first, so a later level overrides an earlier one.
 * A level sets {@code @Knowledge} members as {@code knowledge.<name>.<member>=<value>} (lists
 * comma-separated, loader options as {@code knowledge.<name>.options.<key>=<value>}); a name no
 * annotation declares is declared by the level. Files are re-read when they change, and a change
 * moves the {@link #declarationEpoch()}.
 */
public final class ClassConfig {

    private static final String PREFIX = "knowledge.";
    private static final Map<Path, Loaded> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong EPOCH = new AtomicLong();
    private static final AtomicReference<Optional<Path>> DIRECTORY = new AtomicReference<>();

    private ClassConfig() {
    }

    /** The levels of a role class. */
    public static List<Level> roleLevels(Class<?> roleClass) {
        return levels(null, roleClass);
    }

    /** The role's levels followed by the agent's; either class may be null. */
    public static List<Level> levels(Class<?> agentClass, Class<?> roleClass) {
        Optional<Path> directory = directory();
        if (directory.isEmpty()) {
            return List.of();
        }
        List<Level> levels = new ArrayList<>();
        for (Class<?> host : new Class<?>[] {roleClass, agentClass}) {
            Deque<Class<?>> hierarchy = new ArrayDeque<>();
            for (Class<?> type = host; type != null && type != Object.class; type = type.getSuperclass()) {
                hierarchy.addFirst(type);
            }
            for (Class<?> type : hierarchy) {
                level(directory.get().resolve(type.getName() + ".properties"))
                        .filter(level -> !levels.contains(level)).ifPresent(levels::add);
            }
        }
        return List.copyOf(levels);
    }

    /**
     * The base directory relative knowledge paths resolve against: the system property
     * {@code zalsavan.knowledge.baseDir} or the environment variable {@code ZALSAVAN_KNOWLEDGE_BASE_DIR}.
     */
    public static Optional<Path> baseDirectory() {
        return setting("zalsavan.knowledge.baseDir", "ZALSAVAN_KNOWLEDGE_BASE_DIR");
    }

    /** A counter that moves whenever a configuration file, or the configuration directory, changes. */
    public static long declarationEpoch() {
        directory();
        FILES.keySet().forEach(ClassConfig::level);
        return EPOCH.get();
    }

    private static Optional<Path> directory() {
        Optional<Path> directory = setting("zalsavan.config.dir", "ZALSAVAN_CONFIG_DIR");
        Optional<Path> previous = DIRECTORY.getAndSet(directory);
        if (previous != null && !previous.equals(directory)) {
            EPOCH.incrementAndGet();
        }
        return directory;
    }

    private static Optional<Path> setting(String property, String variable) {
        String value = System.getProperty(property, System.getenv(variable));
        return value == null || value.isBlank()
                ? Optional.empty() : Optional.of(Path.of(value.strip()).toAbsolutePath().normalize());
    }

    /** The file's level, re-read when its stamp changed; a changed content moves the epoch. */
    private static Optional<Level> level(Path file) {
        String stamp = stamp(file);
        Loaded known = FILES.get(file);
        if (known != null && known.stamp().equals(stamp)) {
            return known.level();
        }
        Optional<Level> level = stamp.isEmpty() ? Optional.empty() : Optional.of(parse(file));
        Loaded previous = FILES.put(file, new Loaded(stamp, level));
        if (previous != null && !previous.level().equals(level)) {
            EPOCH.incrementAndGet();
        }
        return level;
    }

    private static String stamp(Path file) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            return attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS) + ":" + attributes.size();
        } catch (IOException absent) {
            return "";
        }
    }

    private static Level parse(Path file) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException unreadable) {
            throw new IllegalStateException("Cannot read configuration file " + file + ": " + unreadable.getMessage(),
                    unreadable);
        }
        Map<String, Map<String, String>> knowledge = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith(PREFIX)) {
                continue;
            }
            String rest = key.substring(PREFIX.length());
            int dot = rest.indexOf('.');
            if (dot <= 0 || dot == rest.length() - 1) {
                throw new IllegalStateException("Configuration file " + file + " has key '" + key
                        + "'; expected knowledge.<name>.<member>");
            }
            knowledge.computeIfAbsent(rest.substring(0, dot), name -> new TreeMap<>())
                    .put(rest.substring(dot + 1), properties.getProperty(key));
        }
        // Sorted, so names only a level declares follow in a stable order.
        knowledge.replaceAll((name, members) -> Collections.unmodifiableMap(members));
        return new Level("config file " + file, Collections.unmodifiableMap(knowledge));
    }

    private record Loaded(String stamp, Optional<Level> level) {
    }

    /**
     * One configuration level.
     *
     * @param where     a label for messages
     * @param knowledge the member values this level sets, by knowledge name and member name
     */
    public record Level(String where, Map<String, Map<String, String>> knowledge) {

        /** The knowledge names this level binds. */
        public Set<String> knowledgeNames() {
            return knowledge.keySet();
        }

        /** The names of the {@code @Knowledge} members this level sets for {@code knowledgeName}. */
        public Collection<String> knowledgeMembers(String knowledgeName) {
            return knowledge.getOrDefault(knowledgeName, Map.of()).keySet();
        }
    }
}
