/*
 * Wraps another SSLSocketFactory so that each socket made through any of the five createSocket
 * overloads has its enabled protocols limited to TLSv1.2 when it is an SSLSocket. Socket creation
 * itself and both cipher suite lists come straight from the wrapped factory.
 */
package app.ads3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};
    final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Only SSLSocket instances are changed; any other Socket the delegate returns passes through
     * untouched. setEnabledProtocols throws IllegalArgumentException if that socket does not
     * support TLSv1.2.
     */
    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(
                    TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return enableTls12(delegate.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException {
        return enableTls12(delegate.createSocket(s, i, inetAddress, i2));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTls12(delegate.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return enableTls12(delegate.createSocket(inetAddress, i, inetAddress2, i2));
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b)
            throws IOException {
        // Layered overload: the delegate builds an SSL socket over the given existing socket, and
        // the protocol limit applies to that new layer.
        return enableTls12(delegate.createSocket(socket, s, i, b));
    }

    /**
     * Cipher suites are not narrowed, so they stay whatever the delegate reports.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
