/*
 * Checks how the search strategies fail or stop: limits below one, broken hierarchies, bad
 * temporal data, cancellation during multi-query expansion, and thread interruption during graph
 * search. The fixtures come from SearchStrategiesTest (the three-entry corpus, its BM25 index and
 * the hierarchy node builder), so a change there can change what these tests exercise. Each test
 * builds its own strategies. The interruption test sets the current thread's interrupt flag and
 * must clear it again, because JUnit goes on to run later tests on that same thread.
 */
package com.zalsavan.intelligence.rag;

import static com.zalsavan.intelligence.rag.SearchStrategiesTest.CORPUS;
import static com.zalsavan.intelligence.rag.SearchStrategiesTest.keywordIndex;
import static com.zalsavan.intelligence.rag.SearchStrategiesTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.annotations.Search;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.cancellation.CancellationToken;
import com.zalsavan.intelligence.rag.graph.InMemoryGraphStore;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyException;
import com.zalsavan.intelligence.rag.hierarchy.HierarchyIndex;
import com.zalsavan.intelligence.rag.temporal.TemporalException;
import com.zalsavan.intelligence.rag.temporal.TemporalIndex;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The failures and limits the search strategies rest on. */
class SearchErrorPathsTest {

    @Test
    void nonPositiveLimitsAreRejected() {
        // A context limit of 0 is rejected when the context is built, not later when it is used;
        // the graph store's seed lookup rejects a limit of 0 as well.
        assertThrows(IllegalArgumentException.class, () -> new RAGContext(0));
        assertThrows(IllegalArgumentException.class, () -> new InMemoryGraphStore().findSeeds("x", 0));
    }

    @Test
    void brokenHierarchiesFailWithHierarchyException() {
        // Each node names the other as its parent, so the walk up never reaches a root; validate
        // must report it, and the message must contain "cycle".
        HierarchyIndex cycle = new HierarchyIndex(List.of(node("a", "b", "A"), node("b", "a", "B")));
        assertTrue(assertThrows(HierarchyException.class, cycle::validate).getMessage().contains("cycle"));
        // A parent id that no node carries leaves "a" orphaned; only the exception type is checked
        // here, not the message.
        HierarchyIndex orphan = new HierarchyIndex(List.of(node("a", "missing", "A")));
        assertThrows(HierarchyException.class, orphan::validate);
    }

    @Test
    void temporalDataErrorsFailWithTemporalException() {
        Instant now = Instant.parse("2025-06-01T00:00:00Z");
        // The timestamp lies one hour after the instant the fixed clock returns below, so the
        // entry is dated in the future.
        RetrievedDocument future = new RetrievedDocument("later", "log", 0.5,
                Map.of("entryId", "f", "temporalTimestamp", now.plus(Duration.ofHours(1)).toString()));
        // The child returns the future-dated entry for any query, so the temporal layer always
        // gets it to score.
        RAGStrategy child = new RAGStrategy() {
            public String name() {
                return "fixed";
            }

            public List<RetrievedDocument> retrieve(String query, RAGContext context) {
                return List.of(future);
            }
        };
        TemporalRAGStrategy strategy = new TemporalRAGStrategy(child, new TemporalIndex(List.of(future)), Set.of(),
                Clock.fixed(now, ZoneOffset.UTC), Duration.ofDays(30), 0.8, Duration.ofMinutes(5));
        // The future entry makes retrieve throw TemporalException instead of returning a decayed
        // score.
        assertThrows(TemporalException.class, () -> strategy.retrieve("later", new RAGContext(1)));
        // "yesterday" cannot be parsed as an instant; validate fails on its own, with no clock or
        // retrieval involved.
        TemporalIndex unparsable = new TemporalIndex(List.of(new RetrievedDocument("x", "log", 0.0,
                Map.of("entryId", "x", "temporalTimestamp", "yesterday"))));
        assertThrows(TemporalException.class, unparsable::validate);
    }

    @Test
    void cancellationStopsMultiQuerySearch() {
        CancellationToken token = CancellationToken.create();
        QueryExpander expander = new QueryExpander() {
            public boolean supports(Search.QueryExpansion mode, String model) {
                return true;
            }

            public List<String> expand(Request request) {
                // Cancels the token handed over in the request; the assertion below requires the
                // strategy to see this and throw with the given reason as its message.
                request.cancellationToken().cancel("caller left");
                return List.of("cat");
            }
        };
        // The final two arguments cap expansions at 1 and pass the token that the expander later
        // cancels.
        MultiQueryRAGStrategy strategy = new MultiQueryRAGStrategy(new KeywordRAGStrategy(keywordIndex(CORPUS)),
                expander, Search.QueryExpansion.MULTI_QUERY, "m", 1, token);

        assertEquals("caller left", assertThrows(CancellationException.class,
                () -> strategy.retrieve("cat", new RAGContext(1))).getMessage());
    }

    @Test
    void interruptedGraphSearchThrowsTheJdkCancellation() {
        GraphRAGStrategy strategy = new GraphRAGStrategy("memory", new InMemoryGraphStore(), Set.of(), 2, 0.85, 8);
        // The interrupt flag is set before retrieve, so the graph walk meets it at once; it must
        // surface as the JDK's java.util.concurrent.CancellationException, not the framework's
        // type imported above.
        Thread.currentThread().interrupt();
        try {
            assertThrows(java.util.concurrent.CancellationException.class,
                    () -> strategy.retrieve("x", new RAGContext(1)));
        } finally {
            // Thread.interrupted clears the flag, so the thread does not stay interrupted for
            // whatever test runs next on it.
            Thread.interrupted();
        }
    }
}
