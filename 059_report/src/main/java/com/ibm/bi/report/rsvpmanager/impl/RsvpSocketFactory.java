/*
 * Supplies the sockets for the RSVP HttpClient protocol, choosing the socket class from the mode
 * fixed at construction: LIGHT and HEAVY produce the prologue socket types and NORMAL produces a
 * plain java.net.Socket.
 */
package com.ibm.bi.report.rsvpmanager.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class RsvpSocketFactory implements ProtocolSocketFactory{
	
	public enum Mode {NORMAL,LIGHT,HEAVY};
	private final Mode mode;
	
	public RsvpSocketFactory(Mode mode){
		this.mode = mode;
	}
	
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // NORMAL is reached through default, so any mode other than LIGHT or HEAVY yields a plain
        // socket.
        switch ( mode ){
        case LIGHT:
            return new SocketLightPrologue( host, port);
        case HEAVY:
            return new SocketHeavyPrologue( host, port);
        default:
            return new Socket(host, port); 
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException, UnknownHostException {
        switch ( mode ){
        case LIGHT:
            return new SocketLightPrologue( host, port, localAddr, localPort);
        case HEAVY:
            return new SocketHeavyPrologue( host, port, localAddr, localPort);
        default:
            return new Socket(host, port, localAddr, localPort); 
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        // Delegates to the four-argument overload, so the socket type depends only on mode and the
        // params argument is not read.
        return createSocket(host, port, localAddr, localPort);
    }

}
