/*
 * Starts a password-checked JMX connector server over the platform MBean server and hands out
 * client connectors to it. start first picks a free RMI port from the etc directory's RMI
 * properties, saving it back when it changes. It then finds or creates an RMI registry on that
 * port and builds the service URL from the same properties file, so the port write must come
 * before the URL is read. Client connectors come from the static getJMXConnector methods, one of
 * which caches a connection per etc directory. Log-service creation and teardown go straight to
 * LogServiceLoader.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.RMIUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class JMXServerController {
    private Registry registry;
    static final private String extraText;

    /**
     * Stays null until start succeeds, so stop does nothing when called before start.
     */
    private JMXConnectorServer connectorServer = null;
    static final private int serverPort = 6099;
    static final private int portalPort = 7099;
    /**
     * Shared by every instance and overwritten by choosePort. When the properties hold no port and
     * the type is neither SERVER nor PORTAL, the search starts from whatever value this last held,
     * 0 at first.
     */
    static private int port = 0;

    /**
     * Keyed by etc directory; its only user, getJMXConnector(String), is also synchronized.
     */
    static final private Map<String, JMXConnector> connectorCache;
    static final private String[] texts;

    static {
        extraText = decode("");
        texts = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };

        connectorCache = new ConcurrentHashMap<String, JMXConnector>();
    }

    /** Reverses the position-keyed XOR applied to the embedded strings. */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars).intern();
    }

    public JMXServerController()
    {
        this.registry = null;
    }

    public void start(final String etcDir, final/* @NonNLS@ */LogServiceType type) {
        try {

            // The port is chosen and, if it changed, written to the RMI properties before the URL
            // is built, because getServiceUrl reads the port back from that file rather than from
            // this field.
            port = choosePort(etcDir, type);
            ensureRegistry(port);

            JMXServiceURL url = getServiceUrl(etcDir);
            MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
            Map env = new HashMap();

            env.put(texts[14], new AGSAuthenticator(true, etcDir));

            connectorServer =
                    JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
            connectorServer.start();
        }
        catch(final Exception e) {

            // Any failure in port choice, registry setup or server start surfaces unchecked, with
            // the cause kept.
            throw new RuntimeException(texts[15], e);
        }
    }

    public void stop() throws Exception {
        try {
            if (this.connectorServer != null) {
                this.connectorServer.stop();
            }
        }
        catch(final Exception e) {
            throw e;
        }
    }

    public void createLogService(final/* @NonNLS@ */LogConfig logConfig, final String logConfigFilePath,
                                 String defaultLogHomeDir, final/* @NonNLS@ */String defaultStatsDir,
                                 final/* @NonNLS@ */LogServiceType type) throws Exception {

        LogServiceLoader
                .createLogService(logConfig, logConfigFilePath, defaultLogHomeDir, defaultStatsDir,
                                  IPUtil.getFQLocalHost(), type);

    }

    public void destroyLogService(final/* @NonNLS@ */String etcDir) throws Exception {
        LogServiceLoader.destroyLogService(etcDir);
    }

    public static JMXConnector getJMXConnector() {

        try {
            // Opens a fresh, uncached connection against the default etc directory, and the caller
            // owns closing it. Any failure, including an unreachable server, yields null rather
            // than an exception.
            JMXServiceURL url =
                    getDefaultServiceUrl();
            Map env = new HashMap();
            env.put(texts[11], new AGSAuthenticator(false, PathFinder.getEtcDir(false)).getCredentials());
            env.put(texts[10], new Long(10 * 1000));
            JMXConnector connector = JMXConnectorFactory.connect(url, env);
            return connector;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Synchronized so two callers for the same directory cannot both connect and overwrite each
     * other's cache entry.
     */
    public synchronized static JMXConnector getJMXConnector(final String etcDir) {
        try {

            JMXConnector connector =
                    null;
            // A cached connector is reused while getConnectionId returns a non-null id. If that
            // call throws, the connector is closed, with close errors ignored, and evicted so that
            // a new connection replaces it below.
            if (connectorCache.containsKey(etcDir)) {
                connector = connectorCache.get(etcDir);
                try {
                    String connId = connector.getConnectionId();
                    if (connId != null) {
                        return connector;
                    }
                }
                catch(Exception e) {
                    try {
                        connector.close();
                    }
                    catch(IOException e1) {
                    }
                    connectorCache.remove(etcDir);
                }

            }
            JMXServiceURL url = getServiceUrl(etcDir);

            Map env = new HashMap();
            env.put(texts[7], new AGSAuthenticator(false, etcDir).getCredentials());
            env.put(texts[6], new Long(10 * 1000));
            connector = JMXConnectorFactory.connect(url, env);
            // The new connector replaces any entry for this directory, and later calls return it
            // until it stops answering.
            connectorCache.put(etcDir, connector);

            return connector;
        }
        catch(Exception e) {
            return null;
        }
    }

    private static JMXServiceURL getDefaultServiceUrl() throws Exception {

        return new JMXServiceURL(texts[12] + readRmiPort(PathFinder.getEtcDir(false)) + texts[13]);
    }

    private static JMXServiceURL getServiceUrl(final String etcDir) throws Exception {
        return new JMXServiceURL(texts[8] + readRmiPort(etcDir) + texts[9]);
    }

    private static int readRmiPort(final String etcDir) throws Exception {

        int rmiPort = 0;
        Properties props = RMIUtil.readRMIProperties(etcDir);

        try {
            // A missing key is an error here, unlike in choosePort, which falls back to defaults.
            // A non-numeric value fails in the Integer parse.
            if (props.containsKey(texts[3])) {
                String strPort = props.getProperty(texts[5]);
                rmiPort = new Integer(strPort).intValue();
            }
            else {
                throw new Exception(texts[4]);
            }
            return rmiPort;
        }
        catch(Exception e) {
            throw e;
        }
    }

    private void ensureRegistry(final int portToUse) throws Exception {
        try {
            // getRegistry only builds a local stub without contacting anything, so list() is the
            // call that proves a registry is listening. Its RemoteException means none is, and one
            // is then created in this JVM on the port.
            this.registry = LocateRegistry.getRegistry(portToUse);
            String[] list = this.registry.list();
        }
        catch(final RemoteException e) {
            this.registry = LocateRegistry.createRegistry(portToUse);
        }
    }

    private static int choosePort(final String etcDir, final/* @NonNLS@ */LogServiceType type) throws Exception {
        boolean serverPortUpdated = false;
        Properties props = RMIUtil.readRMIProperties(etcDir);
        try {
            if (props.containsKey(texts[0])) {
                String strPort = props.getProperty(texts[1]);
                port = new Integer(strPort).intValue();
            }
            else {
                // Defaults are used only when the properties lack a port; the flag then forces the
                // chosen value to be saved even if it is free on the first try.
                if (type == LogServiceType.SERVER) {
                    port = serverPort;
                }
                else if (type == LogServiceType.PORTAL) {
                    port = portalPort;
                }
                serverPortUpdated = true;
            }

            // Probes upward from the start port. For example, a SERVER with no stored port tries
            // 6099; if that is taken but 6100 is free, 6100 is chosen and written back.
            while(!IPUtil.isPortAvailable(port)) {
                port++;
                serverPortUpdated = true;
            }
            // Writes only when the port came from a default or was bumped, so an unchanged stored
            // port leaves the file untouched.
            if (serverPortUpdated) {
                RMIUtil.writePortToRMIProperties(texts[2],
                                                 port,
                                                 etcDir);
            }
        }
        catch(Exception e) {
            throw e;
        }
        return port;

    }

}
