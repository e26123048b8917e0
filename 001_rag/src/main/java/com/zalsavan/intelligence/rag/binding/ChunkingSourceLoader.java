/*
 * Turns any SourceLoader into chunks with per-chunk metadata, choosing the path by loader type.
 * Chunking loaders produce their own chunks, refreshable loaders are read through a cursor, and
 * plain loaders are loaded and paired with per-document metadata. snapshot takes the first full
 * read. reread reconciles an earlier LoadedSource with a new delta and reports whether the visible
 * chunk set changed. Before any read, option keys are checked against the keys the loader accepts,
 * and select is rejected for loaders that do not chunk themselves.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.KnowledgeSourceConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Supplies source chunks together with per-chunk retrieval metadata.
 */
interface ChunkingSourceLoader extends SourceLoader {
    /**
     * Returns the source's chunks.
     */
    List<LoadedChunk> loadChunks(KnowledgeSourceConfig source);

    /** Loads a read together with any grouped originals a splitter can prove complete. */
    default LoadedSource loadSource(KnowledgeSourceConfig source) {
        // The default reports no originals, so completeOriginals is false, and it carries no
        // manifest or cursor.
        return new LoadedSource(loadChunks(source), List.of(), false);
    }

    /**
     * The chunking branch is tested first. A loader that is both chunking and refreshable
     * therefore takes that path and gets no refresh cursor.
     */
    static LoadedSource snapshot(SourceLoader loader, KnowledgeSourceConfig source) {
        requireKnownOptions(loader, source);
        if (loader instanceof ChunkingSourceLoader rich) {
            return rich.loadSource(source);
        }
        if (loader instanceof RefreshableSourceLoader refreshable) {
            requireNoSelect(loader, source);
            // A null since asks for a full read, and complete throws if the loader returns only
            // part of the source.
            RefreshableSourceLoader.Refreshed read = complete(loader,
                    source, refreshable.refresh(source, null));
            return new LoadedSource(chunks(loader, source, read.documents()),
                    List.of(), false, null, read.cursor());
        }
        return new LoadedSource(load(loader, source), List.of(), false);
    }

    /** Reconciles {@code previous} with the source's current delta against the same provider. */
    static Reread reread(SourceLoader loader, KnowledgeSourceConfig source,
                         LoadedSource previous, boolean full) {
        requireKnownOptions(loader, source);
        String cursor = null;
        List<LoadedChunk> next;
        // As in snapshot, a loader that chunks itself takes the full-reload path below even when
        // it is also refreshable.
        if (loader instanceof RefreshableSourceLoader refreshable
                && !(loader instanceof ChunkingSourceLoader)) {
            requireNoSelect(loader, source);
            // A full reread, or an earlier source with no cursor, starts from null and so must be
            // a complete read.
            String since = full ? null : previous.refreshCursor();
            RefreshableSourceLoader.Refreshed read = refreshable.refresh(source, since);
            // Only cursor-less reads must be complete. A delta read may return just the changed
            // documents.
            if (since == null) {
                complete(loader, source, read);
            }
            List<LoadedChunk> rows = chunks(loader, source, read.documents());
            Map<String, LoadedChunk> merged = byId(previous.chunks());
            // For a partial delta, previous ids missing from currentIds are dropped and changed
            // rows are overlaid. For example, previous {a,b,c}, currentIds {a,c,d} and rows {d}
            // merge to {a,c,d}. If a current id is still missing, for example currentIds {a,e}
            // with no rows, a full read replaces the merge.
            if (!read.complete()) {
                merged.keySet().retainAll(read.currentIds());
                rows.forEach(row -> merged.put(row.document().id(), row));
                if (!merged.keySet().containsAll(read.currentIds())) {
                    // That full read is checked to be complete, so next below takes its rows, not
                    // the merge.
                    read = complete(loader, source, refreshable.refresh(source, null));
                    rows = chunks(loader, source, read.documents());
                }
            }
            cursor = read.cursor();
            next = read.complete() ? rows : List.copyOf(merged.values());
        } else {
            // Chunking and non-refreshable loaders are always fully reloaded, and the cursor stays
            // null.
            next = load(loader, source);
        }
        // The id maps compare whole LoadedChunk records, so a change to content or metadata counts
        // as a change. The size check catches duplicate ids: two chunks sharing one id collapse to
        // one map entry but still differ in size from a one-chunk list.
        boolean changed = next.size() != previous.chunks().size()
                || !byId(next).equals(byId(previous.chunks()));
        // A provider may refresh its cursor while its visible projection is unchanged.
        return new Reread(changed
                ? new LoadedSource(next, List.of(), false, null, cursor)
                : previous.withCursor(cursor), changed);
    }

    /**
     * When changed is false, source is previous with only its refresh cursor replaced.
     */
    record Reread(LoadedSource source, boolean changed) {}

