package com.zalsavan.intelligence.rag.binding;

import java.util.List;
import java.util.Objects;

/**
 * Shared phrasing for the provider seams that fail when no registered candidate supports the
 * requested target.
 *
 * <p>Each message names the absent <em>bundled</em> capability, lists what actually registered (by
 * class name), and leads with the supplying route and then the configuration remedy.
 */
final class AbsentBundledProviderMessage {

    /**
     * Holds only static helpers.
     */
    private AbsentBundledProviderMessage() {}

    /**
     * @param seam the provider seam, e.g. {@code "embedder"}
     * @param requested what was asked, rendered for operators, e.g. {@code "model 'acme/x'"} or
     *     {@code "requested provider 'ollama'"}
     * @param providers the registered candidates
     * @param bundledName the absent bundled capability, e.g. {@code "ollama"}
     * @param configurationRemedy the exact knob that overrides the default, e.g. {@code
     *     "zalsavan.embeddings.provider"}
     */
    static String noneMatching(
            String seam,
            String requested,
            List<?> providers,
            String bundledName,
            String configurationRemedy) {
        Objects.requireNonNull(seam, "seam");
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(providers, "providers");
        Objects.requireNonNull(bundledName, "bundledName");
        Objects.requireNonNull(configurationRemedy, "configurationRemedy");
        // Produces, for example, "No embedder provider supports model 'acme/x'; registered
        // providers: []. ZalsaVan ships no built-in ollama — install ...". An empty registry renders
        // as "[]".
        return "No "
                + seam
                + " provider supports "
                + requested
                + "; registered providers: "
                + registeredNames(providers)
                + ". ZalsaVan ships no built-in "
                + bundledName
                + " \u2014 install a "
                + seam
                + " provider module, or set "
                + configurationRemedy
                + ".";
    }

    /** Fully qualified class names of the registered candidates, for operator-facing messages. */
    static List<String> registeredNames(List<?> providers) {
        Objects.requireNonNull(providers, "providers");
        // Uses class names rather than toString, so the text does not depend on how providers
        // render themselves. Anonymous classes show their binary names.
        return providers.stream().map(provider -> provider.getClass().getName()).toList();
    }
}
