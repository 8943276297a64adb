/*
 * Listens on a local port chosen by the system and, for each accepted local socket, opens a TLS
 * socket to the configured remote host and pairs the two in a TcpTunnelConnection. The constructor
 * binds the server socket, builds a cached thread pool named after that port and submits run(),
 * which loops on accept() until something throws. The shared connection set drives isActive(),
 * status() and the activate/deactivate callbacks, and connections report their own closing back
 * through onConnectionClose(). Closing by a caller and the end of the accept loop both go through
 * doCloseSession(), which does its teardown once under closeLock.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ibm.bi.crypto.tunnel.TunnelException;
import com.ibm.bi.crypto.tunnel.TunnelSession;
import com.ibm.bi.crypto.tunnel.TunnelSessionEventsListener;
import com.ibm.bi.crypto.tunnel.TunnelSessionParams;
import com.ibm.bi.crypto.tunnel.TunnelSessionStatus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpTunnelSession implements TunnelSession, TcpTunnelConnectionEventsListener, Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(TcpTunnelSession.class);

    /**
     * Guards isClosed so that teardown runs once even when close() and the ending accept loop call
     * doCloseSession() at the same time.
     */
    private final Object closeLock = new Object();
    /**
     * Concurrent key-set view: add() stores TRUE as the map value, and its weakly consistent
     * iterator lets doCloseSession() walk the set while connection threads remove themselves.
     */
    private Set<TcpTunnelConnection> connections = new ConcurrentHashMap<TcpTunnelConnection, Boolean>().keySet(true);
    private ServerSocket localServer;
    private TunnelSessionParams sessionParams;
    private ExecutorService executorService;
    /**
     * Read and written only while holding closeLock.
     */
    private boolean isClosed;
    private TunnelSessionEventsListener tunnelSessionEventsListener;

    public TcpTunnelSession(TcpTunnelSessionParams sessionParams,
                            TunnelSessionEventsListener tunnelSessionEventsListener) throws TunnelException {
        Objects.requireNonNull(sessionParams, "TCP tunnel session params should not be null");

        // Holds an IOException from binding or setup so the finally block can release whatever was
        // already created before reporting the failure.
        Exception startUpException = null;
        // Port 0 lets the system pick a free port, and the pool's threads carry it in their names,
        // so port 54321 yields TTS(localhost:54321)-0, -1 and so on; submitting this object makes
        // one pool thread run the accept loop for the session's lifetime.
        try {
            this.sessionParams = sessionParams;
            this.tunnelSessionEventsListener = tunnelSessionEventsListener;

            // local server socket
            this.localServer = new ServerSocket(0); // dynamic assignment of port

            // session threads pool
            executorService = Executors.newCachedThreadPool(
                new ThreadFactoryBuilder().setNameFormat(
                    "TTS(localhost:" + localServer.getLocalPort() + ")-%d").build());

            // let's start accepting local connections
            executorService.submit(this);

        } catch (IOException e) {
            startUpException = e;
        } finally {
            // On failure, close() tears down whatever exists; if that cleanup itself throws, the
            // cleanup error is reported and the startup IOException is not attached to it.
            if (startUpException != null) {
                try {
                    close();
                } catch (Exception e) {
                    throw new TunnelException("could not clean up tcp tunnel session after startup failure", e);
                }
                throw new TunnelException("could not create TcpTunnelSession", startUpException);
            }
        }
    }

    @Override
    public String localHostname() {
        return this.localServer.getInetAddress().getHostName();
    }

    @Override
    public int localPort() {
        return this.localServer.getLocalPort();
    }

    @Override
    public boolean isActive() {
        // True while at least one relayed connection is open; it turns false again once
        // onConnectionClose() empties the set.
        return !connections.isEmpty();
    }

    @Override
    public boolean isClosed() {
        synchronized (closeLock) {
            return isClosed;
        }
    }

    @Override
    public TunnelSessionStatus status() {
        // Wraps the shared set itself, so the returned status keeps reflecting connections added
        // or removed later.
        return new TcpTunnelSessionStatus(connections);
    }

    @Override
    public void close() throws TunnelException {
        LOG.info("THREAD {}: Closing TCP tunnel session {} by {}", Thread.currentThread().getName(), this,
            Thread.currentThread().getStackTrace());
        doCloseSession();
    }

    /**
     * Teardown order: terminate each connection, then close the server socket, which makes the
     * blocked accept() in run() throw and end the loop, then interrupt the pool threads, mark the
     * session closed and notify the listener. Once isClosed is set, later calls return
     * immediately; if a step throws, isClosed stays false and the error is logged and rethrown as
     * TunnelException, which must be unchecked because this method declares no throws clause.
     */
    private void doCloseSession() {
        synchronized (closeLock) {
            if (isClosed)
                return;
            try {
                connections.forEach(connection -> connection.terminateConnection());
                if (localServer != null)
                    localServer.close();
                if (executorService != null)
                    executorService.shutdownNow();
                isClosed = true;
                tunnelSessionEventsListener.onSessionClose(this);
            } catch (Exception e) {
                LOG.error("THREAD {}: could not close TCP tunnel session {}, because of {}",
                    Thread.currentThread().getName(), this, e);
                throw new TunnelException("could not close session", e);
            }
        }
    }

    @Override
    public void run() {
        Socket localSocket;
        Socket remoteSocket;
        try {
            // server starts accepting local connections
            // it blocks until one such connection shows up
            for (; ;) {
                // Blocks until a local client connects; closing localServer makes this throw,
                // which is how the loop ends.
                localSocket = localServer.accept();
                LOG.info("THREAD {}: TcpTunnelSession {} accepted a new connection from {}:{}",
                    Thread.currentThread().getName(), this, localSocket.getInetAddress(), localSocket.getPort());

                // create remote connection
                remoteSocket = null;

                // notify about session activation;
                tunnelSessionEventsListener.onSessionActivate(this);
                // create a remote connection to the tunnel destination
                int maxRetry = 4;
                // Makes up to four attempts with no pause between them: i runs from 0 to 3, and
                // only the failure at i == 3 closes the local socket and rethrows, which ends the
                // whole accept loop and closes the session, not just this one connection.
                for (int i = 0; i < maxRetry; i++) {
                    try {
                        LOG.info("Thread {}: Trying to connect to remote destination {}",
                            Thread.currentThread().getName(), sessionParams);
                        // With mutual auth the client key and chain are presented along with the
                        // trusted certificates; otherwise only the trusted certificates are
                        // passed.
                        if (sessionParams.enableMutualAuth()) {
                            remoteSocket = SocketsFactory.sslSocket(sessionParams.remoteHostname(),
                                sessionParams.remotePort(), sessionParams.tlsCredentials().key(),
                                sessionParams.tlsCredentials().certificateChain(),
                                sessionParams.tlsCredentials().trustedCertificates());
                        } else {
                            remoteSocket = SocketsFactory.sslSocket(sessionParams.remoteHostname(),
                                sessionParams.remotePort(), sessionParams.tlsCredentials().trustedCertificates());
                        }
                        // get out of the loop if socket was successful
                        break;
                    } catch (Exception e) {
                        LOG.info("Exception caught during try number {} ran by thread {}. {}", i,
                            Thread.currentThread().getName(), e);
                        if (i == (maxRetry - 1)) {
                            localSocket.close();
                            throw e;
                        }
                    }
                }

                // create the tunnel connection
                try {
                    // The connection gets this session as its close listener and shares the pool;
                    // if construction throws, both sockets are closed here and the error ends the
                    // loop.
                    connections.add(new TcpTunnelConnection(localSocket, remoteSocket, this, executorService));
                } catch (Exception e) {
                    localSocket.close();
                    remoteSocket.close();
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.info("THREAD {}: TcpTunnelSession {} is no longer accepting connections {}",
                Thread.currentThread().getName(), this, e);
            // Every failure is wrapped here, including the accept() exception caused by close();
            // the exception ends up in the Future that submit() returned, which the constructor
            // does not keep.
            throw new TunnelException("problem while accepting connections ", e);
        } finally {
            LOG.info("THREAD {}: Cleaning TcpTunnelSession {}", Thread.currentThread().getName(), this);
            //if we get to here it is because
            //wasn't possible to accept or connect a socket,
            //in this case, let's clean ourselves
            doCloseSession();
        }
    }

    @Override
    public void onConnectionClose(TcpTunnelConnection tcpTunnelConnection) {
        if (connections.contains(tcpTunnelConnection)) {
            LOG.info("THREAD {}: CLEANING CLOSED CONNECTION {} FROM TUNNEL SESSION {}", Thread.currentThread().getName(),
                tcpTunnelConnection, this);
            connections.remove(tcpTunnelConnection);
        }

        // Fires whenever the set is empty after this call, so a connection that is not in the set,
        // arriving when no connections remain, also triggers a deactivate notice.
        if (connections.isEmpty()) {
            // let's notify the session caller about deactivating this one
            tunnelSessionEventsListener.onSessionDeactivate(this);
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("localUrl", localHostname() + ":" + localPort())
            .append("sessionParams", sessionParams)
            .append("connections", connections)
            .toString();
    }

}
