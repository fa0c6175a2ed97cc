/*
 * A stand-in for an Elasticsearch 7 HTTP server, for tests. No package registry serves
 * Elasticsearch, so this small server answers the REST calls that the project's
 * ElasticSearchClient sends and keeps the indices in memory:
 *   PUT, DELETE /{index}                 create (settings.number_of_shards, mappings), delete
 *   GET, PUT    /{index}/_mapping        read, add to the mappings
 *   PUT, POST   /{index}/_doc/{id}       index a document (replaces it); POST /{index}/_doc gives an id
 *   GET, DELETE /{index}/_doc/{id}       read (the _source), delete a document
 *   GET, POST   /{index}/_doc/_search    search with a body: query, from, size (default 10), sort
 *   GET, POST   /{index}/_doc/_count     count with a body: query
 * Writes and single-document reads take a "routing" parameter, searches a comma-separated list;
 * a document lives in shard hash(routing or id) of its index. Queries: bool (must, filter,
 * should, must_not), term, terms, range (gt, gte, lt, lte), match, wildcard, exists.
 * Text fields are split into lower-cased words (each CJK ideograph is a word), keyword fields
 * hold the whole value, numeric fields compare as numbers; fields missing from the mappings are
 * added on indexing (strings as text). Replies have the Elasticsearch 7 shape: hits.total.value,
 * _id, _source filtered by the mapping's _source includes/excludes; errors as
 * {"error": {...}, "status": N}; a missing document is a 404 without a status field.
 *
 * In a test: ElasticSearchServer server = ElasticSearchServer.start(0); ... server.getPort() ...
 * Standalone: java stubs.elasticsearch.ElasticSearchServer [PORT]
 */
