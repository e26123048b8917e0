package com.zalsavan.config;

/** Reads configuration from the process environment. */
public final class EnvLoader {

    private EnvLoader() {
    }

    /** The value of environment variable {@code name}, or null when it is not set. */
    public static String get(String name) {
        return System.getenv(name);
    }
}
