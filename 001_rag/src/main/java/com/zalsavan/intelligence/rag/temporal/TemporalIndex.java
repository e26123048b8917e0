/*
 * Indexes a fixed list of retrieved documents by their entry-ID metadata and reads temporal
 * metadata from them. The ID map is built lazily by the first call to size, validate, find or
 * timestamp, and that call throws a TemporalException on a missing, blank or duplicate entry ID.
 * Once built, the map is reused. timestamp resolves a document through find, while identifier and
 * sourceGroup read a document's metadata directly.
 */
package com.zalsavan.intelligence.rag.temporal;

import com.zalsavan.intelligence.rag.RetrievedDocument;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class TemporalIndex {
  private static final String ENTRY_ID = "entryId";

  private final List<RetrievedDocument> documents;
  /**
   * Null until a snapshot build succeeds; volatile so a map published by one thread is seen fully
   * by other threads without taking the lock.
   */
  private volatile Map<String, RetrievedDocument> documentsById;

  public TemporalIndex(List<RetrievedDocument> documents) {
    this.documents = List.copyOf(Objects.requireNonNull(documents, "documents"));
  }

  public List<RetrievedDocument> documents() {
    return documents;
  }

  public int size() {
    // Counts the map rather than the list, so this throws on bad entry IDs instead of just
    // returning the list length.
    return snapshot().size();
  }

  /**
   * Validates every document's entry ID and timestamp metadata.
   *
   * @throws TemporalException if a document is null, lacks an entry ID, duplicates another entry
   *     ID, or carries a blank or unparsable timestamp
   */
  public void validate() {
    // Built first so ID errors surface before any timestamp is parsed; since the build requires
    // every entryId, identifier below returns that entryId.
    snapshot();
    for (RetrievedDocument document : documents) {
      timestamp(identifier(document));
    }
  }

  public Optional<RetrievedDocument> find(String id) {
    Objects.requireNonNull(id, "id");
    return Optional.ofNullable(snapshot().get(id));
  }

  public String identifier(RetrievedDocument document) {
    Objects.requireNonNull(document, "document");
    String entryId = document.metadata().get(ENTRY_ID);
    // A document with entryId "" and source "feed" yields "feed"; only when both are blank does
    // this throw.
    if (entryId != null && !entryId.isBlank()) {
      return entryId;
    }
    if (!document.source().isBlank()) {
      return document.source();
    }
    throw new TemporalException(
        "Temporal child hit requires non-blank '" + ENTRY_ID + "' metadata or source");
  }

  public Optional<Instant> timestamp(String id) {
    RetrievedDocument document =
        find(id)
            .orElseThrow(
                () ->
                    new TemporalException(
                        "Temporal document '" + id + "' is not present in the temporal index"));
    // A missing key means undated and yields empty, whereas a key present with a null or blank
    // value is an error.
    if (!document.metadata().containsKey(TemporalMetadata.TIMESTAMP)) {
      return Optional.empty();
    }
    String raw = document.metadata().get(TemporalMetadata.TIMESTAMP);
    if (raw == null || raw.isBlank()) {
      throw new TemporalException(
          "Temporal metadata '"
              + TemporalMetadata.TIMESTAMP
              + "' for document '"
              + id
              + "' must not be blank");
    }
    try {
      // A value that is not an ISO-8601 instant, such as a plain date, fails here and is rethrown
      // as a TemporalException.
      return Optional.of(Instant.parse(raw));
    } catch (DateTimeParseException exception) {
      throw new TemporalException(
          "Temporal metadata '"
              + TemporalMetadata.TIMESTAMP
              + "' for document '"
              + id
              + "' must be an ISO-8601 instant: "
              + raw,
          exception);
    }
  }

  public String sourceGroup(RetrievedDocument document) {
    Objects.requireNonNull(document, "document");
    String temporalSource = document.metadata().get(TemporalMetadata.SOURCE);
    // A missing or blank temporalSource falls back to the document's own source.
    return temporalSource == null || temporalSource.isBlank()
        ? document.source()
        : temporalSource;
  }

  private Map<String, RetrievedDocument> snapshot() {
    Map<String, RetrievedDocument> current = documentsById;
    if (current != null) {
      return current;
    }
    // Rechecked under the lock so concurrent first callers build the map once; if the build
    // throws, the field stays null and the next call retries.
    synchronized (this) {
      current = documentsById;
      if (current == null) {
        current = buildSnapshot();
        documentsById = current;
      }
      return current;
    }
  }

  private Map<String, RetrievedDocument> buildSnapshot() {
    Map<String, RetrievedDocument> indexed = new LinkedHashMap<>();
    for (RetrievedDocument document : documents) {
      if (document == null) {
        throw new TemporalException("TemporalIndex documents must not contain null");
      }
      String id = document.metadata().get(ENTRY_ID);
      if (id == null || id.isBlank()) {
        throw new TemporalException(
            "Temporal document from source '"
                + document.source()
                + "' requires non-blank '"
                + ENTRY_ID
                + "' metadata");
      }
      // putIfAbsent keeps the first document and exposes the clash, so a duplicate fails rather
      // than silently replacing it.
      RetrievedDocument previous = indexed.putIfAbsent(id, document);
      if (previous != null) {
        throw new TemporalException("Duplicate temporal document entry ID '" + id + "'");
      }
    }
    // The published map is immutable, so readers that skip the lock cannot see it change.
    return Map.copyOf(indexed);
  }
}
