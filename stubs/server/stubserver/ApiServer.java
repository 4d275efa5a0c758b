package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST backend (not the real server): the JDK's HTTP server on 127.0.0.1,
 * in-memory state, one handler per path and method that the app's request classes send. Replies
 * come in the app's envelope {errCode, errMsg, data}; bodies are read as FormEncoder writes them.
 */
public class ApiServer {

    public interface Route {
        Object handle(Call call) throws IOException;
    }

    /** A reply of errCode != 0. */
    public static class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A reply sent as it is, outside the envelope (files, images, uploaded objects). */
    public static class Raw {
        final byte[] body;
        final String contentType;
        final int status;

        public Raw(byte[] body, String contentType) {
            this(body, contentType, 200);
        }

        public Raw(byte[] body, String contentType, int status) {
            this.body = body;
            this.contentType = contentType;
            this.status = status;
        }
    }

    public class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> vars = new HashMap<>();
        public final byte[] body;
        final HttpExchange exchange;

        Call(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.body = body;
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            return params.get(name);
        }

        /** A required parameter: its absence is the server's error 400. */
        public String need(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) throw new ApiError(400, "缺少参数 " + name);
            return value;
        }

        public long longParam(String name, long fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        }

        /** The indexed values of a list field as FormEncoder writes it: name[0], name[1], ... */
        public List<String> list(String name) {
            List<String> values = new ArrayList<>();
            for (int i = 0; params.containsKey(name + "[" + i + "]"); i++) {
                values.add(params.get(name + "[" + i + "]"));
            }
            return values;
        }

        public String var(String name) {
            return vars.get(name);
        }

        /** The signed-in user of the X-EL-KEY session; error 401 without one. */
        public Map<String, Object> user() {
            Map<String, Object> user = store.userOfKey(header("X-EL-KEY"));
            if (user == null) throw new ApiError(-5, "登录已失效");
            return user;
        }
    }

    private static class Entry {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Route route;

        Entry(String method, Pattern pattern, List<String> names, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.route = route;
        }
    }

    public Store store;
    public FileApi files;
    public AccountApi accounts;
    public SettingsApi settings;
    public FriendApi friends;
    public GroupApi groups;
    public PostApi posts;
    public TimelineApi timelines;
    public HomeApi home;
    public CollocationApi collocations;
    /** "METHOD /path" of every request served since the last reset. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final Gson gson = new GsonBuilder().serializeNulls().create();
    private final List<Entry> routes = new ArrayList<>();
    private final HttpServer http;

    private ApiServer(HttpServer http) {
        this.http = http;
        reset();
    }

    /** Forgets all state: a new store and new handlers. */
    public synchronized void reset() {
        routes.clear();
        requests.clear();
        store = new Store();
        files = new FileApi(this);
        accounts = new AccountApi(this);
        settings = new SettingsApi(this);
        friends = new FriendApi(this);
        groups = new GroupApi(this);
        posts = new PostApi(this);
        timelines = new TimelineApi(this);
        home = new HomeApi(this);
        collocations = new CollocationApi(this);
    }

    /** Starts on a free loopback port, also as the JVM's HTTP proxy. */
    public static ApiServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ApiServer server = new ApiServer(http);
        http.createContext("/", server::serve);
        http.start();
        // The JVM's HTTP proxy, so fixed addresses the app names (the home digest) reach this
        // server; loopback stays direct (http.nonProxyHosts' default).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String hostUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String apiUrl() {
        return hostUrl() + "/api";
    }

    /** Points the app at this server through its own setting, hosts.xml in its files dir. */
    public void writeHostsFile(File filesDir) throws IOException {
        filesDir.mkdirs();
        String xml = "<ips current_ip=\"local\" is_production=\"0\"><ip id=\"local\" des=\"local\">"
                + apiUrl() + "</ip></ips>";
        try (OutputStream out = new FileOutputStream(new File(filesDir, "hosts.xml"))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds a handler; {name} in the pattern matches one path segment, read with call.var(name). */
    public void route(String method, String pattern, Route route) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        StringBuffer regex = new StringBuffer();
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(regex, "([^/]+)");
        }
        m.appendTail(regex);
        // A plain path goes before the patterns, so post/share is not taken for post/{id}.
        routes.add(names.isEmpty() ? 0 : routes.size(), new Entry(method, Pattern.compile(regex.toString()), names, route));
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Object reply;
        int status = 200;
        try {
            Call call = new Call(exchange, body);
            requests.add(call.method + " " + call.path);
            Entry entry;
            synchronized (this) {
                entry = find(call);
            }
            if (entry == null) {
                status = 404;
                reply = envelope(404, "no handler for " + call.method + " " + call.path, null);
            } else {
                Object data;
                synchronized (store) {
                    data = entry.route.handle(call);
                }
                reply = data instanceof Raw ? data : envelope(0, "", data);
                if (data instanceof Raw) status = ((Raw) data).status;
            }
        } catch (ApiError e) {
            reply = envelope(e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = envelope(500, String.valueOf(e), null);
        }
        Raw raw = reply instanceof Raw ? (Raw) reply
                : new Raw(gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Type", raw.contentType);
        exchange.sendResponseHeaders(status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(raw.body);
        }
    }

    private Entry find(Call call) {
        String path = call.path.startsWith("/api/") ? call.path.substring(4) : call.path;
        for (Entry entry : routes) {
            Matcher m = entry.pattern.matcher(path);
            if (entry.method.equals(call.method) && m.matches()) {
                for (int i = 0; i < entry.names.size(); i++) {
                    call.vars.put(entry.names.get(i), decode(m.group(i + 1)));
                }
                return entry;
            }
        }
        return null;
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errCode", code);
        reply.put("errMsg", message);
        reply.put("data", data);
        return reply;
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
