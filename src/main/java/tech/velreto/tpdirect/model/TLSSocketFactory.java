/*
 * Wraps another SSLSocketFactory so that each socket it creates goes through enableTLSOnSocket
 * before being returned. Every createSocket overload forwards its arguments unchanged to the
 * delegate, and the cipher suite queries are answered by the delegate as they stand.
 */
package tech.velreto.tpdirect.model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    /**
     * Only stores the delegate; the declared exceptions are not thrown by this body.
     */
    protected TLSSocketFactory(SSLSocketFactory delegate) throws KeyManagementException, NoSuchAlgorithmException {
        this.delegate = delegate;
    }

    /* Restricts an SSL socket to TLSv1.1 and TLSv1.2 when it supports either of them. */
    protected static Socket enableTLSOnSocket(Socket socket) {
        // Null and non-SSL sockets are returned untouched. setEnabledProtocols replaces the whole
        // enabled list, so any other protocol the socket had enabled is turned off.
        if (socket != null && (socket instanceof SSLSocket) && isTLSServerEnabled((SSLSocket) socket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    /**
     * Checks supported, not enabled, protocols and returns true as soon as either TLSv1.1 or
     * TLSv1.2 appears.
     */
    protected static boolean isTLSServerEnabled(SSLSocket sslSocket) {
        System.out.println("__prova__ :: " + sslSocket.getSupportedProtocols().toString());
        for (String protocol : sslSocket.getSupportedProtocols()) {
            if (protocol.equals("TLSv1.1")
                    || protocol.equals("TLSv1.2")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Layers TLS over an already connected socket; autoClose is passed through to the delegate.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

}
