/*
 * Turns DOCX, XLSX and PPTX bytes into an ExtractedDocument of text blocks through Apache POI.
 * extract checks the input size, then hands a stream of the bytes to the reader for the format;
 * each reader parses the document, adds blocks with a structural path and metadata to one shared
 * Blocks collector, and returns a count (non-blank headings, sheets or slides) that extract
 * records in the document metadata. Blocks.finish then builds the result. Parse failures reach the
 * caller as IllegalArgumentException.
 */
package com.zalsavan.intelligence.rag.extract;

import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * Extracts OOXML text with Apache POI: DOCX paragraphs and tables under the heading before them
 * ("$heading[N]", the N-th heading), XLSX one block per sheet ("sheet/N", cells tab-separated) and
 * PPTX one block per slide ("slide/N").
 */
final class PoiOfficeExtractor {
    /**
     * No instances; the extractor is used only through the static extract.
     */
    private PoiOfficeExtractor() {
    }

    static ExtractedDocument extract(DocumentInput input, ExtractionContext context) {
        // Rejects oversized input before POI parses any of it.
        if (input.byteLength() > context.maxInputBytes()) {
            throw new IllegalArgumentException("input exceeds maxInputBytes");
        }
        // Collects blocks in document order across the whole file; finish turns them into the
        // result.
        OfficeExtractionSupport.Blocks blocks = new OfficeExtractionSupport.Blocks(context);
        Map<String, Object> metadata = new LinkedHashMap<>();
        // The lowercased format name, for example "docx".
        metadata.put("kind", input.format().name().toLowerCase(Locale.ROOT));
        try (InputStream in = new ByteArrayInputStream(input.bytes())) {
            switch (input.format()) {
                case DOCX -> metadata.put("headingCount", docx(in, blocks));
                case XLSX -> metadata.put("sheetCount", xlsx(in, blocks));
                case PPTX -> metadata.put("slideCount", pptx(in, blocks));
                // Thrown inside the try, but the first catch rethrows it unchanged, so its message
                // is kept.
                default -> throw new IllegalArgumentException("POI extractor does not claim " + input.format());
            }
        } catch (IllegalArgumentException failure) {
            throw failure;
        } catch (IOException | RuntimeException failure) {
            throw new IllegalArgumentException(input.format() + " extraction failed", failure);
        }
        return blocks.finish(input, metadata);
    }

    private static int docx(InputStream in, OfficeExtractionSupport.Blocks blocks) throws IOException {
        try (XWPFDocument document = new XWPFDocument(in)) {
            int headings = 0;
            // Content before the first heading gets an empty path; each heading sets the path for
            // the paragraphs and tables after it until the next heading, for example
            // headingPath(2) after the second.
            String path = "";
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph paragraph) {
                    // A blank heading-styled paragraph is not counted and keeps the current path.
                    if (heading(document, paragraph) && !paragraph.getText().isBlank()) {
                        path = OfficeExtractionSupport.headingPath(++headings);
                        Map<String, Object> metadata = new LinkedHashMap<>();
                        metadata.put("heading", paragraph.getText().strip());
                        // The heading text is its own block under its new path, carrying the
                        // stripped heading in metadata.
                        blocks.add(paragraph.getText(), path, metadata);
                    } else {
                        blocks.add(paragraph.getText(), path, Map.of());
                    }
                } else if (element instanceof XWPFTable table) {
                    // A table becomes one block under the current heading's path.
                    blocks.add(table.getText(), path, Map.of());
                }
            }
            return headings;
        }
    }

    /** A paragraph styled "Heading N" or "Title", by style id or style name. */
    private static boolean heading(XWPFDocument document, XWPFParagraph paragraph) {
        String id = paragraph.getStyleID();
        if (id == null) {
            return false;
        }
        XWPFStyle style = document.getStyles() == null ? null : document.getStyles().getStyle(id);
        // The style name, or the id when there is no styles part or name, is lowercased with
        // spaces removed: "Heading 2" becomes "heading2", which counts as a heading.
        String name = (style == null || style.getName() == null ? id : style.getName())
                .replace(" ", "").toLowerCase(Locale.ROOT);
        return name.startsWith("heading") || name.equals("title");
    }

    private static int xlsx(InputStream in, OfficeExtractionSupport.Blocks blocks) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // Locale.ROOT keeps number and date formatting the same on every machine.
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            // Formula cells show their last computed value, not the formula.
            formatter.setUseCachedValuesForFormulaCells(true);
            for (int index = 0; index < workbook.getNumberOfSheets(); index++) {
                Sheet sheet = workbook.getSheetAt(index);
                StringBuilder text = new StringBuilder();
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        cells.add(formatter.formatCellValue(cell));
                    }
                    // One line per row; strip drops the trailing tabs of empty cells at the end,
                    // so "a\t\t" becomes "a".
                    text.append(String.join("\t", cells).strip()).append('\n');
                }
                Map<String, Object> metadata = new LinkedHashMap<>();
                // Sheet numbers start at 1, matching the "sheet/1" path.
                metadata.put("sheet", index + 1);
                metadata.put("sheetName", sheet.getSheetName());
                blocks.add(text.toString(), "sheet/" + (index + 1), metadata);
            }
            // Counts every sheet, including those with no rows, which still add an empty block.
            return workbook.getNumberOfSheets();
        }
    }

    private static int pptx(InputStream in, OfficeExtractionSupport.Blocks blocks) throws IOException {
        try (XMLSlideShow show = new XMLSlideShow(in)) {
            List<XSLFSlide> slides = show.getSlides();
            for (int index = 0; index < slides.size(); index++) {
                StringBuilder text = new StringBuilder();
                // Shapes are visited in slide order, and groups are entered recursively by text.
                slides.get(index).getShapes().forEach(shape -> text(shape, text));
                Map<String, Object> metadata = new LinkedHashMap<>();
                metadata.put("slide", index + 1);
                String title = slides.get(index).getTitle();
                if (title != null && !title.isBlank()) {
                    metadata.put("slideTitle", title.strip());
                }
                blocks.add(text.toString(), "slide/" + (index + 1), metadata);
            }
            return slides.size();
        }
    }

    /**
     * Text shapes add their text as a line, tables one tab-separated line per row, and groups
     * recurse into their children; other shapes, such as pictures, add nothing.
     */
    private static void text(XSLFShape shape, StringBuilder text) {
        if (shape instanceof XSLFTextShape textShape) {
            text.append(textShape.getText()).append('\n');
        } else if (shape instanceof XSLFTable table) {
            for (XSLFTableRow row : table.getRows()) {
                text.append(String.join("\t", row.getCells().stream().map(XSLFTableCell::getText).toList()))
                        .append('\n');
            }
        } else if (shape instanceof XSLFGroupShape group) {
            group.getShapes().forEach(child -> text(child, text));
        }
    }
}
