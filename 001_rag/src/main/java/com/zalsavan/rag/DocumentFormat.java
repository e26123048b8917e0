package com.zalsavan.rag;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/** The format of a knowledge document. */
public enum DocumentFormat {
    /** Detected from the content. */
    AUTO("application/octet-stream", false),
    TEXT("text/plain", true, "txt", "text"),
    MARKDOWN("text/markdown", true, "md", "markdown"),
    PDF("application/pdf", false, "pdf"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", false, "docx"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", false, "xlsx"),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", false, "pptx"),
    EPUB("application/epub+zip", false, "epub");

    private final String mediaType;
    private final boolean textual;
    private final String[] extensions;

    DocumentFormat(String mediaType, boolean textual, String... extensions) {
        this.mediaType = mediaType;
        this.textual = textual;
        this.extensions = extensions;
    }

    /** The IANA media type of the format. */
    public String mediaType() {
        return mediaType;
    }

    /** True for formats that are UTF-8 text, read without an extractor backend. */
    public boolean isTextual() {
        return textual;
    }

    /** The format a file name's extension names; empty for an unknown extension. */
    public static Optional<DocumentFormat> fromFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return Optional.empty();
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(format -> Arrays.asList(format.extensions).contains(extension))
                .findFirst();
    }
}
