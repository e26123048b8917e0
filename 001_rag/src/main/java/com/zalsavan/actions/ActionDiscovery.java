package com.zalsavan.actions;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the actions of an actor class: its methods marked {@link ActionSpec}, including inherited
 * ones, named by method name and sorted by name, so the order is the same on every call and JVM.
 */
public final class ActionDiscovery {

    private ActionDiscovery() {
    }

    /**
     * Discovers the actions of {@code type}. An annotated method overridden by an annotated one
     * counts once, as the override.
     *
     * @throws IllegalStateException when two actions share a name (overloads)
     */
    public static Discovered discoverActions(Class<?> type) {
        Set<String> signatures = new HashSet<>();
        Map<String, Method> byName = new HashMap<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic() || !method.isAnnotationPresent(ActionSpec.class)
                        || !signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                Method previous = byName.putIfAbsent(method.getName(), method);
                if (previous != null) {
                    throw new IllegalStateException("Action '" + method.getName() + "' on " + type.getName()
                            + " is declared more than once: " + previous + " and " + method);
                }
            }
        }
        return new Discovered(byName.values().stream()
                .sorted(Comparator.comparing(Method::getName))
                .map(method -> new ActionMetadata(method.getName(), method,
                        Arrays.stream(method.getParameters()).map(ActionDiscovery::param).toList()))
                .toList());
    }

    private static ParamSpec param(Parameter parameter) {
        return new ParamSpec(parameter.getName(), parameter.getType() == String.class);
    }

    /** The actions of one class, in discovery order. */
    public static final class Discovered {

        private final List<ActionMetadata> actions;

        private Discovered(List<ActionMetadata> actions) {
            this.actions = actions;
        }

        public List<ActionMetadata> getActions() {
            return actions;
        }
    }
}
