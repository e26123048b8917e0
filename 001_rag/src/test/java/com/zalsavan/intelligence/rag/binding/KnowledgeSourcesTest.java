/*
 * Loads FILE and URL knowledge through the loaders SourceLoaderRegistry finds and checks the
 * chunks a binding would index: their content, origin and metadata such as structural path, start
 * line, format and content hash. Files are written to a temporary folder. PDF, EPUB and DOCX
 * samples are built in code with PDFBox, zip streams and POI. URL tests start a loopback HTTP
 * server and reach it through a transport that permits only that server's port; the registered
 * loader, which lacks that permission, must refuse it. The file tests also cover select narrowing,
 * manifest-based rereads that reuse unchanged files, chunk context prefixes, and failures.
 */
package com.zalsavan.intelligence.rag.binding;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnit;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.stubs.llm.StandInChunkContextGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Dns;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FILE and URL knowledge sources read by the loaders SourceLoaderRegistry finds, as a binding
 * reads them: document formats, select, the file manifest, chunk context.
 */
class KnowledgeSourcesTest {
    private static final String GUIDE = "# Guide\nIntro line.\n\n## Setup\nRun the installer.\n";

    @TempDir
    Path dir;

    /**
     * Set only by serve(); tests that never start a server leave it null, which is why stopServer
     * checks for null.
     */
    private HttpServer server;

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void folderOfTextAndMarkdownLoadsTheIncludedFilesAsChunks() throws IOException {
        write("guide.md", GUIDE);
        write("notes.txt", "Plain notes.");
        write("draft/wip.md", "# Draft");
        write("build.log", "log line");
        // The include patterns take .md and .txt files, and the exclude pattern drops draft/ even
        // though wip.md matches an include; build.log matches no include.
        ChunkingSourceLoader.LoadedSource loaded = load(new KnowledgeSourceConfig("docs", Knowledge.Type.FILE,
                DocumentFormat.AUTO, dir.toString(), "", "", true, List.of("*.md", "*.txt"), List.of("draft/**"),
                KnowledgeUnit.AUTO, ChunkContext.NONE, "", "", Optional.empty()));

        // guide.md is split at its two headings into #0 and #1; notes.txt has no headings and
        // stays one chunk.
        assertEquals(List.of("docs:guide.md#0", "docs:guide.md#1", "docs:notes.txt#0"),
                loaded.chunks().stream().map(chunk -> chunk.document().id()).toList());
        ChunkingSourceLoader.LoadedChunk setup = loaded.chunks().get(1);
        assertEquals("## Setup\nRun the installer.", setup.document().content());
        assertEquals(dir.resolve("guide.md").toString(), setup.document().origin());
        assertEquals("Guide/Setup", setup.metadata().get("structuralPath"));
        assertEquals("4", setup.metadata().get("startLine"));
        assertEquals("MARKDOWN", setup.metadata().get("format"));
        // The hash is over the whole file, not the chunk, so every chunk of a file carries the
        // same value.
        assertEquals(sha256(GUIDE), setup.metadata().get("contentHash"));
        assertEquals("TEXT", loaded.chunks().get(2).metadata().get("format"));
        assertTrue(loaded.completeOriginals());
        // Only the two included files enter the manifest; excluded and unmatched files are not
        // recorded.
        assertEquals(2, loaded.manifest().entries().size());
    }

    @Test
    void pdfEpubAndDocxGiveTextPerPageChapterAndHeading() throws IOException {
        pdf(dir.resolve("manual.pdf"));
        epub(dir.resolve("book.epub"));
        docx(dir.resolve("notes.docx"));
        // Keyed by structural path; each file yields different paths, so no entry overwrites
        // another.
        Map<String, String> byPath = new TreeMap<>();
        for (ChunkingSourceLoader.LoadedChunk chunk : load(file(dir)).chunks()) {
            byPath.put(chunk.metadata().get("structuralPath"),
                    chunk.metadata().get("format") + ": " + chunk.document().content());
        }
        // Each format has its own path scheme: PDF pages as page/n, EPUB spine chapters as
        // chapter/n, and DOCX sections as $heading[n], with heading and body joined by a blank
        // line.
        assertEquals(Map.of("page/1", "PDF: First page text", "page/2", "PDF: Second page text",
                "chapter/1", "EPUB: Chapter one body.", "chapter/2", "EPUB: Chapter two body.",
                "$heading[1]", "DOCX: Install\n\nRun setup.", "$heading[2]", "DOCX: Use\n\nOpen the app."), byPath);
    }