package stubs.elasticsearch;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ElasticSearchServer implements Closeable {
    private static final Set<String> NUMERIC = new LinkedHashSet<>(Arrays.asList("byte", "short", "integer", "long",
            "float", "double", "half_float", "scaled_float"));
    private static final int TRACK_TOTAL_HITS = 10000;

    private final HttpServer server;
    private final Map<String, Index> indices = new HashMap<>();

    private ElasticSearchServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on the loopback address; port 0 picks a free port.
     */
    public static ElasticSearchServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ElasticSearchServer es = new ElasticSearchServer(http);
        http.createContext("/", es::handle);
        http.start();
        return es;
    }

    public static void main(String[] args) throws Exception {
        ElasticSearchServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String uri = exchange.getRequestURI().getPath();
            String[] path = uri.replaceAll("^/+|/+$", "").split("/+");
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            Object body = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body != null && !(body instanceof Map)) {
                throw new EsException(400, "parse_exception", "request body must be an object", null);
            }
            synchronized (this) {
                reply = dispatch(method, uri, path, params, map(body));
            }
        } catch (EsException ex) {
            reply = new Reply(ex.status, ex.body());
        } catch (RuntimeException ex) {
            reply = new Reply(400, new EsException(400, "parsing_exception", String.valueOf(ex), null).body());
        }
        byte[] bytes = Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply dispatch(String method, String uri, String[] path, Map<String, String> params, Map<String, Object> body) {
        String name = path[0];
        String routing = params.get("routing");
        if (path.length == 1 && !name.isEmpty()) {
            if ("PUT".equals(method)) {
                return createIndex(name, body);
            } else if ("DELETE".equals(method)) {
                index(name);
                indices.remove(name);
                return new Reply(200, obj("acknowledged", true));
            }
        } else if (path.length == 2 && "_mapping".equals(path[1])) {
            if ("GET".equals(method)) {
                return new Reply(200, obj(name, obj("mappings", index(name).mappings)));
            } else if ("PUT".equals(method)) {
                putMapping(index(name), body);
                return new Reply(200, obj("acknowledged", true));
            }
        } else if (path.length == 2 && "_doc".equals(path[1]) && "POST".equals(method)) {
            return indexDocument(name, UUID.randomUUID().toString().replace("-", "").substring(0, 20), routing, body);
        } else if (path.length == 3 && "_doc".equals(path[1])) {
            String id = path[2];
            boolean read = "GET".equals(method) || "POST".equals(method);
            if ("_search".equals(id) && read) {
                return search(index(name), routing, body);
            } else if ("_count".equals(id) && read) {
                Index index = index(name);
                return new Reply(200, obj("count", (long) find(index, routing, body).size(), "_shards", shards(index)));
            } else if ("PUT".equals(method) || "POST".equals(method)) {
                return indexDocument(name, id, routing, body);
            } else if ("GET".equals(method)) {
                return getDocument(index(name), id, routing);
            } else if ("DELETE".equals(method)) {
                return deleteDocument(index(name), id, routing);
            }
        }
        throw new EsException(400, "illegal_argument_exception", "no handler found for uri [" + uri + "] and method [" + method + "]", null);
    }

    private Index index(String name) {
        Index index = indices.get(name);
        if (index == null) {
            throw new EsException(404, "index_not_found_exception", "no such index [" + name + "]", name);
        }
        return index;
    }

    private Reply createIndex(String name, Map<String, Object> body) {
        // Index names are not checked on this path, unlike the auto-create path in indexDocument
        // and unlike Elasticsearch, which rejects upper-case names on a create as well.
        if (indices.containsKey(name)) {
            throw new EsException(400, "resource_already_exists_exception", "index [" + name + "] already exists", name);
        }
        // Of the settings only number_of_shards is read; Elasticsearch also applies the rest, such
        // as analysis settings, while here text is always split by tokens() and an analyzer named
        // in the mappings is ignored.
        Map<String, Object> settings = body == null ? null : map(body.get("settings"));
        Object shards = settings == null ? null : settings.get("number_of_shards");
        Map<String, Object> mappings = body == null ? null : map(body.get("mappings"));
        indices.put(name, new Index(name, mappings == null ? new LinkedHashMap<>() : mappings,
                shards == null ? 1 : Integer.parseInt(String.valueOf(shards))));
        return new Reply(200, obj("acknowledged", true, "shards_acknowledged", true, "index", name));
    }

    /**
     * New properties are added to the existing ones; other entries (such as _source) replace theirs.
     */
    private static void putMapping(Index index, Map<String, Object> body) {
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if ("properties".equals(entry.getKey())) {
                // Existing property definitions are overwritten here; Elasticsearch refuses a
                // mapping update that changes the type of a field already mapped.
                index.properties().putAll(map(entry.getValue()));
            } else {
                index.mappings.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Indexing into a missing index creates it, as the server does by default.
     */
    private Reply indexDocument(String name, String id, String routing, Map<String, Object> body) {
        if (body == null) {
            throw new EsException(400, "action_request_validation_exception", "source is missing", null);
        }
        Index index = indices.get(name);
        if (index == null) {
            if (!name.equals(name.toLowerCase()) || name.startsWith("_")) {
                throw new EsException(400, "invalid_index_name_exception", "Invalid index name [" + name + "]", name);
            }
            indices.put(name, index = new Index(name, new LinkedHashMap<>(), 1));
        }
        Map<String, Object> properties = index.properties();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            String type = dynamicType(entry.getValue());
            if (type != null && !properties.containsKey(entry.getKey())) {
                properties.put(entry.getKey(), obj("type", type));
            }
        }
        Map<String, Doc> shard = index.shard(routing == null ? id : routing);
        Doc old = shard.get(id);
        Doc doc = new Doc(id, routing, body, index.source(body), old == null ? 1 : old.version + 1, index.seqNo++);
        shard.put(id, doc);
        return new Reply(old == null ? 201 : 200, obj("_index", index.name, "_type", "_doc", "_id", id, "_version", doc.version,
                "result", old == null ? "created" : "updated", "_shards", obj("total", 2, "successful", 1, "failed", 0),
                "_seq_no", doc.seqNo, "_primary_term", 1));
    }

    private static String dynamicType(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).isEmpty() ? null : dynamicType(((List<?>) value).get(0));
        } else if (value instanceof String) {
            // Strings map to text only; Elasticsearch's dynamic mapping adds a keyword sub-field
            // and maps date-like strings to date.
            return "text";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Double) {
            return "float";
        } else if (value instanceof Boolean) {
            return "boolean";
        }
        // Values of other kinds, objects among them, get no mapping, and raw() does not resolve
        // dotted paths into objects, whereas Elasticsearch maps objects and queries their inner
        // fields by dotted names.
        return null;
    }

    private static Reply getDocument(Index index, String id, String routing) {
        Doc doc = index.shard(routing == null ? id : routing).get(id);
        if (doc == null) {
            return new Reply(404, obj("_index", index.name, "_type", "_doc", "_id", id, "found", false));
        }
        Map<String, Object> reply = obj("_index", index.name, "_type", "_doc", "_id", id, "_version", doc.version,
                "_seq_no", doc.seqNo, "_primary_term", 1);
        if (doc.routing != null) {
            reply.put("_routing", doc.routing);
        }
        reply.put("found", true);
        if (doc.source != null) {
            reply.put("_source", doc.source);
        }
        return new Reply(200, reply);
    }

    private static Reply deleteDocument(Index index, String id, String routing) {
        Doc doc = index.shard(routing == null ? id : routing).remove(id);
        return new Reply(doc == null ? 404 : 200, obj("_index", index.name, "_type", "_doc", "_id", id,
                "_version", doc == null ? 1 : doc.version + 1, "result", doc == null ? "not_found" : "deleted",
                "_shards", obj("total", 2, "successful", 1, "failed", 0), "_seq_no", index.seqNo++, "_primary_term", 1));
    }

    private static Reply search(Index index, String routing, Map<String, Object> body) {
        List<Hit> hits = find(index, routing, body);
        List<?> sort = body == null ? null : (List<?>) body.get("sort");
        if (sort == null) {
            hits.sort((a, b) -> Double.compare(b.score, a.score));
        } else {
            // each entry is {field: {"order": "asc" or "desc"}}
            boolean[] desc = new boolean[sort.size()];
            for (int i = 0; i < desc.length; i++) {
                // Only the {field: {order}} form is read: the plain-string shorthand that
                // Elasticsearch accepts ends in a 400 reply here, and _score is looked up as a
                // document field rather than meaning relevance.
                Map.Entry<String, Object> entry = single(map(sort.get(i)));
                desc[i] = "desc".equals(map(entry.getValue()).get("order"));
                for (Hit hit : hits) {
                    // A text field is sorted here by its raw values; Elasticsearch refuses to sort
                    // on a text field unless fielddata is enabled.
                    hit.sortValues.add(sortValue(hit.doc, entry.getKey(), desc[i]));
                }
            }
            hits.sort((a, b) -> {
                for (int i = 0; i < desc.length; i++) {
                    Object x = a.sortValues.get(i);
                    Object y = b.sortValues.get(i);
                    // missing values go last in either order
                    int c = x == null ? (y == null ? 0 : 1) : y == null ? -1 : desc[i] ? compare(y, x) : compare(x, y);
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            });
        }
        int from = body == null || body.get("from") == null ? 0 : ((Number) body.get("from")).intValue();
        // Elasticsearch rejects from plus size above its result window of 10000; no such limit is
        // checked here.
        int size = body == null || body.get("size") == null ? 10 : ((Number) body.get("size")).intValue();
        List<Object> page = new ArrayList<>();
        Double maxScore = null;
        for (int i = from; i < hits.size() && i < from + size; i++) {
            Hit hit = hits.get(i);
            Map<String, Object> item = obj("_index", index.name, "_type", "_doc", "_id", hit.doc.id,
                    "_score", sort == null ? hit.score : null);
            if (hit.doc.routing != null) {
                item.put("_routing", hit.doc.routing);
            }
            if (hit.doc.source != null) {
                item.put("_source", hit.doc.source);
            }
            if (sort != null) {
                item.put("sort", hit.sortValues);
            } else if (maxScore == null || hit.score > maxScore) {
                maxScore = hit.score;
            }
            page.add(item);
        }
        // track_total_hits in the request body is ignored; the total is always capped at 10000,
        // the Elasticsearch default.
        Map<String, Object> total = hits.size() > TRACK_TOTAL_HITS ? obj("value", (long) TRACK_TOTAL_HITS, "relation", "gte")
                : obj("value", (long) hits.size(), "relation", "eq");
        return new Reply(200, obj("took", 1, "timed_out", false, "_shards", shards(index),
                "hits", obj("total", total, "max_score", maxScore, "hits", page)));
    }

    /**
     * The lowest value of the field for an ascending sort, the highest for a descending one.
     */
    private static Object sortValue(Doc doc, String field, boolean desc) {
        Object best = null;
        for (Object value : raw(doc, field)) {
            if (best == null || (compare(value, best) > 0) == desc) {
                best = value;
            }
        }
        return best;
    }

    /**
     * The documents the query matches (all of them when there is no query), in the shards the
     * routing values select (all shards without routing).
     */
    private static List<Hit> find(Index index, String routing, Map<String, Object> body) {
        Object query = body == null ? null : body.get("query");
        Set<Map<String, Doc>> shards = new LinkedHashSet<>();
        if (routing == null) {
            shards.addAll(index.shards);
        } else {
            for (String value : routing.split(",")) {
                shards.add(index.shard(value));
            }
        }
        List<Hit> hits = new ArrayList<>();
        for (Map<String, Doc> shard : shards) {
            for (Doc doc : shard.values()) {
                Double score = query == null ? Double.valueOf(1.0) : eval(query, index, doc);
                if (score != null) {
                    hits.add(new Hit(doc, score));
                }
            }
        }
        return hits;
    }

    /**
     * The score of the document for the query, or null when it does not match.
     */
    private static Double eval(Object query, Index index, Doc doc) {
        Map.Entry<String, Object> entry = single(map(query));
        String kind = entry.getKey();
        Map<String, Object> body = map(entry.getValue());
        if ("bool".equals(kind)) {
            return bool(body, index, doc);
        } else if ("exists".equals(kind)) {
            return raw(doc, (String) body.get("field")).isEmpty() ? null : 1.0;
        }
        Map.Entry<String, Object> field = single(body);
        String type = index.type(field.getKey());
        // The value is used as it stands, so the long forms that Elasticsearch accepts, {field:
        // {value: ...}} for term and {field: {query: ...}} for match, are not unwrapped and are
        // compared through the object's string form.
        Object value = field.getValue();
        List<Object> terms = new ArrayList<>();
        for (Object item : raw(doc, field.getKey())) {
            terms.addAll("text".equals(type) ? tokens(String.valueOf(item)) : Collections.singletonList(item));
        }
        switch (kind) {
        case "term":
            return contains(terms, value, type) ? 1.0 : null;
        case "terms":
            for (Object item : (List<?>) value) {
                if (contains(terms, item, type)) {
                    return 1.0;
                }
            }
            return null;
        case "range":
            Map<String, Object> range = map(value);
            for (Object term : terms) {
                if (inRange(term, range, type)) {
                    return 1.0;
                }
            }
            return null;
        case "match":
            // the words of the text, any of which matches; the score counts the matching words
            int matched = 0;
            for (Object word : "text".equals(type) ? new LinkedHashSet<>(tokens(String.valueOf(value))) : Collections.singleton(value)) {
                if (contains(terms, word, type)) {
                    matched++;
                }
            }
            // The score is the number of distinct matching words, whereas Elasticsearch computes a
            // BM25 relevance score, so hit order by score can differ.
            return matched == 0 ? null : Double.valueOf(matched);
        case "wildcard":
            Pattern pattern = wildcard(String.valueOf(value));
            for (Object term : terms) {
                if (pattern.matcher(String.valueOf(term)).matches()) {
                    return 1.0;
                }
            }
            return null;
        default:
            // Query kinds outside this list, such as match_all or query_string, give a 400 reply
            // here, though Elasticsearch answers them.
            throw new EsException(400, "parsing_exception", "unknown query [" + kind + "]", null);
        }
    }

    /**
     * All must and filter clauses match, no must_not clause does, and at least one should clause
     * matches when there are no must or filter clauses.
     */
    private static Double bool(Map<String, Object> bool, Index index, Doc doc) {
        double score = 0;
        List<Object> must = clauses(bool.get("must"));
        List<Object> filter = clauses(bool.get("filter"));
        for (Object clause : must) {
            Double s = eval(clause, index, doc);
            if (s == null) {
                return null;
            }
            score += s;
        }
        for (Object clause : filter) {
            if (eval(clause, index, doc) == null) {
                return null;
            }
        }
        for (Object clause : clauses(bool.get("must_not"))) {
            if (eval(clause, index, doc) != null) {
                return null;
            }
        }
        List<Object> should = clauses(bool.get("should"));
        int matched = 0;
        for (Object clause : should) {
            Double s = eval(clause, index, doc);
            if (s != null) {
                matched++;
                score += s;
            }
        }
        // minimum_should_match is not read; Elasticsearch applies it when given.
        if (!should.isEmpty() && matched == 0 && must.isEmpty() && filter.isEmpty()) {
            return null;
        }
        return score;
    }

    /**
     * A clause is one query or a list of them; null entries are skipped.
     */
    private static List<Object> clauses(Object value) {
        List<Object> clauses = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    clauses.add(item);
                }
            }
        } else if (value != null) {
            clauses.add(value);
        }
        return clauses;
    }

    private static boolean contains(List<Object> terms, Object value, String type) {
        for (Object term : terms) {
            Integer c = compareAs(term, value, type);
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean inRange(Object term, Map<String, Object> range, String type) {
        for (Map.Entry<String, Object> bound : range.entrySet()) {
            Integer c = compareAs(term, bound.getValue(), type);
            if (c == null) {
                return false;
            }
            switch (bound.getKey()) {
            case "gt":
                if (c <= 0) return false;
                break;
            case "gte":
                if (c < 0) return false;
                break;
            case "lt":
                if (c >= 0) return false;
                break;
            case "lte":
                if (c > 0) return false;
                break;
            // Other keys, such as boost or format, are refused here, though Elasticsearch's range
            // query accepts them.
            default:
                throw new EsException(400, "parsing_exception", "[range] query does not support [" + bound.getKey() + "]", null);
            }
        }
        return true;
    }

    /**
     * Compares an indexed term with a query value: as numbers in numeric fields, as strings
     * otherwise; null when the query value is not a number a numeric field can take.
     */
    private static Integer compareAs(Object term, Object value, String type) {
        if (value == null) {
            return null;
        }
        if (NUMERIC.contains(type) || (type == null && term instanceof Number)) {
            try {
                return Double.compare(Double.parseDouble(String.valueOf(term)), Double.parseDouble(String.valueOf(value)));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return String.valueOf(term).compareTo(String.valueOf(value));
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * The non-null values of a field of the document (a list value gives each member).
     */
    private static List<Object> raw(Doc doc, String field) {
        List<Object> values = new ArrayList<>();
        Object value = doc.fields.get(field);
        for (Object item : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
            if (item != null) {
                values.add(item);
            }
        }
        return values;
    }

    /**
     * Splits text into lower-cased runs of letters and digits; each CJK ideograph is a word.
     */
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            // Words are plain runs of letters and digits, unlike the standard analyzer, which
            // follows Unicode word boundaries and keeps, for example, 5.0 as one token.
            if (Character.isLetterOrDigit(c) && !Character.isIdeographic(c)) {
                word.appendCodePoint(Character.toLowerCase(c));
                continue;
            }
            if (word.length() > 0) {
                tokens.add(word.toString());
                word.setLength(0);
            }
            if (Character.isIdeographic(c)) {
                tokens.add(new String(Character.toChars(c)));
            }
        }
        if (word.length() > 0) {
            tokens.add(word.toString());
        }
        return tokens;
    }

    /**
     * "*" matches any run, "?" any one character, "\" takes the next character as it is.
     */
    private static Pattern wildcard(String text) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                if (c == '\\' && i + 1 < text.length()) {
                    c = text.charAt(++i);
                }
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Map<String, Object> shards(Index index) {
        return obj("total", index.shards.size(), "successful", index.shards.size(), "skipped", 0, "failed", 0);
    }

    private static Map.Entry<String, Object> single(Map<String, Object> map) {
        if (map == null || map.size() != 1) {
            throw new EsException(400, "parsing_exception", "expected an object with one field: " + Json.write(map), null);
        }
        return map.entrySet().iterator().next();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                params.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static final class Index {
        final String name;
        final Map<String, Object> mappings;
        final List<Map<String, Doc>> shards = new ArrayList<>();
        long seqNo;

        Index(String name, Map<String, Object> mappings, int shardCount) {
            this.name = name;
            this.mappings = mappings;
            for (int i = 0; i < shardCount; i++) {
                shards.add(new LinkedHashMap<>());
            }
        }

        Map<String, Doc> shard(String routing) {
            // Shards are chosen by String.hashCode, whereas Elasticsearch uses a murmur3 hash of
            // the routing, so documents land in other shards than on a real cluster.
            return shards.get(Math.floorMod(routing.hashCode(), shards.size()));
        }

        Map<String, Object> properties() {
            Map<String, Object> properties = map(mappings.get("properties"));
            if (properties == null) {
                mappings.put("properties", properties = new LinkedHashMap<>());
            }
            return properties;
        }

        String type(String field) {
            Map<String, Object> property = map(properties().get(field));
            return property == null ? null : (String) property.get("type");
        }

        /**
         * The _source kept for a document: none when _source is disabled, else the fields its
         * includes select less those its excludes select.
         */
        Map<String, Object> source(Map<String, Object> document) {
            Map<String, Object> source = map(mappings.get("_source"));
            if (source == null) {
                return document;
            }
            if (Boolean.FALSE.equals(source.get("enabled"))) {
                return null;
            }
            List<?> includes = (List<?>) source.get("includes");
            List<?> excludes = (List<?>) source.get("excludes");
            Map<String, Object> kept = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : document.entrySet()) {
                if ((includes == null || includes.isEmpty() || matches(includes, entry.getKey())) && !matches(excludes, entry.getKey())) {
                    kept.put(entry.getKey(), entry.getValue());
                }
            }
            return kept;
        }

        private static boolean matches(List<?> patterns, String field) {
            if (patterns != null) {
                for (Object pattern : patterns) {
                    if (wildcard(String.valueOf(pattern)).matcher(field).matches()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static final class Doc {
        final String id;
        final String routing;
        final Map<String, Object> fields;
        final Map<String, Object> source;
        final long version;
        final long seqNo;

        Doc(String id, String routing, Map<String, Object> fields, Map<String, Object> source, long version, long seqNo) {
            this.id = id;
            this.routing = routing;
            this.fields = fields;
            this.source = source;
            this.version = version;
            this.seqNo = seqNo;
        }
    }

    private static final class Hit {
        final Doc doc;
        final double score;
        final List<Object> sortValues = new ArrayList<>();

        Hit(Doc doc, double score) {
            this.doc = doc;
            this.score = score;
        }
    }

    private static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * An error reply: {"error": {"root_cause": [...], "type", "reason", "index"}, "status": N}.
     */
    private static final class EsException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String type;
        final String index;

        EsException(int status, String type, String reason, String index) {
            super(reason);
            this.status = status;
            this.type = type;
            this.index = index;
        }

        Map<String, Object> body() {
            Map<String, Object> cause = obj("type", type, "reason", getMessage());
            if (index != null) {
                cause.put("index", index);
            }
            Map<String, Object> error = obj("root_cause", Collections.singletonList(cause));
            error.putAll(cause);
            return obj("error", error, "status", status);
        }
    }
}
