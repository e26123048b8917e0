/*
 * Loads FILE knowledge sources by delegating to a FileIngestionService and turning its ingested
 * chunks into LoadedChunk records. A fresh load runs ingestion against an empty manifest, gathers
 * originals through a callback and rejects any incomplete result. An incremental pass hands a
 * prior manifest to a FileSourceReconciler, and loaded(Reconciled) then refills files that failed
 * this time from what the manifest recorded for them. Every path shares one ingestion service and
 * one progress observer, and every loaded source lists its originals sorted by document origin.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public final class LocalFileSourceLoader implements ChunkingSourceLoader {

    /**
     * 16777216 is 2^24 and 67108864 is 2^26; none of these limits is read in this class.
     */
    static final int MAX_CONTENT_BYTES = 16777216;
    static final int MAX_SOURCE_BYTES = 67108864;
    static final int MAX_SOURCE_FILES = 4096;
    static final int MAX_SOURCE_ENTRIES = 8192;
    static final int MAX_SOURCE_DEPTH = 64;
    static final int MAX_SOURCE_CHUNKS = 4096;

    private final FileIngestionService ingestionService;
    private final Consumer<
            FileIngestionService.IngestionProgress> ingestionObserver;

    public LocalFileSourceLoader() {
        this(new FileIngestionService(),
                ignored -> {
                });
    }

    /**
     * Same limits as the default constructor, passed to the ingestion service, with a progress
     * observer that ignores every event.
     */
    LocalFileSourceLoader(int maxSourceBytes,
            int maxSourceFiles,
            int maxSourceEntries,
            int maxSourceDepth) {
        this(new FileIngestionService(maxSourceBytes, maxSourceFiles,
                        maxSourceEntries, maxSourceDepth),
                ignored -> {
                });
    }

    /**
     * Lets a caller watch ingestion progress while keeping the default limits.
     */
    LocalFileSourceLoader(
            Consumer<
                    FileIngestionService.IngestionProgress> ingestionObserver) {
        this(new FileIngestionService(), ingestionObserver);
    }

    /**
     * Every other constructor ends here; neither argument is null-checked, so a null fails only on
     * first use.
     */
    LocalFileSourceLoader(
            FileIngestionService ingestionService,
            Consumer<
                    FileIngestionService.IngestionProgress> ingestionObserver) {
        this.ingestionService = ingestionService;
        this.ingestionObserver = ingestionObserver;
    }

    @Override
    public Knowledge.Type handles() {
        return Knowledge.Type.FILE;
    }

    @Override
    public List<SourceLoader.LoadedDocument> load(KnowledgeSourceConfig source) {
        // Goes through loadChunks, not the manifest path, so no originals are collected and chunk
        // metadata is dropped.
        return loadChunks(source).stream().map(ChunkingSourceLoader.LoadedChunk::document).toList();
    }

    @Override
    public ChunkingSourceLoader.LoadedSource loadSource(KnowledgeSourceConfig source) {
        // Filled by ingestion through originals::add while the pass runs, so it must exist before
        // the call.
        List<ChunkingSourceLoader.Original> originals = new ArrayList<>();
        // Fresh pass against an empty manifest.
        FileIngestionService.ManifestLoad load = ingestionService.load(source,
                ingestionObserver, originals::add, true, FileManifest.empty());
        // Throws instead of returning if the pass did not complete.
        return loaded(load.result(), originals, load.manifest());
    }

    /**
     * Incremental pass against a prior cycle's manifest, delegated to a
     * {@link FileSourceReconciler}.
     */
    FileSourceReconciler.Reconciled reconcileSource(KnowledgeSourceConfig source,
            FileManifest prior) {
        // A new reconciler is built on each call, so no reconciliation state carries over between
        // passes.
        return new FileSourceReconciler(ingestionService)
                .reconcile(source, prior, ingestionObserver);
    }

    /**
     * Builds the loaded source of a reconciliation pass.  Failed files that were
     * ingested before contribute the chunks and original recorded in the manifest.
     */
    static ChunkingSourceLoader.LoadedSource loaded(
            FileSourceReconciler.Reconciled reconciled) {
        // With no failed files this is the same as a fresh pass, including the exception when the
        // result is incomplete.
        if (reconciled.failedPaths().isEmpty()) {
            return loaded(reconciled.result(), reconciled.originals(), reconciled.manifest());
        }
        // Copied so that salvaged entries are never added to the reconciler's own lists.
        List<FileIngestionService.IngestedChunk> chunks =
                new ArrayList<>(reconciled.result().chunks());
        List<ChunkingSourceLoader.Original> originals =
                new ArrayList<>(reconciled.originals());
        for (String path : reconciled.failedPaths()) {
            FileManifest.Entry entry = reconciled.manifest().entry(path);
            // A failed file with no entry, or one never ingested, adds nothing; an entry with no
            // original adds only its chunks.
            if (entry != null && entry.ingested()) {
                chunks.addAll(entry.chunks());
                if (entry.original() != null) {
                    originals.add(entry.original());
                }
            }
        }
        // Salvaged chunks are merged back into origin order.
        chunks.sort(Comparator.comparing(
                chunk -> chunk.document().origin()));
        // Unlike the fresh pass, this one does not check that the result is complete, because the
        // failed files have already been refilled.
        return new ChunkingSourceLoader.LoadedSource(chunks.stream()
                .map(chunk -> new ChunkingSourceLoader.LoadedChunk(
                        chunk.document(), chunk.metadata()))
                .toList(), inOriginOrder(originals), true, reconciled.manifest());
    }

    private static ChunkingSourceLoader.LoadedSource loaded(
            FileIngestionService.IngestionResult result,
            List<ChunkingSourceLoader.Original> originals,
            FileManifest manifest) {
        // Reached by a fresh load and by a reconciliation with no failed paths.
        if (!result.complete()) {
            // A fresh pass is all-or-nothing: a partial set is never adopted.
            throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING,
                    "FILE knowledge source could not be loaded completely");
        }
        return new ChunkingSourceLoader.LoadedSource(result.chunks().stream()
                .map(chunk -> new ChunkingSourceLoader.LoadedChunk(
                        chunk.document(), chunk.metadata()))
                .toList(), inOriginOrder(originals), true, manifest);
    }

    /** Sorts originals by the origin of their document. */
    private static List<ChunkingSourceLoader.Original> inOriginOrder(
            List<ChunkingSourceLoader.Original> originals) {
        // The stream sort is stable, so originals with equal origins keep the order in which they
        // were collected.
        return originals.stream()
                .sorted(Comparator.comparing(
                        original -> original.document().document().origin()))
                .toList();
    }

    @Override
    public List<ChunkingSourceLoader.LoadedChunk> loadChunks(KnowledgeSourceConfig source) {
        // Runs the ingestion service's ingest method directly, with no manifest and no originals.
        return ingestionService.ingest(source, ingestionObserver).stream()
                .map(chunk -> new ChunkingSourceLoader.LoadedChunk(
                        chunk.document(), chunk.metadata()))
                .toList();
    }

}
