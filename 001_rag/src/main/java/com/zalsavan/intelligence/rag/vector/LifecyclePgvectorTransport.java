package com.zalsavan.intelligence.rag.vector;

import java.util.List;

/**
 * Owner-lease extension of {@link PgvectorTransport}, required when a remote owner lease is
 * enabled.
 */
interface LifecyclePgvectorTransport extends PgvectorTransport {
  /** Opens this owner generation with its initial lease expiry. */
  void openOwner(String owner, String generation, long expiresAtEpochMilliseconds);

  /** Upserts a point for this owner generation, extending its lease expiry. */
  void upsertLeased(Point point, String generation, long expiresAtEpochMilliseconds);

  /** Deletes a point for this owner generation. */
  boolean deleteLeased(String pointId, String owner, String generation);

  /** Counts the points of this owner generation. */
  int countLeased(String owner, String generation);

  /** Searches the points of this owner generation. */
  List<ScoredPoint> searchLeased(
      float[] queryVector, int topK, String owner, String generation);

  /** Closes this owner generation, keeping a tombstone until the given time. */
  void closeOwner(String owner, String generation, long tombstoneExpiresAtEpochMilliseconds);

  /** Deletes owners whose lease has expired and tombstones older than the given time. */
  void deleteExpiredOwners(long leaseExpiredAtOrBefore, long tombstoneUntil, long now);

  /** Extends the lease of this owner generation. */
  void renewOwner(String owner, String generation, long expiresAtEpochMilliseconds);
}
