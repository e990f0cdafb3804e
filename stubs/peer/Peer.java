// Stand-in for a desktop peer (not the real desktop program): links to the app on the LAN or through the relay stand-in.
//
// Run from source (JDK 17, no jars):  java stubs/peer/Peer.java [options]
//   --state DIR          state folder: deviceId, key.p12 (made with keytool), trusted/<deviceId>.der (default: peer-state)
//   --name NAME          device name (default: Stand-in peer)
//   --announce HOST:PORT where to send the UDP identity (default: 127.0.0.1:1716); --no-announce sends none
//   --pair               request pairing on each link to an unpaired device
//   --accept-pair        accept pairing requests from the app automatically
//   --hdsp FILE          on kdeconnect.remotedisplay ready, stream the datagrams of FILE (each: 2-byte big-endian length, bytes)
//   --stream-host HOST   stream to HOST instead of the first announced address
//   --relay HOST:PORT    register with the relay; answer dials from paired devices
//   --dial DEVICEID      with --relay: dial this paired device through the relay
// Every packet received is printed as one line to stdout; status lines go to stderr. Each JSON line on stdin
// ({"type":...,"body":{...}}) is sent to every linked device.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class Peer {
    static final String PASS = "peerpass";
    static final List<String> INCOMING = List.of("kdeconnect.remotedisplay", "kdeconnect.remotedisplay.input",
            "kdeconnect.hotspot", "kdeconnect.hotspot.request");
    static final List<String> OUTGOING = List.of("kdeconnect.remotedisplay", "kdeconnect.remotedisplay.request",
            "kdeconnect.hotspot", "kdeconnect.hotspot.request");

    static Path state = Paths.get("peer-state");
    static String name = "Stand-in peer", announceTarget = "127.0.0.1:1716", hdsp, streamHost, relay, dialId, myId;
    static boolean announce = true, requestPair, acceptPair;
    static SSLContext ssl;
    static X509Certificate myCert;
    static int tcpPort;
    static final Map<String, Link> links = new ConcurrentHashMap<>();
    static final Set<String> requestedByUs = ConcurrentHashMap.newKeySet(), requestedByPeer = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--state": state = Paths.get(args[++i]); break;
                case "--name": name = args[++i]; break;
                case "--announce": announceTarget = args[++i]; break;
                case "--no-announce": announce = false; break;
                case "--pair": requestPair = true; break;
                case "--accept-pair": acceptPair = true; break;
                case "--hdsp": hdsp = args[++i]; break;
                case "--stream-host": streamHost = args[++i]; break;
                case "--relay": relay = args[++i]; break;
                case "--dial": dialId = args[++i]; break;
                default:
                    System.err.println("Unknown option " + args[i] + " (see the top of Peer.java)");
                    System.exit(2);
            }
        }
        setUpState();
        // Port 0 binds any free port. A KDE Connect desktop instead listens on the first free TCP
        // port from 1716 to 1764.
        ServerSocket server = new ServerSocket(0);
        tcpPort = server.getLocalPort();
        status("deviceId " + myId + ", TCP port " + tcpPort);
        daemon(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    daemon(() -> handshake(s, false, false, null));
                } catch (IOException e) {
                    status("TCP server stopped: " + e.getMessage());
                    return;
                }
            }
        });
        if (announce) daemon(Peer::announceLoop);
        if (relay != null) daemon(Peer::relayLoop);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) sendFromStdin(line);
        }
        Thread.currentThread().join(); // keep running after the end of the input
    }

    static void status(String s) {
        System.err.println("peer: " + s);
        System.err.flush();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    // ---- state: id, key, paired certificates ----

    static void setUpState() throws Exception {
        Files.createDirectories(state.resolve("trusted"));
        Path idFile = state.resolve("deviceId");
        if (!Files.exists(idFile)) Files.writeString(idFile, UUID.randomUUID().toString().replace('-', '_'));
        myId = Files.readString(idFile).trim();
        Path keyStore = state.resolve("key.p12");
        if (!Files.exists(keyStore)) {
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + myId,
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                    "-storepass", PASS, "-keypass", PASS, "-noprompt")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed with exit code " + p.exitValue());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { store.load(in, PASS.toCharArray()); }
        myCert = (X509Certificate) store.getCertificate("peer");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        // Any certificate passes TLS; trust comes from pairing (checked after the handshake).
        TrustManager trustAll = new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public void checkClientTrusted(X509Certificate[] c, String a, Socket s) { }
            public void checkServerTrusted(X509Certificate[] c, String a, Socket s) { }
            public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) { }
            public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{trustAll}, null);
    }

    static Path trustedFile(String id) {
        return state.resolve("trusted").resolve(id + ".der");
    }

    static X509Certificate storedCert(String id) throws Exception {
        Path f = trustedFile(id);
        if (!Files.exists(f)) return null;
        try (InputStream in = Files.newInputStream(f)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static void setPaired(Link link) throws Exception {
        Files.write(trustedFile(link.id), link.cert.getEncoded());
        requestedByUs.remove(link.id);
        requestedByPeer.remove(link.id);
        status("paired with " + link.id);
    }

    static void setUnpaired(String id) throws IOException {
        Files.deleteIfExists(trustedFile(id));
        requestedByUs.remove(id);
        requestedByPeer.remove(id);
        status("not paired with " + id);
    }

    /** Hex SHA-256 over both certificates' DER, the lower deviceId's first (as the app computes it). */
    static String pairAuth(String peerId) throws Exception {
        X509Certificate theirs = storedCert(peerId);
        if (theirs == null) return null;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        if (myId.compareTo(peerId) < 0) { md.update(myCert.getEncoded()); md.update(theirs.getEncoded()); }
        else { md.update(theirs.getEncoded()); md.update(myCert.getEncoded()); }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- packets ----

    static String packet(String type, Map<String, Object> body) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", System.currentTimeMillis());
        p.put("type", type);
        p.put("body", body);
        return Json.write(p) + "\n";
    }

    static String identity() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", myId);
        body.put("deviceName", name);
        body.put("deviceType", "desktop");
        // The identity claims protocol version 8, but handshake never sends a second identity
        // packet inside the TLS session. KDE Connect peers at that version exchange identities
        // again once TLS is up.
        body.put("protocolVersion", 8);
        body.put("incomingCapabilities", INCOMING);
        body.put("outgoingCapabilities", OUTGOING);
        body.put("tcpPort", tcpPort);
        return packet("kdeconnect.identity", body);
    }

    static String pairPacket(boolean pair) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("pair", pair);
        return packet("kdeconnect.pair", body);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) o;
    }

    static Map<String, Object> body(Map<String, Object> p) {
        return p.get("body") instanceof Map ? map(p.get("body")) : new LinkedHashMap<>();
    }

    static void sendFromStdin(String line) {
        try {
            Map<String, Object> p = map(Json.parse(line));
            String type = String.valueOf(p.get("type"));
            Map<String, Object> body = body(p);
            if (links.isEmpty()) status("no link to send " + type + " to");
            for (Link link : links.values()) {
                if (type.equals("kdeconnect.pair")) {
                    if (!Boolean.TRUE.equals(body.get("pair"))) setUnpaired(link.id);
                    else if (requestedByPeer.contains(link.id)) setPaired(link);
                    else requestedByUs.add(link.id);
                }
                link.send(packet(type, body));
            }
        } catch (Exception e) {
            status("cannot send: " + e.getMessage());
        }
    }

    static void received(Link link, Map<String, Object> p) throws Exception {
        String type = String.valueOf(p.get("type"));
        Map<String, Object> body = body(p);
        if (type.equals("kdeconnect.pair")) {
            if (!Boolean.TRUE.equals(body.get("pair"))) {
                setUnpaired(link.id);
            } else if (requestedByUs.contains(link.id)) {
                setPaired(link);
            } else if (acceptPair || storedCert(link.id) != null) {
                setPaired(link);
                link.send(pairPacket(true));
            } else {
                // A pending request stays in requestedByPeer until a pair or unpair packet settles
                // it. KDE Connect drops an unanswered pairing request after 30 seconds.
                requestedByPeer.add(link.id);
                status("pair request from " + link.id + "; send {\"type\":\"kdeconnect.pair\",\"body\":{\"pair\":true}} to accept");
            }
        } else if (type.equals("kdeconnect.remotedisplay") && Boolean.TRUE.equals(body.get("ready")) && hdsp != null) {
            Object transport = body.get("transport"), addresses = body.get("addresses"), port = body.get("port");
            if (transport != null && !"udp".equals(transport)) return;
            String host = streamHost;
            if (host == null && addresses instanceof List && !((List<?>) addresses).isEmpty()) host = String.valueOf(((List<?>) addresses).get(0));
            if (host == null || !(port instanceof Number)) {
                status("no endpoint to stream to");
                return;
            }
            String to = host;
            daemon(() -> stream(to, ((Number) port).intValue()));
        }
    }

    static void stream(String host, int port) {
        int n = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(hdsp)));
             DatagramSocket out = new DatagramSocket()) {
            InetAddress to = InetAddress.getByName(host);
            while (true) {
                int length;
                try { length = in.readUnsignedShort(); } catch (EOFException e) { break; }
                byte[] datagram = new byte[length];
                in.readFully(datagram);
                out.send(new DatagramPacket(datagram, length, to, port));
                n++;
                Thread.sleep(1); // do not overrun the receiver's socket buffer
            }
            status("streamed " + n + " datagrams to " + host + ":" + port);
        } catch (Exception e) {
            status("stream to " + host + ":" + port + " failed after " + n + " datagrams: " + e);
        }
    }

    // ---- links ----

    static final class Link {
        final SSLSocket socket;
        final String id, name;
        final X509Certificate cert;
        final boolean relayed;
        final OutputStream out;

        Link(SSLSocket socket, String id, String name, X509Certificate cert, boolean relayed) throws IOException {
            this.socket = socket; this.id = id; this.name = name; this.cert = cert; this.relayed = relayed;
            this.out = socket.getOutputStream();
        }

        void send(String line) throws IOException {
            synchronized (out) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }

        void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isBlank()) continue;
                    synchronized (System.out) {
                        System.out.println(line);
                        System.out.flush();
                    }
                    try { received(this, map(Json.parse(line))); } catch (Exception e) { status("bad packet: " + e.getMessage()); }
                }
            } catch (IOException ignored) {
            }
            try { socket.close(); } catch (IOException ignored) { }
            links.remove(id, this);
            status("closed " + id);
        }
    }

    /** Reads one line byte by byte, leaving what follows (TLS) on the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) throw new IOException("connection closed");
            if (line.size() > 65536) throw new IOException("line too long");
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Identity lines (initiator first), TLS (initiator is the client), certificate check, then the link. */
    static void handshake(Socket s, boolean initiator, boolean relayed, String expectedId) {
        try {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            if (initiator) { out.write(identity().getBytes(StandardCharsets.UTF_8)); out.flush(); }
            Map<String, Object> peer = map(Json.parse(readLine(s.getInputStream())));
            if (!initiator) { out.write(identity().getBytes(StandardCharsets.UTF_8)); out.flush(); }
            Map<String, Object> body = body(peer);
            String id = String.valueOf(body.get("deviceId"));
            if (!"kdeconnect.identity".equals(peer.get("type")) || !id.matches("[\\w-]+")) throw new IOException("bad identity");
            if (expectedId != null && !expectedId.equals(id)) throw new IOException("dialed " + expectedId + " but reached " + id);
            SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), true);
            // Here the initiator, which opened the TCP connection and sent its identity first, is
            // the TLS client. In the KDE Connect LAN protocol that side is the TLS server and the
            // accepting side is the client.
            t.setUseClientMode(initiator);
            if (!initiator) t.setNeedClientAuth(true);
            t.startHandshake();
            X509Certificate cert = (X509Certificate) t.getSession().getPeerCertificates()[0];
            X509Certificate stored = storedCert(id);
            if (relayed && stored == null) throw new IOException(id + " is not paired, refused over the relay");
            if (stored != null && !Arrays.equals(stored.getEncoded(), cert.getEncoded())) {
                throw new IOException(id + " presented a certificate other than the stored one");
            }
            t.setSoTimeout(0);
            Link link = new Link(t, id, String.valueOf(body.get("deviceName")), cert, relayed);
            Link old = links.put(id, link);
            if (old != null) try { old.socket.close(); } catch (IOException ignored) { }
            status("linked " + id + " (" + link.name + ") " + (relayed ? "through the relay" : "on the LAN"));
            daemon(link::read);
            if (requestPair && stored == null) {
                requestedByUs.add(id);
                link.send(pairPacket(true));
            }
        } catch (Exception e) {
            status("handshake failed: " + e.getMessage());
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    static void announceLoop() {
        int colon = announceTarget.lastIndexOf(':');
        try (DatagramSocket out = new DatagramSocket()) {
            out.setBroadcast(true);
            InetAddress host = InetAddress.getByName(announceTarget.substring(0, colon));
            int port = Integer.parseInt(announceTarget.substring(colon + 1));
            while (true) {
                // Until a direct link is up.
                if (links.values().stream().allMatch(l -> l.relayed)) {
                    byte[] b = identity().getBytes(StandardCharsets.UTF_8);
                    out.send(new DatagramPacket(b, b.length, host, port));
                }
                sleep(2000);
            }
        } catch (Exception e) {
            status("announcing stopped: " + e);
        }
    }

    // ---- relay client ----

    static Socket connect(String hostPort) throws IOException {
        int colon = hostPort.lastIndexOf(':');
        Socket s = new Socket();
        s.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 15000);
        s.setTcpNoDelay(true);
        return s;
    }

    static void sendLine(OutputStream out, Map<String, Object> json) throws IOException {
        synchronized (out) {
            out.write((Json.write(json) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Skips relay lines until {"cmd":"ok"}; {"cmd":"error"} fails. */
    static void awaitOk(Socket s) throws IOException {
        s.setSoTimeout(30000);
        while (true) {
            Map<String, Object> reply = map(Json.parse(readLine(s.getInputStream())));
            if ("ok".equals(reply.get("cmd"))) return;
            if ("error".equals(reply.get("cmd"))) throw new IOException("relay: " + reply.get("reason"));
        }
    }

    static void relayLoop() {
        while (true) {
            try (Socket s = connect(relay)) {
                OutputStream out = s.getOutputStream();
                sendLine(out, Map.of("cmd", "register", "deviceId", myId));
                daemon(() -> {
                    while (!s.isClosed()) {
                        sleep(30000);
                        try { sendLine(out, Map.of("cmd", "ping")); } catch (IOException e) { return; }
                    }
                });
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    Map<String, Object> msg = map(Json.parse(line));
                    switch (String.valueOf(msg.get("cmd"))) {
                        case "registered":
                            status("registered with the relay " + relay);
                            if (dialId != null && !links.containsKey(dialId)) daemon(() -> dial(dialId));
                            break;
                        case "ping":
                            sendLine(out, Map.of("cmd", "pong"));
                            break;
                        case "incoming": {
                            String token = String.valueOf(msg.get("token")), from = String.valueOf(msg.get("from"));
                            String want = pairAuth(from);
                            if (want == null || !want.equals(msg.get("auth"))) {
                                status("refused a relay dial from " + from + " (bad pairing proof)");
                                break;
                            }
                            daemon(() -> relayAccept(token));
                            break;
                        }
                        case "error":
                            status("relay error: " + msg.get("reason"));
                            break;
                        default:
                            break;
                    }
                }
                status("relay closed the control connection");
            } catch (Exception e) {
                status("relay: " + e.getMessage());
            }
            sleep(3000);
        }
    }

    static void relayAccept(String token) {
        try {
            Socket s = connect(relay);
            sendLine(s.getOutputStream(), Map.of("cmd", "accept", "token", token));
            awaitOk(s);
            handshake(s, false, true, null);
        } catch (Exception e) {
            status("relay accept failed: " + e.getMessage());
        }
    }

    static void dial(String id) {
        try {
            String auth = pairAuth(id);
            if (auth == null) {
                status("not paired with " + id + ", cannot dial it");
                return;
            }
            Socket s = connect(relay);
            sendLine(s.getOutputStream(), Map.of("cmd", "dial", "deviceId", id, "from", myId, "auth", auth));
            awaitOk(s);
            handshake(s, true, true, id);
        } catch (Exception e) {
            status("relay dial failed: " + e.getMessage());
        }
    }

    // ---- minimal JSON (objects as LinkedHashMap, arrays as List, numbers as Long or Double) ----

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("trailing characters at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char peek() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
            return s.charAt(i);
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    if (peek() != '"') throw new IllegalArgumentException("expected a key at " + i);
                    String k = string();
                    if (peek() != ':') throw new IllegalArgumentException("expected : at " + i);
                    i++;
                    m.put(k, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); } while (more(']'));
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[]{"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private boolean more(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw new IllegalArgumentException("expected , or " + close + " at " + (i - 1));
        }

        private String string() {
            i++; // opening quote
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    sep = ",";
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object e : (List<?>) o) {
                    b.append(sep);
                    sep = ",";
                    write(b, e);
                }
                b.append(']');
            } else if (o instanceof String) {
                quote(b, (String) o);
            } else {
                b.append(o); // number, boolean or null
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
