/*
 * Backend replacement: the app's own server cannot be had, so this small program stands in for it
 * on this machine (HTTPS, its own process). It answers the mobile API (Id + Param, reply
 * {"errcode","errmsg","Rss"}), stores uploads, serves plain pages for the web screens and the
 * outside services the app calls. Procedures live in the *Procs classes beside this file, found
 * at start; data comes from the seed files in stubs/backend/data and lives in memory.
 *
 * Usage: java -cp <classes> backend.Backend <address> <port> <api path> <data dir> <upload dir>
 *        <keystore.p12> <parent pid>
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {
    /** A mobile API procedure: gets the call, answers rows or an error. */
    public interface Proc {
        Reply call(Call call) throws Exception;
    }

    /** A plain HTTP path (uploads, fax, outside services): answers the whole body. */
    public interface Page {
        void serve(Call call, HttpExchange exchange) throws Exception;
    }

    /** Each *Procs class registers its procedures and pages. */
    public interface Procs {
        void register(Backend backend);
    }

    /** One request: the procedure id, its Param values split on "|:|", the form or query fields. */
    public static class Call {
        public final String id;
        public final String[] p;
        public final Map<String, String> fields;
        public final Map<String, byte[]> files;
        public final String host;

        Call(String id, String param, Map<String, String> fields, Map<String, byte[]> files, String host) {
            this.id = id;
            this.p = split(param);
            this.fields = fields;
            this.files = files;
            this.host = host;
        }

        /** Param value i, "" when absent. */
        public String p(int i) {
            return i < p.length ? p[i].trim() : "";
        }

        public String field(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        static String[] split(String param) {
            if (param == null || param.isEmpty()) return new String[0];
            List<String> values = new ArrayList<>(Arrays.asList(param.split("\\|:\\|", -1)));
            if (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) values.remove(values.size() - 1);
            return values.toArray(new String[0]);
        }
    }

    /** A reply: errcode "0" with rows, or an error code above 0 with a message. */
    public static class Reply {
        public final String errcode;
        public final String errmsg;
        public final List<Map<String, Object>> rows;

        Reply(String errcode, String errmsg, List<Map<String, Object>> rows) {
            this.errcode = errcode;
            this.errmsg = errmsg;
            this.rows = rows;
        }

        public static Reply ok(List<Map<String, Object>> rows) {
            return new Reply("0", "", rows);
        }

        public static Reply ok(Map<String, Object> row) {
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(row);
            return ok(rows);
        }

        public static Reply error(int code, String message) {
            return new Reply(String.valueOf(code), message, new ArrayList<>());
        }

        /** An error that still carries a row: clients that read the row's keys before the code need one. */
        public static Reply error(int code, String message, Map<String, Object> row) {
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(row);
            return new Reply(String.valueOf(code), message, rows);
        }

        public String toJson() {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("errcode", errcode);
            root.put("errmsg", errmsg);
            root.put("Rss", rows);
            return Json.write(root);
        }
    }

    /** A row built from key/value pairs in order: row("a", 1, "b", "x"). */
    public static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        return row;
    }

    public final Db db;
    public final File uploads;
    final String apiPath;
    final Map<String, Proc> procs = new ConcurrentHashMap<>();
    final Map<String, Page> pages = new ConcurrentHashMap<>();
    final Map<String, Map<String, Proc>> modes = new ConcurrentHashMap<>();

    Backend(String apiPath, Db db, File uploads) {
        this.apiPath = "/" + apiPath.replaceAll("^/+", "");
        this.db = db;
        this.uploads = uploads;
    }

    /**
     * Several *Procs may answer one id (a shared lookup such as isp_CarModel_Q, told apart by its
     * first value): a Proc answers null for a call that is not its own, and the one registered
     * before it gets the call.
     */
    public void proc(String id, Proc proc) {
        procs.merge(id.toLowerCase(), proc, (before, added) -> c -> {
            Reply r = added.call(c);
            return r != null ? r : before.call(c);
        });
    }

    /**
     * A procedure that several areas share, told apart by one Param value (its mode): each area
     * adds its own modes, e.g. mode("isp_CarModel_Q", 0, "carname", ...). A mode none added is left
     * to the other Procs of the id (and is an unknown request when none answers it).
     */
    public void mode(String id, int field, String mode, Proc proc) {
        Map<String, Proc> byMode = modes.computeIfAbsent(id.toLowerCase(), k -> {
            Map<String, Proc> m = new ConcurrentHashMap<>();
            proc(id, c -> {
                Proc p = m.get(c.p(field).toLowerCase());
                return p == null ? null : p.call(c);
            });
            return m;
        });
        byMode.put(mode.toLowerCase(), proc);
    }

    public void page(String path, Page page) {
        pages.put(path.toLowerCase(), page);
    }

    /** Keeps an uploaded file under name and returns where it is served from. */
    public String store(String name, byte[] data) throws IOException {
        String safe = new File(name).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(uploads, safe).toPath(), data);
        return "/uploads/" + safe;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            // From the raw target: a client's "//proc/..." would otherwise read "proc" as a host.
            String path = exchange.getRequestURI().toString().replaceAll("[?#].*$", "").replaceAll("/+", "/");
            path = java.net.URLDecoder.decode(path, StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), fields);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, fields, files);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), fields);
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            Call call = new Call(fields.get("Id"), fields.get("Param"), fields, files, host == null ? "" : host.replaceAll(":\\d+$", ""));
            if (path.equalsIgnoreCase(apiPath)) {
                Proc proc = call.id == null ? null : procs.get(call.id.toLowerCase());
                Reply reply = proc == null ? null : proc.call(call);
                if (reply == null) reply = Reply.error(99, "알 수 없는 요청입니다. (" + call.id + ")");
                send(exchange, 200, "application/json; charset=utf-8", reply.toJson());
                return;
            }
            Page page = pages.get(path.toLowerCase());
            if (page != null) {
                page.serve(call, exchange);
                return;
            }
            File file = new File(uploads, new File(path).getName());
            if (path.startsWith("/uploads/") && file.isFile()) {
                sendBytes(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
                return;
            }
            // An image address with no upload behind it (the seed photos): a plain placeholder image.
            if (path.toLowerCase().matches(".*\\.(jpe?g|png|gif)")) {
                sendBytes(exchange, 200, "image/png", placeholder());
                return;
            }
            if (path.startsWith("/uploads/")) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            // Web screens: a plain page naming what was asked, so the screen has something to show.
            send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + path + "</title></head><body><h3>"
                    + path + "</h3><p>" + (exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()) + "</p></body></html>");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 200, "application/json; charset=utf-8", Reply.error(-1, "서버 오류: " + e).toJson());
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        sendBytes(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendBytes(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** A grey picture with one darker disc in it. */
    static byte[] placeholder() throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xDDDDDD));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(0x999999));
        g.fillOval(50, 30, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }

    public static void main(String[] args) throws Exception {
        String address = args[0];
        int port = Integer.parseInt(args[1]);
        File classes = new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File uploads = new File(args[4]);
        uploads.mkdirs();
        Backend backend = new Backend(args[2], new Db(new File(args[3])), uploads);
        File[] found = new File(classes, "backend").listFiles((dir, name) -> name.endsWith("Procs.class") && !name.contains("$"));
        for (File f : found) {
            Class<?> c = Class.forName("backend." + f.getName().replace(".class", ""));
            ((Procs) c.getDeclaredConstructor().newInstance()).register(backend);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[5])) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        // The one outside service the app calls over plain http (os5.service.example's number clear).
        com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(address, 80), 16);
        plain.createContext("/", backend::handle);
        plain.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
        plain.start();
        System.out.println("backend listening on https://" + address + ":" + port + " with " + backend.procs.size() + " procedures");

        // Stops when the build that started it ends.
        long parent = Long.parseLong(args[6]);
        ProcessHandle.of(parent).ifPresentOrElse(p -> p.onExit().join(), () -> { });
        server.stop(0);
        System.exit(0);
    }
}
