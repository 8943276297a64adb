package com.ibm.bi.report.rsvpmanager.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A connection to the rsvp process for light work: as soon as it is connected it sends the prologue, the line
 * "light", so that the process hands the connection to one of its light-work threads; the HTTP request follows.
 */
public class SocketLightPrologue extends Socket {

	static final String PROLOGUE = "light\r\n";

	public SocketLightPrologue(String host, int port) throws IOException {
		super(host, port);
		getOutputStream().write(PROLOGUE.getBytes(StandardCharsets.US_ASCII));
	}

	public SocketLightPrologue(String host, int port, InetAddress localAddr, int localPort) throws IOException {
		super(host, port, localAddr, localPort);
		getOutputStream().write(PROLOGUE.getBytes(StandardCharsets.US_ASCII));
	}
}
