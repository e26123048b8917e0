package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.context.assembler.TokenEstimator;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.rag.RetrievalConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/// Converts complete, score-ordered documents into the final context string.
///
/// Budgeting counts the estimated tokens of the fully rendered block, including
/// literal template text and source labels — not merely the raw document content —
/// and keeps whole results where possible.
///
/// Only the first document that does not fit may be split; assembly stops after it.
/// Its boundary is resolved with a binary search over Unicode code points.
final class RetrievedContextAssembler {

    private static final String PLACEHOLDER_PREFIX = "${";

    /// Assembles documents already ordered by descending relevance.
    ///
    /// @param documents reranked or retrieval-ordered documents; never `null`
    /// @param settings context budget and rendering policy
    /// @return assembled context, included document count, and truncation status
    Assembly assemble(List<RetrievedDocument> documents, Settings settings) {
        return assembleDetailed(documents, settings).assembly();
    }

    /// Assembles documents and records the exact context-section rendering of each
    /// included document in the same loop, using the same template, budget, and
    /// truncation decisions. Documents that were not included have a `null` rendering.
    Detailed assembleDetailed(List<RetrievedDocument> documents, Settings settings) {
        Objects.requireNonNull(documents, "documents");
        validate(settings);
        Template template = Template.parse(settings.contextFormat());
        // Pre-filled with nulls so renderings stays index-aligned with documents; skipped and
        // excluded entries remain null.
        List<String> renderings = new ArrayList<>(Collections.nCopies(documents.size(), null));

        if (documents.isEmpty() || template.isEmpty()) {
            // An empty template includes nothing, so any non-empty input is reported as truncated;
            // empty input gives "", 0, false.
            return new Detailed(new Assembly("", 0, !documents.isEmpty()), renderings);
        }

        StringBuilder context = new StringBuilder();
        int includedDocuments = 0;
        boolean truncated = false;

        for (int index = 0; index < documents.size(); index++) {
            RetrievedDocument document = documents.get(index);
            Objects.requireNonNull(document, "document");
            // Skipped documents still leave includedDocuments below documents.size(), so the
            // result is marked truncated even when everything else fit.
            if (document.content().isEmpty()) {
                continue;
            }
            String rendered = template.render(document, document.content(), settings.includeSpec());
            // An empty rendering happens when the template has no ${content} and no literals and
            // includeSpec is false.
            if (rendered.isEmpty()) {
                continue;
            }

            // The budget is checked against the estimate of the whole accumulated context plus the
            // addition, not a sum of per-document estimates.
            if (fits(context, rendered, settings.contextWindow())) {
                context.append(rendered);
                renderings.set(index, rendered);
                includedDocuments++;
                continue;
            }

            truncated = true;
            // Nothing after the first document that doesn't fit is injected.
            String partial = truncateToFit(context, document, template, settings);
            // null when not even a one-code-point prefix fits, or the content is a single code
            // point; the document is then not counted.
            if (partial != null) {
                context.append(partial);
                renderings.set(index, partial);
                includedDocuments++;
            }
            break;
        }

        if (includedDocuments < documents.size()) {
            truncated = true;
        }
        return new Detailed(new Assembly(context.toString(), includedDocuments, truncated), renderings);
    }

    /// Validates the context-assembly settings of a retrieval config.
    static void validate(RetrievalConfig retrieval) {
        Objects.requireNonNull(retrieval, "retrieval");
        validate(Settings.from(retrieval));
    }

    private static void validate(Settings settings) {
        Objects.requireNonNull(settings, "settings");
        if (settings.contextWindow() <= 0) {
            throw new IllegalArgumentException(
                    "@Search.contextWindow must be positive: " + settings.contextWindow());
        }
        // Parsing here only validates; it throws for an unterminated or unsupported placeholder.
        Template.parse(settings.contextFormat());
    }

