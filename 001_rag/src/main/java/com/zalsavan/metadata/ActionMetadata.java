package com.zalsavan.metadata;

import java.lang.reflect.Method;
import java.util.List;

/** A discovered action: its name, the method behind it (may be null) and its parameters in order. */
public final class ActionMetadata {

    private final String name;
    private final Method method;
    private final List<ParamSpec> parameters;

    public ActionMetadata(String name, Method method, List<ParamSpec> parameters) {
        this.name = name;
        this.method = method;
        this.parameters = List.copyOf(parameters);
    }

    public String getName() {
        return name;
    }

    public Method getMethod() {
        return method;
    }

    public List<ParamSpec> getParameters() {
        return parameters;
    }
}
