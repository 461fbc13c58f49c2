/*
 * Part of the stand-in for the conference server the melmeRix client connects to, which is not
 * part of this project (see ConferenceServer): the replacement's HTTP side.
 */
package melmerix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * The HTTP side the client fetches, on loopback: home and help pages, the cached presentation list
 * (?op=cachedpres), the text log (POST op=blog), uploads with the conversion polling UploadThread
 * does (checkppt2), and the stored files under /store/.
 */
final class Http {
    final ConferenceServer server;
    final Path folder;
    private final HttpServer http;
    /** Conversion jobs: the reply a poll gets (2 queued, 3 converting, the manifest when done, else an error). */
    private final Map<Integer, String> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger lastStore = new AtomicInteger();
    private final ExecutorService converter = Executors.newSingleThreadExecutor();

    Http(ConferenceServer server, InetSocketAddress address) throws IOException {
        this.server = server;
        folder = Files.createTempDirectory("melmerix-server");
        http = HttpServer.create(address, 16);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    void start() {
        http.start();
    }

    void stop() {
        http.stop(0);
        converter.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String what;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                // the browser posts the body the client packed; drop its zero terminator
                params.putAll(form(new String(body, StandardCharsets.ISO_8859_1).replace("\0", "")));
            }
            String op = path.equals("/") ? params.getOrDefault("op", "") : "";
            if (op.equals("cachedpres")) {
                what = cachedPresentations(ex, params);
            } else if (op.equals("blog")) {
                what = textLog(ex, params);
            } else if (op.equals("upload")) {
                what = upload(ex, params, type, body);
            } else if (op.equals("checkppt2")) {
                String state = jobs.get(Integer.parseInt(params.getOrDefault("id", "0")));
                what = reply(ex, 200, "text/plain; charset=utf-8", state == null ? "error: unknown conversion" : state);
            } else if (path.startsWith("/home/") || path.startsWith("/help/")) {
                what = page(ex, path.substring(1, 5), path.substring(6));
            } else if (path.startsWith("/store/")) {
                what = file(ex, path.substring(7));
            } else {
                what = reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException ex2) {
            what = reply(ex, 400, "text/plain", "error: " + ex2);
        }
        ConferenceServer.log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + what);
    }

    /** Groups of four CRLF lines: URL-encoded title, then the manifest's three lines; at most 4096 bytes. */
    private String cachedPresentations(HttpExchange ex, Map<String, String> params) throws IOException {
        Session s = server.client(params.getOrDefault("client", ""));
        if (s == null) {
            return reply(ex, 200, "text/plain", "");
        }
        List<String[]> list = s.room.presentations();
        Collections.reverse(list);
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (String[] p : list) {
            String entry = URLEncoder.encode(p[0], StandardCharsets.UTF_8) + "\r\n" + p[1] + "\r\n";
            if (text.length() + entry.length() > 4096) {
                break;
            }
            text.append(entry);
            count++;
        }
        reply(ex, 200, "text/plain; charset=utf-8", text.toString());
        return count + " presentations for " + s;
    }

    /** The room's public chat in the client's time zone; search, match case, or clear (d=1, admins only). */
    private String textLog(HttpExchange ex, Map<String, String> params) throws IOException {
        Session s = server.client(params.getOrDefault("client", ""));
        if (s == null) {
            return reply(ex, 403, "text/html", html("Text log", "<p>Unknown client.</p>"));
        }
        String room = Long.toHexString(s.room.number);
        if ("1".equals(params.get("d"))) {
            boolean cleared = s.room.clearLog(s);
            reply(ex, 200, "text/html; charset=utf-8", html("Text log of room " + room,
                    cleared ? "<p>The text log was cleared.</p>" : "<p>Only an administrator may clear the text log.</p>"));
            return cleared ? "text log cleared by " + s : "clear refused for " + s;
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        long bias = Long.parseLong(params.getOrDefault("bias", "0")) * 60000L;
        String search = params.get("search");
        boolean matchCase = "1".equals(params.get("match"));
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (Object[] line : s.room.log()) {
            String name = (String) line[1];
            String text = (String) line[2];
            if (search != null && !search.isEmpty() && !(matchCase ? text.contains(search)
                    : text.toLowerCase().contains(search.toLowerCase()))) {
                continue;
            }
            rows.append("<tr><td>").append(time.format(new Date((Long) line[0] - bias))).append("</td><td><b>")
                .append(escape(name)).append("</b></td><td>").append(escape(text)).append("</td></tr>\n");
            count++;
        }
        String heading = search == null || search.isEmpty() ? "" : "<p>Entries containing \"" + escape(search) + "\""
                + (matchCase ? " (match case)" : "") + "</p>";
        reply(ex, 200, "text/html; charset=utf-8", html("Text log of room " + room, heading
                + (count == 0 ? "<p>No entries.</p>" : "<table cellpadding=\"3\">\n" + rows + "</table>")));
        return count + " log entries for " + s;
    }

    /** The home and help pages of a room. */
    private String page(HttpExchange ex, String kind, String hex) throws IOException {
        hex = Long.toHexString(Long.parseUnsignedLong(hex, 16));
        String title = "Room " + hex;
        String body;
        if (kind.equals("home")) {
            body = "<p>Welcome to conference room " + escape(hex) + ".</p>"
                    + "<p>Shared pages, presentations and the text log open in this browser tab.</p>";
        } else {
            title = "Help for room " + hex;
            body = "<ul><li>Talk: hold the talk key or latch the microphone button; the first in the queue gets the"
                    + " microphone.</li><li>Chat: type below the conversation; pick a recipient for a private"
                    + " message.</li><li>Whiteboard: draw with the tools when the moderator allows it; undo and"
                    + " redo work for everyone.</li><li>Presentations: open one from the whiteboard or the browser"
                    + " toolbar; it is converted into slide pages.</li><li>Moderators: the Moderator menu locks the"
                    + " room, mutes, hands out the microphone and whiteboard rights.</li></ul>";
        }
        reply(ex, 200, "text/html; charset=utf-8", html(title, body));
        return kind + " page of room " + hex;
    }

    private String file(HttpExchange ex, String name) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            return reply(ex, 404, "text/plain", "not found");
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".htm") ? "text/html; charset=utf-8" : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : lower.endsWith(".gif") ? "image/gif"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
        return "served " + Files.size(file) + " bytes";
    }

    // ---- uploads

    /**
     * A multipart POST from MultipartUploader (fields client, mode, theFile). An image (mode 0) is
     * stored and its URL is the reply. A presentation (mode 1) is converted in the background; the
     * reply is the checkppt2 URL UploadThread polls until it gets the manifest.
     */
    private String upload(HttpExchange ex, Map<String, String> params, String type, byte[] body) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        params.putAll(multipart(type, body, files));
        if (files.isEmpty()) {
            return reply(ex, 400, "text/plain", "error: no file");
        }
        String name = files.keySet().iterator().next();
        byte[] data = files.get(name);
        Session s = server.client(params.getOrDefault("client", ""));
        int store = lastStore.incrementAndGet();
        Path dir = Files.createDirectories(folder.resolve(Integer.toString(store)));
        if (!"1".equals(params.get("mode"))) {
            if (image(data) == null) {
                return reply(ex, 415, "text/plain", "error: not an image");
            }
            String file = name.replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(dir.resolve(file), data);
            String url = server.base + "store/" + store + "/" + file;
            reply(ex, 200, "text/plain; charset=utf-8", url);
            return "image " + name + " (" + data.length + " bytes) stored as " + url;
        }
        jobs.put(store, "2 queued");
        converter.execute(() -> convert(store, dir, name, data, s == null ? null : s.room));
        String poll = server.base + "?op=checkppt2&id=" + store;
        reply(ex, 200, "text/plain; charset=utf-8", poll);
        return "presentation " + name + " (" + data.length + " bytes) queued, poll " + poll;
    }

    /**
     * Pages from one image, or from the slides of a .pptx/.ppsx or .odp file (Slides): x<n>.png
     * plus a slide page x<n>.htm showing it. Other formats (.ppt, .pps, .pdf) fail.
     */
    private void convert(int store, Path dir, String name, byte[] data, Room room) {
        jobs.put(store, "3 converting");
        int count = 0;
        try {
            List<BufferedImage> pages;
            Map<String, byte[]> zip = unzip(data);
            if (image(data) != null) {
                pages = List.of(image(data));
            } else if (zip.containsKey("ppt/presentation.xml")) {
                pages = Slides.pptx(zip);
            } else if (zip.containsKey("content.xml")) {
                pages = Slides.odp(zip);
            } else {
                throw new IOException("cannot convert this format, only images, .pptx/.ppsx and .odp");
            }
            for (BufferedImage page : pages) {
                count++;
                ImageIO.write(page, "png", dir.resolve("x" + count + ".png").toFile());
                Files.write(dir.resolve("x" + count + ".htm"), html(name + " - " + count, "<div style=\"text-align:center\">"
                        + "<img src=\"x" + count + ".png\" width=\"" + page.getWidth() + "\" height=\"" + page.getHeight()
                        + "\"></div>").getBytes(StandardCharsets.UTF_8));
            }
            if (count == 0) {
                throw new IOException("no slides");
            }
        } catch (Exception ex) {
            jobs.put(store, "error: " + ex.getMessage());
            ConferenceServer.log("convert " + name + ": failed, " + ex);
            return;
        }
        String manifest = server.base + "store/" + store + "/x1.htm\r\n" + count + "\r\n" + "p".repeat(count);
        if (room != null) {
            room.addPresentation(name + "\t" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), manifest);
        }
        jobs.put(store, manifest);
        ConferenceServer.log("convert " + name + ": " + count + " pages in store/" + store);
    }

    /** The entries of a zip archive; empty if the data is none. */
    private static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (!e.isDirectory()) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static BufferedImage image(byte[] data) {
        try {
            return data.length < 2 ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException ex) {
            return null;
        }
    }

    /** Splits a multipart/form-data body: text fields are returned, file parts go to files by their (URL-decoded) name. */
    private static Map<String, String> multipart(String type, byte[] body, Map<String, byte[]> files) {
        Map<String, String> fields = new HashMap<>();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headers);
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            String head = new String(body, headers, blank - headers, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, blank + 4, Math.max(blank + 4, next - 2));
            String name = attribute(head, "name");
            String file = attribute(head, "filename");
            if (file != null) {
                files.put(URLDecoder.decode(file, StandardCharsets.UTF_8), content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return fields;
    }

    private static String attribute(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        at += key.length() + 4;
        return head.substring(at, head.indexOf('"', at));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- helpers

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + "<h2>" + escape(title) + "</h2>" + body + "</body></html>";
    }

    /** HTML-escaped and plain ASCII: the client reads text log pages in the platform charset. */
    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        s.codePoints().forEach(c -> out.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;"
                : c == '"' ? "&quot;" : c > 126 ? "&#" + c + ";" : String.valueOf((char) c)));
        return out.toString();
    }

    private static String reply(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
        return status + " " + (text.length() > 60 ? text.substring(0, 60) + "..." : text).replace("\r\n", " | ");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
