package com.zalsavan.intelligence.rag.hierarchy;

/** Canonical metadata keys used to access and annotate hierarchy-bearing chunks. */
public final class HierarchyMetadata {

    /** Stable identifier for a document node within the hierarchy. */
    public static final String ID = "hierarchyId";

    /** Identifier of the parent node; its absence makes the document a root. */
    public static final String PARENT_ID = "hierarchyParentId";

    /** Optional source-group override. */
    public static final String SOURCE = "hierarchySource";

    /** Key for the identifier of the originating hit. */
    public static final String HIT_ID = "hierarchyHitId";

    /** Key for the hierarchy depth annotation. */
    public static final String DEPTH = "hierarchyDepth";

    /** Key for the hierarchy path annotation. */
    public static final String PATH = "hierarchyPath";

    /** Key for the flat-result flag. */
    public static final String FLAT = "hierarchyFlat";

    /** Key for the truncation flag. */
    public static final String TRUNCATED = "hierarchyTruncated";

    /** Key for the diagnostic stop reason. */
    public static final String STOP_REASON = "hierarchyStopReason";

    /**
     * Holds key constants only and is not instantiable.
     */
    private HierarchyMetadata() {
    }
}
