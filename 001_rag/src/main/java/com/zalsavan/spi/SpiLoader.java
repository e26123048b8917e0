package com.zalsavan.spi;

import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/** Finds service providers declared under {@code META-INF/services}. */
public final class SpiLoader {

    private SpiLoader() {
    }

    /**
     * A new instance of every provider of {@code service} visible to the service's class loader,
     * in discovery order. Nothing is cached, so each call sees the current installation.
     *
     * @throws IllegalStateException when a provider cannot be listed or created
     */
    public static <T> List<T> load(Class<T> service) {
        try {
            return ServiceLoader.load(service, service.getClassLoader()).stream()
                    .map(ServiceLoader.Provider::get)
                    .toList();
        } catch (ServiceConfigurationError failure) {
            throw new IllegalStateException("Could not load " + service.getName() + " providers", failure);
        }
    }
}
