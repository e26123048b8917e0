/*
 * Turns an EPUB archive into document blocks, one per spine chapter. extract checks the input
 * size, then readZip inflates every file entry into a map keyed by a lowercased, slash-normalized
 * name. rootFile reads the container to find the package, spineHrefs lists chapter hrefs in spine
 * order, and resolve maps each href against the package folder to a key in that map. Each
 * chapter's HTML text goes to a shared Blocks accumulator, which applies the context limits and
 * builds the result. Every lookup passes through normalizeZipName, so names match whatever case
 * the archive uses.
 */
package com.zalsavan.intelligence.rag.extract;

import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/** Native EPUB extractor based on the OPF spine and Jsoup HTML parsing. */
final class EpubExtractor {
    /**
     * Caps on archive reading: the number of entries (directories included), bytes per inflated
     * entry (4 MiB), and total inflated bytes as a multiple of maxInputBytes.
     */
    private static final int MAX_ZIP_ENTRIES = 4096;
    private static final int MAX_ENTRY_BYTES = 4 * 1024 * 1024;
    private static final int MAX_INFLATION_FACTOR = 4;

    private EpubExtractor() {
    }

    static ExtractedDocument extract(DocumentInput input, ExtractionContext context) {
        if (input.byteLength() > context.maxInputBytes()) {
            throw new IllegalArgumentException("input exceeds maxInputBytes");
        }
        // The total cap is widened to long before multiplying, so a large maxInputBytes cannot
        // overflow int; with maxInputBytes of 10 MiB the archive may inflate to 40 MiB in all.
        Map<String, byte[]> entries = readZip(input.bytes(),
                (long) context.maxInputBytes() * MAX_INFLATION_FACTOR);
        String rootFile = rootFile(entries);
        byte[] packageBytes = requireEntry(entries, rootFile, "EPUB package");
        String packageXml = new String(packageBytes, StandardCharsets.UTF_8);
        String base = parentPath(rootFile);
        List<String> hrefs = spineHrefs(packageXml);

        OfficeExtractionSupport.Blocks blocks = new OfficeExtractionSupport.Blocks(context);
        // Counts only spine items whose file exists, so a missing file uses no number. A found
        // chapter with blank text still takes a number and counts toward chapterCount, even though
        // Blocks skips its text.
        int chapter = 0;
        for (String href : hrefs) {
            String resolved = resolve(base, href);
            byte[] xhtml = entries.get(resolved);
            if (xhtml == null) {
                continue;
            }
            chapter++;
            Document document = Jsoup.parse(new String(xhtml, StandardCharsets.UTF_8),
                    "", Parser.htmlParser());
            // Script and style elements are removed first so their code does not end up in the
            // body text.
            document.select("script, style").remove();
            String title = document.title();
            String body = document.body() == null ? "" : document.body().text();
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("chapter", chapter);
            metadata.put("href", resolved);
            if (title != null && !title.isBlank()) {
                metadata.put("chapterTitle", title.strip());
            }
            // The structural path is chapter/N, for example chapter/3 for the third chapter found.
            blocks.add(body, "chapter/" + chapter, metadata);
        }

        Map<String, Object> document = new LinkedHashMap<>();
        document.put("kind", "epub");
        document.put("package", rootFile);
        document.put("chapterCount", chapter);
        return blocks.finish(input, document);
    }

