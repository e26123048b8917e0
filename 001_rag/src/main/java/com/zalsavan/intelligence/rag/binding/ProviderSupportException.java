package com.zalsavan.intelligence.rag.binding;

/**
 * A provider's {@code supports} method failed while evaluating a mode/model pair.
 */
final class ProviderSupportException extends RuntimeException {

    /**
     * Names the provider's class so a failing support check can be traced; cancellations are
     * rethrown unwrapped by the caller.
     */
    ProviderSupportException(Object provider, RuntimeException cause) {
        super("Provider " + provider.getClass().getName() + " failed while evaluating support",
                cause);
    }
}
