/*
 * Stand-in for the phone's SMS network behind WMA (JSR-120) connections: MicroEmulator's
 * org.microemu.cldc.sms.Connection opens nothing. Registered for the sms: scheme by PhoneInit.
 *
 * Every message is one plain file: header lines "name: value", an empty line, then the payload.
 *   address: sms://+4917012345     the receiver (sent) or the sender (received)
 *   type: text                     text (payload in UTF-8, the default) or binary (payload as is)
 *
 *   the text of the message ...
 * - Client connection sms://<number>[:<port>]: send() writes each message as a new file
 *   <millis>-<n>.sms into the folder named by the setting phone.sms.outbox (system property;
 *   default <phone fs root>/.sms/outbox).
 * - Server connection sms://:<port>: files dropped into <phone.sms.inbox>/<port>/ (default
 *   <phone fs root>/.sms/inbox/<port>/) are picked up in name order (names starting with '.' are
 *   skipped: write under such a name, then rename): the listener is told of each new file,
 *   receive() returns the oldest one and removes the file.
 */
package stubs.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {

    public static final String OUTBOX = "phone.sms.outbox";
    public static final String INBOX = "phone.sms.inbox";
    static final long POLL_MS = 300;

    private static int sent;

    /** The server's port folder, or null for a client connection. */
    private final File inbox;
    private final String address;
    private final Set announced = new HashSet();
    private volatile MessageListener listener;
    private volatile boolean closed;

    /** The server connections open now: closed when the MIDlet ends. */
    private static final Set open = new HashSet();

    /** name is the part after "sms:", e.g. "//+4917012345" or "//:16001". */
    public SmsConnection(String name) {
        address = "sms:" + name;
        String[] hostPort = split(address);
        inbox = hostPort[0].length() == 0 ? new File(folder(INBOX, "inbox"), hostPort[1]) : null;
        if (inbox != null) {
            inbox.mkdirs();
            synchronized (open) {
                open.add(this);
            }
        }
    }

    /** sms://[+]digits[:port] or sms://:port, as {number or "", port or null}. */
    static String[] split(String url) {
        String host = url.startsWith("sms://") ? url.substring(6) : "/";
        String port = null;
        int colon = host.indexOf(':');
        if (colon != -1) {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }
        if (port != null && !port.matches("[0-9]{1,5}") || host.length() > 0 && !host.matches("\\+?[0-9]+")
                || host.length() == 0 && port == null) {
            throw new IllegalArgumentException(url);
        }
        return new String[] {host, port};
    }

    static void closeAll() {
        synchronized (open) {
            for (java.util.Iterator i = open.iterator(); i.hasNext();) {
                ((SmsConnection) i.next()).closed = true;
            }
            open.clear();
        }
    }

    static File folder(String setting, String defaultName) {
        String folder = System.getProperty(setting);
        if (folder != null) {
            return new File(folder);
        }
        String root = System.getProperty(PhoneInit.FS_ROOT,
                System.getProperty("user.home") + "/.microemulator/filesystem");
        return new File(root, ".sms/" + defaultName);
    }

    public Message newMessage(String type) {
        return newMessage(type, inbox == null ? address : null);
    }

    public Message newMessage(String type, String to) {
        SmsMessage message;
        if (TEXT_MESSAGE.equals(type)) {
            message = new Text();
        } else if (BINARY_MESSAGE.equals(type)) {
            message = new Binary();
        } else {
            throw new IllegalArgumentException(type);
        }
        message.setAddress(to);
        return message;
    }

    /** GSM segments: 160 7-bit characters (153 when split), 70 UCS-2 (67), 140 bytes (133). */
    public int numberOfSegments(Message message) {
        int length, single, part;
        if (message instanceof Text) {
            String text = ((Text) message).text;
            length = text == null ? 0 : text.length();
            boolean ascii = text == null || text.matches("[\\x00-\\x7f]*");
            single = ascii ? 160 : 70;
            part = ascii ? 153 : 67;
        } else {
            byte[] data = ((Binary) message).data;
            length = data == null ? 0 : data.length;
            single = 140;
            part = 133;
        }
        // Every length gives a count here, so a message of any size counts as sendable, whereas
        // WMA's numberOfSegments returns 0 for a message the protocol cannot send. For example,
        // 300 ASCII characters give (300 + 152) / 153 = 2.
        return length <= single ? 1 : (length + part - 1) / part;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        SmsMessage sms = (SmsMessage) message;
        String to = sms.getAddress();
        if (to == null || split(to)[0].length() == 0) {
            throw new IllegalArgumentException("no receiver: " + to);
        }
        File outbox = folder(OUTBOX, "outbox");
        outbox.mkdirs();
        File file;
        synchronized (SmsConnection.class) {
            file = new File(outbox, System.currentTimeMillis() + "-" + (++sent) + ".sms");
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(("address: " + to + "\ntype: " + sms.type() + "\n\n").getBytes("UTF-8"));
            out.write(sms.payload());
        } finally {
            out.close();
        }
    }

    public Message receive() throws IOException {
        if (inbox == null) {
            throw new IOException("not a server connection: " + address);
        }
        while (!closed) {
            File[] files = waiting();
            if (files.length > 0) {
                File file = files[0];
                byte[] bytes = Files.readAllBytes(file.toPath());
                file.delete();
                synchronized (announced) {
                    announced.remove(file.getName());
                }
                return parse(bytes, file.lastModified());
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        throw new InterruptedIOException("closed");
    }

    private File[] waiting() {
        File[] files = inbox.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        int n = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && !files[i].getName().startsWith(".")) {
                files[n++] = files[i];
            }
        }
        return Arrays.copyOf(files, n);
    }

    static SmsMessage parse(byte[] bytes, long time) throws IOException {
        String from = null;
        String type = "text";
        int start = 0;
        while (start < bytes.length) {
            int end = start;
            while (end < bytes.length && bytes[end] != '\n') {
                end++;
            }
            String line = new String(bytes, start, end - start, "UTF-8").trim();
            start = end + 1;
            if (line.length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            String key = colon == -1 ? line : line.substring(0, colon).trim();
            if (key.equalsIgnoreCase("address")) {
                from = line.substring(colon + 1).trim();
            } else if (key.equalsIgnoreCase("type")) {
                type = line.substring(colon + 1).trim();
            }
        }
        byte[] payload = start < bytes.length ? Arrays.copyOfRange(bytes, start, bytes.length) : new byte[0];
        SmsMessage message;
        if (type.equalsIgnoreCase("binary")) {
            message = new Binary();
            ((Binary) message).data = payload;
        } else {
            message = new Text();
            ((Text) message).text = new String(payload, "UTF-8");
        }
        message.setAddress(from);
        message.timestamp = new java.util.Date(time);
        return message;
    }

    /** Starts polling the inbox: the listener hears of each message once. */
    public void setMessageListener(MessageListener l) throws IOException {
        // A closed connection is not checked, whereas WMA's setMessageListener throws IOException
        // on a closed connection as well as on a client one. Here a listener set after close()
        // gets no exception, and the poller it starts ends at once because closed is already set.
        if (inbox == null && l != null) {
            throw new IOException("not a server connection: " + address);
        }
        boolean start = listener == null && l != null;
        listener = l;
        if (start) {
            Thread poller = new Thread("sms poller " + address) {
                public void run() {
                    poll();
                }
            };
            poller.setDaemon(true);
            poller.start();
        }
    }

    private void poll() {
        while (!closed && listener != null) {
            // first wait: a MIDlet may finish its own set-up after registering the listener
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
            File[] files = waiting();
            for (int i = 0; i < files.length; i++) {
                boolean added;
                synchronized (announced) {
                    added = announced.add(files[i].getName());
                }
                MessageListener l = listener;
                if (added && l != null) {
                    l.notifyIncomingMessage(this);
                }
            }
        }
    }

    public void close() {
        closed = true;
        listener = null;
        synchronized (open) {
            open.remove(this);
        }
    }

    abstract static class SmsMessage implements Message {
        private String address;
        java.util.Date timestamp;

        public String getAddress() {
            return address;
        }

        /**
         * Any string is kept, even one that split() would reject, whereas WMA's setAddress throws
         * IllegalArgumentException for an address that is not valid. Here a bad receiver fails
         * only later, in send().
         */
        public void setAddress(String address) {
            this.address = address;
        }

        public java.util.Date getTimestamp() {
            return timestamp;
        }

        abstract String type();

        abstract byte[] payload() throws IOException;
    }

    static class Text extends SmsMessage implements TextMessage {
        String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        String type() {
            return "text";
        }

        byte[] payload() throws IOException {
            return text == null ? new byte[0] : text.getBytes("UTF-8");
        }
    }

    static class Binary extends SmsMessage implements BinaryMessage {
        byte[] data;

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }

        String type() {
            return "binary";
        }

        byte[] payload() {
            return data == null ? new byte[0] : data;
        }
    }
}
