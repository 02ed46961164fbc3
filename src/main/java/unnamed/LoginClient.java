/*
 * Sends the login, registration, guest-login and SMS-number POST requests over a single
 * replaceable HTTP connection. Each request first calls reset, which closes the previous
 * connection and zeroes the result code. sendRequest then attaches device headers and a binary
 * body listing cached records. On result code 1 it copies the session headers into GameMidlet's
 * shared property table, and applyServerConfig reads the response body to purge cache entries and
 * store server properties. The header, length and stream accessors read whatever connection the
 * last request left open, so they work only after a request and before the next reset.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class LoginClient {

    /**
     * Connection of the latest request; null after reset until a new request opens one.
     */
    private HttpConnection connection;
    /**
     * Last response code, or 0 when the latest request failed before a code was read.
     */
    private int resultCode = 0;
    /**
     * Filter attached to each new connection, kept so that a filter set before a request still
     * applies to it.
     */
    private StartupState uiCallback;

    static {
        Logger.getLogger("NC");
    }

    /**
     * Reads from the latest request's connection; after reset or before any request the connection
     * is null and the call throws.
     */
    public final String getResponseHeader(String name) {
        return connection.getHeaderField(name);
    }

    public final long getContentLength() {
        return connection.getLength();
    }

    /**
     * Close errors are ignored because the connection is dropped anyway. The code is zeroed so a
     * later failed request reports 0, not the previous result.
     */
    public final void reset() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }

            connection = null;
        }

        this.resultCode = 0;
    }

    /**
     * Guest login and plain login share one path; only the qk-guest header and the missing
     * credentials tell them apart.
     */
    public final int loginAsGuest() {
        return this.sendRequest(null, null, NetworkUtils.joinPath(GameMidlet.getProperty("Lannetra-Host-Url"), "login/index"), true);
    }

    public final int register(String name, String password) {
        return this.sendRequest(name, password, NetworkUtils.joinPath(GameMidlet.getProperty("Lannetra-Host-Url"), "login/index/reg"), false);
    }

    public final int login(String name, String password) {
        return this.sendRequest(name, password, NetworkUtils.joinPath(GameMidlet.getProperty("Lannetra-Host-Url"), "login/index"), false);
    }

    /**
     * Returns the server's response code, with 1 treated as success below. If an exception stops
     * the request, it returns whatever code was reached, 0 if none was read.
     */
    private int sendRequest(String name, String password, String urlPath, boolean isGuest) {
        this.reset();
        // The old session id is removed first, so a failed request leaves no stale session in the
        // property table.
        GameMidlet.removeProperty("qk-sessionid");
        String phoneModel = GameMidlet.instance.getAppProperty("qk-phonemodel");
        String agent = GameMidlet.instance.getAppProperty("qk-agent");
        String platformVersion = GameMidlet.instance.getAppProperty("qk-platformver");
        // Appending to "" turns a missing system property into the text "null", so
        // setRequestProperty never receives null here.
        String smsc = "";
        smsc = smsc + System.getProperty("wireless.messaging.sms.smsc");
        String tpua = null;
        // The stored record holds a single UTF string; if it cannot be read, the header is simply
        // left out.
        if (RmsCache.getInstance().exists("qk-tpua")) {
            byte[] tpuaData = RmsCache.getInstance().load("qk-tpua");
            DataInputStream tpuaInput = new DataInputStream(new ByteArrayInputStream(tpuaData));

            try {
                tpua = tpuaInput.readUTF();
                tpuaInput.close();
            } catch (Exception e) {
            }
        }

        try {
            this.connection = UrlOpener.open(urlPath, Connector.READ_WRITE, true);
            // Applied to every new connection because reset discarded the one that held the
            // filter.
            if (this.uiCallback != null) {
                this.connection.setFilter(this.uiCallback);
            }

            this.connection.setRequestMethod("POST");
            if (name != null) {
                this.connection.setRequestProperty("qk-name", name);
            }

            this.connection.setRequestProperty("qk-phonemodel", phoneModel);
            this.connection.setRequestProperty("qk-platformver", platformVersion);
            this.connection.setRequestProperty("qk-smsc", smsc);
            if (password != null) {
                this.connection.setRequestProperty("qk-pwd", password);
            }

            if (agent != null && agent.trim().length() > 0) {
                this.connection.setRequestProperty("qk-agent", agent);
            }

            if (isGuest) {
                this.connection.setRequestProperty("qk-guest", "1");
            }

            // The screen header is width x height x status-bar height, e.g. 240, 320 and 20 give
            // "240x320x20".
            int screenWidth = GameMidlet.controller.getContentWidth();
            int screenHeight = GameMidlet.controller.getScreenHeight();
            int statusBar = MenuScreen.barHeight;
            this.connection.setRequestProperty("qk-screen", screenWidth + "x" + screenHeight + "x" + statusBar);
            // Reports the pixel width of one sample character and the font height, e.g. "12x14".
            this.connection.setRequestProperty("qk-fontSize", Fonts.smallFont.stringWidth("\u9177") + "x" + Fonts.smallFont.getHeight());
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            this.connection.setRequestProperty("Connection", "Keep-Alive");
            if (tpua != null) {
                this.connection.setRequestProperty("qk-tpua", tpua);
            }

            this.connection.setRequestProperty("qk-netmode", HttpConnectionManager.getInstance().getNetworkName());
            String uniqueId = null;
            if (RmsCache.getInstance().exists("qk/uniqueid")) {
                try {
                    byte[] uniqueIdData = RmsCache.getInstance().load("qk/uniqueid");
                    DataInputStream uniqueIdInput = new DataInputStream(new ByteArrayInputStream(uniqueIdData));
                    uniqueId = uniqueIdInput.readUTF();
                    uniqueIdInput.close();
                } catch (Exception e) {
                }
            }

            if (uniqueId != null) {
                this.connection.setRequestProperty("qk-uniqueid", uniqueId);
            }

            // Body building is wrapped so that any failure here, such as a record value that is
            // not an integer, cuts the body short but still lets the request read a response code.
            try {
                RecordData[] games = RmsCache.getInstance().listAll("game");
                RecordData[] ksps = RmsCache.getInstance().listAll("ksp");
                RecordData[] downloads = RmsCache.getInstance().listAll("down");
                // Records are gathered as game, ksp, then down and written from the end backwards,
                // so with one of each the order on the wire is down, ksp, game.
                Vector records = new Vector();
                if (games != null && games.length > 0) {
                    for(int i = 0; i < games.length; ++i) {
                        records.addElement(games[i]);
                    }
                }

                if (ksps != null && ksps.length > 0) {
                    for(int i = 0; i < ksps.length; ++i) {
                        records.addElement(ksps[i]);
                    }
                }

                if (downloads != null && downloads.length > 0) {
                    for(int i = 0; i < downloads.length; ++i) {
                        records.addElement(downloads[i]);
                    }
                }

                DataOutputStream output;
                (output = this.connection.openOutputStream()).writeInt(records.size());
                if (!records.isEmpty()) {
                    for(int i = records.size() - 1; i >= 0; --i) {
                        RecordData record = (RecordData)records.elementAt(i);
                        String recordName = record.name;
                        String recordValue = record.value;
                        output.writeUTF(recordName);
                        output.writeByte(3);
                        output.writeInt(Integer.parseInt(recordValue));
                    }
                }

                byte[] tpuaRecord;
                // This blob is appended after the records as name, type byte 10, length and raw
                // bytes; the leading count does not include it.
                if ((tpuaRecord = RmsCache.getInstance().load("qk/tpua")) != null) {
                    output.writeUTF("qk-tpua");
                    output.writeByte(10);
                    output.writeInt(tpuaRecord.length);
                    output.write(tpuaRecord);
                }
            } catch (Throwable t) {
            }

            this.resultCode = this.connection.getResponseCode();
            if (this.resultCode == 1) {
                String sessionId = getResponseHeader("qk-sessionid");
                String sendTime = getResponseHeader("qk-sendtime");
                // Hashtable rejects null values, so a missing header throws here and the catch
                // returns code 1 without applying the server config.
                GameMidlet.putProperty("qk-sessionid", sessionId);
                GameMidlet.putProperty("qk-sendtime", sendTime);
                applyServerConfig(this.connection);
                // The unique id is written only once. The first successful request stores the
                // given name, or for a guest the qk-name response header, as a UTF record that
                // later requests send back.
                if (uniqueId == null) {
                    if (name == null) {
                        name = this.connection.getHeaderField("qk-name");
                    }

                    if (name != null) {
                        ByteArrayOutputStream nameBytes;
                        DataOutputStream nameOutput = new DataOutputStream(nameBytes = new ByteArrayOutputStream());
                        nameOutput.writeUTF(name);
                        byte[] nameData = nameBytes.toByteArray();
                        RmsCache.getInstance().save("qk/uniqueid", nameData, "1");
                    }
                }
            }
        } catch (Exception e) {
            return this.resultCode;
        }

        return this.resultCode;
    }

    /**
     * Reads the "version" section of the login response: drops cached entries for
     * the listed ksp urls and stores the server-sent properties.
     */
    private static void applyServerConfig(HttpConnection connection) {
        BerDecoder decoder;
        // Nothing is read unless the connection is OK, reports a positive length and the body
        // parses; top-level children are then scanned from last to first.
        if (connection != null && connection.isOk() && connection.getLength() > 0L
                && (decoder = new BerDecoder()).parse(connection.openInputStream())) {
            for(int i = decoder.size() - 1; i >= 0; --i) {
                NamedList node = decoder.getChild(i);
                if ("version".equalsIgnoreCase(node.name)) {
                    Enumeration elements = node.elements();

                    while(elements.hasMoreElements()) {
                        Object item;
                        // A table item is walked value by value: a list named ksp purges the cache
                        // for each element's url, and a bare table purges its own url.
                        if ((item = elements.nextElement()) instanceof Hashtable) {
                            Hashtable record = (Hashtable)item;
                            Enumeration entries = record.elements();

                            while(entries.hasMoreElements()) {
                                Object entry;
                                if ((entry = entries.nextElement()) instanceof NamedList) {
                                    NamedList namedList;
                                    if ("ksp".equalsIgnoreCase((namedList = (NamedList)entry).name)) {
                                        for(int j = 0; j < namedList.size(); ++j) {
                                            String url = (String)((Hashtable)namedList.elementAt(j)).get("url");
                                            RmsCache.getInstance().removeAll(url);
                                        }
                                    }
                                } else if (entry instanceof Hashtable) {
                                    String url = (String)((Hashtable)entry).get("url");
                                    RmsCache.getInstance().removeAll(url);
                                }
                            }
                            continue;
                        }

                        // Pair items become shared properties, so a later pair overwrites an
                        // earlier one with the same key.
                        if (item instanceof Pair) {
                            Pair property = (Pair)item;
                            GameMidlet.putProperty(property.key, property.value);
                        }
                    }
                }
            }

        }
    }

    /**
     * Precondition: a request has run since the last reset; otherwise the connection is null.
     */
    public final InputStream openResponseStream() {
        return this.connection.openInputStream();
    }

    public final int fetchSmsNumber() {
        this.reset();
        // The path is appended to the host property directly rather than through joinPath. No
        // headers or body are sent, and only the response code is kept.
        String path = (new StringBuffer()).append(GameMidlet.getProperty("Lannetra-Host-Url")).append("down/smsnumber").toString();

        try {
            this.connection = UrlOpener.open(path, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.resultCode = this.connection.getResponseCode();
        } catch (Exception e) {
        }

        return this.resultCode;
    }

    /**
     * Stores the filter for future requests and also attaches it to a connection already open.
     */
    public final void setFilter(StartupState callback) {
        this.uiCallback = callback;
        if (this.connection != null) {
            this.connection.setFilter(callback);
        }
    }
    
}
