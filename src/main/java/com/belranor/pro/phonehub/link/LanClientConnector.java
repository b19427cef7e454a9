/*
 * Opens the phone's LAN paths to the car: a TCP connect to a candidate address, and a UDP socket
 * on which the car's beacon (LanBeacon) is awaited. Both refuse any address LanAddressPolicy does
 * not allow: connect checks the host before a socket exists, so a refused host never sees a
 * packet, and awaitBeacon drops datagrams from non-local senders. Sockets go through the caller's
 * NetworkBinder before they are bound or connected, which is how the caller pins them to the car's
 * Wi-Fi network instead of the default (often cellular) one.
 */
package com.belranor.pro.phonehub.link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Araca LAN üzerinden bağlanma ve beacon dinleme. */
public final class LanClientConnector {

    /** Soketleri belirli bir ağa bağlar (Android: Network.bindSocket). */
    public interface NetworkBinder {
        void bind(Socket socket) throws IOException;

        void bind(DatagramSocket socket) throws IOException;
    }

    /** Bulunan araç: beacon'u gönderen adres, beacon'daki TCP portu ve ipucu. */
    public static final class Found {
        public final InetAddress host;
        public final int port;
        public final String idHint;

        Found(InetAddress host, int port, String idHint) {
            this.host = host;
            this.port = port;
            this.idHint = idHint;
        }
    }

    private LanClientConnector() {
    }

    /** Yerel adrese TCP ile bağlanır; politika reddederse hiç soket açmadan IOException. */
    public static PhoneHubChannel connect(InetAddress host, int port, int timeoutMs,
                                          LanAddressPolicy policy, NetworkBinder binder)
            throws IOException {
        if (!policy.allows(host)) throw new IOException("yerel olmayan adres reddedildi");
        Socket socket = new Socket();
        try {
            // Network.bindSocket refuses a connected socket, so binding comes first.
            if (binder != null) binder.bind(socket);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return new TcpChannel(socket);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /** Beacon dinleme soketi: adres yeniden kullanımlı, her arayüzde verilen port. */
    public static DatagramSocket openBeaconSocket(int port, NetworkBinder binder)
            throws IOException {
        // Created unbound so that reuse and the network binding are set before the bind.
        DatagramSocket socket = new DatagramSocket(null);
        try {
            socket.setReuseAddress(true);
            if (binder != null) binder.bind(socket);
            socket.bind(new InetSocketAddress(port));
            return socket;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * En çok {@code windowMs} boyunca beacon bekler. Yerel olmayan göndericiler, biçimsiz
     * paketler ve başka araçların ipuçları atlanır; pencere dolarsa null.
     */
    public static Found awaitBeacon(DatagramSocket socket, long windowMs,
                                    LanAddressPolicy policy, String hint) throws IOException {
        long deadline = System.currentTimeMillis() + windowMs;
        byte[] buf = new byte[64];
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return null;
            // The timeout shrinks with each ignored packet, so foreign beacons cannot stretch
            // the window.
            socket.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (!policy.allows(packet.getAddress())) continue;
            LanBeacon b = LanBeacon.parse(packet.getData(), packet.getOffset(), packet.getLength());
            if (b != null && b.idHint.equals(hint)) {
                return new Found(packet.getAddress(), b.port, b.idHint);
            }
        }
    }

    /** TCP soketi üzerinde kanal. */
    private static final class TcpChannel implements PhoneHubChannel {
        private final Socket socket;

        TcpChannel(Socket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream input() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream output() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public void closeQuietly() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Kapanırken hata önemsiz.
            }
        }
    }
}
