/*
 * Tests the host-facing retrieval SPI and ChatKnowledgeResolver, each taken as the first
 * implementation ServiceLoader finds, against nested role classes whose @Knowledge paths are
 * relative. The setup writes a small corpus into a temporary directory and points the
 * zalsavan.knowledge.baseDir system property at it before loading the SPI, so paths such as
 * policy.md resolve there. Afterwards the property is cleared and RoleRagBinding is invalidated
 * for each listed class, so later test classes see neither. The tests drive configuration
 * validation, action-context enforcement, per-turn chat knowledge and readiness checks.
 */
package com.zalsavan.intelligence.rag.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.KnowledgePolicy;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.exceptions.KnowledgeNotReadyException;
import com.zalsavan.knowledge.Document;
import com.zalsavan.knowledge.KnowledgeBase;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.rag.ChatKnowledgeContext;
import com.zalsavan.rag.ChatKnowledgeResolver;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.roles.Role;
import com.zalsavan.stubs.llm.StandInLLMClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host SPI as a host calls it: RetrievalSpi and ChatKnowledgeResolver found through
 * ServiceLoader, over role classes whose knowledge paths resolve against a base directory.
 */
class RetrievalSpiTest {

    /**
     * The content of policy.md. It is repeated twenty times for long-policy.md and is expected at
     * the start of the injected action context.
     */
    static final String POLICY = "Returns are accepted within 30 days with a receipt.";

    @TempDir
    static Path dir;

    /**
     * Loaded once in the setup, after the base directory property is set, and shared by every
     * test.
     */
    static RetrievalSpi spi;

    @BeforeAll
    static void knowledge() throws IOException {
        System.setProperty("zalsavan.knowledge.baseDir", dir.toString());
        Files.writeString(dir.resolve("policy.md"), POLICY + "\n");
        // Twenty copies, each followed by a space, make this file larger than the input window of
        // 100 that WideRole is validated against.
        Files.writeString(dir.resolve("long-policy.md"), (POLICY + " ").repeat(20) + "\n");
        Path faq = Files.createDirectories(dir.resolve("faq"));
        // The refund sentence is long enough that SupportRole's contextWindow of 30 cuts it: the
        // enforce test finds its opening words but not "by our team".
        Files.writeString(faq.resolve("refunds.md"), "# Refunds\n\nA refund reaches the card within five working days"
                + " after the returned parcel is checked at the warehouse by our team.\n");
        Files.writeString(faq.resolve("shipping.md"), "# Shipping\n\nParcels ship within two days by courier.\n");
        // Two headed sections; the enforce test expects the sequential source to add only the
        // first one, so the context ends with "The shop opened.".
        Files.writeString(dir.resolve("log.md"), "# Day one\n\nThe shop opened.\n\n# Day two\n\nThe first refund.\n");
        // An empty directory, used to make the readiness check report EMPTY.
        Files.createDirectories(dir.resolve("empty"));
        spi = ServiceLoader.load(RetrievalSpi.class).findFirst().orElseThrow();
    }

    @AfterAll
    static void forget() {
        System.clearProperty("zalsavan.knowledge.baseDir");
        // ChatAgent does not implement Role, yet it is invalidated along with the role classes.
        for (Class<?> role : List.of(SupportRole.class, RerankRole.class, WideRole.class, ChatAgent.class)) {
            RoleRagBinding.invalidate(role);
        }
    }

    /**
     * Gives each role its simple class name as identity and a null LLM; tests that need a model's
     * input window pass an LLM client to the SPI directly.
     */
    abstract static class NamedRole implements Role {
        @Override
        public Identity getIdentity() {
            return () -> getClass().getSimpleName();
        }

        @Override
        public LLMClient getLLM() {
            return null;
        }
    }

    /**
     * Four sources: policy DIRECT, faq with no use given (enforce reports it as SEARCH), log
     * SEQUENTIAL, and extra, which is checked only once a run configures its path. The action uses
     * the first three.
     */
    @RoleSpec(knowledge = {
            @Knowledge(name = "policy", path = "policy.md", use = Knowledge.Use.DIRECT),
            @Knowledge(name = "faq", path = "faq"),
            @Knowledge(name = "log", path = "log.md", use = Knowledge.Use.SEQUENTIAL),
            @Knowledge(name = "extra", path = "extra", policy = @KnowledgePolicy(
                    presence = KnowledgePolicy.Presence.WHEN_CONFIGURED))})
    @Search(strategy = Search.Strategy.KEYWORD, contextWindow = 30)
    static final class SupportRole extends NamedRole {
        @ActionSpec(knowledge = {@Knowledge(name = "policy"), @Knowledge(name = "faq"), @Knowledge(name = "log")})
        public String answer(String question) {
            return question;
        }
    }

