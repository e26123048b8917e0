package com.zalsavan.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** How a knowledge source must be present, given in {@link Knowledge#policy()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface KnowledgePolicy {

    Presence presence() default Presence.ALWAYS;

    enum Presence {
        /** The source must load. */
        ALWAYS,
        /**
         * An optional FILE source: it loads only when the deployment configures a path other than
         * the one compiled into its {@code @Knowledge}.
         */
        WHEN_CONFIGURED
    }
}
