/*
 * Loads one URL knowledge source. It fetches the bytes through HttpSourceTransport and checks the
 * format. It extracts and optionally narrows the structure, and splits the result into chunks
 * tagged with a content hash. loadSource does all the work, and load and loadChunks only project
 * its result. The origin of every chunk is rewritten to a path built from the SHA-256 of the
 * location, so chunks never carry the fetched path or query. Typed retrieval, cancellation and
 * security exceptions pass through unchanged. Any other failure becomes a generic CONFIGURATION
 * error.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.rag.ContentExtractorRegistry;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.NormalizedDocumentChunker;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.StructuralPath;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Fetches one HTTP document through the source transport and chunks it as a knowledge source. */
public final class HttpKnowledgeSourceLoader implements ChunkingSourceLoader {
    private final HttpSourceTransport transport;

    public HttpKnowledgeSourceLoader() {
        this(new HttpSourceTransport());
    }

    HttpKnowledgeSourceLoader(HttpSourceTransport transport) {
        this.transport = Objects.requireNonNull(transport);
    }

    @Override
    public Knowledge.Type handles() {
        return Knowledge.Type.URL;
    }

    @Override
    public boolean fallback() {
        return true;
    }

    @Override
    public List<LoadedDocument> load(KnowledgeSourceConfig source) {
        return loadChunks(source).stream().map(LoadedChunk::document).toList();
    }

    @Override
    public List<LoadedChunk> loadChunks(KnowledgeSourceConfig source) {
        return loadSource(source).chunks();
    }

    @Override
    public LoadedSource loadSource(KnowledgeSourceConfig source) {
        // URL sources may use only the path. A connection or query setting is rejected before any
        // network access.
        if (source.type() != handles() || !source.connection().isBlank() || !source.query().isBlank()) {
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION, "Unsupported URL source configuration");
        }
        try {
            // The unit is checked against the configured format, which may still be AUTO, before
            // fetching. It is checked again once the real format is known.
            NormalizedDocumentChunker.validateUnit(source.unit(), source.format());
        } catch (IllegalArgumentException failure) {
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION, "Invalid HTTP knowledge source unit or format");
        }
        final HttpSourceTransport.Download download;
        try {
            download = transport.fetch(source.path());
        } catch (RetrievalException | CancellationException | java.util.concurrent.CancellationException
                | SecurityException | com.zalsavan.security.SecurityException failure) {
            throw failure;
        } catch (IllegalArgumentException failure) {
            throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING,
                    "HTTP knowledge source could not be loaded");
        }
        try {
            final byte[] content = download.bytes();
            // SHA-256 of the location gives a 64-character hex id. It is used both in the
            // extractor source id and in the canonical origin path.
            final String locationHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(download.location().toString().getBytes(StandardCharsets.UTF_8)));
            final String extractorSourceId = source.name() + ":" + locationHash;
            // An empty body produces no chunks. It is still accepted, as long as the select
            // expression is allowed for empty content.
            if (content.length == 0) {
                try {
                    StructuralPath.requireBlankForEmpty(source.select(), extractorSourceId);
                } catch (IllegalArgumentException unmatched) {
                    throw selectFailure(unmatched);
                }
                return new LoadedSource(List.of(), List.of(), true);
            }
            final String contentHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
            // The last path segment is used as the file-name hint for detection. A path with no
            // segment, such as "/", falls back to "document".
            Path formatHint = Path.of(download.location().encodedPath()).getFileName();
            if (formatHint == null) {
                formatHint = Path.of("document");
            }
            final DefaultContentDetector detector = new DefaultContentDetector();
            // Only the first 64 KiB go to detection. A 200 KiB body is detected from its first
            // 65,536 bytes.
            final DetectionResult detected = detector.detect(formatHint, Arrays.copyOf(content, Math.min(content.length, 64 * 1024)));
            // An explicit format overrides detection. The detection result is still used for the
            // media type and for validation.
            final DocumentFormat format = source.format() == DocumentFormat.AUTO ? detected.format() : source.format();
            if (format.isTextual()) {
                // Strict decoding makes malformed UTF-8 in a textual format throw. The generic
                // catch below turns that into a CONFIGURATION error.
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content));
                detector.validate(formatHint, format, content, detected);
            }
            NormalizedDocumentChunker.validateUnit(source.unit(), format);
            // The canonical origin keeps the scheme and host, replaces the path with
            // "/knowledge-source/" plus the hash, and drops the query and fragment.
            final URI canonicalOrigin = download.location().newBuilder()
                    .encodedPath("/knowledge-source/" + locationHash)
                    .query(null).fragment(null).build().uri();
            final ContentExtractorRegistry extractors = ContentExtractorRegistry.discover();
            final ExtractedDocument whole = extractors.extract(new DocumentInput(extractorSourceId,
                    content, format, detected.mediaType(), canonicalOrigin, Map.of("contentHash", contentHash)),
                    ExtractionContext.forSource(source.name()));
            final ExtractedDocument extracted;
            try {
                // select narrows the extracted document to one structural part. A selector that
                // matches nothing is reported with its own message.
                extracted = StructuralPath.select(whole, source.select());
            } catch (IllegalArgumentException unmatched) {
                throw selectFailure(unmatched);
            }
            final List<LoadedChunk> chunks = NormalizedDocumentChunker.chunk(extracted, source.unit()).stream()
                    .map(chunk -> {
                        final Map<String, String> metadata = new LinkedHashMap<>();
                        // Chunk metadata values are turned into strings. The contentHash entry is
                        // written last, so it replaces any chunk key with the same name.
                        chunk.metadata().forEach((key, value) -> metadata.put(key, String.valueOf(value)));
                        metadata.put("contentHash", contentHash);
                        return new LoadedChunk(new LoadedDocument(chunk.id(), chunk.content(), canonicalOrigin.toString()), metadata);
                    }).toList();
            // More than 4096 chunks is rejected. The exception is caught below and reported as
            // invalid content.
            if (chunks.size() > LocalFileSourceLoader.MAX_SOURCE_CHUNKS) {
                throw new IllegalArgumentException("Oversized source");
            }
            return new LoadedSource(chunks, chunks.isEmpty()
                    ? List.of() : List.of(Original.from(extracted, chunks, canonicalOrigin.toString())), true);
        } catch (RetrievalException | CancellationException | java.util.concurrent.CancellationException
                | SecurityException | com.zalsavan.security.SecurityException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                    "HTTP knowledge source content or format is invalid");
        }
    }

    /**
     * Unlike the generic wrapper, this keeps the selector's own message so the user can see which
     * selection failed.
     */
    private static RetrievalException selectFailure(IllegalArgumentException unmatched) {
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION, unmatched.getMessage());
    }
}
