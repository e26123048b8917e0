/*
 * Chooses which document formats the extractor claims and dispatches each extraction to the
 * matching backend. The public constructor probes the classpath for one PDF class and one OOXML
 * class via present, and claimFormats turns those answers into the claimed set, always adding
 * EPUB. extract rejects any format outside that set before the switch, so PDF and OOXML inputs
 * reach their backends only when the probe found their classes.
 */
package com.zalsavan.intelligence.rag.extract;

import com.zalsavan.rag.ContentExtractor;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in native extractor for PDF, OOXML documents/workbooks/decks, and EPUB.
 *
 * <p>Optional backends are claimed only when their classes are on the classpath;
 * EPUB is always claimed.</p>
 */
public final class OfficeDocumentContentExtractor implements ContentExtractor {
    private static final Logger logger
            = LoggerFactory.getLogger(OfficeDocumentContentExtractor.class);

    /** Version reported by this extractor and recorded in extracted metadata. */
    static final String VERSION = "1";

    private static final String PDFBOX = "org.apache.pdfbox.Loader";
    private static final String POI_DOCX = "org.apache.poi.xwpf.usermodel.XWPFDocument";

    private final Set<DocumentFormat> formats;

    public OfficeDocumentContentExtractor() {
        this(claimFormats(OfficeDocumentContentExtractor::present));
    }

    /**
     * Rejects a null or empty set and keeps an unmodifiable copy, so later changes to the caller's
     * set do not alter the claim.
     */
    OfficeDocumentContentExtractor(Set<DocumentFormat> formats) {
        if (formats == null || formats.isEmpty()) {
            throw new IllegalArgumentException("formats must not be empty");
        }
        this.formats = Set.copyOf(formats);
    }

    /**
     * Creates the extractor; the result is always present since EPUB needs no optional backend.
     */
    public static Optional<OfficeDocumentContentExtractor> tryLoad() {
        return Optional.of(new OfficeDocumentContentExtractor());
    }

    /**
     * Enumerates the format claim from backend presence checks; EPUB is always included.
     */
    static Set<DocumentFormat> claimFormats(
            Predicate<String> classPresent) {
        Objects.requireNonNull(classPresent, "classPresent");
        EnumSet<DocumentFormat> formats = EnumSet.noneOf(DocumentFormat.class);
        if (classPresent.test(PDFBOX)) {
            formats.add(DocumentFormat.PDF);
        }
        // One OOXML class stands for all three OOXML formats: when it loads, DOCX, XLSX and PPTX
        // are claimed together.
        if (classPresent.test(POI_DOCX)) {
            formats.add(DocumentFormat.DOCX);
            formats.add(DocumentFormat.XLSX);
            formats.add(DocumentFormat.PPTX);
        }
        formats.add(DocumentFormat.EPUB);
        return Set.copyOf(formats);
    }

    public boolean frameworkDefault() {
        return true;
    }

    public Set<DocumentFormat> supportedFormats() {
        return formats;
    }

    public String version() {
        return VERSION;
    }

    @Override
    public ExtractedDocument extract(DocumentInput input, ExtractionContext context) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(context, "context");
        // Because the claim is checked before the switch, a PDF input fails here with this message
        // when its backend class was not found.
        if (!formats.contains(input.format())) {
            throw new IllegalArgumentException("Office extractor does not claim " + input.format());
        }
        return switch (input.format()) {
            case PDF -> PdfBoxPdfExtractor.extract(input, context);
            case DOCX, XLSX, PPTX -> PoiOfficeExtractor.extract(input, context);
            case EPUB -> EpubExtractor.extract(input, context);
            default -> throw new IllegalArgumentException("Unsupported office format: " + input.format());
        };
    }

    /**
     * Loads the class without initializing it, so no static initializer runs during the probe. A
     * LinkageError counts as absent just like a missing class, and is only logged at debug level.
     */
    private static boolean present(String className) {
        try {
            Class.forName(
                    className,
                    false,
                    OfficeDocumentContentExtractor.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            logger.debug("Optional office backend {} is not on the classpath", className, missing);
            return false;
        }
    }
}