    private static Map<String, byte[]> readZip(byte[] bytes, long maxTotalBytes) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            int count = 0;
            long total = 0L;
            while ((entry = zip.getNextEntry()) != null) {
                // The count rises before the directory check, so directories count toward the 4096
                // limit too.
                if (++count > MAX_ZIP_ENTRIES) {
                    throw new IllegalArgumentException("EPUB entry limit exceeded");
                }
                if (entry.isDirectory()) {
                    continue;
                }
                String name = normalizeZipName(entry.getName());
                // readBounded throws IllegalArgumentException directly, which the IOException
                // handler below does not wrap.
                byte[] body = readBounded(zip, MAX_ENTRY_BYTES);
                total += body.length;
                if (total > maxTotalBytes) {
                    throw new IllegalArgumentException("EPUB inflates past " + maxTotalBytes + " bytes in total");
                }
                // An entry whose normalized name repeats an earlier one replaces it, so the later
                // entry wins.
                entries.put(name, body);
            }
        } catch (IOException failure) {
            throw new IllegalArgumentException("EPUB is not a readable zip", failure);
        }
        return entries;
    }

    private static String rootFile(Map<String, byte[]> entries) {
        byte[] container = requireEntry(entries, "meta-inf/container.xml", "EPUB container");
        Document document = Jsoup.parse(new String(container, StandardCharsets.UTF_8),
                "", Parser.xmlParser());
        // Only the first rootfile is used when the container lists several.
        Element rootFile = document.selectFirst("rootfile");
        if (rootFile == null) {
            throw new IllegalArgumentException("EPUB container has no rootfile");
        }
        String path = rootFile.attr("full-path");
        if (path.isBlank()) {
            throw new IllegalArgumentException("EPUB rootfile path is blank");
        }
        return normalizeZipName(path);
    }

    /**
     * Maps manifest ids to hrefs, then walks spine itemrefs in order. Items with a blank id or
     * href are dropped, as are itemrefs naming no known id, and a later manifest item with a
     * repeated id replaces the earlier one.
     */
    private static List<String> spineHrefs(String packageXml) {
        Document document = Jsoup.parse(packageXml, "", Parser.xmlParser());
        Map<String, String> hrefById = new LinkedHashMap<>();
        for (Element item : document.select("manifest > item")) {
            String id = item.attr("id");
            String href = item.attr("href");
            if (!id.isBlank() && !href.isBlank()) {
                hrefById.put(id, href);
            }
        }
        List<String> hrefs = new ArrayList<>();
        for (Element itemRef : document.select("spine > itemref")) {
            String href = hrefById.get(itemRef.attr("idref"));
            if (href != null) {
                hrefs.add(href);
            }
        }
        return hrefs;
    }

    private static byte[] requireEntry(Map<String, byte[]> entries, String name, String label) {
        // The name is normalized here too, so callers may pass it as written in the container.
        byte[] bytes = entries.get(normalizeZipName(name));
        if (bytes == null) {
            throw new IllegalArgumentException(label + " is missing");
        }
        return bytes;
    }

    private static String parentPath(String path) {
        int slash = path.lastIndexOf('/');
        // Keeps the trailing slash so hrefs can be appended: OEBPS/content.opf gives OEBPS/, and a
        // name with no slash gives an empty base.
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    private static String resolve(String base, String href) {
        // Drops fragment and query, so "ch1.xhtml#s2" resolves as "ch1.xhtml". A leading "/" is
        // taken relative to the archive root. The href is a URL reference: its percent-escapes are
        // decoded and its "." and ".." segments resolved against the package folder, so
        // "../Text/ch%201.xhtml" from "OEBPS/pkg/" gives "oebps/text/ch 1.xhtml". One that is no
        // valid URI is taken as written.
        String trimmed = href.split("[#?]", 2)[0];
        try {
            // Prefixing / makes the base an absolute path URI for resolve; getPath returns the
            // decoded path, and the leading / is stripped again before lookup.
            String path = new URI(null, null, "/" + base, null).resolve(new URI(trimmed)).normalize().getPath();
            // getPath is null when resolve yields an opaque URI, as for an href with a scheme but
            // no path; that case goes to the fallback below.
            if (path != null) {
                return normalizeZipName(path.replaceFirst("^/", ""));
            }
        } catch (URISyntaxException notAUri) {
            // Resolved as written below.
        }
        if (trimmed.startsWith("/")) {
            return normalizeZipName(trimmed.substring(1));
        }
        return normalizeZipName(base + trimmed);
    }

    private static String normalizeZipName(String name) {
     // Converts backslashes to slashes, drops one leading ./ and lowercases with the root locale,
     // so lookups ignore case regardless of the default locale.
     return name.replace('\\', '/').replaceFirst("^\\./", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Copies the current entry in 4096-byte chunks and fails as soon as the running total passes
     * maxBytes, so reading stops at the first chunk over the limit.
     */
    private static byte[] readBounded(ZipInputStream zip, int maxBytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int total = 0;
        int read;
        while ((read = zip.read(chunk)) >= 0) {
            total += read;
            if (total > maxBytes) {
                throw new IllegalArgumentException("EPUB entry exceeds size limit");
            }
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
