/*
 * Value object naming a host by name, port and scheme, with equality and hashing that suit use as
 * a map key.
 */
package app.messaging.notify;

import java.io.Serializable;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.util.LangUtils;

public class HostKey implements Cloneable, Serializable {
	protected final String hostName;

	protected final int port;

	protected final String scheme;

	public HostKey(final String hostname, int port, final String scheme) {
		super();
		this.hostName = hostname;
		this.port = port;
		this.scheme = scheme;
	}

	public HostKey(final HttpHost host) {
		this(host.getHostName(), host.getPort(), host.getSchemeName());
	}
	
	@Override
	public Object clone() {
		// Builds a new instance from the same final fields instead of calling super.clone.
		return new HostKey(hostName, port, scheme);
	}

	@Override
	public int hashCode() {
		int hashCode = LangUtils.HASH_SEED;
		// Host names are hashed and compared lower-cased in the English locale, so "Host" and
		// "HOST" match; port and scheme must be equal exactly.
		hashCode = LangUtils.hashCode(hashCode, hostName.toLowerCase(Locale.ENGLISH));
		hashCode = LangUtils.hashCode(hashCode, port);
		hashCode = LangUtils.hashCode(hashCode, scheme);
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HostKey)) {
			return false;
		}
		final HostKey that = (HostKey) obj;
		return port == that.port
				&& hostName.toLowerCase(Locale.ENGLISH).equals(that.hostName.toLowerCase(Locale.ENGLISH))
				&& LangUtils.equals(scheme, that.scheme);
	}
}