    @Test
    void selectNarrowsADocumentToOnePart() throws IOException {
        Path manual = pdf(dir.resolve("manual.pdf"));
        // Selecting "page/2" keeps only that page's block, following the equal-or-under rule, so
        // page/1 is dropped.
        List<ChunkingSourceLoader.LoadedChunk> chunks =
                load(source(Knowledge.Type.FILE, manual.toString(), "page/2", ChunkContext.NONE, "")).chunks();
        assertEquals(List.of("Second page text"), chunks.stream().map(chunk -> chunk.document().content()).toList());
        assertEquals("2", chunks.getFirst().metadata().get("page"));
    }

    @Test
    void rereadAfterOneFileChangedReusesTheOthersAndReportsTheChange() throws IOException {
        Path a = write("a.md", "# A\nAlpha.");
        Path b = write("b.md", "# B\nBeta.");
        // Both files are dated an hour back, so rewriting b below changes its modification time
        // clearly even where the filesystem timestamps have coarse granularity.
        FileTime past = FileTime.from(Instant.now().minus(Duration.ofHours(1)));
        Files.setLastModifiedTime(a, past);
        Files.setLastModifiedTime(b, past);
        KnowledgeSourceConfig source = file(dir);
        LocalFileSourceLoader loader =
                assertInstanceOf(LocalFileSourceLoader.class, SourceLoaderRegistry.find(Knowledge.Type.FILE).orElseThrow());
        ChunkingSourceLoader.LoadedSource first = ChunkingSourceLoader.snapshot(loader, source);
        Files.writeString(b, "# B\nBeta, revised.");

        // Compares the folder with the first snapshot's manifest and reports which files changed,
        // instead of reloading everything.
        FileSourceReconciler.Reconciled reconciled = loader.reconcileSource(source, first.manifest());
        assertEquals(List.of(a.toString()), reconciled.unchangedFiles());
        assertEquals(List.of(b.toString()), reconciled.changedFiles());
        // The old chunk of b is listed for removal and its new text is added; a is not reread.
        assertEquals(List.of("docs:b.md#0"), reconciled.removedChunkIds());
        assertEquals(List.of("# B\nBeta, revised."),
                reconciled.addedChunks().stream().map(chunk -> chunk.document().content()).toList());
        // assertSame: the manifest entry for a is reused as the same object, not rebuilt.
        assertSame(first.manifest().entry(a.toString()), reconciled.manifest().entry(a.toString()));
        // loaded merges kept and added chunks into one source, a's before b's.
        assertEquals(List.of("# A\nAlpha.", "# B\nBeta, revised."), LocalFileSourceLoader.loaded(reconciled)
                .chunks().stream().map(chunk -> chunk.document().content()).toList());
    }

