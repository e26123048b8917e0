package com.zalsavan.metadata;

import java.util.Objects;

/** One declared action parameter. */
public final class ParamSpec {

    private final String name;
    private final boolean string;

    public ParamSpec(String name, boolean string) {
        this.name = Objects.requireNonNull(name, "name");
        this.string = string;
    }

    public String getName() {
        return name;
    }

    /** True when the parameter is declared as a String. */
    public boolean isString() {
        return string;
    }
}
