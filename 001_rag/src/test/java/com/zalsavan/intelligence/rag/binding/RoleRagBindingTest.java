/*
 * Tests RoleRagBinding, which keeps one cached binding per role class, loads the FILE knowledge
 * that the role's @Knowledge annotations declare, and serves retrieval strategies over it. Before
 * each test, the base-directory property is pointed at a fresh temp directory holding a three-file
 * corpus. Each test then binds one of the nested role classes, whose annotation selects the case:
 * a missing path, a missing file, a refresh interval or sequential use. forRole returns the same
 * instance on repeated calls, so teardown invalidates every role in ROLES; a new role class
 * belongs in that list, or its cached binding outlives the test that made it.
 */
package com.zalsavan.intelligence.rag.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.ConfigReset;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.memory.advanced.EmbeddingFunction;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalDiagnostics.CacheOutcome;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Roles bind their declared FILE knowledge through RoleRagBinding as the host calls it. */
class RoleRagBindingTest {

    private static final String BASE_DIR = "zalsavan.knowledge.baseDir";

    /**
     * One FILE source "kb" over the whole kb directory; the test rebinds it with a
     * builder-supplied source of the same name to show replacement.
     */
    @RoleSpec(knowledge = @Knowledge(name = "kb", path = "kb"))
    static class Library {
    }

    /**
     * Declares source "kb" with no path, so a plain forRole has nowhere to load from and the
     * caller must supply the location.
     */
    @RoleSpec(knowledge = @Knowledge(name = "kb"))
    static class Unplaced {
    }

    /**
     * "gone.txt" is never written by writeCorpus, so the "gone" source fails to load while "kb"
     * loads normally.
     */
    @RoleSpec(knowledge = {@Knowledge(name = "kb", path = "kb"), @Knowledge(name = "gone", path = "gone.txt")})
    static class HalfBroken {
    }

    /**
     * Used by the sync, invalidate and cache-TTL tests, which rewrite kb files and drop bindings;
     * they work on this role so that they never touch Library's binding.
     */
    @RoleSpec(knowledge = @Knowledge(name = "kb", path = "kb"))
    static class Journal {
    }

    /**
     * refresh is an ISO-8601 duration of one minute. The refresh test expects no reload at 59 s
     * and a reload at 61 s.
     */
    @RoleSpec(knowledge = @Knowledge(name = "kb", path = "kb", refresh = "PT1M"))
    static class Ticker {
    }

    /**
     * The source is named "steps" and marked SEQUENTIAL; SequentialUnitReader.forTarget looks it
     * up by that name.
     */
    @RoleSpec(knowledge = @Knowledge(name = "steps", path = "kb", use = Knowledge.Use.SEQUENTIAL))
    static class Stepper {
    }

    /**
     * Bound only by the embedding-fallback test, which then reads this role's diagnostics report.
     */
    @RoleSpec(knowledge = @Knowledge(name = "kb", path = "kb"))
    static class Audited {
    }

    /**
     * The roles whose cached bindings forget() drops after every test; the order does not matter.
     */
    private static final List<Class<?>> ROLES = List.of(Library.class, Unplaced.class, HalfBroken.class,
            Journal.class, Ticker.class, Stepper.class, Audited.class);

    @TempDir
    Path dir;

    /**
     * Runs before each test, so every binding is built against a freshly written corpus.
     */
    @BeforeEach
    void writeCorpus() {
        // Set before any binding is made, because the binding resolves its declared paths when it
        // loads. The sequential test expects units in the order cats, stocks, rome, the same order
        // as these file names.
        System.setProperty(BASE_DIR, dir.toString());
        write("kb/1-cats.txt", "the cat sat on the mat");
        write("kb/2-stocks.txt", "stock markets fell sharply today");
        write("kb/3-rome.txt", "rome was the capital of the empire");
    }

    @AfterEach
    void forget() {
        // Dropping each cached binding makes the next test's forRole re-read its own temp
        // directory instead of reusing documents from a directory JUnit has already deleted.
        ROLES.forEach(RoleRagBinding::invalidate);
        System.clearProperty(BASE_DIR);
    }

