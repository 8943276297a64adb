/*
 * Starts TcpTunnelSession instances that take local clients on localPort and forward them to a
 * destination, counting onSessionClose calls. The first test aims one session at a port without a
 * listener, and closes a second one directly. Each must end up closed and reported exactly once.
 * The second test uses a TLS server as the destination. It checks that bytes written before a
 * client's half close reach it in full, followed by end of stream.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.crypto.tunnel.TunnelSession;
import com.ibm.bi.crypto.tunnel.TunnelSessionEventsListener;
import com.ibm.bi.crypto.tunnel.tls.ClientTlsCredentials;
import com.ibm.bi.crypto.tunnel.utils.Jsse;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/** A local tunnel end whose destination does not answer, one closed by its caller, and a half-closed client. */
class TcpTunnelSessionTest {

    /**
     * JUnit makes a new instance for each test, so the count starts at zero in each one.
     */
    private final AtomicInteger closes = new AtomicInteger();

    /**
     * Only close events are counted, and activate and deactivate are ignored.
     */
    private final TunnelSessionEventsListener listener = new TunnelSessionEventsListener() {
        @Override
        public void onSessionClose(TunnelSession closedTunnelSession) {
            closes.incrementAndGet();
        }

        @Override
        public void onSessionActivate(TunnelSession activatedTunnelSession) {
        }

        @Override
        public void onSessionDeactivate(TunnelSession deactivatedTunnelSession) {
        }
    };

    /**
     * Binding port 0 gets a free port, which is released at once, so the session targets a port
     * that had no listener a moment ago.
     */
    private TcpTunnelSession session() throws Exception {
        int unused;
        try (ServerSocket free = new ServerSocket(0)) {
            unused = free.getLocalPort();
        }
        return new TcpTunnelSession(new TcpTunnelSessionParams("localhost", unused, false, ClientTlsCredentials.newClientTlsCredentials()), listener);
    }

    @Test
    void aClientOfAnUnreachableDestinationIsLetGoAndTheSessionClosesOnce() throws Exception {
        TcpTunnelSession session = session();
        // The client reads -1 once the session drops it after failing to reach the destination;
        // the 10 s timeout keeps a stuck session from blocking the test.
        try (Socket client = new Socket("localhost", session.localPort())) {
            client.setSoTimeout(10000);
            assertEquals(-1, client.getInputStream().read());
        }
        // Polls up to 100 times at 50 ms, about 5 s, because the session closes by itself.
        for (int i = 0; i < 100 && !session.isClosed(); i++) {
            Thread.sleep(50);
        }
        assertTrue(session.isClosed());
        // A second close of an already closed session must not report again, so the count stays 1.
        session.close();
        assertEquals(1, closes.get());

        TcpTunnelSession closedByCaller = session();
        closedByCaller.close();
        // Waits half a second in case the close event arrives on another thread.
        Thread.sleep(500);
        assertEquals(2, closes.get());
    }

    @Test
    void aClientThatHalfClosesIsSeenByTheDestinationAsEndOfStream() throws Exception {
        ClientTlsCredentials destination = ClientTlsCredentials.newClientTlsCredentials();
        // The destination is a TLS 1.2 server presenting a fresh self-signed chain.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(new KeyManager[] { Jsse.keyManager(destination.key(), destination.certificateChain()) }, null, null);
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0)) {
            // readAllBytes only returns at end of stream, so this completes only when the tunnel
            // passes the half close on.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try (Socket accepted = server.accept()) {
                    return new String(accepted.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            ClientTlsCredentials credentials = ClientTlsCredentials.newClientTlsCredentials();
            // Trusting the destination's own certificate lets the tunnel's handshake with it
            // succeed.
            credentials.addTrustedCertificate(destination.certificateChain()[0]);
            TcpTunnelSession session = new TcpTunnelSession(new TcpTunnelSessionParams("localhost", server.getLocalPort(), false, credentials), listener);
            try (Socket client = new Socket("localhost", session.localPort())) {
                client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                // Half close: output ends, so the destination should see "ping" and then end of
                // stream.
                client.shutdownOutput();
                assertEquals("ping", request.get(10, TimeUnit.SECONDS));
            } finally {
                // Closed in finally so that a failed assertion still stops the session.
                session.close();
            }
        }
    }
}
