/*
 * Stand-in for a Qdrant server, for tests: no Qdrant package is reachable here. It serves, on
 * loopback, the part of Qdrant's REST API that QdrantVectorIndex and HttpQdrantTransport use:
 * collections, payload indexes, upsert (with update_filter), retrieve, vector update and delete,
 * payload set/overwrite/delete, count, cosine search and delete by ids or filter, with Qdrant's
 * must/must_not/should filters of match, range, has_id and is_empty conditions. State lives in
 * memory; an optional API key is checked in the api-key header.
 */
package com.zalsavan.stubs.qdrant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers Qdrant-style REST calls from maps held in memory, one request at a time under a lock,
 * and reports every write as already completed, because any wait flag is ignored; real Qdrant may
 * instead answer acknowledged when wait is false. Point ids are kept as any text here, whereas
 * Qdrant accepts only unsigned integers or UUIDs, and replies carry no time field.
 */
public final class QdrantStandInServer implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, Collection> collections = new HashMap<>();

    private QdrantStandInServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port; a non-null {@code apiKey} must then come with every request. */
    public static QdrantStandInServer start(String apiKey) throws IOException {
        return new QdrantStandInServer(apiKey);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode reply = MAPPER.createObjectNode();
        int status = 200;
        try (exchange) {
            try {
                if (apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("api-key"))) {
                    throw new Failure(401, "Must provide an API key or an Authorization bearer token");
                }
                byte[] raw = exchange.getRequestBody().readAllBytes();
                JsonNode body = raw.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(raw);
                synchronized (this) {
                    reply.set("result", route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body));
                }
                reply.put("status", "ok");
            } catch (Failure failure) {
                status = failure.status;
                reply.putObject("status").put("error", failure.getMessage());
            } catch (IOException | RuntimeException bad) {
                status = 400;
                reply.putObject("status").put("error", "Bad request: " + bad.getMessage());
            }
            byte[] bytes = MAPPER.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private JsonNode route(String method, String path, JsonNode body) {
        String[] parts = path.split("/", 4);
        if (parts.length < 3 || !parts[1].equals("collections")) throw new Failure(404, "Not found");
        String name = parts[2];
        String action = method + " " + (parts.length == 4 ? parts[3] : "");
        Collection collection = collections.get(name);
        if (action.equals("PUT ")) {
            if (collection != null) throw new Failure(409, "Collection `" + name + "` already exists!");
            // Only Cosine collections can be created here, while Qdrant also offers Dot, Euclid
            // and Manhattan distances.
            if (!"Cosine".equals(body.path("vectors").path("distance").asText())) throw new Failure(400, "Only Cosine");
            collections.put(name, new Collection(body.path("vectors").path("size").asInt()));
            return MAPPER.getNodeFactory().booleanNode(true);
        }
        if (collection == null) throw new Failure(404, "Not found: Collection `" + name + "` doesn't exist!");
        return switch (action) {
            case "GET " -> {
                ObjectNode info = MAPPER.createObjectNode();
                ObjectNode vectors = info.putObject("config").putObject("params").putObject("vectors");
                vectors.put("size", collection.size).put("distance", "Cosine");
                info.put("points_count", collection.points.size());
                yield info;
            }
            // No payload index is built here, so every filter scans all points, unlike Qdrant,
            // which creates the index.
            case "PUT index" -> completed();
            case "PUT points" -> collection.upsert(body);
            case "POST points" -> collection.retrieve(body);
            case "PUT points/vectors" -> collection.updateVectors(body);
            case "PUT points/payload", "POST points/payload" -> {
                for (Point point : collection.selected(body, true)) {
                    if (method.equals("PUT")) point.payload.removeAll();
                    point.payload.setAll((ObjectNode) body.get("payload").deepCopy());
                }
                yield completed();
            }
            case "POST points/payload/delete" -> {
                for (Point point : collection.selected(body, true)) {
                    body.path("keys").forEach(key -> point.payload.remove(key.asText()));
                }
                yield completed();
            }
            case "POST points/vectors/delete" -> {
                collection.selected(body, true).forEach(point -> point.vector = null);
                yield completed();
            }
            case "POST points/delete" -> {
                collection.points.values().removeAll(collection.selected(body, false));
                yield completed();
            }
            case "POST points/count" -> {
                ObjectNode count = MAPPER.createObjectNode();
                yield count.put("count", collection.matching(body.get("filter")).size());
            }
            case "POST points/search" -> collection.search(body);
            default -> throw new Failure(404, "Not found: " + method + " " + path);
        };
    }

    private static ObjectNode completed() {
        return MAPPER.createObjectNode().put("operation_id", 0).put("status", "completed");
    }

    private static final class Collection {
        final int size;
        final Map<String, Point> points = new LinkedHashMap<>();

        Collection(int size) {
            this.size = size;
        }

        JsonNode upsert(JsonNode body) {
            for (JsonNode given : body.path("points")) {
                String id = given.path("id").asText();
                Point existing = points.get(id);
                if (existing != null && body.has("update_filter")
                        && !matches(body.get("update_filter"), existing)) continue;
                JsonNode payload = given.path("payload");
                points.put(id, new Point(id, vector(given.path("vector")),
                        payload.isObject() ? (ObjectNode) payload.deepCopy() : MAPPER.createObjectNode()));
            }
            return completed();
        }

        JsonNode updateVectors(JsonNode body) {
            for (JsonNode given : body.path("points")) {
                Point existing = points.get(given.path("id").asText());
                if (existing == null) throw new Failure(404, "No point with id " + given.path("id").asText() + " found");
                if (!body.has("update_filter") || matches(body.get("update_filter"), existing)) {
                    existing.vector = vector(given.path("vector"));
                }
            }
            return completed();
        }

        JsonNode retrieve(JsonNode body) {
            ArrayNode result = MAPPER.createArrayNode();
            for (JsonNode id : body.path("ids")) {
                Point point = points.get(id.asText());
                if (point != null) result.add(point.toJson(body, null));
            }
            return result;
        }

        JsonNode search(JsonNode body) {
            float[] query = vector(body.path("vector"));
            record Hit(Point point, double score) {}
            List<Hit> hits = new ArrayList<>();
            for (Point point : matching(body.get("filter"))) {
                if (point.vector != null) hits.add(new Hit(point, cosine(query, point.vector)));
            }
            hits.sort(Comparator.comparingDouble(Hit::score).reversed());
            ArrayNode result = MAPPER.createArrayNode();
            // Offset and score_threshold are ignored here, though Qdrant's search applies both.
            hits.stream().limit(body.path("limit").asInt(10)).forEach(hit -> result.add(hit.point.toJson(body, hit.score)));
            return result;
        }

        /** The points named by {@code points} (all must exist when {@code mustExist}) or matched by {@code filter}. */
        List<Point> selected(JsonNode body, boolean mustExist) {
            if (!body.has("points")) return matching(body.get("filter"));
            List<Point> selected = new ArrayList<>();
            for (JsonNode id : body.get("points")) {
                Point point = points.get(id.asText());
                if (point != null) selected.add(point);
                else if (mustExist) throw new Failure(404, "No point with id " + id.asText() + " found");
            }
            return selected;
        }

        List<Point> matching(JsonNode filter) {
            return points.values().stream().filter(point -> matches(filter, point)).toList();
        }

        private float[] vector(JsonNode values) {
            if (values.size() != size) {
                throw new Failure(400, "Wrong input: Vector dimension error: expected dim: " + size + ", got " + values.size());
            }
            float[] vector = new float[values.size()];
            for (int i = 0; i < vector.length; i++) vector[i] = values.get(i).floatValue();
            return vector;
        }
    }

    private static final class Point {
        final String id;
        float[] vector;
        final ObjectNode payload;

        Point(String id, float[] vector, ObjectNode payload) {
            this.id = id;
            this.vector = vector;
            this.payload = payload;
        }

        ObjectNode toJson(JsonNode request, Double score) {
            // The version is fixed at zero here, while Qdrant reports the point's version, which
            // changes with updates.
            ObjectNode json = MAPPER.createObjectNode().put("id", id).put("version", 0);
            if (score != null) json.put("score", score);
            // with_payload and with_vector are read only as booleans, so a list of payload keys or
            // an include/exclude selector counts as false here, while Qdrant accepts those forms.
            if (request.path("with_payload").asBoolean(false)) json.set("payload", payload.deepCopy());
            if (request.path("with_vector").asBoolean(false) && vector != null) {
                ArrayNode values = json.putArray("vector");
                for (float value : vector) values.add(value);
            }
            return json;
        }
    }

    private static boolean matches(JsonNode filter, Point point) {
        if (filter == null || filter.isNull()) return true;
        for (JsonNode condition : filter.path("must")) if (!holds(condition, point)) return false;
        for (JsonNode condition : filter.path("must_not")) if (holds(condition, point)) return false;
        JsonNode should = filter.path("should");
        if (should.isEmpty()) return true;
        for (JsonNode condition : should) if (holds(condition, point)) return true;
        return false;
    }

    private static boolean holds(JsonNode condition, Point point) {
        if (condition.has("has_id")) {
            for (JsonNode id : condition.get("has_id")) if (id.asText().equals(point.id)) return true;
            return false;
        }
        if (condition.has("is_empty")) {
            JsonNode value = point.payload.get(condition.get("is_empty").path("key").asText());
            return value == null || value.isNull() || value.isArray() && value.isEmpty();
        }
        if (condition.has("must") || condition.has("must_not") || condition.has("should")) return matches(condition, point);
        JsonNode value = point.payload.get(condition.path("key").asText());
        if (value == null || value.isNull()) return false;
        // Only match by exact value is understood; Qdrant's match any, except and text forms find
        // no "value" here and so never match.
        if (condition.has("match")) return same(value, condition.get("match").path("value"));
        if (condition.has("range") && value.isNumber()) {
            for (var bound : (Iterable<Map.Entry<String, JsonNode>>) () -> condition.get("range").fields()) {
                int sign = value.decimalValue().compareTo(bound.getValue().decimalValue());
                boolean within = switch (bound.getKey()) {
                    case "lt" -> sign < 0;
                    case "lte" -> sign <= 0;
                    case "gt" -> sign > 0;
                    case "gte" -> sign >= 0;
                    default -> throw new Failure(400, "Unsupported range bound: " + bound.getKey());
                };
                if (!within) return false;
            }
            return true;
        }
        if (condition.has("range")) return false;
        // Conditions not handled above, such as geo or values_count, end in a 400 here, though
        // Qdrant supports them.
        throw new Failure(400, "Unsupported filter condition: " + condition);
    }

    private static boolean same(JsonNode a, JsonNode b) {
        return a.isNumber() && b.isNumber() ? a.decimalValue().compareTo(b.decimalValue()) == 0 : a.equals(b);
    }

    private static double cosine(float[] a, float[] b) {
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += (double) a[i] * b[i];
            na += (double) a[i] * a[i];
            nb += (double) b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
