/*
 * Tests the retrieval engine a host gets by taking the first RetrievalEngineProvider that
 * ServiceLoader finds, run over a temporary corpus written once before all tests. Most tests build
 * an engine through create, send requests through retrieve with a config usually started from
 * keyword(), and identify hits by the file name in their provenance. Every engine is closed at the
 * end of its test, either by an explicit close or by try-with-resources. The failure-policy test
 * builds one engine directly from DefaultRetrievalEngineProvider with a movable clock, so that
 * cache expiry can be driven by hand.
 */
package com.zalsavan.intelligence.rag.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.Search;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnit;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalDiagnostics.CacheOutcome;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEngineProvider;
import com.zalsavan.rag.RetrievalEvidence;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programmatic engine as a host reaches it: RetrievalEngineProvider found through ServiceLoader. */
class RetrievalEngineProviderTest {

    @TempDir
    static Path dir;

    /**
     * Shared source over the docs directory, assigned by corpus and used by three of the four
     * tests; it stays null until that setup has run.
     */
    static KnowledgeSourceConfig docs;

    @BeforeAll
    static void corpus() throws IOException {
        Path docsDir = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(docsDir.resolve("refunds.md"),
                "# Refunds\n\nRefunds are paid within 14 days of a return; keep the receipt.\n");
        // The copy holds exactly the same text as refunds.md, so that deduplication has two
        // documents to collapse and reports a count of 2 for them.
        Files.writeString(docsDir.resolve("refunds-copy.md"),
                "# Refunds\n\nRefunds are paid within 14 days of a return; keep the receipt.\n");
        // Only this file talks about couriers and parcels, so keyword queries on those words rank
        // it first.
        Files.writeString(docsDir.resolve("shipping.md"),
                "# Shipping\n\nParcels ship by courier within two days; a courier tracks each parcel.\n");
        docs = file("docs", docsDir);
    }

    static KnowledgeSourceConfig file(String name, Path path) {
        // Every test source is a FILE source with AUTO format, AUTO unit and no chunk context; the
        // remaining string, list and optional fields are passed empty and the boolean as true.
        return new KnowledgeSourceConfig(name, Knowledge.Type.FILE, DocumentFormat.AUTO, path.toString(), "", "",
                true, List.of(), List.of(), KnowledgeUnit.AUTO, ChunkContext.NONE, "", "", Optional.empty());
    }

    static RetrievalEngine create(List<KnowledgeSourceConfig> sources) {
        // findFirst takes whichever provider ServiceLoader lists first; orElseThrow throws
        // NoSuchElementException when none is registered, so a missing provider fails the test at
        // engine creation.
        return ServiceLoader.load(RetrievalEngineProvider.class).findFirst().orElseThrow().create(sources);
    }

    static RetrievalConfig.Builder keyword() {
        // Starts a config builder with the KEYWORD strategy; callers chain further options before
        // build.
        return RetrievalConfig.builder().strategy(Search.Strategy.KEYWORD);
    }

    static RetrievalResult retrieve(RetrievalEngine engine, String query, RetrievalConfig config) {
        // The request carries only the query and config, with no deadline, unlike the USE_CACHE
        // case below which sets one.
        return engine.retrieve(RetrievalRequest.builder(query, config).build());
    }

    static String fileName(RetrievalEvidence evidence) {
        // The provenance location is read as a filesystem path and reduced to its last element, so
        // a hit from the temp docs directory compares as "shipping.md".
        return Path.of(evidence.provenance().location()).getFileName().toString();
    }

