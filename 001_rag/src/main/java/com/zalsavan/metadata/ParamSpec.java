package com.zalsavan.metadata;

/** One declared action parameter. */
public final class ParamSpec {

    private final String name;
    private final boolean string;

    public ParamSpec(String name, boolean string) {
        this.name = name;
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