    /**
     * Creates the parent directories first, so nested names such as "kb/4-owls.txt" or
     * "other/notes.txt" can be written at any point in a test. IOException is wrapped in an
     * unchecked exception so tests need no throws clause.
     */
    private void write(String file, String text) {
        try {
            Files.createDirectories(dir.resolve(file).getParent());
            Files.writeString(dir.resolve(file), text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /**
     * Asks for one result with RAGContext(1) and returns the first hit's text; an empty result
     * list makes getFirst throw, which fails the test.
     */
    private static String top(RoleRagBinding binding, Search.Strategy strategy, String query) {
        return binding.strategyFor(strategy).retrieve(query, new RAGContext(1)).getFirst().content();
    }

    @Test
    void bindsDeclaredFilesAndEveryStrategyFindsTheRightChunk() {
        RoleRagBinding binding = RoleRagBinding.forRole(Library.class);

        // A second forRole call for the same role returns the identical cached instance.
        assertSame(binding, RoleRagBinding.forRole(Library.class));
        // One document per file; the diagnostics test later reports documents=3 chunks=3 for the
        // same corpus.
        assertEquals(3, binding.documentCount());
        assertEquals(3, binding.documentCount("kb"));
        // Every listed strategy must rank the stocks file first for a query copied from its own
        // text; the strategy name is the assertion message, so a failure names the strategy that
        // broke.
        for (Search.Strategy strategy : List.of(Search.Strategy.SEMANTIC, Search.Strategy.KEYWORD,
                Search.Strategy.HYBRID, Search.Strategy.HIERARCHICAL, Search.Strategy.TEMPORAL)) {
            RetrievedDocument hit = binding.strategyFor(strategy).retrieve("stock markets", new RAGContext(1)).getFirst();
            assertEquals("stock markets fell sharply today", hit.content(), strategy.name());
            assertEquals(dir.resolve("kb/2-stocks.txt").toString(), hit.source(), strategy.name());
            // Each hit carries the declared source name under this metadata key, in addition to
            // the file path in source().
            assertEquals("kb", hit.metadata().get("zalsavan.source.name"), strategy.name());
        }

        // A builder source of the same name replaces the declared one.
        write("other/notes.txt", "the lighthouse keeper counts ships");
        // withPath keeps the declared name "kb" and changes only the location to other/.
        KnowledgeSourceConfig declared = KnowledgeDeclarations.declared(Library.class).getFirst().source();
        // Because the supplied source has the same name as the declared one, it replaces it
        // instead of adding to it, so the counts are 1 rather than 4.
        RoleRagBinding built = RoleRagBinding.forRole(Library.class, List.of(declared.withPath("other")));
        assertEquals(1, built.documentCount());
        assertEquals(1, built.documentCount("kb"));
        assertEquals("the lighthouse keeper counts ships", top(built, Search.Strategy.KEYWORD, "ships"));
    }

    @Test
    void aFileSourceWithoutPathIsLocatedByTheCallerAndUndeclaredNamesAreRejected() {
        // The failure is a CONFIGURATION error whose message names the source and the role's
        // simple name, and whose cause says that a path is needed.
        RetrievalException noPath = assertThrows(RetrievalException.class,
                () -> RoleRagBinding.forRole(Unplaced.class).documentCount("kb"));
        assertEquals(RetrievalException.Reason.CONFIGURATION, noPath.reason());
        assertTrue(noPath.getMessage().contains("(source 'kb' on Unplaced)"), noPath.getMessage());
        assertTrue(noPath.getCause().getMessage().contains("needs a path"), noPath.getCause().getMessage());

        // The Map overload supplies a location per declared source name, here pointing "kb" at the
        // corpus directory.
        RoleRagBinding located = RoleRagBinding.forRole(Unplaced.class, Map.of("kb", dir.resolve("kb")));
        assertEquals(3, located.documentCount("kb"));
        assertEquals("rome was the capital of the empire", top(located, Search.Strategy.KEYWORD, "empire"));

        // Any map key that is not a declared source name is rejected, and the message lists the
        // declared names.
        IllegalArgumentException undeclared = assertThrows(IllegalArgumentException.class,
                () -> RoleRagBinding.forRole(Unplaced.class, Map.of("nope", dir)));
        assertTrue(undeclared.getMessage().contains("declared sources: [kb]"), undeclared.getMessage());
    }

    @Test
    void aSourceThatFailsToLoadFailsOnlyTheSearchesThatConsultIt() {
        // forRole itself succeeds even though "gone" cannot load; a load failure only surfaces
        // when something consults that source.
        RoleRagBinding binding = RoleRagBinding.forRole(HalfBroken.class);

        assertEquals(3, binding.documentCount("kb"));
        // Passing a list of source names limits the strategy to those sources, so the broken
        // "gone" source is never read and the search still works.
        assertEquals("the cat sat on the mat",
                binding.strategyFor(Search.Strategy.KEYWORD, List.of("kb")).retrieve("cat", new RAGContext(1))
                        .getFirst().content());
        // Counting the broken source reports SOURCE_LOADING, with the source and role named in the
        // message.
        RetrievalException count = assertThrows(RetrievalException.class, () -> binding.documentCount("gone"));
        assertEquals(RetrievalException.Reason.SOURCE_LOADING, count.reason());
        assertTrue(count.getMessage().contains("(source 'gone' on HalfBroken)"), count.getMessage());
        // Without a source list the strategy consults every source, including "gone", so building
        // it fails as well.
        RetrievalException all = assertThrows(RetrievalException.class,
                () -> binding.strategyFor(Search.Strategy.KEYWORD));
        assertEquals(RetrievalException.Reason.SOURCE_LOADING, all.reason());
    }

    @Test
    void syncReReadsAChangedFileAndInvalidateRebuildsFromDisk() {
        // The first binding reads the original cats text.
        assertEquals("the cat sat on the mat", top(RoleRagBinding.forRole(Journal.class), Search.Strategy.KEYWORD, "cat"));

        write("kb/1-cats.txt", "the dog barked at the moon all night");
        // sync re-reads the role's sources and sorts them into changed, failed and unchanged
        // lists; the rewritten file puts "kb" in changed.
        RoleRagBinding.SyncResult synced = RoleRagBinding.sync(Journal.class);
        assertEquals(List.of("kb"), synced.changed());
        assertEquals(List.of(), synced.failed());
        assertEquals("the dog barked at the moon all night",
                top(RoleRagBinding.forRole(Journal.class), Search.Strategy.KEYWORD, "moon"));
        // A second sync with nothing rewritten reports "kb" as unchanged; the name argument limits
        // the sync to that one source.
        assertEquals(List.of("kb"), RoleRagBinding.sync(Journal.class, "kb").unchanged());

        // Without a sync the cached binding keeps what it read; invalidating the source drops it.
        write("kb/4-owls.txt", "owls hunt at dusk");
        // A file added without a sync is not seen: forRole still returns the cached binding with
        // its three documents.
        RoleRagBinding stale = RoleRagBinding.forRole(Journal.class);
        assertEquals(3, stale.documentCount());
        // Invalidating by source name drops the binding, so the next forRole builds a new one from
        // disk and finds the owls file.
        RoleRagBinding.invalidate(Journal.class, "kb");
        RoleRagBinding fresh = RoleRagBinding.forRole(Journal.class);
        assertNotSame(stale, fresh);
        assertEquals("owls hunt at dusk", top(fresh, Search.Strategy.KEYWORD, "owls"));

        // Invalidating a name the role never declared is rejected.
        assertThrows(IllegalArgumentException.class, () -> RoleRagBinding.invalidate(Journal.class, "nope"));
    }

    /** A clock the test moves; the binding's reload clock is the seam generationForRole offers. */
    static final class MovableClock extends Clock {
        /**
         * The fixed starting instant; tests move time forward by reassigning this field.
         */
        Instant now = Instant.parse("2030-01-01T00:00:00Z");

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // The zone is always UTC, so a copy in another zone is unnecessary and the same clock
            // is returned.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    @Test
    void aRefreshingSourceIsReReadOnceItsIntervalHasPassed() {
        MovableClock clock = new MovableClock();
        // generationForRole builds the binding on the given clock, so its refresh interval is
        // measured against time the test controls.
        RoleRagBinding binding = RoleRagBinding.generationForRole(Ticker.class, List.of(), clock);
        // The file is rewritten after the first load, so only a reload can return the new text.
        write("kb/1-cats.txt", "the dog barked at the moon all night");

        // At 59 s the one-minute interval has not passed, so loadedFor returns the same binding.
        clock.now = clock.now.plusSeconds(59);
        assertSame(binding, binding.loadedFor(List.of()));
        // At 59 + 2 = 61 s the interval has passed. loadedFor now returns a new binding, and that
        // binding is also the one forRole returns from the cache.
        clock.now = clock.now.plus(Duration.ofSeconds(2));
        RoleRagBinding refreshed = binding.loadedFor(List.of());
        try {
            assertNotSame(binding, refreshed);
            assertSame(refreshed, RoleRagBinding.forRole(Ticker.class));
            assertEquals("the dog barked at the moon all night", top(refreshed, Search.Strategy.KEYWORD, "moon"));
        } finally {
            // The refreshed binding is released in finally, so this happens even when an assertion
            // fails.
            refreshed.release();
        }
    }

    @Test
    void aRoleEngineOnAGivenClockExpiresCachedResultsByThatClock() {
        MovableClock clock = new MovableClock();
        // The test treats the TTL as 60 s: a repeat within that window hits the cache, and a
        // repeat 61 s later misses.
        RetrievalConfig cached = RetrievalConfig.builder().strategy(Search.Strategy.KEYWORD).cache(true).cacheTTL(60)
                .build();
        // The provider is built with discovered rerankers and query expanders plus the movable
        // clock, and try-with-resources closes the engine.
        try (RetrievalEngine engine = new DefaultRetrievalEngineProvider(RerankerRegistry.discover(),
                QueryExpanderRegistry.discover(), clock).createForRole(Journal.class, List.of())) {
            RetrievalRequest request = RetrievalRequest.builder("cat", cached).build();
            // The first request misses and fills the cache, and the identical second request hits
            // it.
            assertEquals(CacheOutcome.MISS, engine.retrieve(request).diagnostics().cacheOutcome());
            assertEquals(CacheOutcome.HIT, engine.retrieve(request).diagnostics().cacheOutcome());
            clock.now = clock.now.plusSeconds(61);
            // Advancing the clock 61 s past the cached entry expires it, so the same request
            // misses again.
            assertEquals(CacheOutcome.MISS, engine.retrieve(request).diagnostics().cacheOutcome());
        }
    }

    @Test
    void theConfigResetServiceDropsEveryBinding() {
        RoleRagBinding.forRole(Library.class);
        RoleRagBinding.forRole(Journal.class);

        // Runs every ConfigReset service on the class path; the asserts below expect this to clear
        // the RoleRagBinding cache.
        ServiceLoader.load(ConfigReset.class).forEach(ConfigReset::reset);

        assertTrue(RoleRagBinding.cached(Library.class, List.of()).isEmpty());
        assertTrue(RoleRagBinding.cached(Journal.class, List.of()).isEmpty());
        // With no binding left for the role, RagDiagnostics.of throws instead of reporting.
        assertThrows(IllegalStateException.class, () -> RagDiagnostics.of(Library.class));
    }

    @Test
    void aSequentialReaderHandsOutUnitsInOrderWithOneCursorPerTarget() {
        // Two instances of the same role class: the reader keeps one cursor per target object, not
        // one per class.
        Stepper first = new Stepper();
        Stepper second = new Stepper();
        // The reader comes from the role's "steps" source over the three kb files.
        SequentialUnitReader reader = SequentialUnitReader.forTarget(first, "steps");

        assertEquals(3, reader.size());
        assertEquals("the cat sat on the mat", reader.next().orElseThrow().content());
        assertEquals("stock markets fell sharply today", reader.next().orElseThrow().content());
        // The second target's cursor is independent and starts at the first unit.
        assertEquals("the cat sat on the mat", SequentialUnitReader.forTarget(second, "steps").next().orElseThrow().content());
        // The same target continues its cursor.
        assertEquals("rome was the capital of the empire",
                SequentialUnitReader.forTarget(first, "steps").next().orElseThrow().content());
        // After the third unit next() returns empty, the reader reports itself exhausted, and
        // further calls stay empty.
        assertTrue(reader.next().isEmpty());
        assertTrue(reader.isExhausted());
        assertTrue(reader.next().isEmpty());

        // reset rewinds the cursor, so remaining() is back to 3 and the first unit comes out
        // again.
        reader.reset();
        assertEquals(3, reader.remaining());
        assertEquals("the cat sat on the mat", reader.next().orElseThrow().content());
    }

    @Test
    void withoutAProviderTheHashFallbackWarnsAndDiagnosticsReportIt() {
        // No EmbeddingFunction provider is on this test's class path, so the binding falls back to
        // the bundled hash embedding.
        RoleRagBinding binding = RoleRagBinding.forRole(Audited.class);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // stderr is captured with auto-flush and UTF-8, and restored in finally so a failure does
        // not leave System.err redirected.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // The warning is printed when the SEMANTIC strategy is built.
            binding.strategyFor(Search.Strategy.SEMANTIC);
        } finally {
            System.setErr(err);
        }
        String warning = captured.toString(StandardCharsets.UTF_8);
        assertTrue(warning.contains("No EmbeddingFunction provider is installed"), warning);
        // The warning also names the system property that acknowledges the hash embedding.
        assertTrue(warning.contains("-Dzalsavan.rag.acknowledgeHashEmbedding=true"), warning);

        RagDiagnostics diagnostics = RagDiagnostics.of(Audited.class, true);
        assertTrue(diagnostics.bundledHashFallback());
        String report = diagnostics.report();
        // The report names the embedding class in use, which here is the fallback.
        assertTrue(report.contains("embedding: " + RoleRagBinding.HashEmbeddingFunction.class.getName()), report);
        // Each source gets a line with its name, type, declared format and detected format.
        assertTrue(report.contains("- name=kb type=FILE declaredFormat=AUTO detectedFormat=[TEXT]"), report);
        assertTrue(report.contains("documents=3 chunks=3"), report);
        assertTrue(diagnostics.graphStore().names().contains("in-memory"), report);
        // The report lists the graph store names the diagnostics object itself reports, including
        // the in-memory store.
        assertTrue(report.contains("graphStore: installed " + diagnostics.graphStore().names()), report);
    }

    /**
     * A minimal embedding whose vector is always {1f}; it exists only to be listed as a service
     * provider.
     */
    public static final class ModelA implements EmbeddingFunction {
        @Override
        public float[] embed(String text) {
            return new float[] {1f};
        }
    }

    /**
     * Identical in behaviour to ModelA, so discovery sees two distinct providers.
     */
    public static final class ModelB implements EmbeddingFunction {
        @Override
        public float[] embed(String text) {
            return new float[] {1f};
        }
    }

    @Test
    void twoInstalledEmbeddingProvidersAreAConfigurationError() throws IOException {
        // The service file lives in a class loader of its own, so no other test sees the two providers.
        Path services = Files.createDirectories(dir.resolve("providers/META-INF/services"));
        // A ServiceLoader provider file: the interface's binary name as the file name, with one
        // implementation class per line.
        Files.writeString(services.resolve(EmbeddingFunction.class.getName()),
                ModelA.class.getName() + "\n" + ModelB.class.getName() + "\n");
        // The parent is the test class loader, so the listed classes resolve while the provider
        // file is visible only through this loader; try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] {dir.resolve("providers").toUri().toURL()},
                getClass().getClassLoader())) {
            // Finding more than one provider is a CONFIGURATION error rather than a silent pick,
            // and the message lists both class names in file order.
            RetrievalException ambiguous = assertThrows(RetrievalException.class,
                    () -> EmbeddingFunctionRegistry.discover(RoleRagBinding.HashEmbeddingFunction.INSTANCE, loader));
            assertEquals(RetrievalException.Reason.CONFIGURATION, ambiguous.reason());
            assertTrue(ambiguous.getMessage().contains(
                    "[" + ModelA.class.getName() + ", " + ModelB.class.getName() + "]"), ambiguous.getMessage());
        }
    }
}
