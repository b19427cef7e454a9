/*
 * The two client protocols of CarosProxyServer. handleSocks5 speaks SOCKS5 CONNECT and offers only
 * RFC 1929 username/password; handleHttpConnect speaks HTTP CONNECT with Basic
 * Proxy-Authorization. Both check the credential with the ProxyAuthority before anything is dialed,
 * so there is no open proxy. The target is dialed through the server's Dialer, the protocol's
 * success or failure reply is written, and the two sockets go to CarosProxyServer.relay. The
 * caller closes the client socket after a handler returns.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

/**
 * SOCKS5 (yalnız kullanıcı adı/parola) ve HTTP CONNECT (yalnız Basic)
 * işleyicileri. Kimliksiz istemci hiçbir hedefe bağlanamaz.
 */
final class ProxyProtocols {

    /** HTTP istek satırı + başlıkların üst sınırı (bayt). */
    private static final int MAX_HTTP_HEADER = 8 * 1024;

    // SOCKS5 yanıt kodları (RFC 1928 §6).
    private static final int REP_OK = 0x00;
    private static final int REP_FAILURE = 0x01;
    private static final int REP_NOT_ALLOWED = 0x02;
    private static final int REP_HOST_UNREACHABLE = 0x04;
    private static final int REP_REFUSED = 0x05;
    private static final int REP_CMD_UNSUPPORTED = 0x07;
    private static final int REP_ATYP_UNSUPPORTED = 0x08;

    private ProxyProtocols() {
    }

    // ---- SOCKS5 --------------------------------------------------------

    /** SOCKS5; sürüm baytı (0x05) çağıran tarafından okunmuştur. */
    static void handleSocks5(Socket client, InputStream in, ProxyAuthority authority,
                             ProxyMetrics metrics, CarosProxyServer.Dialer dialer,
                             int timeoutMs, Set<Socket> liveClients) throws IOException {
        OutputStream out = client.getOutputStream();
        byte[] methods = readFully(in, readByte(in));
        boolean offersUserPass = false;
        for (byte m : methods) {
            offersUserPass |= m == 0x02;
        }
        if (!offersUserPass) {
            // No-auth is never accepted: "no acceptable methods" tells the client to authenticate.
            metrics.onChallenged();
            out.write(new byte[]{0x05, (byte) 0xFF});
            out.flush();
            return;
        }
        out.write(new byte[]{0x05, 0x02});
        out.flush();

        // RFC 1929: VER(1) ULEN UNAME PLEN PASSWD; lengths are one byte, so the fields are bounded.
        if (readByte(in) != 0x01) {
            return;
        }
        String user = new String(readFully(in, readByte(in)), StandardCharsets.UTF_8);
        byte[] pass = readFully(in, readByte(in));
        boolean ok = authority.authenticate(user, pass);
        Arrays.fill(pass, (byte) 0);
        if (!ok) {
            metrics.onAuthRejected();
            out.write(new byte[]{0x01, 0x01});
            out.flush();
            return;
        }
        out.write(new byte[]{0x01, 0x00});
        out.flush();

        // İstek: VER CMD RSV ATYP DST.ADDR DST.PORT
        if (readByte(in) != 0x05) {
            return;
        }
        int cmd = readByte(in);
        readByte(in); // RSV
        int atyp = readByte(in);
        String host;
        if (atyp == 0x01) {
            host = InetAddress.getByAddress(readFully(in, 4)).getHostAddress();
        } else if (atyp == 0x04) {
            host = InetAddress.getByAddress(readFully(in, 16)).getHostAddress();
        } else if (atyp == 0x03) {
            host = new String(readFully(in, readByte(in)), StandardCharsets.US_ASCII);
        } else {
            socksReply(out, REP_ATYP_UNSUPPORTED, null);
            return;
        }
        byte[] p = readFully(in, 2);
        int port = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
        // Only CONNECT: BIND and UDP ASSOCIATE would open listeners on the phone.
        if (cmd != 0x01) {
            socksReply(out, REP_CMD_UNSUPPORTED, null);
            return;
        }
        Socket upstream;
        try {
            upstream = dialer.connect(host, port, timeoutMs);
        } catch (IOException e) {
            socksReply(out, socksCode(e), null);
            return;
        }
        try {
            socksReply(out, REP_OK, upstream);
            tunnelMode(client);
        } catch (IOException e) {
            CarosProxyServer.closeQuiet(upstream);
            throw e;
        }
        CarosProxyServer.relay(client, upstream, metrics, liveClients);
    }

    /** Dial hatasını SOCKS5 yanıt koduna çevirir. */
    private static int socksCode(IOException e) {
        if (e instanceof ConnectException) {
            return REP_REFUSED;
        }
        if (e instanceof UnknownHostException || e instanceof NoRouteToHostException
                || e instanceof SocketTimeoutException) {
            return REP_HOST_UNREACHABLE;
        }
        // A bare IOException is the Dialer refusing the address (e.g. a local-network target).
        return e instanceof SocketException ? REP_FAILURE : REP_NOT_ALLOWED;
    }

    /** VER REP RSV ATYP BND.ADDR BND.PORT; hata yanıtlarında adres 0.0.0.0:0. */
    private static void socksReply(OutputStream out, int rep, Socket upstream) throws IOException {
        InetAddress bnd = upstream != null ? upstream.getLocalAddress() : null;
        byte[] addr = bnd != null ? bnd.getAddress() : new byte[4];
        int port = upstream != null ? upstream.getLocalPort() : 0;
        ByteArrayOutputStream b = new ByteArrayOutputStream(22);
        b.write(0x05);
        b.write(rep);
        b.write(0x00);
        b.write(addr.length == 4 ? 0x01 : 0x04);
        b.write(addr, 0, addr.length);
        b.write(port >> 8);
        b.write(port);
        out.write(b.toByteArray());
        out.flush();
    }

