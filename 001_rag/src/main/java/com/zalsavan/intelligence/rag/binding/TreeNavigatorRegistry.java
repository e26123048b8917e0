/*
 * Keeps an immutable copy of the tree-navigation providers, either passed in or loaded through
 * SpiLoader. resolve strips the model name and asks every provider whether it supports it; it
 * returns the single match and throws TreeNavigatorException when there is none or more than one.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.intelligence.rag.TreeNavigator;
import com.zalsavan.intelligence.rag.TreeNavigatorException;
import com.zalsavan.spi.SpiLoader;

import java.util.List;
import java.util.Objects;

/**
 * Resolves vectorless tree-navigation providers through the standard SPI loader.
 *
 * <p>
 * Exactly one provider must support the requested model; none or several is an error.
 *
 */
final class TreeNavigatorRegistry {

    private final List<TreeNavigator> providers;

    TreeNavigatorRegistry(List<TreeNavigator> providers) {
        this.providers = List.copyOf(Objects.requireNonNull(providers, "providers"));
    }

    static TreeNavigatorRegistry discover() {
        return new TreeNavigatorRegistry(SpiLoader.load(TreeNavigator.class));
    }

    TreeNavigator resolve(String model) {
        String normalizedModel = normalizeModel(model);
        // Every provider is asked instead of stopping at the first match, so an ambiguous model is
        // detected.
        List<TreeNavigator> matches = providers.stream()
                .filter(provider -> provider.supports(normalizedModel))
                .toList();
        if (matches.isEmpty()) {
            throw new TreeNavigatorException("No TreeNavigator provider supports model '"
                    + normalizedModel + "'");
        }
        if (matches.size() > 1) {
            throw new TreeNavigatorException("Multiple TreeNavigator providers support model '"
                    + normalizedModel + "': " + matches.stream()
                            .map(provider -> provider.getClass().getName()).toList());
        }
        return matches.getFirst();
    }

    private static String normalizeModel(String model) {
        // A null or blank model is rejected with IllegalArgumentException before any provider is
        // asked; otherwise surrounding whitespace is removed, so " x " is looked up as "x".
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException(
                    "tree-navigation model must not be blank when vectorless retrieval is active");
        }
        return model.strip();
    }
}
