// Stand-in relay server for development only: it is not the real relay service. It speaks the
// JSON-line commands RelayLinkProvider uses and pipes the bytes of an accepted dial.
// Run: java stubs/relay/Relay.java <port>   (port 0 picks a free one; binds all interfaces)

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Relay {
    /** How long a dial waits for the target's accept, and a channel for its partner. */
    static final long WAIT_SECONDS = 25;

    /** deviceId -> output stream of its control connection. */
    static final Map<String, OutputStream> controls = new ConcurrentHashMap<>();
    /** token -> dial waiting for the target's accept. */
    static final Map<String, CompletableFuture<Socket>> pending = new ConcurrentHashMap<>();
    /** Tokens whose dial was accepted and is still piped: channels may join them. */
    static final Map<String, Boolean> accepted = new ConcurrentHashMap<>();
    /** token -> first channel connection waiting for the second. */
    static final Map<String, Socket> waitingChannels = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        log("listening on port " + server.getLocalPort());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void serve(Socket s) {
        try {
            String line = readLine(s.getInputStream());
            if (line == null) { s.close(); return; }
            switch (field(line, "cmd")) {
                case "register" -> control(s, field(line, "deviceId"));
                case "dial" -> dial(s, field(line, "deviceId"), field(line, "from"), field(line, "auth"));
                case "accept" -> accept(s, field(line, "token"));
                case "channel" -> channel(s, field(line, "token"));
                default -> refuse(s, "unknown command");
            }
        } catch (IOException e) {
            close(s);
        }
    }

    static void control(Socket s, String deviceId) throws IOException {
        OutputStream out = s.getOutputStream();
        if (deviceId.isEmpty()) { refuse(s, "missing deviceId"); return; }
        OutputStream old = controls.put(deviceId, out);
        if (old != null) synchronized (old) { old.close(); }
        log("register " + deviceId);
        send(out, "cmd", "registered");
        try {
            String line;
            while ((line = readLine(s.getInputStream())) != null) {
                if (field(line, "cmd").equals("ping")) send(out, "cmd", "pong");
            }
        } finally {
            if (controls.remove(deviceId, out)) log("unregister " + deviceId);
            close(s);
        }
    }

    static void dial(Socket dialer, String deviceId, String from, String auth) throws IOException {
        OutputStream target = controls.get(deviceId);
        if (target == null) {
            log("dial " + from + " -> " + deviceId + ": offline");
            refuse(dialer, "offline");
            return;
        }
        String token = UUID.randomUUID().toString();
        CompletableFuture<Socket> acceptor = new CompletableFuture<>();
        pending.put(token, acceptor);
        log("dial " + from + " -> " + deviceId + ": incoming " + token);
        try {
            send(target, "cmd", "incoming", "token", token, "from", from, "auth", auth);
        } catch (IOException e) {
            pending.remove(token);
            refuse(dialer, "offline");
            return;
        }
        Socket other;
        try {
            other = acceptor.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception timeout) {
            if (pending.remove(token, acceptor)) {
                log("dial " + token + ": not accepted in time");
                refuse(dialer, "timeout");
                return;
            }
            other = acceptor.join(); // accepted just as the wait ended
        }
        accepted.put(token, true);
        pipe(token, dialer, other);
        accepted.remove(token);
        Socket waiting = waitingChannels.remove(token);
        if (waiting != null) close(waiting);
    }

    static void accept(Socket s, String token) throws IOException {
        CompletableFuture<Socket> dial = pending.remove(token);
        if (dial == null) {
            log("accept " + token + ": unknown or expired token");
            refuse(s, "unknown or expired token");
            return;
        }
        log("accept " + token);
        dial.complete(s);
    }

    /** Two channel connections for the same accepted token are paired with each other. */
    static void channel(Socket s, String token) throws IOException {
        Socket partner;
        synchronized (waitingChannels) {
            if (!accepted.containsKey(token)) {
                log("channel " + token + ": unknown token");
                refuse(s, "unknown token");
                return;
            }
            partner = waitingChannels.remove(token);
            if (partner == null) {
                waitingChannels.put(token, s);
                log("channel " + token + ": waiting");
                return;
            }
        }
        pipe(token + " channel", partner, s);
    }

    /** Replies ok to both ends, then copies bytes both ways until either side closes. */
    static void pipe(String name, Socket a, Socket b) {
        try {
            send(a.getOutputStream(), "cmd", "ok");
            send(b.getOutputStream(), "cmd", "ok");
        } catch (IOException e) {
            close(a);
            close(b);
            return;
        }
        log("pipe " + name + " open");
        Thread t = new Thread(() -> copy(b, a));
        t.start();
        copy(a, b);
        try { t.join(); } catch (InterruptedException ignored) { }
        log("pipe " + name + " closed");
    }

    static void copy(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    static void refuse(Socket s, String reason) throws IOException {
        send(s.getOutputStream(), "cmd", "error", "reason", reason);
        close(s);
    }

    /** Writes one JSON object of string fields (key, value, key, value ...) as a line. */
    static void send(OutputStream out, String... kv) throws IOException {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        byte[] bytes = sb.append("}\n").toString().getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Reads one line byte by byte, so nothing after it is taken off the stream. */
    static String readLine(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            if (line.size() > 4096) throw new IOException("line too long");
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static final Pattern STRING_FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** The string value of a top-level field of a flat JSON object, "" when absent. */
    static String field(String json, String key) {
        Matcher m = STRING_FIELD.matcher(json);
        while (m.find()) {
            if (unescape(m.group(1)).equals(key)) return unescape(m.group(2));
        }
        return "";
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { sb.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> sb.append(e); // \" \\ \/
            }
        }
        return sb.toString();
    }

    static void close(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }
}
