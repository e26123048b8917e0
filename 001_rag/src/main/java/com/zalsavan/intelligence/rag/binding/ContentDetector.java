/*
 * Detects what a source's bytes contain, then checks that detection result against a declared
 * document format.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.DocumentFormat;

import java.nio.file.Path;

/**
 * Detects a source's content and validates it against a document format.
 */
interface ContentDetector {
    DetectionResult detect(Path source, byte[] content);

    void validate(Path source, DocumentFormat format, byte[] content, DetectionResult detection);
}
