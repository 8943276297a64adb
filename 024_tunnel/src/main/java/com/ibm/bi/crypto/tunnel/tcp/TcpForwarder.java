/*
 * Copies bytes from one stream to another socket's output on its own thread until end of stream or
 * an I/O error. Each chunk read goes to every observer before it is written and flushed. End of
 * stream shuts down only the output side of the target socket and reports a half termination. Any
 * IOException, from reading, observing or writing, reports a full termination to the handler.
 */
package com.ibm.bi.crypto.tunnel.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpForwarder implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(TcpForwarder.class);

  private final List<TcpObserver> observers;
  private final InputStream input;
  private final OutputStream output;
  private final Socket outputSocket;
  private final int bufferSize;
  private final ConnectionTerminationHandler connectionTerminationHandler;
  private final String name;

  public TcpForwarder(String name, InputStream socket1Input, Socket socket2, OutputStream socket2Output,
      ConnectionTerminationHandler connectionTerminationHandler, int forwardBufferSize, TcpObserver... tcpObservers) {
    this.name = name;
    this.input = socket1Input;
    this.output = socket2Output;
    this.outputSocket = socket2;
    this.bufferSize = forwardBufferSize;
    // Wraps the varargs array, so a forwarder created with no observers gets an empty list.
    this.observers = Arrays.asList(tcpObservers);
    this.connectionTerminationHandler = connectionTerminationHandler;
  }

  @Override
  public void run() {

    // Allocated once per run; a read may fill only part of it, so only the first bytesRead bytes
    // are observed and written.
    byte[] buffer = new byte[bufferSize];
    int bytesRead;
    try {
      while (true) {

        // Blocks until data arrives; reading from a socket that the other direction has already
        // closed ends in an IOException, which is handled below.
        bytesRead = input.read(buffer);
        // End of stream closes only this direction: the other socket's output is shut down so its
        // peer sees end of stream too; the handler decides when both have ended.
        if (bytesRead == -1) {
          LOG.info("THREAD {}: TCP tunnel half connection terminated {}", Thread.currentThread().getName(), name);
          outputSocket.shutdownOutput();
          connectionTerminationHandler.terminateHalfConnection();
          break;
        }

        if (observers != null) {
          for (TcpObserver observer : observers) {
            observer.observe(buffer, 0, bytesRead);
          }
        }

        // Flushed after every chunk, so forwarded data is not held in the output stream's buffer.
        output.write(buffer, 0, bytesRead);
        output.flush();
      }
    } catch (IOException e) {
      LOG.info("THREAD {}: connection broken at {}", Thread.currentThread().getName(), name, e);
      connectionTerminationHandler.terminateConnection();
    }

  }


}
