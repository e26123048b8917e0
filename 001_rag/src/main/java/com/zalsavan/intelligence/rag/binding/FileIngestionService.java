/*
 * Loads one FILE knowledge source. It walks the path (a file or a directory) under the include and
 * exclude globs and the source limits, detects each file's format, extracts it through the
 * extractor registry, narrows it with select, chunks it and adds chunk context when the source asks
 * for it. Each file is fingerprinted into a FileManifest entry; a file whose stat or fingerprint
 * matches the prior manifest reuses that entry's chunks. A file that cannot be read fails alone
 * (its prior entry is kept), a walk that cannot be completed aborts the pass, and invalid content
 * or configuration and limit breaches throw.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.ContentExtractor;
import com.zalsavan.rag.ContentExtractorRegistry;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnitLimitException;
import com.zalsavan.rag.NormalizedDocumentChunker;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.StructuralPath;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Reads FILE knowledge sources into fingerprinted chunks. */
public final class FileIngestionService {
    /**
     * A file modified this close before the pass started may change again unseen within its
     * timestamp's granularity, so its stat alone never proves it unchanged.
     */
    private static final Duration RACY_WINDOW = Duration.ofSeconds(2);

    /**
     * Caps for one pass: maxSourceBytes bounds the running sum of admitted decoded bytes of
     * ingested files, maxSourceFiles the regular files the walk keeps, maxSourceEntries every
     * directory and file visited below the root, and maxSourceDepth the directory levels below the
     * root.
     */
    private final int maxSourceBytes;
    private final int maxSourceFiles;
    private final int maxSourceEntries;
    private final int maxSourceDepth;

    /**
     * Takes its limits from LocalFileSourceLoader; the package-private constructor accepts any
     * others.
     */
    public FileIngestionService() {
        this(LocalFileSourceLoader.MAX_SOURCE_BYTES, LocalFileSourceLoader.MAX_SOURCE_FILES,
                LocalFileSourceLoader.MAX_SOURCE_ENTRIES, LocalFileSourceLoader.MAX_SOURCE_DEPTH);
    }

    /**
     * Limits are stored unchecked; a limit of zero makes the first matching item throw, since each
     * check uses a strict greater-than after counting.
     */
    FileIngestionService(int maxSourceBytes, int maxSourceFiles, int maxSourceEntries, int maxSourceDepth) {
        this.maxSourceBytes = maxSourceBytes;
        this.maxSourceFiles = maxSourceFiles;
        this.maxSourceEntries = maxSourceEntries;
        this.maxSourceDepth = maxSourceDepth;
    }

    /** One chunk of a file; its origin is the file's absolute, normalized path. */
    public record IngestedChunk(SourceLoader.LoadedDocument document, Map<String, String> metadata,
                                String contentHash) {
        public IngestedChunk {
            // Copies the metadata so later changes to the caller's map do not reach the chunk;
            // Map.copyOf rejects null keys and values.
            metadata = Map.copyOf(metadata);
        }
    }

    /** The chunks of every current file, in path order; incomplete when some file could not be read. */
    public record IngestionResult(List<IngestedChunk> chunks, Collection<String> ingestedFiles, boolean complete) {
        public IngestionResult {
            // Both lists are copied, so the result cannot be changed through the caller's lists,
            // and null elements are rejected.
            chunks = List.copyOf(chunks);
            ingestedFiles = List.copyOf(ingestedFiles);
        }
    }

    /** A pass with its manifest; an aborted pass carries the prior manifest and no chunks. */
    public record ManifestLoad(IngestionResult result, FileManifest manifest, Collection<String> failedPaths,
                               boolean aborted) {
    }

    /** One file done, with how many of the pass's files are done. */
    public record IngestionProgress(String path, int filesDone, int filesTotal) {
    }

