/*
 * Stand-in for the network: the run's setting that points the app's hosts at the API stand-in.
 * One JVM-wide URL stream handler sends https://<host>.example/<path> to
 * http://127.0.0.1:<port>/<host>.example/<path> on this machine; the app's code keeps its URLs.
 * Any other https host fails as if offline (this machine has no outside network).
 */
package com.talvivia.stub;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Hosts {
    static final String PORT_PROP = "talvivia.stub.port";

    private Hosts() {}

    /** Points every *.example host at the stand-in on this port (the factory is set once per JVM). */
    public static synchronized void pointAt(int port) {
        System.setProperty(PORT_PROP, String.valueOf(port));
        if (System.getProperty("talvivia.stub.hosts") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect() : null);
        System.setProperty("talvivia.stub.hosts", "set");
    }

    static final class Redirect extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            String host = u.getHost();
            if (!host.endsWith(".example")) throw new IOException("no network for " + host);
            String file = u.getFile().isEmpty() ? "/" : u.getFile();
            return new URL("http://127.0.0.1:" + System.getProperty(PORT_PROP) + "/" + host + file).openConnection();
        }

        @Override protected int getDefaultPort() { return 443; }
    }
}
