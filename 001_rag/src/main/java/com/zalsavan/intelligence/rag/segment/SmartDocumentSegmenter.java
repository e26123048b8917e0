package com.zalsavan.intelligence.rag.segment;

import com.zalsavan.rag.ContentExtractorRegistry;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Segments long documents into section {@linkplain DocumentSegment segments}, each carrying the
 * per-segment context package (section, context, cross-refs, cumulative summary, and figures/tables).
 *
 * <p>Headings are detected from any of:
 *
 * <ul>
 *   <li>Markdown {@code #}..{@code ######} ATX headings (optionally carrying a leading section number),
 *   <li>explicit {@code Section 3.1: Title} lines, and
 *   <li>leading-number lines such as {@code 3.1 Title} or {@code 3 Title}.
 * </ul>
 *
 * <p>The segmenter is stateless; it works for plain text as well as rich documents (PDF, DOCX)
 * reachable through the {@link ContentExtractorRegistry SPI registry} via {@link #segment(Path)}.
 */
public final class SmartDocumentSegmenter {

    /** Sentinel title used for the leading preamble segment before any section heading. */
    static final String PREAMBLE_TITLE = "Preamble";

    /**
     * Limit for each digest. A longer first sentence is cut to 160 characters plus an ellipsis.
     */
    private static final int SUMMARY_CHARS = 160;

    private static final Pattern ATX_HEADING =
            Pattern.compile("^(#{1,6})\\s+(.+?)\\s*$");
    /**
     * The title must start with an uppercase letter, so a line like "3 apples were used" stays
     * body text. "3. Title", with a dot right after the number, does not match.
     */
    private static final Pattern NUMBERED_HEADING =
            Pattern.compile("^((?:\\d+\\.)+\\d+|\\d+)\\s+([A-Z].+?)\\s*$");
    /**
     * Case-insensitive. The number must be followed by ":" or "." and then whitespace before the
     * title.
     */
    private static final Pattern SECTION_HEADING =
            Pattern.compile("(?i)^Section\\s+(\\d+(?:\\.\\d+)*)\\s*[:.]\\s+(.+?)\\s*$");
    /**
     * The caption line must begin with Figure, Fig. or Table followed by a number.
     */
    private static final Pattern FIGURE_CAPTION =
            Pattern.compile("(?i)^(?:Figure|Fig\\.|Table)\\s+\\d+\\b.*$");
    /**
     * Group 1 holds a section number (Section, Sec. or §). Group 2 holds a figure or table number.
     * Exactly one is set per match.
     */
    private static final Pattern CROSS_REF =
            Pattern.compile("(?i)(?:\\bSection|\\bSec\\.|§)\\s*(\\d+(?:\\.\\d+)*)|\\b(?:Figure|Fig\\.|Table)\\s*(\\d+)\\b");

    private final ContentExtractorRegistry extractors;

    /** Creates a segmenter that discovers document extractors through the {@link ContentExtractorRegistry SPI}. */
    public SmartDocumentSegmenter() {
        this(ContentExtractorRegistry.discover());
    }

    /** Creates a segmenter over an explicit extractor registry. */
    SmartDocumentSegmenter(ContentExtractorRegistry extractors) {
        this.extractors = Objects.requireNonNull(extractors, "extractors");
    }

    /** Segments already-extracted plain text. */
    public List<DocumentSegment> segment(String text) {
        Objects.requireNonNull(text, "text");
        return assemble(split(text));
    }

    /**
     * Segments a document read from disk. Natively-textual formats are read as UTF-8; other recognized
     * formats are normalized through the extractor registry.
     */
    public List<DocumentSegment> segment(Path file) {
        Objects.requireNonNull(file, "file");
        // Directories and missing paths are rejected before any read.
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("not a regular file: " + file);
        }
        String name = file.getFileName().toString();
        Optional<DocumentFormat> format = DocumentFormat.fromFileName(name);
        try {
            // Unknown extensions fall through and are read as UTF-8 text, like textual formats.
            if (format.isPresent() && !format.orElseThrow().isTextual()) {
                return segment(extract(file, format.orElseThrow()));
            }
            return segment(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException io) {
            throw new UncheckedIOException("failed to read " + file, io);
        }
    }

    private String extract(Path file, DocumentFormat format) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        DocumentInput input =
                new DocumentInput(
                        file.getFileName().toString(), bytes, format, mediaType(format), file.toUri(), Map.of());
        ExtractedDocument extracted = extractors.extract(input, ExtractionContext.forSource(file.toString()));
        return extracted.content();
    }

    private static String mediaType(DocumentFormat format) {
        return switch (format) {
            case PDF -> "application/pdf";
            case DOCX -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default -> "application/octet-stream";
        };
    }

    // ------------------------------------------------------------------ splitting

    /** First pass: split the text into raw sections of lines. */
    private static List<RawSection> split(String text) {
        // CRLF is replaced first so it becomes one newline rather than two. Lone CRs are converted
        // after that.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        List<RawSection> sections = new ArrayList<>();
        // Text before the first heading collects here with an empty ID.
        RawSection preamble = new RawSection("", PREAMBLE_TITLE);
        RawSection current = preamble;

        // A limit of -1 keeps trailing empty lines. They are blank and vanish when the body is
        // stripped.
        for (String line : normalized.split("\n", -1)) {
            Heading heading = headingOf(line);
            if (heading != null) {
                // Only a preamble holding nothing but blank lines is dropped, not a heading that
                // reads the same. See isEmpty.
                if (current != preamble || !current.isEmpty()) {
                    sections.add(current);
                }
                // The heading line itself never enters any body.
                current = new RawSection(heading.id(), heading.title());
                continue;
            }
            current.append(line);
        }
        if (current != preamble || !current.isEmpty()) {
            sections.add(current);
        }
        return sections;
    }

    /** Returns a normalized heading when {@code line} opens a section, else {@code null}. */
    private static Heading headingOf(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) {
            return null;
        }
        // ATX is tried first because its text may itself carry a number or "Section N:" form.
        // Section is tried before plain numbers.
        Matcher atx = ATX_HEADING.matcher(trimmed);
        if (atx.matches()) {
            return numberedTitle(atx.group(2).strip());
        }
        Matcher section = SECTION_HEADING.matcher(trimmed);
        if (section.matches()) {
            return new Heading(section.group(1), section.group(2).strip());
        }
        Matcher numbered = NUMBERED_HEADING.matcher(trimmed);
        if (numbered.matches()) {
            return new Heading(numbered.group(1), numbered.group(2).strip());
        }
        return null;
    }

    /** Splits an ATX heading title into a sectional id and title when it carries a leading number. */
    private static Heading numberedTitle(String title) {
        Matcher numbered = NUMBERED_HEADING.matcher(title);
        if (numbered.matches()) {
            return new Heading(numbered.group(1), numbered.group(2).strip());
        }
        Matcher section = SECTION_HEADING.matcher(title);
        if (section.matches()) {
            return new Heading(section.group(1), section.group(2).strip());
        }
        // An unnumbered ATX heading gets an empty ID and so is never a cross-reference target.
        return new Heading("", title);
    }

    // ------------------------------------------------------------------ assembly

    /** Second pass: resolve cross-references and roll up cumulative summaries across sections. */
    private static List<DocumentSegment> assemble(List<RawSection> raw) {
        // Section id -> title index, used to resolve "Section 3.2" references in any segment.
        Map<String, String> titlesById = new LinkedHashMap<>();
        for (RawSection section : raw) {
            if (!section.id.isEmpty()) {
                // When a section number repeats, references resolve to the first title.
                titlesById.putIfAbsent(section.id, section.title);
            }
        }

        List<String> digests = new ArrayList<>();
        List<DocumentSegment> segments = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            RawSection section = raw.get(i);
            // Joined before this section's digest is added, so segment i summarizes sections
            // 0..i-1 and the first segment gets "".
            String cumulative = String.join(" ", digests);
            segments.add(
                    new DocumentSegment(
                            i,
                            section.id,
                            section.title,
                            section.body(),
                            resolveRefs(section.body(), titlesById),
                            cumulative,
                            section.figures()));
            digests.add(firstSentence(section.body()));
        }
        return List.copyOf(segments);
    }

    /** Resolves {@code Section|Figure|Table} cross-reference pointers found in the body. */
    private static List<String> resolveRefs(String body, Map<String, String> titlesById) {
        Matcher matcher = CROSS_REF.matcher(body);
        List<String> refs = new ArrayList<>();
        while (matcher.find()) {
            String sectionId = matcher.group(1);
            if (sectionId != null) {
                String title = titlesById.get(sectionId);
                // A resolved reference reads "3.2 Methods". An unresolved one is normalized to
                // "Section 3.2", even if written as "Sec." or "§".
                refs.add(title == null ? "Section " + sectionId : sectionId + " " + title);
            } else {
                // Figure and table references keep their matched text with whitespace collapsed.
                // For example, "Fig.   2" becomes "Fig. 2".
                refs.add(matcher.group().replaceAll("\\s+", " ").strip());
            }
        }
        return refs;
    }

    /** Leading sentence of a body, used as that section's cumulative-summary digest. */
    private static String firstSentence(String body) {
        String compact = body.replaceAll("\\s+", " ").strip();
        if (compact.isEmpty()) {
            return "";
        }
        // The sentence ends at the first ". " in the compacted body. "We test X. Then Y." yields
        // "We test X."; with no ". " the whole body is used.
        int end = compact.indexOf(". ");
        String sentence = end >= 0 ? compact.substring(0, end + 1) : compact;
        if (sentence.length() > SUMMARY_CHARS) {
            // A 200-character sentence becomes its first 160 characters, stripped, plus "…".
            return sentence.substring(0, SUMMARY_CHARS).strip() + "…";
        }
        return sentence;
    }

    // ------------------------------------------------------------------ internals

    /** A normalized heading: a dotted section id (possibly empty) and its title. */
    private record Heading(String id, String title) {
    }

    /** A section under construction: its heading plus the body lines and figure captions attached to it. */
    private static final class RawSection {

        private final String id;
        private final String title;
        private final StringBuilder body = new StringBuilder();
        private final List<String> figures = new ArrayList<>();

        /** Creates a raw section for the given heading id (empty when unnumbered) and title. */
        private RawSection(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private void append(String line) {
            // Caption lines are recorded as figures and also kept in the body.
            if (FIGURE_CAPTION.matcher(line.strip()).matches()) {
                figures.add(line.strip());
            }
            // A newline goes only between lines, so the body never starts with one.
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(line);
        }

        private boolean isEmpty() {
            // Only the preamble can count as empty. Sections opened by a heading are kept even
            // with no body.
            return body.toString().isBlank() && figures.isEmpty() && PREAMBLE_TITLE.equals(title);
        }

        private String body() {
            // Leading and trailing blank lines are dropped.
            return body.toString().strip();
        }

        private List<String> figures() {
            return List.copyOf(figures);
        }
    }
}
