/*
 * Works out, for one file knowledge source, which stored chunks to delete and which new chunks to
 * add compared with the prior manifest, without writing anything. reconcile loads the source
 * through FileIngestionService. It groups the new chunks by normalized file path and compares each
 * file's fingerprint with the prior manifest entry. Each path is then sorted into unchanged,
 * changed, removed or failed. The result is an immutable Reconciled holding the new manifest and
 * these lists. When the load is aborted, the prior manifest is returned with no mutations, so
 * publishing it changes nothing.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.rag.KnowledgeSourceConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/** Computes a new manifest and file-derived mutation set without publishing either. */
public final class FileSourceReconciler {
    /**
     * Passed to the ingestion load so that original documents are collected only when set.
     * withoutOriginals turns it off.
     */
    private final boolean retainOriginals;
    private final FileIngestionService ingestionService;

    public FileSourceReconciler(FileIngestionService ingestionService) {
        this(ingestionService, true);
    }

    private FileSourceReconciler(FileIngestionService ingestionService, boolean retainOriginals) {
        this.ingestionService = Objects.requireNonNull(ingestionService, "ingestionService");
        this.retainOriginals = retainOriginals;
    }

    public FileSourceReconciler withoutOriginals() {
        // Returns this when originals are already off, because the instance is immutable.
        return retainOriginals ? new FileSourceReconciler(ingestionService, false) : this;
    }

    public Reconciled reconcile(KnowledgeSourceConfig source, FileManifest prior,
            Consumer<FileIngestionService.IngestionProgress> observer) {
        Objects.requireNonNull(prior, "prior");
        // Filled through the originals::add callback while the load runs, then copied into the
        // result.
        final List<ChunkingSourceLoader.Original> originals = new ArrayList<>();
        final FileIngestionService.ManifestLoad load = ingestionService.load(source, observer, originals::add, retainOriginals,
                prior);
        // The TreeSet removes duplicate paths and sorts them, so failed paths are reported once
        // each, in a fixed order.
        final List<String> failed = List.copyOf(new TreeSet<>(load.failedPaths()));
        if (load.aborted()) {
            // An aborted load keeps the prior manifest and reports no added or removed chunks. The
            // failed paths are still reported.
            return new Reconciled(true, load.result(), prior, List.of(), List.of(), List.of(), List.of(), List.of(),
                    failed, List.of());
        }

        final Map<String, List<FileIngestionService.IngestedChunk>> newChunksByPath = new LinkedHashMap<>();
        for (FileIngestionService.IngestedChunk chunk : load.result().chunks()) {
            // Chunk origins are made absolute and normalized so they match the keys of the
            // manifest and ingestedFiles. Chunks whose origin is written in a different form would
            // not be found below.
            newChunksByPath.computeIfAbsent(normalizedPath(chunk.document().origin()), ignored -> new ArrayList<>()).add(chunk);
        }
        final Set<String> current = new TreeSet<>(load.result().ingestedFiles());
        final List<String> unchanged = new ArrayList<>();
        final List<String> changed = new ArrayList<>();
        final List<String> removedChunks = new ArrayList<>();
        final List<FileIngestionService.IngestedChunk> added = new ArrayList<>();

        // current is a TreeSet, so all output lists follow sorted path order.
        for (String path : current) {
            final FileManifest.Entry previous = prior.entry(path);
            final FileManifest.Entry next = load.manifest().entry(path);
            // A file counts as unchanged only if it was ingested before and its fingerprint is
            // equal. A file that was known before but not ingested is treated as changed, so it
            // gets its chunks.
            if (previous != null && previous.ingested() && previous.fingerprint().equals(next.fingerprint())) {
                unchanged.add(path);
                continue;
            }
            changed.add(path);
            if (previous != null && previous.ingested()) {
                // Every old chunk id of a changed file is deleted, and all of its new chunks are
                // added. For example, a file that went from 3 chunks to 2 contributes 3 removals
                // and 2 additions.
                removedChunks.addAll(previous.chunkIds());
            }
            added.addAll(newChunksByPath.getOrDefault(path, List.of()));
        }

        final List<String> removedFiles = new ArrayList<>();
        for (String path : new TreeSet<>(prior.entries().keySet())) {
            final FileManifest.Entry previous = prior.entry(path);
            final FileManifest.Entry next = load.manifest().entry(path);
            // A prior file is removed only when it is absent from the ingested set and the new
            // manifest does not mark it as ingested. This keeps the chunks of files that are still
            // present.
            if (previous.ingested() && !current.contains(path) && (next == null || !next.ingested())) {
                removedFiles.add(path);
                removedChunks.addAll(previous.chunkIds());
            }
        }
        return new Reconciled(false, load.result(), load.manifest(), removedChunks, added, unchanged, changed, removedFiles,
                failed, originals);
    }

    private static String normalizedPath(String origin) {
        return Path.of(origin).toAbsolutePath().normalize().toString();
    }

    /**
     * An immutable snapshot: every list is copied on construction, so callers cannot change it
     * through the lists they passed in.
     */
    public static final class Reconciled {
        private final boolean aborted;
        private final FileIngestionService.IngestionResult result;
        private final FileManifest manifest;
        private final List<String> removedChunkIds;
        private final List<FileIngestionService.IngestedChunk> addedChunks;
        private final List<String> unchangedFiles;
        private final List<String> changedFiles;
        private final List<String> removedFiles;
        private final List<String> failedPaths;
        private final List<ChunkingSourceLoader.Original> originals;

        Reconciled(boolean aborted, FileIngestionService.IngestionResult result, FileManifest manifest,
                List<String> removedChunkIds, List<FileIngestionService.IngestedChunk> addedChunks, List<String> unchangedFiles,
                List<String> changedFiles, List<String> removedFiles, List<String> failedPaths,
                List<ChunkingSourceLoader.Original> originals) {
            this.aborted = aborted;
            this.result = Objects.requireNonNull(result, "result");
            this.manifest = Objects.requireNonNull(manifest, "manifest");
            this.removedChunkIds = List.copyOf(removedChunkIds);
            this.addedChunks = List.copyOf(addedChunks);
            this.unchangedFiles = List.copyOf(unchangedFiles);
            this.changedFiles = List.copyOf(changedFiles);
            this.removedFiles = List.copyOf(removedFiles);
            this.failedPaths = List.copyOf(failedPaths);
            this.originals = List.copyOf(originals);
        }

        public boolean aborted() { return aborted; }
        public FileIngestionService.IngestionResult result() { return result; }
        public FileManifest manifest() { return manifest; }
        public List<String> removedChunkIds() { return removedChunkIds; }
        public List<FileIngestionService.IngestedChunk> addedChunks() { return addedChunks; }
        public List<String> unchangedFiles() { return unchangedFiles; }
        public List<String> changedFiles() { return changedFiles; }
        public List<String> removedFiles() { return removedFiles; }
        public List<String> failedPaths() { return failedPaths; }

        /**
         * Package-private, so only code in this package can reach the retained original documents.
         */
        List<ChunkingSourceLoader.Original> originals() { return originals; }

        @Override
        public String toString() {
            return "Reconciled[aborted=" + aborted + ", unchanged=" + unchangedFiles.size()
                    + ", changed=" + changedFiles.size() + ", removed=" + removedFiles.size()
                    + ", failed=" + failedPaths.size() + "]";
        }
    }
}
