package com.zalsavan.context.assembler;

/** Estimates model tokens from text length: about four characters a token, rounded up. */
public final class TokenEstimator {

    private TokenEstimator() {
    }

    /** The estimate for {@code text}; 0 for null or empty. It never decreases as text is appended. */
    public static int estimate(String text) {
        return text == null ? 0 : (int) ((text.length() + 3L) / 4);
    }
}