    @Test
    void createdEngineReturnsEvidenceWithProvenanceAndRefusesCallsOnceClosed() {
        RetrievalEngine engine = create(List.of(docs));
        RetrievalResult result = retrieve(engine, "courier parcel", keyword().topK(2).build());

        RetrievalEvidence first = result.evidence().getFirst();
        assertEquals("shipping.md", fileName(first));
        assertTrue(first.content().contains("courier"));
        RetrievalEvidence.Provenance provenance = first.provenance();
        // The top hit has rank 1, so ranks start at one, and its provenance names the source and
        // the strategy that produced it.
        assertEquals(List.of("docs", 1, Search.Strategy.KEYWORD),
                List.of(provenance.sourceName(), provenance.rank(), provenance.strategy()));
        assertTrue(provenance.score() > 0);
        // The diagnostics count must match the evidence actually returned.
        assertEquals(result.evidence().size(), result.diagnostics().returnedCount());
        // This config does not turn caching on, and the outcome reads BYPASSED rather than MISS.
        assertEquals(CacheOutcome.BYPASSED, result.diagnostics().cacheOutcome());
        assertEquals("KEYWORD", result.diagnostics().attributes().get("strategy"));

        engine.close();
        // Once closed, the engine throws instead of returning an empty result, and the reason
        // tells callers which case they hit.
        RetrievalException closed = assertThrows(RetrievalException.class,
                () -> retrieve(engine, "courier", keyword().build()));
        assertEquals(RetrievalException.Reason.ENGINE_CLOSED, closed.reason());
    }

    @Test
    void configRerankExpandsDeduplicatesAndCaches() {
        try (RetrievalEngine engine = create(List.of(docs))) {
            // BM25 puts the courier document first; the stand-in reranker prefers the document
            // sharing more query words, and topN cuts to one.
            String query = "courier parcel refunds receipt return";
            assertEquals("shipping.md", fileName(retrieve(engine, query, keyword().build()).evidence().getFirst()));
            // The same query, reranked and cut to one hit, now yields a refunds file; startsWith
            // accepts either identical copy, because the test does not fix which of them wins.
            List<RetrievalEvidence> reranked = retrieve(engine, query, keyword().rerank(true)
                    .rerankerModel("stand-in-reranker").topN(1).build()).evidence();
            assertEquals(1, reranked.size());
            assertTrue(fileName(reranked.getFirst()).startsWith("refunds"));

            List<RetrievalEvidence> expanded = retrieve(engine, "parcel tracks", keyword()
                    .queryExpansion(Search.QueryExpansion.MULTI_QUERY).queryExpansionModel("stand-in-expander")
                    .build()).evidence();
            assertEquals("shipping.md", fileName(expanded.getFirst()));
            // Only the presence of the query-index key on an expanded hit is checked, not its
            // value.
            assertTrue(expanded.getFirst().metadata().containsKey("retrieval.queryIndexes"));

            List<RetrievalEvidence> deduplicated = retrieve(engine, "refunds receipt",
                    keyword().deduplicate(true).build()).evidence();
            // Both refund copies match the query, yet exactly one survives deduplication.
            assertEquals(1, deduplicated.stream().filter(evidence -> fileName(evidence).startsWith("refunds")).count());
            // The survivor records how many documents were merged into it, stored as the string
            // "2".
            assertEquals("2", deduplicated.getFirst().metadata().get("retrieval.deduplicatedDocumentCount"));

            RetrievalConfig cached = keyword().cache(true).build();
            // The same config object and query are sent twice: the first call fills the cache
            // (MISS) and the second is served from it (HIT).
            assertEquals(CacheOutcome.MISS, retrieve(engine, "courier", cached).diagnostics().cacheOutcome());
            assertEquals(CacheOutcome.HIT, retrieve(engine, "courier", cached).diagnostics().cacheOutcome());
        }
    }