    /** A loader that chunks itself and can also refresh: rereads keep its own chunks and its select. */
    @Test
    void rereadOfAChunkingLoaderThatAlsoRefreshesKeepsItsOwnChunks() {
        class ChunkingAndRefreshing implements ChunkingSourceLoader, RefreshableSourceLoader {
            @Override
            public Knowledge.Type handles() {
                return Knowledge.Type.FILE;
            }

            @Override
            public List<LoadedDocument> load(KnowledgeSourceConfig source) {
                // The whole document, as a refresh would return it; its text differs from the
                // single chunk loadChunks gives.
                return List.of(new LoadedDocument("guide", "Alpha. Beta.", "guide"));
            }

            @Override
            public List<LoadedChunk> loadChunks(KnowledgeSourceConfig source) {
                // Carries "part" = "1"; the select "part/1" below keeps only this chunk.
                return List.of(new LoadedChunk(new LoadedDocument("guide#1", "Beta.", "guide"), Map.of("part", "1")));
            }

            @Override
            public Refreshed refresh(KnowledgeSourceConfig source, String cursor) {
                return Refreshed.full(load(source), "next");
            }
        }
        ChunkingAndRefreshing loader = new ChunkingAndRefreshing();
        KnowledgeSourceConfig source = source(Knowledge.Type.FILE, "guide", "part/1", ChunkContext.NONE, "");
        ChunkingSourceLoader.LoadedSource first = ChunkingSourceLoader.snapshot(loader, source);

        // Passing false means the chunks must equal the first snapshot; if the reread rechunked
        // the refreshed whole document, they would differ.
        ChunkingSourceLoader.Reread again = ChunkingSourceLoader.reread(loader, source, first, false);
        assertFalse(again.changed());
        assertEquals(first.chunks(), again.source().chunks());
    }

    @Test
    void structuralAndLlmChunkContextPrefixTheIndexedContent() throws IOException {
        String guide = write("guide.md", GUIDE).toString();
        ChunkingSourceLoader.LoadedChunk structural =
                load(source(Knowledge.Type.FILE, guide, "", ChunkContext.STRUCTURAL, "")).chunks().get(1);
        // The STRUCTURAL prefix names the source id, the structural path and the line range 4-5,
        // followed by a blank line and the original chunk.
        assertEquals("This chunk is from docs:guide.md at Guide/Setup, lines 4-5.\n\n## Setup\nRun the installer.",
                structural.document().content());
        // modelVisibleContent uses the chunk's metadata to strip the prefix off again, leaving the
        // original section.
        assertEquals("## Setup\nRun the installer.",
                ChunkContext.modelVisibleContent(structural.document().content(), structural.metadata()));

        ChunkingSourceLoader.LoadedChunk llm = load(source(Knowledge.Type.FILE, guide, "", ChunkContext.LLM,
                StandInChunkContextGenerator.MODEL)).chunks().get(1);
        assertEquals("From docs:guide.md, Guide/Setup: ## Setup Run the installer.\n\n## Setup\nRun the installer.",
                llm.document().content());
    }

    @Test
    void urlSourceIsFetchedFromATestEndpointAndChunked() {
        String base = "http://127.0.0.1:" + serve();
        // Uses the test loader with a 1024-byte limit; GUIDE is much smaller, so it passes.
        ChunkingSourceLoader.LoadedSource loaded = ChunkingSourceLoader.snapshot(testLoader(1024),
                source(Knowledge.Type.URL, base + "/moved", "", ChunkContext.NONE, ""));

        // Origin is built from the SHA-256 of the final URL, so it names /guide.md after the
        // redirect and not the /moved that was requested.
        String origin = base + "/knowledge-source/" + sha256(base + "/guide.md");
        assertEquals(List.of(origin, origin), loaded.chunks().stream().map(chunk -> chunk.document().origin()).toList());
        ChunkingSourceLoader.LoadedChunk setup = loaded.chunks().get(1);
        assertEquals("## Setup\nRun the installer.", setup.document().content());
        assertEquals("Guide/Setup", setup.metadata().get("structuralPath"));
        assertEquals(sha256(GUIDE), setup.metadata().get("contentHash"));
    }

