/*
 * A stand-in for the app's HTTP server: serves the calls the app makes (log in, doctors, messages,
 * meetings, file upload, photos) from a small data file, in memory, for local runs and tests.
 * JDK only. Run: java stubs/server/ServerStub.java [port] [data.tsv]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ServerStub {

    static final class Doctor {
        final String id, login, password, name, qualification;

        Doctor(String id, String login, String password, String name, String qualification) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.name = name;
            this.qualification = qualification;
        }
    }

    static final class Meeting {
        final String id, doctorId, hostName, patientId, joinUrl, duration, time;

        Meeting(String[] c) {
            id = c[1];
            doctorId = c[2];
            hostName = c[3];
            patientId = c[4];
            joinUrl = c[5];
            duration = c[6];
            time = c[7];
        }
    }

    static final class Message {
        final int id;
        final String from, to, text;
        final long date = System.currentTimeMillis() / 1000;
        boolean unread = true;

        Message(int id, String from, String to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }

        boolean between(String a, String b) {
            return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
        }
    }

    /** Already-written JSON (an array) to put as is into {@link #obj}. */
    static final class Raw {
        final String json;

        Raw(String json) {
            this.json = json;
        }

        @Override
        public String toString() {
            return json;
        }
    }

    private static final List<String> CALLS = Arrays.asList("sign_out.php", "get_doctors_list.php",
            "send_message.php", "get_inbox_list.php", "get_inbox_message.php", "get_inbox_meetings_count.php",
            "get_meetings_list.php");
    private static final String LOGGED_OUT = refused("ALREADY LOGGED OUT");
    private static final String NO_DATA = refused("NO DATA FOUND");

    private final Map<String, Doctor> doctors = new LinkedHashMap<>();
    private final List<Meeting> meetings = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>(); // token -> doctor id
    private final List<Message> messages = new ArrayList<>();
    private final Path photoDir, uploadDir;
    private final HttpServer http;

    private ServerStub(int port, Path dataFile, Path uploadDir) throws IOException {
        for (String line : Files.readAllLines(dataFile, UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            if (c[0].equals("doctor") && c.length >= 5) {
                String qualification = c.length > 5 && !c[5].isEmpty() ? c[5] : null;
                doctors.put(c[1], new Doctor(c[1], c[2], c[3], c[4], qualification));
            } else if (c[0].equals("meeting") && c.length >= 8) {
                meetings.add(new Meeting(c));
            } else {
                throw new IOException("Bad line in " + dataFile + ": " + line);
            }
        }
        this.photoDir = dataFile.toAbsolutePath().getParent().resolve("photos");
        this.uploadDir = uploadDir;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static ServerStub start(int port, Path dataFile, Path uploadDir) throws IOException {
        ServerStub server = new ServerStub(port, dataFile, uploadDir);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        try {
            int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
            Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.tsv");
            Path uploads = Files.createTempDirectory("server-stub-uploads");
            ServerStub server = start(port, data, uploads);
            System.out.println("Server stand-in listening on " + server.url() + ", uploads in " + uploads);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/photos/[A-Za-z0-9_-]+\\.png")) {
                Path photo = photoDir.resolve(path.substring("/photos/".length()));
                if (Files.isRegularFile(photo)) {
                    send(ex, "image/png", Files.readAllBytes(photo));
                    return;
                }
            }
            String json = call(path.substring(1), ex, readAll(ex.getRequestBody()));
            if (json == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                send(ex, "application/json; charset=utf-8", json.getBytes(UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** Answers one call, or null if there is no such call. */
    private String call(String name, HttpExchange ex, byte[] body) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + port();
        if (name.equals("send_file.php")) return sendFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
        Map<String, String> f = parseForm(new String(body, UTF_8));
        if (name.equals("login.php")) return login(f, host);
        if (!CALLS.contains(name)) return null;
        Doctor me = doctors.get(sessions.get(f.get("session_id")));
        if (me == null) return LOGGED_OUT;
        switch (name) {
            case "sign_out.php":
                sessions.remove(f.get("session_id"));
                return obj("code", "100", "status", "LOGGED OUT");
            case "get_doctors_list.php":
                return doctorsList(host);
            case "send_message.php":
                return sendMessage(me, f);
            case "get_inbox_list.php":
                return inboxList(me, host);
            case "get_inbox_message.php":
                return inboxMessages(me, f.get("from_id"));
            case "get_inbox_meetings_count.php":
                return obj("code", "100", "meetingCount", String.valueOf(myMeetings(me).size()),
                        "unreadMessageCount", String.valueOf(unread(null, me.id)));
            default: // get_meetings_list.php
                List<String> items = new ArrayList<>();
                for (Meeting m : myMeetings(me)) {
                    items.add(obj("meetingId", m.id, "hostName", m.hostName, "patient_id", m.patientId,
                            "doctorUrl", m.joinUrl, "duration", m.duration, "scheduledTime", m.time));
                }
                return list("meetingList", items);
        }
    }

    // ---- Calls ----

    private String login(Map<String, String> f, String host) {
        String user = f.get("username"), password = f.get("password");
        for (Doctor d : doctors.values()) {
            if (d.login.equals(user) && d.password.equals(password) && !password.isEmpty()) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, d.id);
                return obj("code", "100", "status", "LOGGED IN", "sessionId", token, "doctorId", d.id,
                        "doctorName", d.name, "photo", photoUrl(host, d.id));
            }
        }
        return refused("INVALID LOG-IN NAME OR PASSWORD");
    }

    private String doctorsList(String host) {
        List<String> items = new ArrayList<>();
        for (Doctor d : doctors.values()) {
            items.add(obj("id", d.id, "name", d.name, "photo", photoUrl(host, d.id), "qualification", d.qualification));
        }
        return list("doctorList", items);
    }

    private String sendMessage(Doctor me, Map<String, String> f) {
        String text = f.get("message");
        if (text == null || text.trim().isEmpty()) return refused("EMPTY MESSAGE");
        Doctor to = doctors.get(f.get("to_id"));
        if (to == null) return refused("UNKNOWN ADDRESSEE");
        messages.add(new Message(messages.size() + 1, me.id, to.id, text.replaceAll("\r\n|\r|\n", "@~~~~@")));
        return obj("code", "100", "status", "MESSAGE SENT");
    }

    private String inboxList(Doctor me, String host) {
        Map<String, Message> last = new HashMap<>(); // other doctor's id -> last message with them
        for (Message m : messages) {
            if (m.from.equals(me.id)) last.put(m.to, m);
            else if (m.to.equals(me.id)) last.put(m.from, m);
        }
        List<Map.Entry<String, Message>> conversations = new ArrayList<>(last.entrySet());
        conversations.sort((a, b) -> b.getValue().id - a.getValue().id); // newest first
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, Message> c : conversations) {
            String other = c.getKey();
            items.add(obj("from", doctors.get(other).name, "from id", other, "message", c.getValue().text,
                    "photo", photoUrl(host, other), "date", c.getValue().date,
                    "unread", String.valueOf(unread(other, me.id))));
        }
        return list("doctorList", items);
    }

    private String inboxMessages(Doctor me, String fromId) {
        Doctor other = doctors.get(fromId);
        if (other == null) return NO_DATA;
        List<String> items = new ArrayList<>();
        for (Message m : messages) {
            if (!m.between(me.id, other.id)) continue;
            items.add(obj("messageId", String.valueOf(m.id), "To", doctors.get(m.to).name,
                    "From", doctors.get(m.from).name, "message", m.text, "Date", m.date));
        }
        for (Message m : messages) {
            if (m.from.equals(other.id) && m.to.equals(me.id)) m.unread = false;
        }
        return list("messageList", items);
    }

    private String sendFile(String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (boundary.find()) {
            // Each part: CRLF--boundary [padding] CRLF headers CRLF CRLF content; the last delimiter ends in "--".
            byte[] delim = ("\r\n--" + boundary.group(1)).getBytes(ISO_8859_1);
            byte[] b = concat("\r\n".getBytes(ISO_8859_1), body); // so the first delimiter looks like the others
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
                int lineEnd = indexOf(b, CRLF, start);
                int end = lineEnd < 0 ? -1 : indexOf(b, delim, lineEnd);
                if (end < 0) break;
                int headEnd = indexOf(b, CRLF_CRLF, lineEnd);
                if (headEnd >= 0 && headEnd < end) {
                    String headers = new String(b, lineEnd + 2, headEnd - lineEnd - 2, UTF_8);
                    String name = param(headers, "name"), filename = param(headers, "filename");
                    byte[] content = Arrays.copyOfRange(b, headEnd + 4, end);
                    if (filename != null) {
                        if ("fileName".equals(name)) {
                            fileName = filename;
                            file = content;
                        }
                    } else if (name != null) {
                        fields.put(name, new String(content, UTF_8));
                    }
                }
                pos = end;
            }
        }
        if (!sessions.containsKey(fields.get("session_id"))) return LOGGED_OUT;
        String base = fileName == null ? "" : fileName.substring(
                Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        if (file == null || file.length == 0 || base.isEmpty()) return refused("NO FILE");
        String patient = fields.get("patient_id");
        Path dir = uploadDir.resolve(patient == null ? "" : patient);
        Files.createDirectories(dir);
        Files.write(dir.resolve(base), file);
        return obj("code", "100", "status", "FILE UPLOADED");
    }

    // ---- Helpers ----

    private List<Meeting> myMeetings(Doctor me) {
        List<Meeting> mine = new ArrayList<>();
        for (Meeting m : meetings) {
            if (m.doctorId.equals(me.id)) mine.add(m);
        }
        return mine;
    }

    /** Unread messages to {@code to}, from {@code from} (or from anyone if null). */
    private int unread(String from, String to) {
        int n = 0;
        for (Message m : messages) {
            if (m.unread && m.to.equals(to) && (from == null || m.from.equals(from))) n++;
        }
        return n;
    }

    private static String photoUrl(String host, String doctorId) {
        return "http://" + host + "/photos/" + doctorId + ".png";
    }

    private static String refused(String status) {
        return obj("code", "200", "status", status);
    }

    private static String list(String key, List<String> items) {
        return items.isEmpty() ? NO_DATA : obj("code", "100", key, new Raw("[" + String.join(",", items) + "]"));
    }

    /** A JSON object from key/value pairs: strings are quoted, null is null, the rest (numbers, Raw) written as is. */
    static String obj(Object... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) sb.append(',');
            quote(sb, (String) keysAndValues[i]).append(':');
            Object value = keysAndValues[i + 1];
            if (value instanceof String) quote(sb, (String) value);
            else sb.append(value);
        }
        return sb.append('}').toString();
    }

    static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.append('"');
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /** The quoted value of {@code key="..."} in multipart part headers, or null. */
    private static String param(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] CRLF_CRLF = {'\r', '\n', '\r', '\n'};

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
