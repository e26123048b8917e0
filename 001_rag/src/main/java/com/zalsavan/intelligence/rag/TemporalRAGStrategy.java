/*
 * Re-ranks another strategy's results by document age, so newer documents score higher. The child
 * strategy is asked for a wide candidate set with no score floor and no filters. Each hit is
 * resolved against the temporal index and dropped if its source group is not allowed. Its content
 * score is then multiplied by a factor between relevanceFloor and 1, taken from exponential
 * half-life decay. The caller's minScore and metadata filters are applied only after that, to the
 * merged metadata, before sorting and truncating to maxResults.
 */
package com.zalsavan.intelligence.rag;

import com.zalsavan.intelligence.rag.temporal.TemporalException;
import com.zalsavan.intelligence.rag.temporal.TemporalIndex;
import com.zalsavan.intelligence.rag.temporal.TemporalMetadata;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

/** Temporal recency scoring over child retrieval results. */
public final class TemporalRAGStrategy implements RAGStrategy {
  public static final Duration DEFAULT_HALF_LIFE = Duration.ofDays(30);
  public static final double DEFAULT_RELEVANCE_FLOOR = 0.80d;
  public static final Duration DEFAULT_MAX_FUTURE_SKEW = Duration.ofMinutes(5);
  private static final double LOG_TWO = Math.log(2);
  /**
   * Ties on final score fall back to the higher raw content score, then to ascending id, so output
   * order is deterministic.
   */
  private static final Comparator<Candidate> RESULT_ORDER =
      Comparator.comparingDouble(Candidate::finalScore)
          .reversed()
          .thenComparing(Comparator.comparingDouble(Candidate::contentScore).reversed())
          .thenComparing(Candidate::id);

  private final RAGStrategy childStrategy;
  private final TemporalIndex index;
  private final Set<String> allowedSources;
  private final Clock clock;
  private final Duration halfLife;
  private final double relevanceFloor;
  private final Duration maxFutureSkew;

  public TemporalRAGStrategy(
      RAGStrategy childStrategy,
      TemporalIndex index,
      Set<String> allowedSources,
      Clock clock,
      Duration halfLife,
      double relevanceFloor,
      Duration maxFutureSkew) {
    this.childStrategy = Objects.requireNonNull(childStrategy, "childStrategy");
    this.index = Objects.requireNonNull(index, "index");
    // A null or empty set means no source restriction, as isAllowed shows.
    this.allowedSources = allowedSources == null ? Set.of() : Set.copyOf(allowedSources);
    this.clock = Objects.requireNonNull(clock, "clock");
    this.halfLife = requirePositive(halfLife, "halfLife");
    // Keeping the floor within 0 to 1 keeps every dated factor between the floor and 1, so decay
    // can only shrink a score.
    if (!Double.isFinite(relevanceFloor) || relevanceFloor < 0.0d || relevanceFloor > 1.0d) {
      throw new IllegalArgumentException(
          "relevanceFloor must be finite and between 0.0 and 1.0: " + relevanceFloor);
    }
    this.relevanceFloor = relevanceFloor;
    this.maxFutureSkew = requireNonNegative(maxFutureSkew, "maxFutureSkew");
  }

  @Override
  public String name() { return "temporal"; }

  @Override
  public List<RetrievedDocument> retrieve(String query, RAGContext context) {
    Objects.requireNonNull(query, "query");
    Objects.requireNonNull(context, "context");
    checkInterrupted();
    // Asking for at least the whole index size lets recency promote a hit that the child ranked
    // below the caller's cut-off.
    int candidateLimit = Math.max(context.maxResults(), index.size());
    // The lowest possible floor and empty filters stop the child from discarding anything before
    // decay and metadata merging.
    RAGContext childContext = new RAGContext(candidateLimit, -Double.MAX_VALUE, Map.of());
    List<RetrievedDocument> hits = Objects.requireNonNull(
        childStrategy.retrieve(query, childContext), "Child RAG strategy returned null");
    // One instant is read per call, so every hit is aged against the same moment.
    Instant now = clock.instant();
    List<Candidate> candidates = new ArrayList<>(hits.size());
    for (RetrievedDocument hit : hits) {
      checkInterrupted();
      Candidate candidate = score(
          Objects.requireNonNull(hit, "Child RAG strategy returned a null document"), now);
      if (candidate != null) candidates.add(candidate);
    }
    return candidates.stream()
        .filter(candidate -> candidate.finalScore() >= context.minScore())
        .filter(candidate -> matchesMetadata(candidate.metadata(), context.metadataFilters()))
        .sorted(RESULT_ORDER)
        .limit(context.maxResults())
        .map(Candidate::toDocument)
        .toList();
  }

