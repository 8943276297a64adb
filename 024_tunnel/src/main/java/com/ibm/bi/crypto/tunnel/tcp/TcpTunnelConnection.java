/*
 * Joins a local and a remote socket by starting two TcpForwarders on the given executor, one for
 * each direction, each with its own byte counter. The connection is its forwarders' termination
 * handler. When either direction fails, or once both have reached end of stream, it closes both
 * sockets under one lock and then tells its listener.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import com.ibm.bi.crypto.tunnel.Config;
import com.ibm.bi.crypto.tunnel.TunnelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpTunnelConnection implements ConnectionTerminationHandler {

  private final static Logger LOG = LoggerFactory.getLogger(TcpTunnelConnection.class);

  private final Socket localSocket;
  private final Socket remoteSocket;
  /**
   * Counts directions that reached end of stream; the second one turns the half terminations into
   * a full termination.
   */
  private final AtomicInteger halfTerminationsCount;
  private TcpTrafficCounter inboundTcpTrafficCounter;
  private TcpTrafficCounter outboundTcpTrafficCounter;
  /**
   * Shared by close and isClosed, so isClosed does not see one socket closed while the other is
   * still being closed.
   */
  private Object closeLock = new Object();
  private TcpTunnelConnectionEventsListener tcpTunnelConnectionEventsListener;

  public TcpTunnelConnection(Socket localSocket, Socket remoteSocket,
      TcpTunnelConnectionEventsListener tcpTunnelConnectionEventsListener, ExecutorService sessionExecutorService) {

    Objects.requireNonNull(localSocket, "local socket should not be null");
    Objects.requireNonNull(remoteSocket, "remote socket should not be null");
    Objects.requireNonNull(sessionExecutorService, "session executor service is needed to run tcp traffic forwarders");

    try {
      this.halfTerminationsCount = new AtomicInteger();
      this.localSocket = localSocket;
      this.remoteSocket = remoteSocket;
      // Keep-alive is turned on for both sockets before any forwarding starts.
      this.localSocket.setKeepAlive(true);
      this.remoteSocket.setKeepAlive(true);
      this.tcpTunnelConnectionEventsListener = tcpTunnelConnectionEventsListener;

      InputStream localIn = localSocket.getInputStream();
      OutputStream localOut = localSocket.getOutputStream();
      InputStream remoteIn = remoteSocket.getInputStream();
      OutputStream remoteOut = remoteSocket.getOutputStream();

      TcpTrafficCounter trafficCounter = new TcpTrafficCounter();
      this.outboundTcpTrafficCounter = trafficCounter;
      // The outbound forwarder copies local to remote; its counter sees each chunk before it is
      // written to the remote socket.
      TcpForwarder localForward =
          new TcpForwarder(localSocket + "->" + remoteSocket, localIn, remoteSocket, remoteOut, this, Config.tcpTunnelConnectionBufferSize, trafficCounter);
      sessionExecutorService.submit(localForward);

      trafficCounter = new TcpTrafficCounter();
      this.inboundTcpTrafficCounter = trafficCounter;
      // The inbound forwarder copies remote to local, with a separate counter.
      TcpForwarder remoteForward =
          new TcpForwarder(remoteSocket + "->" + localSocket, remoteIn, localSocket, localOut, this, Config.tcpTunnelConnectionBufferSize, trafficCounter);
      sessionExecutorService.submit(remoteForward);
    } catch (Exception e) {
      throw new TunnelException("could not create tunnel connection", e);
    }


  }

  public boolean isClosed() {
    synchronized (closeLock) {
      // True only when both sockets are closed; a connection with one direction shut down still
      // reports open.
      return localSocket.isClosed() && remoteSocket.isClosed();
    }
  }

  /**
   * Read without locking; the counter field is volatile, so this sees the last value written by
   * the forwarder thread.
   */
  public long inboundTrafficBytesCount() {
    return this.inboundTcpTrafficCounter.processedBytesCount;
  }

  public long ouboundTrafficBytesCount() {
    return this.outboundTcpTrafficCounter.processedBytesCount;
  }

  @Override
  public void terminateConnection() {
    LOG.info("THREAD {}: TCP tunnel connection {} is being terminated", Thread.currentThread().getName(), this);
    try {

      // Either forwarder thread can reach this point; the isClosed checks skip a socket that is
      // already closed.
      synchronized (closeLock) {
        if (!localSocket.isClosed()) {
          localSocket.close();
        }
        if (!remoteSocket.isClosed()) {
          remoteSocket.close();
        }
      }

    } catch (Exception e) {
      // If a close throws, the listener call below is skipped.
      throw new TunnelException("could not terminate connection", e);
    }

    tcpTunnelConnectionEventsListener.onConnectionClose(this);
  }

  @Override
  public void terminateHalfConnection() {
    // Example: the first end of stream sets the count to 1 and nothing happens; the second sets it
    // to 2 and closes the whole connection.
    int eofs = halfTerminationsCount.incrementAndGet();
    if (eofs == 2) {
      terminateConnection();
    }
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == null) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    if (obj.getClass() != getClass()) {
      return false;
    }

    TcpTunnelConnection rhs = (TcpTunnelConnection) obj;
    // Equality and hash use only the two sockets, so connections compare equal exactly when both
    // socket pairs are equal; the traffic counters are ignored.
    return new EqualsBuilder().append(localSocket, rhs.localSocket).append(remoteSocket, rhs.remoteSocket)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(localSocket).append(remoteSocket).toHashCode();
  }

  @Override
  public String toString() {
    // Includes the current byte counts, so the text changes while traffic flows.
    return new ToStringBuilder(this).append("localSocket", localSocket).append("remoteSocket", remoteSocket)
        .append("inbound", inboundTrafficBytesCount()).append("outbound", ouboundTrafficBytesCount()).toString();
  }

  /**
   * Each counter is attached to exactly one forwarder, so only that forwarder's thread writes it;
   * volatile makes the total visible to readers on other threads.
   */
  private static class TcpTrafficCounter implements TcpObserver {

    private volatile long processedBytesCount = 0;

    @Override
    public void observe(byte[] buffer, int start, int count) throws IOException {
      processedBytesCount += count;
    }
  }
}
