/*
 * Connection-refused exception that records the target host as a HostKey and keeps the underlying
 * cause; the second constructor copies both from an HttpHostConnectException.
 */
package app.messaging.notify;

import java.net.ConnectException;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;

public class HostConnectFailure extends ConnectException {
    private HostKey hostInfo;
    
    public HostConnectFailure(final HttpHost host, final Throwable cause) {
        super("Connection to " + host + " refused");
        hostInfo = new HostKey(host);
        initCause(cause);
    }
    
    public HostConnectFailure(final HttpHostConnectException hce) {
        this(hce.getHost(), hce.getCause());
    }
}