    /** One complete read: the current chunks and any grouped originals a splitter can prove complete. */
    record LoadedSource(List<LoadedChunk> chunks, List<Original> originals,
                        boolean completeOriginals, FileManifest manifest, String refreshCursor) {
        /**
         * completeOriginals stays true only when the originals' chunk ids equal the chunk ids
         * exactly. For example, chunks {x,y} with originals covering only {x} become false.
         */
        public LoadedSource {
            chunks = List.copyOf(chunks);
            originals = List.copyOf(originals);
            Set<String> covered = originals.stream()
                    .flatMap(original -> original.chunkIds().stream())
                    .collect(Collectors.toSet());
            completeOriginals = completeOriginals
                    && covered.equals(chunks.stream().map(chunk -> chunk.document().id())
                    .collect(Collectors.toSet()));
        }

        /**
         * Leaves the manifest and refresh cursor null.
         */
        public LoadedSource(List<LoadedChunk> chunks, List<Original> originals,
                            boolean completeOriginals) {
            this(chunks, originals, completeOriginals, null, null);
        }

        public LoadedSource(List<LoadedChunk> chunks, List<Original> originals,
                            boolean completeOriginals, FileManifest manifest) {
            this(chunks, originals, completeOriginals, manifest, null);
        }

        /**
         * Rebuilding through the canonical constructor re-derives completeOriginals, which stays
         * the same because chunks and originals are unchanged.
         */
        LoadedSource withManifest(FileManifest next) {
            return new LoadedSource(chunks, originals, completeOriginals, next, refreshCursor);
        }

        LoadedSource withCursor(String next) {
            return new LoadedSource(chunks, originals, completeOriginals, manifest, next);
        }
    }

    /**
     * One complete physical original: its own metadata plus the metadata all of its chunks share,
     * and the ids of those chunks.
     */
    record Original(LoadedChunk document, List<String> chunkIds) {
        public Original {
            chunkIds = List.copyOf(chunkIds);
        }

        /**
         * The original's metadata values are stringified first. Then the keys whose values agree
         * across every chunk are overlaid, replacing any same-named original keys. For chunks
         * {lang=en,page=1} and {lang=en,page=2}, lang=en is added and page is not.
         */
        static Original from(ExtractedDocument original, List<LoadedChunk> chunks, String origin) {
            Map<String, String> metadata = new LinkedHashMap<>();
            original.metadata().forEach((key, value) ->
                    metadata.put(key, String.valueOf(value)));
            if (!chunks.isEmpty()) {
                Map<String, String> common = new LinkedHashMap<>(chunks.getFirst().metadata());
                for (LoadedChunk chunk : chunks) {
                    // A chunk that lacks a key yields null from get, which never equals the value,
                    // so that key is removed.
                    common.entrySet().removeIf(entry ->
                            !entry.getValue().equals(chunk.metadata().get(entry.getKey())));
                }
                metadata.putAll(common);
            }
            return new Original(new LoadedChunk(new SourceLoader.LoadedDocument(
                    original.id(), original.content(), origin), metadata),
                    chunks.stream().map(chunk -> chunk.document().id()).toList());
        }
    }
    /**
     * Unlike snapshot, this has no refresh branch: a refreshable loader is read through its plain
     * load here, with no cursor.
     */
    static List<LoadedChunk> load(SourceLoader loader, KnowledgeSourceConfig source) {
        requireKnownOptions(loader, source);
        if (loader instanceof ChunkingSourceLoader chunkingLoader) {
            return chunkingLoader.loadChunks(source);
        }
        requireNoSelect(loader, source);
        return chunks(loader, source, loader.load(source));
    }

    private static void requireNoSelect(SourceLoader loader, KnowledgeSourceConfig source) {
        // A non-null select is required, since it is tested with isBlank.
        if (!source.select().isBlank()) {
            throw new IllegalArgumentException("SourceLoader " + loader.getClass().getName()
                    + " does not apply select; knowledge source '" + source.name()
                    + "' sets select '" + source.select().strip() + "'");
        }
    }
    private static RefreshableSourceLoader.Refreshed complete(SourceLoader loader,
                                                              KnowledgeSourceConfig source,
                                                              RefreshableSourceLoader.Refreshed read) {
        if (!read.complete()) {
            throw new IllegalArgumentException("SourceLoader " + loader.getClass().getName()
                    + " returned part of knowledge source '" + source.name()
                    + "' for a read with no cursor");
        }
        return read;
    }

    /**
     * A later chunk with a repeated id replaces the earlier one, keeping the first one's position.
     */
    private static Map<String, LoadedChunk> byId(List<LoadedChunk> chunks) {
        Map<String, LoadedChunk> byId = new LinkedHashMap<>();
        chunks.forEach(chunk -> byId.put(chunk.document().id(), chunk));
        return byId;
    }

    private static List<LoadedChunk> chunks(SourceLoader loader, KnowledgeSourceConfig source,
                                            List<LoadedDocument> documents) {
        // Metadata is requested once per document. A null result fails and names the document id.
        return documents.stream()
                .map(document -> new LoadedChunk(document, Objects.requireNonNull(loader.metadata(source, document),
                        () -> "SourceLoader " + loader.getClass().getName()
                                + " returned null metadata for document '" + document.id() + "'")))
                .toList();
    }

    /**
     * When no options are set, the loader is never asked for its keys. Unknown keys are reported
     * in the source's order, and the accepted keys are sorted in the message.
     */
    private static void requireKnownOptions(SourceLoader loader, KnowledgeSourceConfig source) {
        if (source.options().isEmpty()) {
            return;
        }
        Set<String> accepted = loader.optionKeys();
        List<String> unknown = source.options().keySet().stream()
                .filter(key -> !accepted.contains(key))
                .toList();
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("SourceLoader " + loader.getClass().getName()
                    + " does not accept option(s) " + unknown
                    + " of knowledge source '" + source.name()
                    + "'; it accepts " + (accepted.isEmpty()
                    ? "no options" : new TreeSet<>(accepted)));
        }
    }

    /** One retrieval unit: a document plus its metadata. */
    record LoadedChunk(LoadedDocument document, Map<String, String> metadata) {
        public LoadedChunk {
            // Map.copyOf makes the metadata unmodifiable and rejects null keys and values.
            metadata = Map.copyOf(metadata);
        }
    }
}
