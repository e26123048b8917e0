package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.DocumentFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Detects a format from signature bytes (PDF, EPUB and OOXML zip parts), else from the name's
 * extension, else defaults to TEXT; {@code textual} tells whether the bytes read as UTF-8 text.
 */
final class DefaultContentDetector implements ContentDetector {

    @Override
    public DetectionResult detect(Path source, byte[] content) {
        boolean textual = textual(content);
        DocumentFormat sniffed = sniff(content);
        if (sniffed != null) {
            return new DetectionResult(sniffed, sniffed.mediaType(), 1.0d, DetectionResult.Evidence.CONTENT, false);
        }
        DocumentFormat named = DocumentFormat.fromFileName(source.getFileName().toString()).orElse(null);
        if (named != null) {
            return new DetectionResult(named, named.mediaType(), 0.8d, DetectionResult.Evidence.EXTENSION, textual);
        }
        return new DetectionResult(DocumentFormat.TEXT, DocumentFormat.TEXT.mediaType(), textual ? 0.5d : 0.0d,
                DetectionResult.Evidence.DEFAULT, textual);
    }

    /** Rejects a textual format whose bytes hold NUL characters or carry a binary format's signature. */
    @Override
    public void validate(Path source, DocumentFormat format, byte[] content, DetectionResult detection) {
        if (format.isTextual() && detection.evidence() == DetectionResult.Evidence.CONTENT
                && !detection.format().isTextual()) {
            throw new KnowledgeSourceFormatException("'" + source + "' holds " + detection.format()
                    + " content, not " + format);
        }
        for (byte value : content) {
            if (value == 0 && format.isTextual()) {
                throw new KnowledgeSourceFormatException("'" + source + "' holds binary content, not " + format);
            }
        }
    }

    private static DocumentFormat sniff(byte[] content) {
        if (startsWith(content, "%PDF-".getBytes(StandardCharsets.US_ASCII))) {
            return DocumentFormat.PDF;
        }
        if (!startsWith(content, new byte[] {'P', 'K', 3, 4})) {
            return null;
        }
        // Entry names of the zip's first local headers; a prefix may end inside an entry.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (name.equals("mimetype")) {
                    return new String(zip.readNBytes(64), StandardCharsets.US_ASCII).strip()
                            .equals("application/epub+zip") ? DocumentFormat.EPUB : null;
                }
                if (name.startsWith("word/")) {
                    return DocumentFormat.DOCX;
                }
                if (name.startsWith("xl/")) {
                    return DocumentFormat.XLSX;
                }
                if (name.startsWith("ppt/")) {
                    return DocumentFormat.PPTX;
                }
            }
        } catch (IOException | RuntimeException truncated) {
            return null;
        }
        return null;
    }

    private static boolean startsWith(byte[] content, byte[] prefix) {
        return content.length >= prefix.length && Arrays.equals(content, 0, prefix.length, prefix, 0, prefix.length);
    }

    /** UTF-8 without NUL bytes; a character cut off at the end of a prefix still counts. */
    private static boolean textual(byte[] content) {
        for (byte value : content) {
            if (value == 0) {
                return false;
            }
        }
        // Without end of input, a trailing incomplete sequence is an underflow, not an error.
        return !StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(content), CharBuffer.allocate(content.length), false).isError();
    }
}
