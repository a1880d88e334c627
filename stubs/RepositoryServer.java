/*
 * Stand-in replacement for the remote transaction repository server, the server that
 * CloudTxnRepository fetches transaction DSLs from and CloudBundler uploads request/response pairs
 * to. That server is not part of this project; this small JDK-only program answers the same two
 * calls from files in a local folder, so the library's remote-repository features can be used and
 * tested without it.
 *
 * Start:  java stubs/RepositoryServer.java <port> <dir> <user> <password>
 *         (port 0 picks a free port; the line "listening on http://127.0.0.1:<port>/" tells which)
 *
 * It listens on the loopback address only. Every call needs Basic credentials equal to <user> and
 * <password>, else it answers 401. The repository URI to configure is "http://127.0.0.1:<port>/"
 * (any path prefix before "api/v1/..." is accepted).
 *
 *   POST <uri>api/v1/transactions      body: {"projectNames":[..],"transactionName":..,...}
 *        Answers a JSON array of the DSL documents (*.json files) stored directly in
 *        <dir>/<projectName>/ for each named project. A file named "<name> - <md5>.json" (as DSL
 *        export writes it) holds transaction <name>, any other "<name>.json" transaction <name>.
 *        A null transactionName selects every document.
 *   POST <uri>api/v1/rr-pairs/upload   body: {"projectName":..,"vsName":..,...}
 *        Stores the posted pair as <dir>/<projectName>/<vsName>/rr-pair-<n>.json and answers 201
 *        with the stored document (its path in the Location header).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RepositoryServer {

    private static final String TRANSACTIONS = "api/v1/transactions";
    private static final String UPLOAD = "api/v1/rr-pairs/upload";
    private static final String NAME_SEPARATOR = " - ";

    private final Path root;
    private final String expectedAuthorization;

    RepositoryServer(Path root, String user, String password) {
        this.root = root;
        this.expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/RepositoryServer.java <port> <dir> <user> <password>");
            System.exit(2);
        }
        Path root = Paths.get(args[1]).toAbsolutePath();
        Files.createDirectories(root);
        RepositoryServer repository = new RepositoryServer(root, args[2], args[3]);

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", repository::handle);
        server.start();
        System.out.println("Repository server for " + root + " listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!path.endsWith("/" + TRANSACTIONS) && !path.endsWith("/" + UPLOAD)) {
                send(exchange, 404, "text/plain", "No such resource: " + path);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, "text/plain", "Only POST is supported");
            } else if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"repository\"");
                send(exchange, 401, "text/plain", "Unauthorized");
            } else {
                Object json = new JsonReader(new String(body, StandardCharsets.UTF_8)).readDocument();
                if (!(json instanceof Map)) {
                    throw new IllegalArgumentException("the body must be a JSON object");
                }
                if (path.endsWith("/" + TRANSACTIONS)) {
                    findTransactions(exchange, (Map<?, ?>) json);
                } else {
                    storePair(exchange, (Map<?, ?>) json, body);
                }
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Repository failure: " + e);
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers the DSL documents of the requested projects whose transaction name fits.
     */
    private void findTransactions(HttpExchange exchange, Map<?, ?> ruleRequest) throws IOException {
        Object projects = ruleRequest.get("projectNames");
        Object transactionName = ruleRequest.get("transactionName");
        if (!(projects instanceof List) || (transactionName != null && !(transactionName instanceof String))) {
            throw new IllegalArgumentException("projectNames must be an array and transactionName a string");
        }
        StringBuilder answer = new StringBuilder("[");
        for (Object project : (List<?>) projects) {
            File[] files = folder(project).toFile().listFiles((dir, name) -> name.endsWith(".json"));
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && (transactionName == null || transactionName.equals(transactionNameOf(file)))) {
                    if (answer.length() > 1) {
                        answer.append(',');
                    }
                    answer.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
                }
            }
        }
        send(exchange, 200, "application/json", answer.append(']').toString());
    }

    private static String transactionNameOf(File file) {
        String name = file.getName().substring(0, file.getName().length() - ".json".length());
        int separator = name.lastIndexOf(NAME_SEPARATOR);
        return separator < 0 ? name : name.substring(0, separator);
    }

    /**
     * Stores the posted pair under its project and virtual service, numbering the files.
     */
    private synchronized void storePair(HttpExchange exchange, Map<?, ?> pair, byte[] body) throws IOException {
        Path folder = folder(pair.get("projectName")).resolve(checkedName(pair.get("vsName")));
        Files.createDirectories(folder);
        int number = 0;
        while (Files.exists(folder.resolve("rr-pair-" + number + ".json"))) {
            number++;
        }
        Path file = folder.resolve("rr-pair-" + number + ".json");
        Files.write(file, body);
        exchange.getResponseHeaders().set("Location", "/" + root.relativize(file).toString().replace('\\', '/'));
        send(exchange, 201, "application/json", new String(body, StandardCharsets.UTF_8));
    }

    private Path folder(Object projectName) {
        return root.resolve(checkedName(projectName));
    }

    /**
     * A project or virtual service name becomes one folder name, never a path leaving the root.
     */
    private static String checkedName(Object name) {
        if (!(name instanceof String) || ((String) name).isEmpty() || name.equals(".") || name.equals("..")
                || ((String) name).contains("/") || ((String) name).contains("\\")) {
            throw new IllegalArgumentException("not a usable project or virtual service name: " + name);
        }
        return (String) name;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Reads a JSON text into maps, lists, strings, numbers (as text), booleans and null.
     */
    static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object readDocument() {
            Object value = readValue();
            skipSpace();
            if (pos != text.length()) {
                throw error("unexpected text after the document");
            }
            return value;
        }

        private Object readValue() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (!consume('}')) {
                    do {
                        skipSpace();
                        String key = readString();
                        expect(':');
                        map.put(key, readValue());
                    } while (consume(','));
                    expect('}');
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (!consume(']')) {
                    do {
                        list.add(readValue());
                    } while (consume(','));
                    expect(']');
                }
                return list;
            } else if (c == '"') {
                return readString();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw error("unexpected character '" + c + "'");
            }
            return text.substring(start, pos);
        }

        private String readString() {
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error("string expected");
            }
            StringBuilder value = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return value.toString();
                }
                if (c != '\\') {
                    value.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    break;
                }
                char escaped = text.charAt(pos++);
                switch (escaped) {
                    case 'b': value.append('\b'); break;
                    case 'f': value.append('\f'); break;
                    case 'n': value.append('\n'); break;
                    case 'r': value.append('\r'); break;
                    case 't': value.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("bad unicode escape");
                        }
                        try {
                            value.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("bad unicode escape");
                        }
                        pos += 4;
                        break;
                    default: value.append(escaped);
                }
            }
            throw error("unterminated string");
        }

        private boolean consume(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("invalid JSON at " + pos + ": " + message);
        }
    }
}