  private Candidate score(RetrievedDocument hit, Instant now) {
    String id = index.identifier(hit);
    // A child hit missing from the index aborts the whole retrieval rather than being skipped.
    RetrievedDocument indexed = index.find(id).orElseThrow(() -> new TemporalException(
        "Temporal child hit '" + id + "' is not present in the temporal index"));
    // A null return means the source is not allowed, and the loop in retrieve drops it.
    if (!isAllowed(indexed)) return null;
    Map<String, String> metadata = new LinkedHashMap<>(hit.metadata());
    // Index metadata overwrites child metadata on shared keys, and the temporal keys written below
    // overwrite both.
    metadata.putAll(indexed.metadata());
    Optional<Instant> timestamp = index.timestamp(id);
    double decay;
    double factor;
    // An undated document gets exactly the floor, so with the default 0.80 a content score of 0.5
    // becomes 0.4.
    if (timestamp.isEmpty()) {
      decay = 0.0d;
      factor = relevanceFloor;
      metadata.put(TemporalMetadata.DATED, Boolean.FALSE.toString());
      metadata.put(TemporalMetadata.STATUS, TemporalMetadata.STATUS_UNDATED);
    } else {
      Instant documentTime = timestamp.get();
      Duration futureSkew = Duration.between(now, documentTime);
      // A timestamp equal to now counts as dated with age zero, giving decay 1.
      if (futureSkew.isNegative() || futureSkew.isZero()) {
        Duration age = Duration.between(documentTime, now);
        double ageSeconds = seconds(age);
        // This is 0.5 raised to age/halfLife. With a 30-day half-life and a 30-day age, decay is
        // 0.5 and the factor is 0.8 + 0.2 * 0.5 = 0.9.
        decay = Math.exp(-LOG_TWO * ageSeconds / seconds(halfLife));
        factor = boundedFactor(decay);
        metadata.put(TemporalMetadata.STATUS, TemporalMetadata.STATUS_DATED);
        // The recorded age is whole seconds from getSeconds, while decay above uses the fractional
        // age.
        metadata.put(TemporalMetadata.AGE_SECONDS, Long.toString(age.getSeconds()));
      } else if (futureSkew.compareTo(maxFutureSkew) <= 0) {
        decay = 1.0d;
        factor = 1.0d;
        metadata.put(TemporalMetadata.STATUS, TemporalMetadata.STATUS_FUTURE_CLAMPED);
        metadata.put(TemporalMetadata.FUTURE_SKEW_SECONDS, Long.toString(futureSkew.getSeconds()));
        metadata.put(TemporalMetadata.AGE_SECONDS, "0");
      } else {
        throw new TemporalException("Temporal document '" + id + "' is dated " + futureSkew
            + " in the future, exceeding maxFutureSkew " + maxFutureSkew);
      }
      metadata.put(TemporalMetadata.DATED, Boolean.TRUE.toString());
    }
    metadata.put(TemporalMetadata.CONTENT_SCORE, Double.toString(hit.score()));
    metadata.put(TemporalMetadata.DECAY, Double.toString(decay));
    metadata.put(TemporalMetadata.SCORE_FACTOR, Double.toString(factor));
    // Content comes from the index entry, but both scores come from the child hit.
    return new Candidate(id, indexed.content(), indexed.source(), hit.score(),
        hit.score() * factor, Map.copyOf(metadata));
  }

  private double boundedFactor(double decay) {
    // A linear map from decay 0..1 onto floor..1.
    return relevanceFloor + ((1.0d - relevanceFloor) * decay);
  }

  private boolean isAllowed(RetrievedDocument document) {
    // sourceGroup is computed from the indexed document, not the child's hit.
    return allowedSources.isEmpty() || allowedSources.contains(index.sourceGroup(document));
  }

  private static boolean matchesMetadata(Map<String, String> metadata, Map<String, String> filters) {
    // Empty filters match everything. A filter key absent from metadata fails unless its expected
    // value is null.
    return filters.entrySet().stream().allMatch(entry ->
        Objects.equals(metadata.get(entry.getKey()), entry.getValue()));
  }

  private static Duration requirePositive(Duration value, String name) {
    Objects.requireNonNull(value, name);
    if (value.isZero() || value.isNegative()) throw new IllegalArgumentException(name + " must be positive: " + value);
    return value;
  }

  private static Duration requireNonNegative(Duration value, String name) {
    Objects.requireNonNull(value, name);
    if (value.isNegative()) throw new IllegalArgumentException(name + " must not be negative: " + value);
    return value;
  }

  private static double seconds(Duration duration) {
    // Adds the nanosecond part as a fraction, so 1.5 s gives 1.5.
    return duration.getSeconds() + (duration.getNano() / 1_000_000_000D);
  }

  private static void checkInterrupted() {
    // isInterrupted leaves the thread's interrupt flag set for callers.
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Temporal retrieval interrupted");
    }
  }

  private record Candidate(String id, String content, String source, double contentScore,
      double finalScore, Map<String, String> metadata) {
    RetrievedDocument toDocument() {
      return new RetrievedDocument(content, source, finalScore, metadata);
    }
  }
}
