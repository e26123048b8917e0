package com.zalsavan.intelligence.rag.temporal;

/**
 * Metadata keys used for temporal scoring.
 *
 * <p>Timestamps are stored as ISO-8601 instants.
 */
public final class TemporalMetadata {
  /** ISO-8601 timestamp of the document. */
  public static final String TIMESTAMP = "temporalTimestamp";

  /** Source group of the document; falls back to the document source when absent. */
  public static final String SOURCE = "temporalSource";

  /** Content score before temporal weighting. */
  public static final String CONTENT_SCORE = "temporalContentScore";

  /** Temporal decay factor. */
  public static final String DECAY = "temporalDecay";

  /** Final temporal score factor. */
  public static final String SCORE_FACTOR = "temporalScoreFactor";

  /** Document age in seconds. */
  public static final String AGE_SECONDS = "temporalAgeSeconds";

  /** Whether the document carries a timestamp. */
  public static final String DATED = "temporalDated";

  /** Temporal status of the document. */
  public static final String STATUS = "temporalStatus";

  /** Future timestamp skew in seconds. */
  public static final String FUTURE_SKEW_SECONDS = "temporalFutureSkewSeconds";

  /** Status of a timestamped document. */
  public static final String STATUS_DATED = "DATED";

  /** Status of a document without a timestamp. */
  public static final String STATUS_UNDATED = "UNDATED";

  /** Status of a future-dated document whose age was clamped. */
  public static final String STATUS_FUTURE_CLAMPED = "FUTURE_CLAMPED";

  /**
   * A constants holder that is never instantiated; the status values are the STATUS_* constants
   * above.
   */
  private TemporalMetadata() {}
}
