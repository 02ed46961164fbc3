/*
 * Stand-in for the phone's SMS service: MicroEmulator's own "sms:" connection does nothing, so this class,
 * registered with the emulator's option "--impl SmsStandIn", gives a MessageConnection whose send writes the
 * address and text of each message to standard output and appends them, one "address<TAB>text" line each, to
 * the file named by the system property sms.out (default target/sms.out).
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class SmsStandIn implements ImplementationInitialization, ConnectorDelegate {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) {
        return new Outbox(name);
    }

    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("sms: no streams");
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("sms: no streams");
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("sms: no streams");
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("sms: no streams");
    }

    static final class Outbox implements MessageConnection {
        private final String address;

        Outbox(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        /**
         * Gives a text message whatever the type, unlike the messaging API, which gives a binary
         * message for "binary" and rejects unknown types.
         */
        public Message newMessage(String type, String to) {
            Text m = new Text();
            m.setAddress(to);
            return m;
        }

        /**
         * Always 1 here, whereas the messaging API counts how many segments the payload needs.
         */
        public int numberOfSegments(Message m) {
            return 1;
        }

        /**
         * Throws at once, unlike the messaging API, where receive blocks until a message arrives.
         */
        public Message receive() throws IOException {
            throw new IOException("sms: this stand-in only sends");
        }

        public void send(Message m) throws IOException {
            String text = m instanceof TextMessage ? ((TextMessage) m).getPayloadText() : "";
            String line = m.getAddress() + "\t" + text;
            System.out.println("[sms] " + line);
            FileOutputStream out = new FileOutputStream(System.getProperty("sms.out", "target/sms.out"), true);
            out.write((line + "\n").getBytes("UTF-8"));
            out.close();
        }

        /**
         * The listener is dropped and never notified, unlike the messaging API.
         */
        public void setMessageListener(MessageListener l) {
        }

        public void close() {
        }
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }
}
