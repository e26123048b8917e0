/*
 * A command-line demo that searches a folder with a RetrievalEngine found through ServiceLoader
 * and prints the top three hits. It then runs the RetrievalSpi's enforce on SupportRole.answer and
 * prints what enforce wrote under _rag_context. The same absolute folder reaches the engine
 * through a KnowledgeSourceConfig and reaches enforce through the _rag_resolved_source_paths map
 * in the context.
 */
package com.zalsavan.example;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnit;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalEngine;
import com.zalsavan.rag.RetrievalEngineProvider;
import com.zalsavan.rag.RetrievalEvidence;
import com.zalsavan.rag.RetrievalRequest;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.roles.Role;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * The host's part: find the module's providers through ServiceLoader, search a folder with the
 * programmatic engine, then inject a role's declared knowledge into one of its actions.
 *
 * <p>Arguments: a folder, a query, and optionally a {@link Search.Strategy} (default HYBRID).
 */
public final class RetrievalExample {

    /** A role whose action reads the "handbook" knowledge; its path is given per run. */
    @RoleSpec(knowledge = @Knowledge(name = "handbook"))
    @Search(strategy = Search.Strategy.KEYWORD, contextWindow = 120)
    public static final class SupportRole implements Role {

        /**
         * The knowledge name here must match the key of the path map that main puts in the
         * context.
         */
        @ActionSpec(knowledge = @Knowledge(name = "handbook"))
        public String answer(String question) {
            return question;
        }

        @Override
        public Identity getIdentity() {
            return () -> "support";
        }

        @Override
        public LLMClient getLLM() {
            return null;
        }
    }

    private RetrievalExample() {
    }

    public static void main(String[] args) {
        // Too few arguments print the usage and exit with status 2.
        if (args.length < 2) {
            System.err.println("usage: RetrievalExample <folder> <query> [strategy]");
            System.exit(2);
        }
        // Made absolute once, so both halves use the same path whatever the working directory.
        Path folder = Path.of(args[0]).toAbsolutePath();
        String query = args[1];
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
        // Search.Strategy constant.
        Search.Strategy strategy = Search.Strategy.valueOf(args.length > 2 ? args[2] : "HYBRID");

        // A FILE source named "handbook" over the folder, with the remaining arguments empty or at
        // defaults.
        KnowledgeSourceConfig source = new KnowledgeSourceConfig("handbook", Knowledge.Type.FILE,
                DocumentFormat.AUTO, folder.toString(), "", "", true, List.of(), List.of(), KnowledgeUnit.AUTO,
                ChunkContext.NONE, "", "", Optional.empty());
        // findFirst takes whichever provider ServiceLoader finds first, and orElseThrow throws
        // NoSuchElementException when there is none.
        RetrievalEngineProvider engines = ServiceLoader.load(RetrievalEngineProvider.class).findFirst()
                .orElseThrow();
        System.out.println("== " + strategy + " search for '" + query + "' in " + folder);
        // try-with-resources closes the engine before the SPI half runs.
        try (RetrievalEngine engine = engines.create(List.of(source))) {
            RetrievalConfig config = RetrievalConfig.builder().strategy(strategy).topK(3).build();
            for (RetrievalEvidence evidence : engine.retrieve(RetrievalRequest.builder(query, config).build())
                    .evidence()) {
                // Whitespace runs collapse to single spaces, so each hit prints on one line, with
                // its score to three decimals.
                System.out.printf("%s  %.3f  %s%n", evidence.provenance().sourceName(),
                        evidence.provenance().score(), evidence.content().replaceAll("\\s+", " ").strip());
            }
        }

        RetrievalSpi spi = ServiceLoader.load(RetrievalSpi.class).findFirst().orElseThrow();
        // SupportRole has one @ActionSpec method, answer, which getFirst is taken to return.
        ActionMetadata answer = ActionDiscovery.discoverActions(SupportRole.class).getActions().getFirst();
        Map<String, Object> context = new HashMap<>();
        // Maps the knowledge name "handbook" to the folder, since the role's annotation gives no
        // path.
        context.put("_rag_resolved_source_paths", Map.of("handbook", folder));
        spi.enforce(answer, new SupportRole(), Map.of("question", query), context);
        System.out.println("== _rag_context of SupportRole.answer");
        // "(none)" is printed when enforce wrote nothing under _rag_context.
        System.out.println(context.getOrDefault("_rag_context", "(none)"));
    }
}
