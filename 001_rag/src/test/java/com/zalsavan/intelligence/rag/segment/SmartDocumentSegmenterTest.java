/*
 * Checks that SmartDocumentSegmenter splits a text block at its heading lines into DocumentSegment
 * values. Each test builds a new segmenter and reads back the segments' titles, ids, bodies,
 * cross-references, figure captions and running summaries.
 */
package com.zalsavan.intelligence.rag.segment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SmartDocumentSegmenterTest {

    @Test
    void markdownSplitsAtHeadingsAndResolvesSectionReferences() {
        // Text before the first heading is expected to form its own segment, titled "Preamble".
        List<DocumentSegment> segments = new SmartDocumentSegmenter().segment("""
                Intro text.
                # 1 Overview
                The system has parts. See Section 2 for setup.
                # 2 Setup
                Install it first.
                Figure 1: Layout
                """);

        assertEquals(List.of("Preamble", "Overview", "Setup"),
                segments.stream().map(DocumentSegment::sectionTitle).toList());
        DocumentSegment overview = segments.get(1);
        assertEquals("1", overview.sectionId());
        assertEquals("The system has parts. See Section 2 for setup.", overview.body());
        // "Section 2" is expected to resolve to the target heading's id and title, "2 Setup", not
        // to the raw phrase.
        assertEquals(List.of("2 Setup"), overview.crossRefs());
        DocumentSegment setup = segments.get(2);
        // The summary carries what came before: the preamble's "Intro text." plus the first
        // sentence of the overview body, "The system has parts.".
        assertEquals("Intro text. The system has parts.", setup.cumulativeSummary());
        assertEquals(List.of("Figure 1: Layout"), setup.figures());
        // The caption line is kept in figures, and its label "Figure 1" is also recorded as a
        // cross-reference.
        assertEquals(List.of("Figure 1"), setup.crossRefs());
    }

    @Test
    void sectionSignReferencesResolveLikeSectionWords() {
        List<DocumentSegment> segments = new SmartDocumentSegmenter().segment("""
                # 1 Introduction
                Read the rules of § 2 and §2.1 first.
                # 2 Rules
                Be kind.
                ## 2.1 Details
                Be brief.
                """);

        // "§ 2" with a space and "§2.1" without one both resolve, and the level-two heading "2.1
        // Details" is reachable like a level-one heading.
        assertEquals(List.of("2 Rules", "2.1 Details"), segments.get(0).crossRefs());
    }

    @Test
    void aHeadingThatReadsLikeThePreambleIsKeptWithoutABody() {
        List<DocumentSegment> segments = new SmartDocumentSegmenter().segment("""
                # Preamble
                # 1 Overview
                The system has parts.
                """);

        // A literal "# Preamble" heading with nothing under it still yields its own segment, so
        // two titles come back.
        assertEquals(List.of("Preamble", "Overview"), segments.stream().map(DocumentSegment::sectionTitle).toList());
    }
}
