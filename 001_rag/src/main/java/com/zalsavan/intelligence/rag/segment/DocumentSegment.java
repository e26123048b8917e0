package com.zalsavan.intelligence.rag.segment;

import java.util.List;
import java.util.Objects;

/**
 * One <em>per-segment context package</em> for a long document.
 *
 * <p>A segment is a contiguous section slice of an ingested document that is small enough to be
 * analyzed independently while still carrying the context needed to interpret it in place.
 *
 * <ul>
 *   <li>{@link #index index} &mdash; zero-based ordinal of this segment.
 *   <li>{@link #sectionId sectionId} &mdash; the section number of this segment (empty when the heading
 *       carries no number or for the document preamble).
 *   <li>{@link #sectionTitle sectionTitle} &mdash; the stripped, non-blank section title.
 *   <li>{@link #body body} &mdash; the full text of the segment.
 *   <li>{@link #crossRefs crossRefs} &mdash; {@code Section|Figure|Table} pointers found in the body,
 *       resolved to the titled section they point at where possible.
 *   <li>{@link #cumulativeSummary cumulativeSummary} &mdash; a one-line digest of every
 *       <em>preceding</em> section (empty for the first segment).
 *   <li>{@link #figures figures} &mdash; the caption/label lines attached to the segment.
 * </ul>
 *
 * @param index             zero-based ordinal of this segment within the document
 * @param sectionId         the section number of this segment, possibly empty
 * @param sectionTitle      the section title, stripped and non-blank
 * @param body              the section body text, line-normalized and trimmed
 * @param crossRefs         resolved cross-reference pointers (for example {@code "3.2 Methods"})
 * @param cumulativeSummary one-line digest of every preceding section, empty on the first segment
 * @param figures           caption/label lines for figures and tables attached to this segment
 */
public record DocumentSegment(
        int index,
        String sectionId,
        String sectionTitle,
        String body,
        List<String> crossRefs,
        String cumulativeSummary,
        List<String> figures) {

    /** Validates and defensively copies the per-segment context. */
    public DocumentSegment {
        // Zero is the first segment.
        if (index < 0) {
            throw new IllegalArgumentException("index must not be negative");
        }
        // May be empty for the preamble or an unnumbered heading, but never null.
        sectionId = Objects.requireNonNull(sectionId, "sectionId");
        // Stripped before the blank check, so a whitespace-only title is rejected and stored
        // titles have no surrounding whitespace.
        sectionTitle = Objects.requireNonNull(sectionTitle, "sectionTitle").strip();
        if (sectionTitle.isEmpty()) {
            throw new IllegalArgumentException("sectionTitle must not be blank");
        }
        // Body and summary are stored as given; empty strings are allowed.
        body = Objects.requireNonNull(body, "body");
        // Unmodifiable copies that reject null elements. Later changes to the caller's lists do
        // not reach the segment.
        crossRefs = List.copyOf(Objects.requireNonNull(crossRefs, "crossRefs"));
        cumulativeSummary = Objects.requireNonNull(cumulativeSummary, "cumulativeSummary");
        figures = List.copyOf(Objects.requireNonNull(figures, "figures"));
    }
}
