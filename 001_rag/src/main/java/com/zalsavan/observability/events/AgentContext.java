package com.zalsavan.observability.events;

import java.util.Map;

import org.slf4j.MDC;

/** Carries the caller's observability context (the logging MDC) onto another thread. */
public final class AgentContext {

    private AgentContext() {
    }

    /**
     * Wraps {@code task} so it runs with the MDC of the thread calling wrap, and leaves the
     * running thread's own MDC as it found it.
     */
    public static Runnable wrap(Runnable task) {
        Map<String, String> captured = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> previous = MDC.getCopyOfContextMap();
            set(captured);
            try {
                task.run();
            } finally {
                set(previous);
            }
        };
    }

    private static void set(Map<String, String> context) {
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
