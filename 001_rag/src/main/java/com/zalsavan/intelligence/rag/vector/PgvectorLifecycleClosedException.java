package com.zalsavan.intelligence.rag.vector;

/** Signals that this owner generation has been closed and can no longer serve requests. */
final class PgvectorLifecycleClosedException extends IllegalStateException {
  /**
   * PgvectorVectorIndex catches this, marks itself abandoned, then rethrows.
   */
  PgvectorLifecycleClosedException(String message) {
    super(message);
  }
}