    /** The chunks of the whole source; a source not read completely fails. */
    List<IngestedChunk> ingest(KnowledgeSourceConfig source, Consumer<IngestionProgress> observer) {
        // A full pass against an empty manifest, so every file is read; originals are not retained
        // and the sink drops anything given to it.
        ManifestLoad load = load(source, observer, ignored -> {
        }, false, FileManifest.empty());
        // An aborted walk or any unreadable file leaves complete false, and the whole source fails
        // instead of returning partial chunks.
        if (!load.result().complete()) {
            throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING,
                    "FILE knowledge source could not be loaded completely");
        }
        return load.result().chunks();
    }

    ManifestLoad load(KnowledgeSourceConfig source, Consumer<IngestionProgress> observer,
                      Consumer<ChunkingSourceLoader.Original> originalSink, boolean retainOriginals,
                      FileManifest prior) {
        // Precondition: only FILE sources with a non-blank path are accepted; anything else is a
        // configuration error, not an aborted pass.
        if (source.type() != Knowledge.Type.FILE || source.path().isBlank()) {
            throw new IllegalArgumentException("FILE knowledge source '" + source.name() + "' needs a path");
        }
        // Checks the unit against the configured format before any I/O; for AUTO sources
        // Pass.entry checks it again against each detected format.
        NormalizedDocumentChunker.validateUnit(source.unit(), source.format());
        Path root = KnowledgePaths.resolve(source.path());
        // Taken before the walk, so a file modified during or shortly before the pass counts as
        // racy in Pass.entry.
        Instant started = Instant.now();
        List<Path> files;
        try {
            // An I/O failure of the walk aborts: the prior manifest comes back unchanged with the
            // root as the failed path, so nothing already indexed is dropped. Limit breaches and
            // IllegalArgumentException are not caught here and propagate.
            files = walk(root, source);
        } catch (IOException unreadable) {
            return new ManifestLoad(new IngestionResult(List.of(), List.of(), false), prior,
                    List.of(root.toString()), true);
        }
        // The enricher exists only when chunk context is requested; its template identity feeds
        // every fingerprint, so changing the template forces files to be chunked again.
        ChunkContextEnricher enricher = source.chunkContext() == ChunkContext.NONE ? null
                : new ChunkContextEnricher(ChunkContextGeneratorRegistry.discover());
        // singleFile is true only when the walk returned the root itself, that is the root is a
        // regular file; labels then use the file name, and an unknown format throws instead of
        // being skipped.
        Pass pass = new Pass(source, root, files.equals(List.of(root)), started, ContentExtractorRegistry.discover(),
                enricher, enricher == null ? "" : enricher.templateIdentity(source));
        // Insertion order keeps the new manifest in path order; files no longer returned by the
        // walk get no entry, so the new manifest forgets deleted files.
        Map<String, FileManifest.Entry> entries = new LinkedHashMap<>();
        List<IngestedChunk> chunks = new ArrayList<>();
        List<String> ingested = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        // A long total, so summing many files cannot overflow before the comparison with the int
        // limit.
        long bytes = 0;
        // done counts from 1 so progress reports finished files: with three files the observer
        // sees 1/3, 2/3 and 3/3.
        for (int done = 1; done <= files.size(); done++) {
            Path file = files.get(done - 1);
            String key = file.toString();
            FileManifest.Entry previous = prior.entry(key);
            try {
                FileManifest.Entry entry = pass.entry(file, previous);
                entries.put(key, entry);
                // A SKIPPED entry is still stored, so an unchanged stat lets the next pass skip it
                // without reading, but it adds no bytes or chunks.
                if (entry.ingested()) {
                    bytes += entry.admittedDecodedBytes();
                    chunks.addAll(entry.chunks());
                    // Checked after each file is added, so the pass throws as soon as the running
                    // total passes a cap: with maxSourceBytes 1000, files of 600 and 500 bytes
                    // throw on the second. This exception is not caught by the IOException handler
                    // and ends the pass.
                    if (bytes > maxSourceBytes || chunks.size() > LocalFileSourceLoader.MAX_SOURCE_CHUNKS) {
                        throw limit(source, "more than " + maxSourceBytes + " bytes or "
                                + LocalFileSourceLoader.MAX_SOURCE_CHUNKS + " chunks");
                    }
                    ingested.add(key);
                    // Only ingested files that produced an original are forwarded; a reused entry
                    // forwards the original kept from the prior pass.
                    if (retainOriginals && entry.original() != null) {
                        originalSink.accept(entry.original());
                    }
                }
            } catch (IOException unreadable) {
                // The prior entry stays, so the file keeps the content read before.
                failed.add(key);
                // A file with no prior entry gets none, so the next pass reads it from scratch.
                if (previous != null) {
                    entries.put(key, previous);
                }
            }
            // Progress is reported for failed files too, so filesDone reaches filesTotal unless a
            // limit or format exception ends the pass early.
            observer.accept(new IngestionProgress(key, done, files.size()));
        }
        // complete is true only when no file failed; failedPaths tells the caller which files kept
        // their earlier content.
        return new ManifestLoad(new IngestionResult(chunks, ingested, failed.isEmpty()), FileManifest.of(entries),
                failed, false);
    }

    /** The regular files under root in path order, or root itself when it is a file. */
    private List<Path> walk(Path root, KnowledgeSourceConfig source) throws IOException {
        // A missing or unreadable root raises an IOException here, which load turns into an
        // aborted pass.
        BasicFileAttributes attributes = Files.readAttributes(root, BasicFileAttributes.class);
        if (attributes.isRegularFile()) {
            return List.of(root);
        }
        // A root that is neither a regular file nor a directory is a configuration error, thrown
        // as IllegalArgumentException that load does not catch.
        if (!attributes.isDirectory()) {
            throw new IllegalArgumentException("FILE knowledge source '" + source.name()
                    + "' is neither a file nor a directory: " + root);
        }
        Predicate<Path> include = globs(source.include());
        Predicate<Path> exclude = globs(source.exclude());
        List<Path> files = new ArrayList<>();
        // A one-element array so the anonymous visitor can increment a count shared by both visit
        // methods.
        int[] entries = {0};
        // FOLLOW_LINKS walks into linked directories; a link that loops back is reported to
        // visitFileFailed as FileSystemLoopException.
        Files.walkFileTree(root, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
                new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        // The root itself is neither counted nor tested against the exclude globs.
                        if (dir.equals(root)) {
                            return FileVisitResult.CONTINUE;
                        }
                        Path relative = root.relativize(dir);
                        // Depth is the name count below the root: root/a/b has depth 2, so
                        // maxSourceDepth 1 throws there. The check runs before the exclude test,
                        // so an excluded directory still counts as one entry.
                        if (++entries[0] > maxSourceEntries || relative.getNameCount() > maxSourceDepth) {
                            throw limit(source, "more than " + maxSourceEntries + " entries or "
                                    + maxSourceDepth + " directory levels");
                        }
                        // An excluded directory is skipped with its whole subtree; include globs
                        // apply only to files, never to directories.
                        return exclude.test(relative) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        Path relative = root.relativize(file);
                        // Every file visited counts, including ones later rejected by the globs or
                        // not regular.
                        if (++entries[0] > maxSourceEntries) {
                            throw limit(source, "more than " + maxSourceEntries + " entries");
                        }
                        // An empty include list admits every regular file, because the include
                        // predicate on no patterns is always false; exclude wins over include.
                        if (attrs.isRegularFile() && (source.include().isEmpty() || include.test(relative))
                                && !exclude.test(relative)) {
                            // Each kept path is the root joined with the relative path and
                            // normalized, which makes it the manifest key and the chunk origin.
                            files.add(root.resolve(relative).normalize());
                            if (files.size() > maxSourceFiles) {
                                throw limit(source, "more than " + maxSourceFiles + " files");
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException failure) throws IOException {
                        // A link cycle is skipped; any other unreadable entry abandons the walk.
                        if (failure instanceof FileSystemLoopException) {
                            return FileVisitResult.CONTINUE;
                        }
                        throw failure;
                    }
                });
        // Sorting by string form keeps the order independent of the directory listing order, so
        // chunks and manifest entries come out in the same order on every run.
        files.sort(Comparator.comparing(Path::toString));
        return files;
    }

    /** A glob without '/' also matches a file name at any depth. */
    private static Predicate<Path> globs(List<String> patterns) {
        List<Predicate<Path>> tests = patterns.stream().map(pattern -> {
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern.strip());
            boolean anyDepth = !pattern.contains("/");
            return (Predicate<Path>) path -> matcher.matches(path)
                    || anyDepth && path.getFileName() != null && matcher.matches(path.getFileName());
        }).toList();
        // An empty pattern list yields a predicate that matches nothing, so an empty exclude
        // excludes nothing.
        return path -> tests.stream().anyMatch(test -> test.test(path));
    }

    private static KnowledgeUnitLimitException limit(KnowledgeSourceConfig source, String what) {
        return new KnowledgeUnitLimitException("FILE knowledge source '" + source.name() + "' has " + what);
    }

    /** What one pass shares between its files. */
    private record Pass(KnowledgeSourceConfig source, Path root, boolean singleFile, Instant started,
                        ContentExtractorRegistry extractors, ChunkContextEnricher enricher, String template) {

        /**
         * Reuses the prior entry outright when its stat and fingerprint prove it current, reuses
         * its chunks when the content hash and settings still match, skips an unknown format, and
         * otherwise extracts and chunks the file.
         */
        FileManifest.Entry entry(Path file, FileManifest.Entry previous) throws IOException {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            FileManifest.FileStat stat = FileManifest.FileStat.of(attributes, changeTime(file));
            // Example: a pass started at t=100 s and a file modified at t=99 s, which is not
            // before t=98 s, so the file is racy and the next pass reads it even if its stat is
            // unchanged.
            boolean racy = !attributes.lastModifiedTime().toInstant().isBefore(started.minus(RACY_WINDOW));
            boolean auto = source.format() == DocumentFormat.AUTO;
            // An unchanged stat proves unchanged content, so the file is not read again.
            if (previous != null && !previous.racy() && stat.equals(previous.stat())) {
                // A skipped file of an AUTO source stays skipped; if the source now has a fixed
                // format, it falls through and is read.
                if (!previous.ingested() && auto) {
                    return previous;
                }
                if (previous.ingested()) {
                    // The fingerprint is recomputed from the stored hash and current settings, so
                    // a change of unit, select, extractor version or template still forces
                    // extraction without rereading the file.
                    DocumentFormat format = auto ? DocumentFormat.valueOf(previous.formatName()) : source.format();
                    if (fingerprint(file, previous.contentHash(), format).equals(previous.fingerprint())) {
                        return previous;
                    }
                }
            }
            // The size limit is checked on the stat before the whole file is read into memory.
            if (attributes.size() > LocalFileSourceLoader.MAX_CONTENT_BYTES) {
                throw limit(source, "a file larger than " + LocalFileSourceLoader.MAX_CONTENT_BYTES + " bytes: " + file);
            }
            byte[] bytes = Files.readAllBytes(file);
            String contentHash = HexFormat.of().formatHex(sha256().digest(bytes));
            DefaultContentDetector detector = new DefaultContentDetector();
            // Detection sees only the first 64 KiB.
            DetectionResult detected = detector.detect(file, Arrays.copyOf(bytes, Math.min(bytes.length, 64 * 1024)));
            if (auto && detected.evidence() == DetectionResult.Evidence.DEFAULT && !detected.textual()) {
                // A file of unknown format is skipped in a directory; a source naming it fails.
                if (singleFile) {
                    throw new KnowledgeSourceFormatException("The format of " + file
                            + " is not known; set the format of knowledge source '" + source.name() + "'");
                }
                // The skipped entry keeps the stat and content hash, but has empty fingerprint,
                // format and extractor fields, no chunks and zero admitted bytes.
                return new FileManifest.Entry(stat, racy, FileManifest.Kind.SKIPPED, contentHash, "", "", "", "",
                        List.of(), null, 0);
            }
            DocumentFormat format = auto ? detected.format() : source.format();
            if (format.isTextual()) {
                // Textual formats are checked by the detector against the whole content, not only
                // the sample.
                detector.validate(file, format, bytes, detected);
            }
            // Checked again because an AUTO source learns its real format only here.
            NormalizedDocumentChunker.validateUnit(source.unit(), format);
            ContentExtractor extractor = extractors.extractorFor(format);
            String fingerprint = fingerprint(file, contentHash, format);
            // Same content and settings under a new stat (for example a touched file): the chunks
            // are reused without extraction, and the new stat, racy flag and byte count are
            // recorded.
            if (previous != null && previous.ingested() && fingerprint.equals(previous.fingerprint())) {
                return new FileManifest.Entry(stat, racy, FileManifest.Kind.INGESTED, contentHash, fingerprint,
                        format.name(), previous.extractorId(), previous.extractorVersion(), previous.chunks(),
                        previous.original(), bytes.length);
            }
            List<IngestedChunk> chunks = List.of();
            ChunkingSourceLoader.Original original = null;
            // An empty file is not extracted; select must be blank for it, and it becomes an
            // INGESTED entry with no chunks.
            if (bytes.length == 0) {
                StructuralPath.requireBlankForEmpty(source.select(), label(file));
            } else {
                ExtractedDocument whole;
                try {
                    // The document id combines the source name and the label, for example
                    // "docs:guide/a.md".
                    whole = extractors.extract(new DocumentInput(source.name() + ":" + label(file), bytes, format,
                            format.mediaType(), file.toUri(), Map.of("contentHash", contentHash)),
                            ExtractionContext.forSource(source.name()));
                } catch (KnowledgeUnitLimitException | KnowledgeSourceFormatException failure) {
                    throw failure;
                } catch (IllegalArgumentException unreadable) {
                    throw new KnowledgeSourceFormatException(file + " could not be read as " + format + ": "
                            + unreadable.getMessage(), unreadable);
                }
                // Selection narrows the extracted document before chunking, so only the selected
                // part is chunked.
                ExtractedDocument document = StructuralPath.select(whole, source.select());
                List<IngestedChunk> made = new ArrayList<>();
                for (NormalizedDocumentChunker.Chunk chunk : NormalizedDocumentChunker.chunk(document, source.unit())) {
                    Map<String, String> metadata = new LinkedHashMap<>();
                    // Chunk metadata values are turned into strings, with null becoming "null".
                    chunk.metadata().forEach((key, value) -> metadata.put(key, String.valueOf(value)));
                    // Written after the chunk's own metadata, so these two keys override any chunk
                    // values of the same name.
                    metadata.put("contentHash", contentHash);
                    metadata.put("ingestionFingerprint", fingerprint);
                    made.add(new IngestedChunk(new SourceLoader.LoadedDocument(chunk.id(), chunk.content(),
                            file.toString()), metadata, contentHash));
                }
                chunks = enricher == null ? made : enricher.enrich(made, source);
                // An original is kept only when at least one chunk exists.
                if (!chunks.isEmpty()) {
                    original = ChunkingSourceLoader.Original.from(document, chunks.stream()
                            .map(chunk -> new ChunkingSourceLoader.LoadedChunk(chunk.document(), chunk.metadata()))
                            .toList(), file.toString());
                }
            }
            return new FileManifest.Entry(stat, racy, FileManifest.Kind.INGESTED, contentHash, fingerprint,
                    format.name(), extractor.getClass().getName(), extractor.version(), chunks, original, bytes.length);
        }

        /** Changes whenever the file's chunks would: content, format, extractor or chunk settings. */
        private String fingerprint(Path file, String contentHash, DocumentFormat format) {
            // Fields are joined by newlines and hashed, so changing any one of them, say the unit,
            // gives a different fingerprint and prevents reuse.
            ContentExtractor extractor = extractors.extractorFor(format);
            String identity = String.join("\n", source.name(), label(file), contentHash, format.name(),
                    extractor.getClass().getName(), extractor.version(), source.unit().name(),
                    source.select().strip(), template);
            return HexFormat.of().formatHex(sha256().digest(identity.getBytes(StandardCharsets.UTF_8)));
        }

        /** The file's path below the root with '/' separators, or its name when the source is one file. */
        private String label(Path file) {
            // Example: docs\a.md on Windows becomes docs/a.md, so ids and fingerprints match
            // across platforms.
            return singleFile ? file.getFileName().toString()
                    : root.relativize(file).toString().replace(File.separatorChar, '/');
        }

        private static FileTime changeTime(Path file) {
            try {
                // The change time exists only where the unix attribute view is supported;
                // elsewhere the stat holds null.
                return (FileTime) Files.getAttribute(file, "unix:ctime");
            } catch (IOException | UnsupportedOperationException | IllegalArgumentException unsupported) {
                return null;
            }
        }

        /**
         * A new digest per call, since a MessageDigest keeps state between updates; every Java
         * platform must provide SHA-256.
         */
        private static MessageDigest sha256() {
            try {
                return MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException missing) {
                throw new IllegalStateException(missing);
            }
        }
    }
}