    private static String truncateToFit(StringBuilder context,
                                        RetrievedDocument document,
                                        Template template,
                                        Settings settings) {
        String content = document.content();
        int codePointCount = content.codePointCount(0, content.length());
        // A longer content prefix never renders shorter, so the binary search
        // yields the longest proper prefix whose rendering fits the budget.
        int low = 1;
        int high = codePointCount - 1;
        String best = null;
        while (low <= high) {
            int middle = low + ((high - low) / 2);
            // Cutting at a code-point offset never splits a surrogate pair.
            int end = content.offsetByCodePoints(0, middle);
            String rendered = template.render(document, content.substring(0, end), settings.includeSpec());
            if (!rendered.isEmpty() && fits(context, rendered, settings.contextWindow())) {
                best = rendered;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return best;
    }

    private static boolean fits(StringBuilder context, String addition, int tokenBudget) {
        return TokenEstimator.estimate(context.toString() + addition) <= tokenBudget;
    }

    /// Assembly-policy values extracted from a retrieval config.
    record Settings(int contextWindow, boolean includeSpec, String contextFormat) {
        Settings {
            Objects.requireNonNull(contextFormat, "contextFormat");
        }

        static Settings from(RetrievalConfig retrieval) {
            return new Settings(retrieval.contextWindow(), retrieval.includeSpec(), retrieval.contextFormat());
        }
    }

    /// Assembly result together with the per-document renderings.
    record Detailed(Assembly assembly, List<String> renderings) {
        Detailed {
            Objects.requireNonNull(assembly, "assembly");
            // Copied with unmodifiableList rather than List.copyOf because renderings holds nulls,
            // which List.copyOf rejects.
            renderings = Collections.unmodifiableList(new ArrayList<>(renderings));
        }
    }

    /// Immutable assembly result.
    record Assembly(String context, int documentCount, boolean truncated) {
        Assembly {
            Objects.requireNonNull(context, "context");
            if (documentCount < 0) {
                throw new IllegalArgumentException("documentCount must not be negative");
            }
        }
    }

    /// Parsed template of literal text and placeholders.
    private record Template(List<Segment> segments) {
        private Template {
            segments = List.copyOf(segments);
        }

        static Template parse(String template) {
            Objects.requireNonNull(template, "contextFormat");
            List<Segment> segments = new ArrayList<>();
            int position = 0;
            // An empty format yields no segments, which assembleDetailed treats as "include
            // nothing". For "[${source}] ${content}" the segments are "[", SOURCE, "] ", CONTENT.
            while (position < template.length()) {
                int start = template.indexOf(PLACEHOLDER_PREFIX, position);
                if (start < 0) {
                    segments.add(new Literal(template.substring(position)));
                    break;
                }
                if (start > position) {
                    segments.add(new Literal(template.substring(position, start)));
                }
                // The first '}' after "${" closes the placeholder, so "${ content }" or "${a${b}"
                // is read as one unsupported name; a lone '}' or '$' elsewhere stays literal text.
                int end = template.indexOf('}', start + PLACEHOLDER_PREFIX.length());
                if (end < 0) {
                    throw new IllegalArgumentException(
                            "@Search.contextFormat has an unterminated placeholder at index " + start);
                }
                String name = template.substring(start + PLACEHOLDER_PREFIX.length(), end);
                segments.add(new Value(Placeholder.from(name)));
                position = end + 1;
            }
            return new Template(segments);
        }

        boolean isEmpty() {
            return segments.isEmpty();
        }

        String render(RetrievedDocument document, String content, boolean includeSpec) {
            StringBuilder rendered = new StringBuilder();
            for (Segment segment : segments) {
                segment.append(rendered, document, content, includeSpec);
            }
            return rendered.toString();
        }
    }

    private sealed interface Segment permits Literal, Value {
        void append(StringBuilder target, RetrievedDocument document, String content, boolean includeSpec);
    }

    private record Literal(String text) implements Segment {
        @Override
        public void append(StringBuilder target, RetrievedDocument document, String content, boolean includeSpec) {
            target.append(text);
        }
    }

    private record Value(Placeholder placeholder) implements Segment {
        @Override
        public void append(StringBuilder target, RetrievedDocument document, String content, boolean includeSpec) {
            switch (placeholder) {
                case CONTENT -> target.append(content);
                case SOURCE -> {
                    // With includeSpec false, source and score render as empty text but the
                    // surrounding literals remain.
                    if (includeSpec) {
                        target.append(document.source());
                    }
                }
                case SCORE -> {
                    if (includeSpec) {
                        // Locale.ROOT keeps '.' as the decimal separator under any default locale;
                        // a score of 0.87654 renders as "0.877".
                        target.append(String.format(Locale.ROOT, "%.3f", document.score()));
                    }
                }
            }
        }
    }

    private enum Placeholder {
        CONTENT,
        SOURCE,
        SCORE;

        static Placeholder from(String name) {
            return switch (name) {
                case "content" -> CONTENT;
                case "source" -> SOURCE;
                case "score" -> SCORE;
                default -> throw new IllegalArgumentException(
                        "@Search.contextFormat contains unsupported placeholder ${" + name
                                + "}; supported placeholders are ${content}, ${source}, and ${score}");
            };
        }
    }
}