    // ---- HTTP CONNECT --------------------------------------------------

    /** HTTP CONNECT; isteğin ilk baytı {@code firstByte} olarak gelir. */
    static void handleHttpConnect(Socket client, InputStream in, int firstByte,
                                  ProxyAuthority authority, ProxyMetrics metrics,
                                  CarosProxyServer.Dialer dialer, int timeoutMs,
                                  Set<Socket> liveClients) throws IOException {
        OutputStream out = client.getOutputStream();
        String head = readHttpHead(in, firstByte);
        if (head == null) {
            httpReply(out, "431 Request Header Fields Too Large", null);
            return;
        }
        String[] lines = head.split("\r?\n");
        String[] req = lines[0].split(" ");
        if (req.length != 3 || !req[2].startsWith("HTTP/")) {
            httpReply(out, "400 Bad Request", null);
            return;
        }
        // Only tunnels: plain requests are never fetched on the client's behalf.
        if (!"CONNECT".equals(req[0])) {
            httpReply(out, "405 Method Not Allowed", "Allow: CONNECT");
            return;
        }
        String auth = null;
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0 && lines[i].substring(0, c).trim()
                    .equalsIgnoreCase("Proxy-Authorization")) {
                auth = lines[i].substring(c + 1).trim();
            }
        }
        if (auth == null) {
            metrics.onChallenged();
            httpReply(out, "407 Proxy Authentication Required", CHALLENGE);
            return;
        }
        if (!basicMatches(auth, authority)) {
            metrics.onAuthRejected();
            httpReply(out, "407 Proxy Authentication Required", CHALLENGE);
            return;
        }

        // authority-form: host:port or [v6]:port
        String target = req[1];
        int colon = target.lastIndexOf(':');
        String host = colon > 0 ? target.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int port;
        try {
            port = Integer.parseInt(target.substring(colon + 1));
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (host.isEmpty() || port < 1 || port > 65535) {
            httpReply(out, "400 Bad Request", null);
            return;
        }
        Socket upstream;
        try {
            upstream = dialer.connect(host, port, timeoutMs);
        } catch (IOException e) {
            httpReply(out, httpStatus(e), null);
            return;
        }
        try {
            out.write(CarosProxyServer.ascii("HTTP/1.1 200 Connection Established\r\n\r\n"));
            out.flush();
            tunnelMode(client);
        } catch (IOException e) {
            CarosProxyServer.closeQuiet(upstream);
            throw e;
        }
        CarosProxyServer.relay(client, upstream, metrics, liveClients);
    }

    private static final String CHALLENGE = "Proxy-Authenticate: Basic realm=\"caros-proxy\"";

    /** Dial hatasını HTTP durum satırına çevirir. */
    private static String httpStatus(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return "504 Gateway Timeout";
        }
        // A bare IOException is the Dialer refusing the address.
        return e instanceof SocketException || e instanceof UnknownHostException
                ? "502 Bad Gateway" : "403 Forbidden";
    }

    /** {@code Basic base64(user:pass)} yetkiliyle eşleşiyor mu. */
    private static boolean basicMatches(String auth, ProxyAuthority authority) {
        int sp = auth.indexOf(' ');
        if (sp < 0 || !auth.substring(0, sp).toLowerCase(Locale.ROOT).equals("basic")) {
            return false;
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(auth.substring(sp + 1).trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        int c = 0;
        while (c < raw.length && raw[c] != ':') {
            c++;
        }
        if (c == raw.length) {
            Arrays.fill(raw, (byte) 0);
            return false;
        }
        String user = new String(raw, 0, c, StandardCharsets.UTF_8);
        byte[] pass = Arrays.copyOfRange(raw, c + 1, raw.length);
        boolean ok = authority.authenticate(user, pass);
        Arrays.fill(raw, (byte) 0);
        Arrays.fill(pass, (byte) 0);
        return ok;
    }

    /**
     * Reads byte by byte up to the blank line, so no tunnel byte after it is swallowed by a buffer;
     * null when the head exceeds MAX_HTTP_HEADER.
     */
    private static String readHttpHead(InputStream in, int firstByte) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(512);
        int c = firstByte;
        int newlines = 0;
        while (true) {
            b.write(c);
            if (c == '\n') {
                if (++newlines == 2) {
                    break;
                }
            } else if (c != '\r') {
                newlines = 0;
            }
            if (b.size() >= MAX_HTTP_HEADER) {
                return null;
            }
            c = readByte(in);
        }
        return b.toString("ISO-8859-1").trim();
    }

    private static void httpReply(OutputStream out, String status, String header)
            throws IOException {
        String h = header != null ? header + "\r\n" : "";
        out.write(CarosProxyServer.ascii("HTTP/1.1 " + status + "\r\n" + h
                + "Content-Length: 0\r\nConnection: close\r\n\r\n"));
        out.flush();
    }

    // ---- ortak ----------------------------------------------------------

    private static void tunnelMode(Socket client) throws IOException {
        // The server's read timeout bounds only the handshake; an idle tunnel stays open.
        client.setSoTimeout(0);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
        return b;
    }
}