    @Test
    void hybridOverTwoSourcesAttributesGraphHitsToTheirSource() throws IOException {
        Path ops = Files.createDirectories(dir.resolve("ops"));
        Files.writeString(ops.resolve("billing.md"),
                "The Billing Service depends on the Payment Gateway. Invoices must be paid within 30 days.\n");
        // This ops source has its own shipping.md, separate from the one in the shared docs
        // corpus.
        Files.writeString(ops.resolve("shipping.md"), "Parcels ship by courier within two days.\n");
        Path security = Files.createDirectories(dir.resolve("security"));
        Files.writeString(security.resolve("passwords.md"),
                "The Auth Service uses the Token Vault. Passwords rotate every 90 days.\n");
        try (RetrievalEngine engine = create(List.of(file("ops", ops), file("security", security)))) {
            List<RetrievalEvidence> evidence = retrieve(engine, "billing service invoices",
                    RetrievalConfig.builder().strategy(Search.Strategy.HYBRID).topK(3).build()).evidence();
            assertEquals(List.of("billing.md", "ops"),
                    List.of(fileName(evidence.getFirst()), evidence.getFirst().provenance().sourceName()));
            // Requiring the distinct list to equal ["ops"] proves that at least one hit came from
            // the graph and that every such hit is attributed to ops rather than to security.
            assertEquals(List.of("ops"), evidence.stream().filter(hit -> hit.metadata().containsKey("graphNodeId"))
                    .map(hit -> hit.provenance().sourceName()).distinct().toList());
        }
    }

    @Test
    void onFailurePoliciesAnswerAFailedRetrieval() {
        // No reranker serves this model, so every retrieval with it fails as PROVIDER_UNAVAILABLE.
        RetrievalConfig.Builder failing = keyword().rerank(true).rerankerModel("absent-reranker");
        try (RetrievalEngine engine = create(List.of(docs))) {
            RetrievalException failed = assertThrows(RetrievalException.class,
                    () -> retrieve(engine, "courier", failing.build()));
            // With no onFailure policy set, the failure reaches the caller as an exception.
            assertEquals(RetrievalException.Reason.PROVIDER_UNAVAILABLE, failed.reason());

            RetrievalResult skipped = retrieve(engine, "courier",
                    failing.onFailure(Search.FallbackAction.CONTINUE).build());
            // CONTINUE turns the failure into an empty result plus a warning, instead of an
            // exception.
            assertEquals(List.of(), skipped.evidence());
            assertTrue(skipped.diagnostics().warnings().getFirst().endsWith("CONTINUE returned no evidence"));

            RetrievalResult retried = retrieve(engine, "courier?!",
                    failing.onFailure(Search.FallbackAction.RETRY_SIMPLE).build());
            // RETRY_SIMPLE still finds shipping.md for a query ending in punctuation, and the
            // first warning reports that the retry succeeded.
            assertEquals("shipping.md", fileName(retried.evidence().getFirst()));
            assertTrue(retried.diagnostics().warnings().getFirst().endsWith("RETRY_SIMPLE succeeded"));
        }

        // USE_CACHE: a result cached before the failure is served once it has gone stale. Here the
        // retrieval fails because its deadline has passed.
        RoleRagBindingTest.MovableClock clock = new RoleRagBindingTest.MovableClock();
        // The TTL is 60 seconds. Moving the clock 61 seconds past the cached retrieval puts the
        // entry one second beyond its lifetime.
        RetrievalConfig useCache = keyword().cache(true).cacheTTL(60)
                .onFailure(Search.FallbackAction.USE_CACHE).build();
        // Built directly instead of through ServiceLoader so that the movable clock can be
        // injected; the reranker and expander registries are discovered as usual.
        try (RetrievalEngine engine = new DefaultRetrievalEngineProvider(RerankerRegistry.discover(),
                QueryExpanderRegistry.discover(), clock).create(List.of(docs))) {
            assertEquals(CacheOutcome.MISS, retrieve(engine, "courier", useCache).diagnostics().cacheOutcome());
            clock.now = clock.now.plusSeconds(61);
            // The deadline is set to the clock's current time.
            RetrievalResult stale = engine.retrieve(RetrievalRequest.builder("courier", useCache)
                    .deadline(clock.now).build());
            assertEquals(CacheOutcome.STALE, stale.diagnostics().cacheOutcome());
            // Evidence served from a stale cache entry is marked in its metadata, so callers can
            // tell it from a fresh retrieval.
            assertEquals("stale-cache", stale.evidence().getFirst().metadata().get("zalsavan.retrieval.provenance"));
            assertEquals("shipping.md", fileName(stale.evidence().getFirst()));
        }
    }
}
