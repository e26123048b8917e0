/*
 * Turns a PDF byte array into an extracted document with one text block per page. Oversized input
 * is rejected before parsing, and an oversized page count is rejected after loading. A single
 * position-sorted text stripper is reused for every page and narrowed to that page each time. Its
 * glyph counter resets at the start of each page, so the cap applies per page. Page blocks go to a
 * Blocks collector under the locator "page/N", and the page count is added as document metadata
 * when the result is built.
 */
package com.zalsavan.intelligence.rag.extract;

import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** Extracts per-page PDF text with PdfBox, bounded by page and glyph limits. */
final class PdfBoxPdfExtractor {
    static final int MAX_PAGES = 10_000;
    static final int MAX_PAGE_GLYPHS = 1_048_576;
    private PdfBoxPdfExtractor() {}

    static ExtractedDocument extract(
            DocumentInput input,
            ExtractionContext context) {
        // The size check runs before Loader parses anything, so an oversized input never reaches
        // PdfBox.
        if (input.byteLength() > context.maxInputBytes())
            throw new IllegalArgumentException("input exceeds maxInputBytes");
        try (PDDocument document = Loader.loadPDF(input.bytes())) {
            int pages = document.getNumberOfPages();
            // The lower of the fixed cap and maxBlocks applies: with maxBlocks 500, a 501-page PDF
            // is rejected even though it is under 10,000 pages.
            if (pages > Math.min(MAX_PAGES, context.maxBlocks()))
                throw new IllegalArgumentException("PDF page limit exceeded");
            OfficeExtractionSupport.Blocks blocks = new OfficeExtractionSupport.Blocks(context);
            PDFTextStripper stripper =
                    new BoundedTextStripper(Math.min(MAX_PAGE_GLYPHS, context.maxBlockChars()));
            stripper.setSortByPosition(true);
            // Pages are 1-based, and setting start and end to the same page makes each getText
            // call return only that page's text.
            for (int page = 1; page <= pages; page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(document);
                blocks.add(text, "page/" + page, OfficeExtractionSupport.pageMeta(page));
            }
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("pageCount", pages);
            return blocks.finish(input, metadata);
        } catch (IOException failure) {
            throw new IllegalArgumentException("PDF extraction failed", failure);
        }
    }

    private static final class BoundedTextStripper extends PDFTextStripper {
        private final int maxGlyphs;
        private int glyphs;
        BoundedTextStripper(int maxGlyphs) { this.maxGlyphs = maxGlyphs; }
        /**
         * Runs at the start of each page, so the count covers one page only.
         */
        @Override protected void startPage(PDPage page) throws IOException {
            glyphs = 0;
            super.startPage(page);
        }
        @Override protected void processTextPosition(TextPosition text) {
            // Pre-increment checks before the glyph is passed on: with a limit of 3, the fourth
            // glyph throws and is never added.
            if (++glyphs > maxGlyphs)
                throw new IllegalArgumentException("PDF page text limit exceeded");
            super.processTextPosition(text);
        }
    }
}
