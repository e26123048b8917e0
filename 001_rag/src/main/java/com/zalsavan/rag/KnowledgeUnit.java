package com.zalsavan.rag;

/** The granularity a knowledge source is chunked at. */
public enum KnowledgeUnit {
    /** Chunks of bounded size that never span two structural parts. */
    AUTO,
    /** The whole document as one unit. */
    DOCUMENT,
    /** One unit per structural part: heading section, page, chapter, sheet or slide. */
    SECTION
}
