package com.solrodor.racingcourier.utility;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call on to the delegate and names the configured broker host to the server (SNI) on
 * each socket it makes, whatever address the caller connects through. Used for the custom MQTT
 * server (sign 5).
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;
    private final String mHost;
    private final int mPort;

    public SSLSocketFactoryWrapper(SSLSocketFactory delegate, String host, int port) {
        mDelegate = delegate;
        mHost = host;
        mPort = port;
    }

    /**
     * An unconnected socket: Paho connects it itself, so the host name is set here in advance.
     */
    @Override
    public Socket createSocket() throws IOException {
        return withHost(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return withHost(mDelegate.createSocket(s, mHost, mPort, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return withHost(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return withHost(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return withHost(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return withHost(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    /**
     * SNI takes host names only, so a numeric host leaves the socket as it is. The SNI API needs
     * Android 7.0.
     */
    private Socket withHost(Socket socket) {
        if (Build.VERSION.SDK_INT >= 24 && socket instanceof SSLSocket && mHost != null && !mHost.matches("[0-9.:]+")) {
            SSLParameters params = ((SSLSocket) socket).getSSLParameters();
            params.setServerNames(Collections.singletonList(new SNIHostName(mHost)));
            ((SSLSocket) socket).setSSLParameters(params);
        }
        return socket;
    }
}
