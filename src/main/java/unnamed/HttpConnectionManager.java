package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
* <u>Administrador de conexiones HTTP</u><br><br>
* Administra las conexiones para que varias conexiones puedan usarse en un
* momento.
*/
public final class HttpConnectionManager {
    /** Ultimo estado de la red usada. */
    private byte netState;
    /** Intentos fallidos de solicitud y maximo permitido. */
    private int failCount, maxFailures;
    /** Proxy activado. */
    private boolean proxyEnabled;
    /** Propiedad si se estableció conexion con el servidor. */
    private static boolean connected;
    /** Tabla que almacena las conexiones creadas */
    private Stack connections;
    /** Monitor para esperar conexiones libres. */
    private Object monitor;
    /**
     * openGate serialises open() and stateGate serialises setState().
     */
    private Semaphore openGate, stateGate;
    /**
     * Created lazily by getInstance without any locking.
     */
    private static HttpConnectionManager instance;
    static {
        Logger.getLogger("HttpFactory");
        connected = false;
    }
    private HttpConnectionManager() {
        netState = 0;
        failCount = 0;
        maxFailures = 2;

        connections = new Stack();
        monitor = new Object();

        openGate = new Semaphore();
        stateGate = new Semaphore();

        //  Determina si el proxy está activado.
        String value = GameMidlet.instance.getAppProperty("Enable-HttpProxy");
        // Any non-blank Enable-HttpProxy value turns the proxy route on. An absent or blank value
        // leaves it off.
        proxyEnabled = (value != null && value.trim().length() != 0);
    }
    public static HttpConnectionManager getInstance() {
        if (instance == null) { instance = new HttpConnectionManager(); }
        return instance;
    }
    /**
     * Only the first connection reporting status 1 while disconnected marks the server reachable
     * and resets failCount. Later calls do nothing, and any other status before that throws
     * ConnectionNotFoundException.
     */
    public final void onConnected(final HttpConnection connection) throws ConnectionNotFoundException {
        synchronized(this) {
            if (!connected) {
                if(connection.getStatus() == 1) {
                    connected = true;
                    failCount = 0;
                    try {
                        if (!setState(netState, true)) {
                            //  Guarda el estado de la conexion.
                            NetworkUtils.saveNetMode();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    throw new ConnectionNotFoundException("Unexpected Connection estabilished.");
                }
            }
        }
    }
    /**
     * Only failed connections are handled. Before the first success, each allowed failure flips
     * netState between 0 and 1 and reapplies the mode to the same connection.
     */
    public final void onFinished(final HttpConnection connection) {
        synchronized(this) {
            if(!connection.isFailed()) {
                return;
            }
            if (!connected) {
                //  No se estableció conexión con el servidor: se alterna el modo de red.
                if(failCount++ < maxFailures) {
                    switch (netState) {
                        case 0: {
                            netState = 1;   //  No proxy.
                            try { applyNetMode(connection, false); }
                            catch (Exception e) { }
                            break;
                        }
                        case 1: {
                            netState = 0;   //  Proxy.
                            try { applyNetMode(connection, true); }
                            catch (Exception e) { }
                            break;
                        }
                    }
                    connection.getStatus();
                }
            } else {
                //  El servidor se encuentra conectado.
                //  Esto quiere decir que hubo un fallo en la red actual.
                //  Al haber un fallo en la red actual, hay que reestablecer el modo de red.
                //  Se contabilizan los intentos de reestablecer la conexion.
                if(failCount++ < maxFailures) {
                    //  Todavia no se superan los intentos fallidos.
                    try {
                        //  Verifica si el estado usa el proxy (modo wap).
                        boolean useProxy;
                        // States 0 and 10 apply the proxy, as does any state with bit 0x2 or 0x8
                        // set. For example, state 1 gives false and state 2 gives true.
                        if (netState == 0 || netState == 10) { useProxy = true; }
                        else useProxy = (netState & 0xa) != 0;
                        applyNetMode(connection, useProxy);
                    } catch (Exception e) {
                    }
                    connection.getStatus();
                } else {
                    //  Supera los intentos fallidos, es decir, se perdio la conexion.
                    switch (netState) {
                        case 0: {
                            netState = 1;   //  No proxy.
                            //  Cuando se usan una combinación
                            if ((netState & 0x64) == 100) {
                                netState |= 0x64;
                                netState ^= 0x64;
                            }
                            if (connected) {
                                connected = false;
                                failCount = 0;
                            }
                            try { applyNetMode(connection, false); }
                            catch (Exception e) {}
                            connection.getStatus();
                            return;
                        }
                        case 1:
                            break;
                        default:
                            return;
                    }
                    netState = 0;   //  Proxy.
                    //  Cuando se usan una combinación
                    if ((netState & 0x64) == 100) {
                        netState |= 0x64;
                        netState ^= 0x64;
                    }
                    if (connected) {
                        connected = false;
                        failCount = 0;
                    }
                    try { applyNetMode(connection, true); }
                    catch (Exception e) {}
                    connection.getStatus();
                }
            }
        }
    }
    /**
     * Abre una conexion.
     * @param url Ubicacion de la conexion.
     * @param mode Mode de la conexion.
     * @param timeout Habilitar tiempo de espera.
     * @return La conexion creada.
     * @exception IOException
     */
    public final HttpConnection open(final String url, int mode, final boolean timeout)
            throws IOException {
        //  Enters the operating environment.
        openGate.acquire();
        //  Loop that represents a possible blocking, and waiting for a free connection for use 
        int waits = 0;
        // At most two connections are tracked at once. A further caller waits on monitor until
        // release() notifies it or 60 seconds pass.
        for (int n = (connections.size()); n >= 2; n = (connections.size())) {
            try {
                synchronized (monitor) {
                    monitor.wait(60000);
                }
                // The first wakeup only rechecks the count. From the second wait on, every open
                // tracked connection is closed and dropped to make room.
                if ((n = (connections.size())) >= 2 && waits++ > 0) {
                    //  Política de descarte: Cuando todas las conexiones están ocupadas
                    //  y hay espera por una conexión libre. Se procede a cerrar las conexiones
                    //  con la finalidad de liberarlas.
                    for (Enumeration e = connections.elements(); e.hasMoreElements(); ) {
                        final HttpConnection conn = (HttpConnection)e.nextElement();
                        //  Valida si la conexion no está cerrada.
                        if (!conn.isClosed()) {
                            try {
                                //  Cierra la conexion.
                                conn.close();
                            } catch (Throwable t) {
                            }  finally {
                                //  Remueve de la lista.
                                connections.removeElement(conn);
                            }
                        }
                    }
                    //  Actualiza la variable local.
                    n = (connections.size());
                }
            } catch (Exception e) {
            }
        }
        try {
            HttpConnection httpConnection = null;
            //  Proxy not active or not in wap mode.
            if (!proxyEnabled || !isWapMode()) {
                // A plain connection is used when the proxy is off or the state is not 0 or 10.
                // ProxyRoute is used only for those two states with the proxy enabled.
                httpConnection = new HttpConnection(url, mode, timeout);
            } else {
                //  The proxy is enabled and the mode is wap.
                httpConnection = new ProxyRoute(url, mode, timeout);
            }
            synchronized (connections) {
                //  Duplicated protection.
                if (!connections.contains(httpConnection)) {
                    connections.push(httpConnection);
                }
                return httpConnection;
            }
        } catch (Exception e) {
            // Any failure while building is rethrown as IOException. The finally block always
            // releases openGate, so a failed open does not block later callers.
            throw new IOException(new StringBuffer().append("Could not create connection.").append(e.toString()).toString());
        } finally {
            //  Leaves the operating environment.
            openGate.release();
        }
    }
    public final int getConnectionCount() {
        synchronized(connections) { return connections.size(); }
    }
    public final void connect(final HttpConnection connection) throws IOException {
        //  Inicia la petición.
        connection.prepare();
        // prepare() runs before Connector.open. The request method is set only after setConnection
        // has assigned the connection field.
        connection.setConnection(Connector.open(connection.getUrl(),
                connection.getMode(), connection.isTimeoutEnabled()), this);
        connection.connection.setRequestMethod(connection.requestMethod);        
    }
    private void applyNetMode(final HttpConnection c, boolean proxyEnabled) {
        c.rewriteForProxy(proxyEnabled);
        // Cabecera propia que informa el modo de red.
        if (c.headers != null && c.headers.containsKey("qk-netmode")) {
            c.setRequestProperty("qk-netmode", ((proxyEnabled) ? "wap" : "net"));
        }
        // Reapplying the mode re-registers the connection, so a retried request counts toward the
        // two-connection limit.
        if (!connections.contains(c)) {
            connections.push(c);
        }
    }
    /**
     * Wakes at most one caller waiting in open(). Call once for each connection that is finished.
     */
    public final void release(HttpConnection conn) {
        connections.removeElement(conn);
        //  Notifica que la conexion está libre.
        synchronized (monitor) {
            monitor.notify();
        }
    }
    /**
     * Establece el estado de red.
     */
    public final boolean setState(final byte newState, final boolean store) throws IOException {
        stateGate.acquire();
        try {
            if (netState != newState) {
                netState = newState;
                // 0x64 is 100. Any of its bits are stripped and the server is marked connected.
                // For example, newState 101 (0x65) leaves netState at 1 and sets connected.
                if ((netState & 0x64) != 0) {
                    //  Se actualiza el estado de red.
                    netState ^= 0x64;
                    //  Se marca como conectado.
                    if (!connected) { connected = true; }
                }
                //  Realiza o no, el guardado del estado.
                if (store) { NetworkUtils.saveNetMode(); }
                // true means the state changed; false means it was already equal.
                return true;
            } else {
                //  Actualiza el estado.
                netState = newState;
                //  Guarda el estado actual.
                if (store) { NetworkUtils.saveNetMode(); }
                return false;
            }
        } finally {
            stateGate.release();
        }
    }
    /**
     * Retorna el estado.
     */
    public final byte getState() { return netState; }
    /**
     * Obtiene un resumen el estado como texto.
     */
    public final String getNetworkName() {
        return (isWapMode()) ? "wap" : "net";
    }
    public static boolean isConnected() {
        return connected;
    }
    private boolean isWapMode() {
        return netState == 0 || netState == 10;
    }
}
