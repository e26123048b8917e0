/*
 * Builds a per-format table of content extractors and sends each document to the one that claims
 * its format. The table is filled once, from the built-in text extractor followed by the providers
 * that ServiceLoader finds. The built-in extractor decodes strict UTF-8 and normalizes line
 * endings. It then cuts the text into paragraph blocks, tracking markdown heading paths and code
 * fences, and enforces the context limits as it goes. The blocks are joined by blank lines into
 * the document content.
 */
package com.zalsavan.rag;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each document to the {@link ContentExtractor} for its format. Providers come from
 * {@code META-INF/services}; for one format a provider that is not a framework default wins, and
 * among equals the first one found. Textual formats are read by a built-in framework default.
 */
public final class ContentExtractorRegistry {
    /**
     * Filled only in the constructor and only read afterwards.
     */
    private final Map<DocumentFormat, ContentExtractor> byFormat = new EnumMap<>(DocumentFormat.class);

    private ContentExtractorRegistry(List<ContentExtractor> providers) {
        for (ContentExtractor provider : providers) {
            for (DocumentFormat format : provider.supportedFormats()) {
                ContentExtractor kept = byFormat.get(format);
                // The first claimant of a format stays unless it is a framework default and the
                // newcomer is not. For example, a discovered non-default MARKDOWN provider
                // replaces the text extractor, and a second non-default provider for MARKDOWN is
                // then ignored.
                if (kept == null || (kept.frameworkDefault() && !provider.frameworkDefault())) {
                    byFormat.put(format, provider);
                }
            }
        }
    }

    /** A registry over the built-in text extractor and every discovered provider. */
    public static ContentExtractorRegistry discover() {
        List<ContentExtractor> providers = new ArrayList<>();
        // Added first, so it holds TEXT and MARKDOWN until a non-default provider claims them.
        providers.add(new TextExtractor());
        // Providers are kept in discovery order, and that order settles ties between equals.
        ServiceLoader.load(ContentExtractor.class).forEach(providers::add);
        return new ContentExtractorRegistry(providers);
    }

    /** The extractor that handles {@code format}; IllegalArgumentException when none claims it. */
    public ContentExtractor extractorFor(DocumentFormat format) {
        ContentExtractor extractor = byFormat.get(format);
        if (extractor == null) {
            throw new IllegalArgumentException("No ContentExtractor claims format " + format);
        }
        return extractor;
    }

    public ExtractedDocument extract(DocumentInput input, ExtractionContext context) {
        // The input's format must be one that some extractor claims; otherwise extractorFor
        // throws.
        return extractorFor(input.format()).extract(input, context);
    }

    /**
     * Reads UTF-8 text into one block per paragraph (lines up to a blank line), each with its
     * 1-based line range. In markdown a heading starts a block, and blocks carry the heading chain
     * ("Guide/Setup") as their structural path; fenced code is never split at blank lines.
     */
    static final class TextExtractor implements ContentExtractor {
        /**
         * Group 1 gives the level and group 2 the title, trimmed. For example, "  ## Setup " gives
         * level 2 and "Setup".
         */
        private static final Pattern HEADING = Pattern.compile("^ {0,3}(#{1,6})\\s+(.+?)\\s*$");

        @Override
        public Set<DocumentFormat> supportedFormats() {
            return Set.of(DocumentFormat.TEXT, DocumentFormat.MARKDOWN);
        }

        @Override
        public String version() {
            return "1";
        }

        @Override
        public boolean frameworkDefault() {
            return true;
        }

        @Override
        public ExtractedDocument extract(DocumentInput input, ExtractionContext context) {
            // The size is checked before any decoding work is done.
            if (input.byteLength() > context.maxInputBytes()) {
                throw new IllegalArgumentException("input exceeds maxInputBytes");
            }
            String text;
            try {
                // REPORT makes bad bytes throw instead of becoming replacement characters.
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(input.bytes())).toString();
            } catch (CharacterCodingException malformed) {
                throw new IllegalArgumentException("'" + context.source() + "' is not valid UTF-8 text", malformed);
            }
            boolean markdown = input.format() == DocumentFormat.MARKDOWN;
            // Every BOM is removed, then CRLF becomes LF before lone CRs do; the reverse order
            // would turn each CRLF into a blank line and a split.
            String[] lines = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
            // Slot k holds the current title at heading level k + 1.
            String[] headings = new String[6];
            List<DocumentBlock> blocks = new ArrayList<>();
            StringBuilder content = new StringBuilder();
            StringBuilder block = new StringBuilder();
            String path = "";
            int start = 0;
            boolean fenced = false;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                Matcher heading = markdown && !fenced ? HEADING.matcher(line) : null;
                // && binds tighter than ||. The size condition also applies inside fences, so a
                // long fenced block is still cut.
                boolean split = heading != null && heading.matches() || !fenced && line.isBlank()
                        || block.length() + line.length() >= context.maxBlockChars();
                if (split) {
                    // The pending block is flushed before the path changes, so it keeps the path
                    // of the section it came from.
                    add(blocks, content, block, path, start, context);
                }
                if (heading != null && heading.matches()) {
                    int level = heading.group(1).length();
                    headings[level - 1] = heading.group(2);
                    // Deeper levels are cleared. With Guide/Setup active, "# Intro" gives the path
                    // "Intro", and "# Guide" followed by "### Deep" gives "Guide/Deep".
                    Arrays.fill(headings, level, 6, null);
                    path = String.join("/", Arrays.stream(headings).filter(Objects::nonNull).toList());
                }
                // Inside a fence, blank lines stay in the block.
                if (fenced || !line.isBlank()) {
                    if (block.isEmpty()) {
                        start = i;
                    }
                    block.append(block.isEmpty() ? "" : "\n").append(line);
                }
                String trimmed = line.strip();
                // The toggle comes after the line is appended, so both fence lines belong to the
                // block and neither can match as a heading.
                if (markdown && (trimmed.startsWith("```") || trimmed.startsWith("~~~"))) {
                    fenced = !fenced;
                }
            }
            add(blocks, content, block, path, start, context);
            // Entries from the input are copied first, so the extractor's keys replace any of the
            // same name.
            Map<String, Object> metadata = new LinkedHashMap<>(input.metadata());
            metadata.put("extractorVersion", version());
            metadata.put("format", input.format().name());
            metadata.put("mediaType", input.mediaType());
            return new ExtractedDocument(input.id(), content.toString(), input.format(), input.mediaType(),
                    input.source(), metadata, blocks);
        }

        /** Adds the pending lines, the first of them at index {@code start}, as one block. */
        private static void add(List<DocumentBlock> blocks, StringBuilder content, StringBuilder block, String path,
                                int start, ExtractionContext context) {
            // Trailing blank lines of a fenced block are dropped here, which also keeps them out
            // of endLine.
            String text = block.toString().stripTrailing();
            block.setLength(0);
            if (text.isBlank()) {
                return;
            }
            // The long cast prevents int overflow, and the +2 counts a separator even for the
            // first block.
            if (text.length() > context.maxBlockChars() || blocks.size() >= context.maxBlocks()
                    || path.length() > context.maxStructuralPathChars()
                    || (long) content.length() + 2 + text.length() > context.maxContentChars()) {
                throw new IllegalArgumentException("'" + context.source() + "' exceeds the extraction limits");
            }
            content.append(content.isEmpty() ? "" : "\n\n").append(text);
            // Lines are 1-based. A three-line block starting at index 4 records startLine 5 and
            // endLine 7.
            blocks.add(new DocumentBlock(text, path, Map.of("startLine", start + 1,
                    "endLine", start + (int) text.lines().count())));
        }
    }
}
