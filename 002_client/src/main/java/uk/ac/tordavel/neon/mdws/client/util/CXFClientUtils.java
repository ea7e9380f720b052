package uk.ac.tordavel.neon.mdws.client.util;

import jakarta.xml.ws.BindingProvider;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * HTTP settings of a CXF client proxy (a stub made by JaxWsProxyFactoryBean).
 */
public class CXFClientUtils {

	private static HTTPClientPolicy getClientPolicy(Object stub) {
		HTTPConduit conduit = (HTTPConduit)ClientProxy.getClient(stub).getConduit();
		if(conduit.getClient() == null) {
			conduit.setClient(new HTTPClientPolicy());
		}
		return conduit.getClient();
	}

	/**
	 * Allows or forbids chunked transfer encoding of requests.
	 */
	public static void setAllowChunking(Object stub, boolean allowChunking) {
		getClientPolicy(stub).setAllowChunking(allowChunking);
	}

	/**
	 * Compresses requests above the interceptor's threshold (1 KB) with gzip, asks for gzip
	 * responses and decompresses them. A client's interceptor compresses only when forced.
	 */
	public static void configureForCompression(Object stub) {
		Client client = ClientProxy.getClient(stub);
		GZIPOutInterceptor gzipOut = new GZIPOutInterceptor();
		gzipOut.setForce(true);
		client.getOutInterceptors().add(gzipOut);
		client.getInInterceptors().add(new GZIPInInterceptor());
	}

	/**
	 * Sets the connection and receive timeouts in milliseconds; 0 means none.
	 */
	public static void setTimeout(Object stub, int timeout) {
		HTTPClientPolicy policy = getClientPolicy(stub);
		policy.setConnectionTimeout(timeout);
		policy.setReceiveTimeout(timeout);
	}

	/**
	 * Keeps the HTTP session (its cookie) from one call to the next.
	 */
	public static void setMaintainSession(Object stub, boolean maintainSession) {
		((BindingProvider)stub).getRequestContext().put(
				BindingProvider.SESSION_MAINTAIN_PROPERTY, maintainSession);
	}
}