    /**
     * One DIRECT source whose whole file is too large for a 100-token window.
     */
    @RoleSpec(knowledge = @Knowledge(name = "policy", path = "long-policy.md", use = Knowledge.Use.DIRECT))
    static final class WideRole extends NamedRole {
        @ActionSpec(knowledge = @Knowledge(name = "policy"))
        public String answer(String question) {
            return question;
        }
    }

    /**
     * Asks for a reranker model that no provider serves, so validation must refuse it.
     */
    @RoleSpec(knowledge = @Knowledge(name = "faq", path = "faq"))
    @Search(rerank = true, rerankerModel = "absent-reranker")
    static final class RerankRole extends NamedRole {
        @ActionSpec(knowledge = @Knowledge(name = "faq"))
        public String answer(String question) {
            return question;
        }
    }

    /**
     * A plain class, not a Role, used as the owner of chat knowledge.
     */
    static final class ChatAgent {
    }

    static KnowledgeEntry entry(KnowledgeSourceConfig source, Knowledge.Use use) {
        // An entry with no integer limit and no optional value, so only the source and the use
        // matter.
        return new KnowledgeEntry(source, use, OptionalInt.empty(), Optional.empty());
    }

    @Test
    void validateConfigurationPassesAGoodRoleAndRefusesOversizedDirectAndMissingReranker() {
        // A window of 8000 holds the DIRECT policy source, so validation returns without throwing.
        spi.validateConfiguration(SupportRole.class, List.of(), new StandInLLMClient("stand-in-model", 8000));

        RetrievalException oversized = assertThrows(RetrievalException.class, () -> spi.validateConfiguration(
                WideRole.class, List.of(), new StandInLLMClient("stand-in-model", 100)));
        assertEquals(RetrievalException.Reason.CONFIGURATION, oversized.reason());
        // The message names the window size; passing it as the assertion message shows the actual
        // text when the check fails.
        assertTrue(oversized.getMessage().contains("over the model's input window of 100"), oversized.getMessage());

        // This overload takes no LLM client, yet the missing reranker is still caught here, before
        // any retrieval.
        RetrievalException noReranker = assertThrows(RetrievalException.class,
                () -> spi.validateConfiguration(RerankRole.class));
        assertEquals(RetrievalException.Reason.PROVIDER_UNAVAILABLE, noReranker.reason());
        assertTrue(noReranker.getMessage().contains("absent-reranker"), noReranker.getMessage());
    }

    @Test
    void enforcePutsDirectSearchAndSequentialKnowledgeIntoTheActionContext() {
        SupportRole role = new SupportRole();
        Map<String, Object> context = new HashMap<>();
        // Enforces the first discovered action of SupportRole with a question argument; enforce
        // writes its results into the mutable context map.
        spi.enforce(ActionDiscovery.discoverActions(SupportRole.class).getActions().getFirst(), role,
                Map.of("question", "refund card"), context);

        String injected = (String) context.get("_rag_context");
        // Expected order: the DIRECT policy first, then the search hit cut by the context window,
        // then the sequential log section last.
        assertTrue(injected.startsWith(POLICY), injected);
        assertTrue(injected.contains("A refund reaches the card"), injected);
        assertFalse(injected.contains("by our team"), injected);
        assertTrue(injected.endsWith("The shop opened."), injected);
        // The truncated flag is true because the refund excerpt was cut, and the count of 3 is one
        // document from each source.
        assertEquals(true, context.get("_rag_context_truncated"));
        assertEquals(3, context.get("_rag_document_count"));
        @SuppressWarnings("unchecked")
        List<KnowledgeUsage> usage = (List<KnowledgeUsage>) context.get("_rag_knowledge_usage");
        // One usage row per source in declaration order, each reporting one document.
        assertEquals(List.of("policy DIRECT 1", "faq SEARCH 1", "log SEQUENTIAL 1"), usage.stream()
                .map(row -> row.source() + " " + row.use() + " " + row.documents()).toList());
    }

