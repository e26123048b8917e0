/*
 * Holds a detected document format with its media type, confidence, evidence kind and textual
 * flag. The constructor rejects nulls and any confidence that is NaN, infinite or outside [0, 1].
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.DocumentFormat;

import java.util.Objects;

/// Bounded detector output.
record DetectionResult(DocumentFormat format,
                       String mediaType,
                       double confidence,
                       Evidence evidence,
                       boolean textual) {

    DetectionResult {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(mediaType, "mediaType");
        Objects.requireNonNull(evidence, "evidence");
        if (!Double.isFinite(confidence) || confidence < 0.0d || confidence > 1.0d) {
            throw new IllegalArgumentException("confidence must be finite and between 0 and 1");
        }
    }

    enum Evidence { CONTENT, EXTENSION, DEFAULT }
}
