package com.ibm.bi.report.rsvpmanager.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A connection to the rsvp process for heavy work: as soon as it is connected it sends the prologue, the line
 * "heavy", so that the process hands the connection to one of its heavy-work threads; the HTTP request follows.
 */
public class SocketHeavyPrologue extends Socket {

	static final String PROLOGUE = "heavy\r\n";

	public SocketHeavyPrologue(String host, int port) throws IOException {
		super(host, port);
		getOutputStream().write(PROLOGUE.getBytes(StandardCharsets.US_ASCII));
	}

	public SocketHeavyPrologue(String host, int port, InetAddress localAddr, int localPort) throws IOException {
		super(host, port, localAddr, localPort);
		getOutputStream().write(PROLOGUE.getBytes(StandardCharsets.US_ASCII));
	}
}