    @Test
    void chatKnowledgeGivesDirectBlocksAroundTheSearchPerTurn() {
        // Sources in the order DIRECT, SEARCH, DIRECT: the DIRECT block before the search lands in
        // before() and the one after it in after().
        ChatKnowledgeContext chat = spi.prepareChatKnowledge(new ChatAgent(), List.of(
                entry(RetrievalEngineProviderTest.file("intro", dir.resolve("policy.md")), Knowledge.Use.DIRECT),
                entry(RetrievalEngineProviderTest.file("faq", dir.resolve("faq")), Knowledge.Use.SEARCH),
                entry(RetrievalEngineProviderTest.file("day", dir.resolve("log.md")), Knowledge.Use.DIRECT)),
                new StandInLLMClient("stand-in-model", 8000));

        ChatKnowledgeContext.Turn turn = chat.forTurn(null);
        assertEquals(1, turn.before().size());
        assertTrue(turn.before().getFirst().contains(POLICY));
        assertTrue(turn.after().getFirst().contains("The first refund."));
        assertEquals(List.of(Knowledge.Use.DIRECT, Knowledge.Use.SEARCH, Knowledge.Use.DIRECT),
                turn.usage().stream().map(KnowledgeUsage::use).toList());
        // The SEARCH row is still listed for a null turn, but it reports zero documents.
        assertEquals(0, turn.usage().get(1).documents());

        // A turn's own source path replaces the declared one for that turn only.
        ChatRetrievalContext pinned = ChatRetrievalContext.builder().build();
        // Copies the builder defaults and swaps in a map from the source name "intro" to a
        // different file.
        pinned = new ChatRetrievalContext(pinned.scope(), pinned.cancellationToken(), Optional.empty(), Map.of(),
                Map.of("intro", dir.resolve("faq/shipping.md")), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty());
        // The override applies to this turn only; the following null turn goes back to the
        // declared policy.md.
        assertTrue(chat.forTurn(pinned).before().getFirst().contains("Parcels ship"));
        assertTrue(chat.forTurn(null).before().getFirst().contains(POLICY));
    }

    @Test
    void chatKnowledgeResolverReadsTheSourceIntoAKnowledgeBase() {
        ChatKnowledgeResolver resolver = ServiceLoader.load(ChatKnowledgeResolver.class).findFirst().orElseThrow();
        KnowledgeBase base = resolver.resolve(RetrievalEngineProviderTest.file("faq", dir.resolve("faq")));

        List<Document> documents = base.getDocuments();
        // The faq directory holds two Markdown files, and each becomes its own document whose
        // "source" metadata keeps the .md name.
        assertEquals(2, documents.size());
        assertTrue(documents.stream().anyMatch(document -> document.getContent().contains("Parcels ship")));
        assertTrue(documents.stream().allMatch(document -> document.getMetadata().get("source").endsWith(".md")));
    }

    @Test
    void preflightCountsNamedSourcesAndRefusesEmptyOrUndeclaredOnes() {
        SupportRole role = new SupportRole();
        // Returns a document count per named source; faq has two files.
        assertEquals(Map.of("faq", 2), spi.requireLoaded(role, List.of("faq"), Map.of()));
        // A name the role does not declare is an argument error, not a not-ready state.
        assertThrows(IllegalArgumentException.class, () -> spi.requireLoaded(role, List.of("nothing"), Map.of()));

        // The WHEN_CONFIGURED source is checked only once a run configures its path.
        assertEquals(Map.of(), spi.requireReady(role, Map.of()));
        // The path comes from the context key _rag_resolved_source_paths; pointing extra at faq
        // gives a count of 2.
        assertEquals(Map.of("extra", 2), spi.requireReady(role,
                Map.of("_rag_resolved_source_paths", Map.of("extra", dir.resolve("faq")))));
        KnowledgeNotReadyException empty = assertThrows(KnowledgeNotReadyException.class, () -> spi.requireReady(
                role, Map.of("_rag_resolved_source_paths", Map.of("extra", dir.resolve("empty")))));
        // An existing but empty directory fails readiness with EMPTY as the reason at the end of
        // the message.
        assertTrue(empty.getMessage().endsWith("is not ready: EMPTY"), empty.getMessage());
    }
}
