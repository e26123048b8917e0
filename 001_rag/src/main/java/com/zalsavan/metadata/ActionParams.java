package com.zalsavan.metadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Picks String values out of an action's call arguments. */
public final class ActionParams {

    private ActionParams() {
    }

    /** The declared parameter names, in declaration order. */
    public static List<String> parameterNames(ActionMetadata action) {
        return action.getParameters().stream().map(ParamSpec::getName).toList();
    }

    /** The named argument when it is a String; empty otherwise. */
    public static Optional<String> stringValue(Map<String, Object> params, String name) {
        return params != null && params.get(name) instanceof String value ? Optional.of(value) : Optional.empty();
    }

    /** The value of the first declared String parameter that has one. */
    public static Optional<String> firstStringValueInDeclarationOrder(ActionMetadata action,
                                                                      Map<String, Object> params) {
        return action.getParameters().stream()
                .filter(ParamSpec::isString)
                .map(param -> stringValue(params, param.getName()))
                .flatMap(Optional::stream)
                .findFirst();
    }
}