    @Test
    void fileSourceFailuresAndEmptyReads() throws IOException {
        RetrievalException missing = assertThrows(RetrievalException.class,
                () -> load(file(dir.resolve("missing"))));
        assertEquals(RetrievalException.Reason.SOURCE_LOADING, missing.reason());
        assertEquals(List.of(), load(file(Files.createDirectory(dir.resolve("empty")))).chunks());

        Path blob = Files.write(dir.resolve("blob.dat"), new byte[] {(byte) 0xff, 0, 1});
        // Read alone, a file with no usable format fails; inside a folder, the same file is
        // skipped and recorded as SKIPPED in the manifest.
        assertThrows(KnowledgeSourceFormatException.class, () -> load(file(blob)));
        ChunkingSourceLoader.LoadedSource skipped = load(file(dir));
        assertEquals(List.of(), skipped.chunks());
        assertEquals(FileManifest.Kind.SKIPPED, skipped.manifest().entry(blob.toString()).kind());

        String guide = write("guide.md", GUIDE).toString();
        // A select that matches no heading path fails with the message built by
        // StructuralPath.select.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> load(source(Knowledge.Type.FILE, guide,
                "Appendix", ChunkContext.NONE, ""))).getMessage().contains("select 'Appendix' matches no part"));
        // Asking for LLM context with a model the generator does not support fails with
        // IllegalStateException.
        assertTrue(assertThrows(IllegalStateException.class, () -> load(source(Knowledge.Type.FILE, guide, "",
                ChunkContext.LLM, "other-model"))).getMessage().contains("supports model 'other-model'"));
    }

    @Test
    void urlSourcesRefuseLoopbackRedirectsOffTheEndpointAndOversizedBodies() {
        String base = "http://127.0.0.1:" + serve();
        // The registered URL loader uses its default transport, which does not permit this
        // loopback port, so it refuses with CONFIGURATION before fetching anything.
        SourceLoader registered = SourceLoaderRegistry.find(Knowledge.Type.URL).orElseThrow();
        assertInstanceOf(HttpKnowledgeSourceLoader.class, registered);
        RetrievalException loopback = assertThrows(RetrievalException.class, () -> ChunkingSourceLoader.snapshot(
                registered, source(Knowledge.Type.URL, base + "/guide.md", "", ChunkContext.NONE, "")));
        assertEquals(RetrievalException.Reason.CONFIGURATION, loopback.reason());
        assertEquals("HTTP knowledge source port is not permitted", loopback.getMessage());

        // The test loader permits only the server's own port; /away redirects to port 80 on the
        // same host, which is outside that permission and is refused as not public.
        RetrievalException away = assertThrows(RetrievalException.class, () -> ChunkingSourceLoader.snapshot(
                testLoader(1024), source(Knowledge.Type.URL, base + "/away", "", ChunkContext.NONE, "")));
        assertEquals(RetrievalException.Reason.CONFIGURATION, away.reason());
        assertEquals("HTTP knowledge source destination is not public", away.getMessage());
        // /big.txt is 4096 bytes, more than the 1024-byte limit, so the fetch fails as
        // SOURCE_LOADING and not as a configuration error.
        assertEquals(RetrievalException.Reason.SOURCE_LOADING, assertThrows(RetrievalException.class,
                () -> ChunkingSourceLoader.snapshot(testLoader(1024), source(Knowledge.Type.URL, base + "/big.txt",
                        "", ChunkContext.NONE, ""))).reason());
    }

    private static ChunkingSourceLoader.LoadedSource load(KnowledgeSourceConfig source) {
        // Uses whichever loader the registry returns for the config's type; orElseThrow fails the
        // test if none is registered.
        return ChunkingSourceLoader.snapshot(SourceLoaderRegistry.find(source.type()).orElseThrow(), source);
    }

    private static KnowledgeSourceConfig file(Path path) {
        return source(Knowledge.Type.FILE, path.toString(), "", ChunkContext.NONE, "");
    }

    private static KnowledgeSourceConfig source(Knowledge.Type type, String path, String select, ChunkContext context,
                                                String model) {
        // Empty include and exclude lists and AUTO format and unit; only the type, path, select,
        // context and model vary between tests.
        return new KnowledgeSourceConfig("docs", type, DocumentFormat.AUTO, path, "", "", true, List.of(), List.of(),
                KnowledgeUnit.AUTO, context, model, select, Optional.empty());
    }

    /** The URL loader over a transport that lets this test's loopback server through. */
    private HttpKnowledgeSourceLoader testLoader(int maxBytes) {
        int port = server.getAddress().getPort();
        // The only endpoint allowed is the loopback host at this server's port, with a per-fetch
        // byte limit and a 10-second duration.
        return new HttpKnowledgeSourceLoader(new HttpSourceTransport(Dns.SYSTEM,
                Set.of(new HttpSourceTransport.Endpoint("127.0.0.1", "127.0.0.1", port)), maxBytes,
                Duration.ofSeconds(10)));
    }

    /** Serves GUIDE, 4 KiB at /big.txt, and redirects /moved to /guide.md and /away to loopback port 80. */
    private int serve() {
        try {
            // Port 0 lets the system pick a free port; binding to the loopback address keeps the
            // server local.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved") || path.equals("/away")) {
                exchange.getResponseHeaders().add("Location",
                        path.equals("/moved") ? "/guide.md" : "http://127.0.0.1/guide.md");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // Any other path gets GUIDE; the body length is known, so it is sent with a fixed
                // length.
                byte[] body = (path.equals("/big.txt") ? "x".repeat(4096) : GUIDE).getBytes(UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange, so each request gets exactly one response.
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private Path write(String name, String text) throws IOException {
        Path file = dir.resolve(name);
        // Creates parent folders, as needed for names such as draft/wip.md.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private static Path pdf(Path file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String text : List.of("First page text", "Second page text")) {
                PDPage page = new PDPage();
                document.addPage(page);
                // One content stream per page, closed before the next page, with one line of text
                // each.
                try (PDPageContentStream out = new PDPageContentStream(document, page)) {
                    out.beginText();
                    // Helvetica is one of the standard 14 fonts, so no font file has to be
                    // embedded.
                    out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    out.newLineAtOffset(72, 700);
                    out.showText(text);
                    out.endText();
                }
            }
            document.save(file.toFile());
        }
        return file;
    }

    private static void epub(Path file) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            Map<String, String> entries = new LinkedHashMap<>();
            // The mimetype entry is written first, as the EPUB container format expects; the
            // LinkedHashMap keeps this insertion order.
            entries.put("mimetype", "application/epub+zip");
            // container.xml points to the package file inside OEBPS/pkg, and spine hrefs resolve
            // against that folder.
            entries.put("META-INF/container.xml",
                    "<container><rootfiles><rootfile full-path=\"OEBPS/pkg/content.opf\"/></rootfiles></container>");
            // Spine hrefs are URL references: one climbs out of the package folder, one is percent-encoded.
            entries.put("OEBPS/pkg/content.opf", "<package><manifest><item id=\"a\" href=\"../a.xhtml\"/>"
                    + "<item id=\"b\" href=\"../b%20two.xhtml\"/></manifest><spine><itemref idref=\"a\"/>"
                    + "<itemref idref=\"b\"/></spine></package>");
            // "../a.xhtml" from OEBPS/pkg resolves to this entry; spine order a then b gives
            // chapter/1 and chapter/2.
            entries.put("OEBPS/a.xhtml", "<html><body><p>Chapter one body.</p></body></html>");
            // The stored name has a real space; the spine refers to it as "b%20two.xhtml", so it
            // is found only once that href is decoded.
            entries.put("OEBPS/b two.xhtml", "<html><body><p>Chapter two body.</p></body></html>");
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(UTF_8));
                zip.closeEntry();
            }
        }
    }

    private static void docx(Path file) throws IOException {
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            for (String[] section : new String[][] {{"Install", "Run setup."}, {"Use", "Open the app."}}) {
                XWPFParagraph heading = document.createParagraph();
                // The Heading1 style marks each section start; the plain paragraph after it is the
                // body grouped under $heading[n].
                heading.setStyle("Heading1");
                heading.createRun().setText(section[0]);
                document.createParagraph().createRun().setText(section[1]);
            }
            document.write(out);
        }
    }

    private static String sha256(String text) {
        try {
            // Lowercase hex SHA-256 of the UTF-8 bytes, used to compute the expected contentHash
            // and URL origin.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)));
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
