/*
 * Wraps another SSLSocketFactory. Every createSocket overload forwards to the base factory and
 * then passes the result through injectSiphers, which restricts the socket to the cipher suites
 * given at construction. The cipher-suite getters report the base factory's lists unchanged.
 * Subclasses supply the base through setBaseSocketFactory.
 */
package emds.util.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class DecoratedSSLSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory baseSocketFactory;
	private String[] ciphers;

	protected DecoratedSSLSocketFactory(String[] ciphers) {
		this.ciphers = ciphers;
	}
	
	/**
	 * Must be called before any createSocket or getter, since all of them dereference this field
	 * and throw NullPointerException while it is unset.
	 */
	public void setBaseSocketFactory(SSLSocketFactory baseSocketFactory) {
		this.baseSocketFactory=baseSocketFactory;
	}

	@Override
	public Socket createSocket() throws IOException {
		return injectSiphers(this.baseSocketFactory.createSocket());
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return injectSiphers(this.baseSocketFactory.createSocket(socket, host, port, autoClose));
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		return this.baseSocketFactory.getDefaultCipherSuites();
	}
	
	@Override
	public String[] getSupportedCipherSuites() {
		return this.baseSocketFactory.getSupportedCipherSuites();
	}
	
	/**
	 * A null cipher array leaves the base socket's enabled suites in place, and sockets that are
	 * not an SSLSocket are returned untouched. Names the socket does not support make
	 * setEnabledCipherSuites throw IllegalArgumentException.
	 */
	private Socket injectSiphers(Socket socket){
		if(socket instanceof SSLSocket){
			if(ciphers!=null)
				((SSLSocket) socket).setEnabledCipherSuites(this.ciphers);
		}
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return injectSiphers(this.baseSocketFactory.createSocket(host, port));		
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return injectSiphers(this.baseSocketFactory.createSocket(host, port));		
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		return injectSiphers(this.baseSocketFactory.createSocket(host, port, localAddress, localPort));		
	}

	@Override
	public Socket createSocket(InetAddress remoteAddress, int port, InetAddress localAddress, int localPort) throws IOException {
		return injectSiphers(this.baseSocketFactory.createSocket(remoteAddress, port, localAddress, localPort));		
	}

	

}
