/*
 * CatalogServer: a stand-in for the vendor's catalog server, used for local runs and tests.
 * It answers the agent's HTTP exchanges (ping, Version, GetMessages, Report, GetRules,
 * GetAuthenticationParameters, Authenticate, SendTransactionLog, SendProfile, file downloads and
 * uploads, rule and callout classes) on 127.0.0.1 only. Every reply is computed from the request
 * and a data folder, which is re-read on each request.
 *
 *   java -cp target/us.jar catalogserver.CatalogServer <port> <data folder>     (port 0 = any)
 *   in-process: new CatalogServer(0, dir); start(); getPort(); ... stop();
 *
 * Data folder (all .properties files are read as UTF-8):
 *   server.properties     version=5.5   the answer of Version.asp (6.x makes the agent use the WebUI)
 *   products.properties   <product code>=<version>[,<version>...]; GetMessages answers -1 for an
 *                         unknown product, -2 for an unknown version (codes match ignoring case)
 *   messages/<ID>.properties   one catalog row each, in file-name order; every key becomes a z:row
 *                         attribute. productid and versionid are required; ID defaults to the file
 *                         name. Optional keys language / instance limit the row to that L / I (no I
 *                         means Default) and are not sent. Defaults: Type=1 MediaType=8 UIType=0
 *                         AuthID=0 DownloadType=0 RuleSetID=0 downloadsize=<KB of the served file,
 *                         or 0>, the other row attributes "". Relative DownloadURL, CalloutURL and
 *                         DetailsURL values get the base http://127.0.0.1:<port>/ in front.
 *   rulesets.properties   <set>.<group>.<rule>=<class URL> <command>    (for GetRules.asp; the class
 *                         "type-error" is sent as it is: a rule the server could not type)
 *   auth.properties       <AuthID>.<n>=<FieldName>,<FieldType 1 text|2 password>,<value>,<DisplayName>
 *   files/                served by GET at /files/<x> and at /<x> (Range: bytes=N- gives 206);
 *                         PUT or POST to such a path stores the body there
 *   written by the server: reports.log (Report.asp), uploads/<p>.trl.log, uploads/<P>.pf.xml
 * GET /classes/<fully.qualified.Name>.jar packs that class from the server's own class path and
 * META-INF/Callouts.properties implementor=<Name>; .class gives raw bytes.
 */
package catalogserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class CatalogServer {
    private static final String[] ROW_ATTRS = {"ID", "productid", "versionid", "Title", "Description",
        "cattitle", "Type", "MediaType", "DownloadType", "DownloadURL", "CommandLine", "Filter", "CalloutURL",
        "RuleSetID", "UIType", "AuthID", "AuthMsgDisplay", "AuthMsgFailed", "downloadsize", "DetailsURL", "FilePath"};
    private static final String[] URL_ATTRS = {"DownloadURL", "CalloutURL", "DetailsURL"};
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final int requestedPort;
    private final File data;
    private final long startTime = System.currentTimeMillis() / 1000 * 1000;
    private final Object writeLock = new Object();
    private volatile ServerSocket socket;
    private Thread acceptor;
    private boolean verbose;

    public CatalogServer(int port, File dataFolder) {
        this.requestedPort = port;
        this.data = dataFolder;
    }

    public int getPort() {
        ServerSocket s = socket;
        return s != null ? s.getLocalPort() : requestedPort;
    }

    public synchronized void start() {
        try {
            socket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        acceptor = new Thread(this::acceptLoop, "catalog-server-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the listening socket and waits until the accepting thread has let go of it. */
    public synchronized void stop() {
        try {
            if (socket != null) socket.close();
            if (acceptor != null) acceptor.join(5000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java catalogserver.CatalogServer <port> <data folder>");
            System.exit(2);
        }
        CatalogServer server = new CatalogServer(Integer.parseInt(args[0]), new File(args[1]));
        server.verbose = true;
        server.start();
        System.out.println("Catalog server on " + server.base() + " serving " + server.data.getAbsolutePath());
        Thread.currentThread().join();
    }

    private String base() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void acceptLoop() {
        ServerSocket ss = socket;
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                if (ss.isClosed()) { // accepted while stop() was closing the socket
                    s.close();
                    return;
                }
                Thread t = new Thread(() -> handle(s), "catalog-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static Reply markup(String type, String body) {
        return new Reply(200, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private void handle(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            // Split at the first and last space: the agent sends raw spaces and braces in the target.
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            String method = (a < 0 ? line : line.substring(0, a)).toUpperCase(Locale.ROOT);
            String target = a < 0 ? "/" : (b > a ? line.substring(a + 1, b) : line.substring(a + 1));
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
            byte[] body = in.readNBytes(length);
            Reply r;
            try {
                r = dispatch(method, target, headers, body);
            } catch (Exception e) {
                r = text(500, "Server error: " + e);
            }
            if (verbose) System.out.println(method + " " + target + " -> " + r.status());
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status()).append(' ')
                .append(REASONS.get(r.status())).append("\r\nContent-Type: ").append(r.type())
                .append("\r\nContent-Length: ").append(r.body().length).append("\r\n");
            r.headers().forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!method.equals("HEAD")) out.write(r.body());
            out.flush();
        } catch (IOException | RuntimeException e) {
            if (verbose) System.out.println("connection failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') buf.write(c);
        if (c == -1 && buf.size() == 0) return null;
        String s = buf.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 201, "Created", 206, "Partial Content",
        400, "Bad Request", 404, "Not Found", 405, "Method Not Allowed", 500, "Server Error");

    private Reply dispatch(String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        String path = target, query = "";
        if (path.regionMatches(true, 0, "http://", 0, 7)) { // absolute form, as sent through a proxy
            int p = path.indexOf('/', 7);
            path = p < 0 ? "/" : path.substring(p);
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        path = decode(path.replace("+", "%2B"));
        String page = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (page.endsWith(".asp")) {
            // A GET to a file that already holds "?…" gets "?v=…" appended, so "?" separates too.
            Map<String, String> f = new LinkedHashMap<>();
            parseForm(query.replace('?', '&'), f);
            if (!method.equals("GET") && !method.equals("HEAD")) parseForm(new String(body, StandardCharsets.UTF_8), f);
            f.remove("v");
            f.remove("u");
            return page(page, f);
        }
        if (method.equals("GET") || method.equals("HEAD")) {
            if (path.toLowerCase(Locale.ROOT).startsWith("/classes/")) return classFile(path.substring(9));
            return serveFile(path, headers.get("range"));
        }
        if (method.equals("PUT") || method.equals("POST")) {
            File file = fileFor(path);
            if (file == null || path.endsWith("/")) return text(400, "Bad path");
            boolean existed = file.exists();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            return text(existed ? 200 : 201, existed ? "OK" : "Created");
        }
        return text(405, "Method not allowed");
    }

    private static void parseForm(String s, Map<String, String> f) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            f.put(e < 0 ? pair : pair.substring(0, e), e < 0 ? "" : decode(pair.substring(e + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%': keep the raw text
        }
    }

    /** Field value by exact name, else ignoring case; "" if absent. */
    private static String field(Map<String, String> f, String name) {
        if (f.containsKey(name)) return f.get(name);
        for (Map.Entry<String, String> e : f.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return "";
    }

    // ---- pages --------------------------------------------------------------------------------

    private Reply page(String page, Map<String, String> f) throws IOException {
        switch (page) {
            case "ping.asp":
                return text(200, "ACK");
            case "version.asp":
                return text(200, load("server.properties").getProperty("version", "5.5").trim());
            case "getmessages.asp":
                return getMessages(f);
            case "report.asp": {
                StringBuilder line = new StringBuilder();
                f.forEach((k, v) -> line.append(line.length() > 0 ? "\t" : "").append(k).append('=')
                    .append(v.replaceAll("[\\r\\n\\t]+", " ")));
                append(new File(data, "reports.log"), line + "\n");
                return text(200, "OK");
            }
            case "getrules.asp":
                return markup("text/xml", rules(field(f, "ruleset").trim()));
            case "getauthenticationparameters.asp": {
                String id = field(f, "authid").trim();
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] c : credentials(id)) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("FieldName", c[0]);
                    row.put("DisplayName", c[3]);
                    row.put("FieldType", c[1]);
                    if (rows.isEmpty()) row.put("AuthURL", "Authenticate.asp?authid=" + id);
                    rows.add(row);
                }
                return markup("text/xml", rowset(rows));
            }
            case "authenticate.asp": {
                List<String[]> creds = credentials(field(f, "authid").trim());
                boolean ok = !creds.isEmpty() && creds.stream().allMatch(c -> c[2].equals(field(f, c[0])));
                return text(200, ok ? "OK" : "DENIED");
            }
            case "sendtransactionlog.asp":
                return upload(field(f, "p"), ".trl.log", field(f, "instrument") + "\n", true);
            case "sendprofile.asp":
                return upload(field(f, "P"), ".pf.xml", field(f, "profiles"), false);
            default:
                return text(404, "No such page");
        }
    }

    private Reply getMessages(Map<String, String> f) throws IOException {
        String p = field(f, "P").trim(), r = field(f, "R").trim();
        Properties products = load("products.properties");
        String versions = null;
        for (String key : products.stringPropertyNames()) if (key.equalsIgnoreCase(p)) versions = products.getProperty(key);
        if (versions == null) return text(200, "-1");
        if (Arrays.stream(versions.split(",")).noneMatch(v -> v.trim().equalsIgnoreCase(r))) return text(200, "-2");
        String lang = field(f, "L").trim(), inst = field(f, "I").trim();
        if (inst.isEmpty()) inst = "Default";

        List<Map<String, String>> rows = new ArrayList<>();
        File[] files = new File(data, "messages").listFiles((d, n) -> n.endsWith(".properties"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File file : files == null ? new File[0] : files) {
            Properties m = load("messages/" + file.getName());
            if (!m.getProperty("productid", "").trim().equalsIgnoreCase(p)
                || !m.getProperty("versionid", "").trim().equalsIgnoreCase(r)
                || !m.getProperty("language", lang).trim().equalsIgnoreCase(lang)
                || !m.getProperty("instance", inst).trim().equalsIgnoreCase(inst)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            for (String a : ROW_ATTRS) row.put(a, "");
            row.putAll(Map.of("ID", file.getName().replaceFirst("\\.properties$", ""), "Type", "1",
                "MediaType", "8", "UIType", "0", "AuthID", "0", "DownloadType", "0", "RuleSetID", "0", "downloadsize", "0"));
            for (String k : m.stringPropertyNames()) {
                if (!k.equals("language") && !k.equals("instance")) row.put(k, m.getProperty(k).trim());
            }
            for (String a : URL_ATTRS) row.put(a, absolute(row.get(a)));
            String url = row.get("DownloadURL");
            if (m.getProperty("downloadsize") == null && url.startsWith(base())) {
                File served = fileFor("/" + decode(url.substring(base().length()).replace("+", "%2B")));
                if (served != null && served.isFile()) row.put("downloadsize", "" + (served.length() + 1023) / 1024);
            }
            rows.add(row);
        }
        if (field(f, "xml").equalsIgnoreCase("YES")) return markup("text/xml", rowset(rows));

        // The WebUI page (no xml=YES): the same messages as HTML.
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Updates</title>"
            + "</head><body>\n<h1>Available messages</h1>\n");
        if (rows.isEmpty()) h.append("<p>No messages.</p>\n");
        for (Map<String, String> row : rows) {
            h.append("<div class=\"message\" id=\"msg-").append(esc(row.get("ID"))).append("\"><h2>")
                .append(esc(row.get("Title"))).append("</h2><p class=\"category\">").append(esc(row.get("cattitle")))
                .append("</p><p>").append(esc(row.get("Description"))).append("</p>");
            if (!row.get("DownloadURL").isEmpty()) {
                h.append("<p><a href=\"").append(esc(row.get("DownloadURL"))).append("\">Download</a></p>");
            }
            h.append("</div>\n");
        }
        return markup("text/html", h.append("</body></html>\n").toString());
    }

    private String rules(String set) throws IOException {
        TreeMap<Integer, TreeMap<Integer, String>> groups = new TreeMap<>();
        Properties rs = load("rulesets.properties");
        for (String key : rs.stringPropertyNames()) {
            String[] k = key.split("\\.");
            if (k.length == 3 && k[0].trim().equals(set)) {
                groups.computeIfAbsent(Integer.valueOf(k[1].trim()), g -> new TreeMap<>())
                    .put(Integer.valueOf(k[2].trim()), rs.getProperty(key).trim());
            }
        }
        if (groups.isEmpty()) return "<rules/>";
        StringBuilder x = new StringBuilder("<rules>");
        for (TreeMap<Integer, String> group : groups.values()) {
            x.append("<group>");
            for (String rule : group.values()) {
                String[] cc = rule.split("\\s+", 2);
                x.append("<rule class=\"").append(esc(cc[0].equals("type-error") ? cc[0] : absolute(cc[0]))).append("\" command=\"")
                    .append(esc(cc.length > 1 ? cc[1] : "")).append("\"/>");
            }
            x.append("</group>");
        }
        return x.append("</rules>").toString();
    }

    /** Credential fields of one AuthID: {FieldName, FieldType, value, DisplayName}, in key order. */
    private List<String[]> credentials(String authId) throws IOException {
        TreeMap<Integer, String[]> fields = new TreeMap<>();
        Properties auth = load("auth.properties");
        for (String key : auth.stringPropertyNames()) {
            String[] k = key.split("\\.");
            if (k.length == 2 && k[0].trim().equals(authId)) {
                String[] v = (auth.getProperty(key) + ",,,").split(",", 4);
                fields.put(Integer.valueOf(k[1].trim()), new String[] {v[0].trim(), v[1].trim(), v[2].trim(),
                    v[3].replaceAll(",+$", "").trim()});
            }
        }
        return new ArrayList<>(fields.values());
    }

    private Reply upload(String product, String suffix, String content, boolean append) throws IOException {
        if (product.trim().isEmpty()) return text(400, "No product");
        File file = new File(data, "uploads/" + product.trim().replaceAll("[^A-Za-z0-9{}._-]", "_") + suffix);
        if (append) {
            append(file, content);
        } else {
            synchronized (writeLock) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return text(200, "OK");
    }

    private static String rowset(List<Map<String, String>> rows) {
        StringBuilder x = new StringBuilder("<xml><rs:data>");
        for (Map<String, String> row : rows) {
            x.append("<z:row");
            row.forEach((k, v) -> x.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
            x.append("/>");
        }
        return x.append("</rs:data></xml>").toString();
    }

    // ---- files and classes --------------------------------------------------------------------

    private Reply serveFile(String path, String range) throws IOException {
        File file = fileFor(path);
        if (file == null || !file.isFile()) return text(404, "Not found: " + path);
        byte[] all = Files.readAllBytes(file.toPath());
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())));
        h.put("Accept-Ranges", "bytes");
        String type = URLConnection.guessContentTypeFromName(file.getName());
        type = type != null ? type : "application/octet-stream";
        if (range != null && range.trim().matches("bytes=\\d+-")) {
            int from = (int) Math.min(Long.parseLong(range.trim().substring(6, range.trim().length() - 1)), all.length);
            h.put("Content-Range", from < all.length ? "bytes " + from + "-" + (all.length - 1) + "/" + all.length
                : "bytes */" + all.length);
            return new Reply(206, type, Arrays.copyOfRange(all, from, all.length), h);
        }
        return new Reply(200, type, all, h);
    }

    /** The file under <data>/files for a request path (/x or /files/x), or null if it would leave it. */
    private File fileFor(String path) throws IOException {
        File root = new File(data, "files").getCanonicalFile();
        if (path.toLowerCase(Locale.ROOT).startsWith("/files/")) path = path.substring(6);
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }

    private Reply classFile(String name) throws IOException {
        boolean jar = name.endsWith(".jar");
        if (!jar && !name.endsWith(".class")) return text(404, "Not a class");
        name = name.substring(0, name.lastIndexOf('.'));
        ClassLoader cl = CatalogServer.class.getClassLoader();
        String res = name.replace('.', '/') + ".class";
        byte[] bytes = name.matches("[\\w.$]+") ? resource(cl, res) : null;
        if (bytes == null) return text(404, "No such class: " + name);
        Map<String, String> h = Map.of("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(startTime)));
        if (!jar) return new Reply(200, "application/java-vm", bytes, h);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (JarOutputStream jo = new JarOutputStream(buf)) {
            putEntry(jo, "META-INF/Callouts.properties", ("implementor=" + name + "\n").getBytes(StandardCharsets.UTF_8));
            putEntry(jo, res, bytes);
        }
        return new Reply(200, "application/java-archive", buf.toByteArray(), h);
    }

    private void putEntry(JarOutputStream jo, String name, byte[] bytes) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(startTime);
        jo.putNextEntry(e);
        jo.write(bytes);
        jo.closeEntry();
    }

    private static byte[] resource(ClassLoader cl, String name) throws IOException {
        try (InputStream in = cl.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private String absolute(String url) {
        if (url.isEmpty() || url.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) return url;
        return base() + (url.startsWith("/") ? url.substring(1) : url);
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(data, name);
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private void append(File file, String text) throws IOException {
        synchronized (writeLock) {
            file.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                w.write(text);
            }
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&#39;").replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }
}
