/*
 * Stand-in for the bike's speed sensor on the phone's serial port (comm:COM0;...; MicroEmulator
 * ships no comm: connection). A device: it plays a recorded ride from a text file.
 * - Settings (system properties): phone.sensor.file, the device file (unset: no sensor attached, open
 *   fails); phone.sensor.log, where each line the phone sends is appended (default
 *   <java.io.tmpdir>/phone-sensor.log).
 * - Device file: one line as the sensor sends it per line (T_<cnt>,<ms>, S_<cnt>,<ms>, ID_<text>, or
 *   anything else); empty lines and lines starting with # are skipped. A T_/S_ line is sent when its
 *   own interval (the uppercase hex after the comma, e.g. T_1,173 after 371 ms) has passed since the
 *   line before; other lines go at once. As the sensor does, a line goes only after the phone has
 *   answered the one before (JOK, JERROR or BS_READY; a JOK or JERROR line of the device's own is
 *   not answered): while the phone reads nothing, the ride waits. On the wire each line ends in CR.
 * - The file is played once, from the first BS_READY the phone sends; BS_STOP or close() ends it.
 */
package stubs.host;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class SensorDevice implements CommConnection, Runnable {

    public static final String FILE = "phone.sensor.file";
    public static final String LOG = "phone.sensor.log";

    /** Registers the comm: scheme: every comm port leads to the sensor. */
    public static void register() {
        ImplFactory.registerGCF("comm", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new SensorDevice(name);
            }
        });
    }

    private final List<String> lines = new ArrayList<String>();
    private final PrintStream log;
    /** the bytes sent and not yet read by the phone, one char each */
    private final StringBuilder toPhone = new StringBuilder();
    private int baudRate;
    private Thread player;
    private boolean closed;
    /** a line was sent that the phone has not answered yet */
    private boolean awaitingAnswer;

    SensorDevice(String name) throws IOException {
        String file = System.getProperty(FILE);
        if (file == null) {
            throw new ConnectionNotFoundException("no sensor attached: set " + FILE);
        }
        int baud = name.indexOf("baudrate=");
        if (baud != -1) {
            int end = name.indexOf(';', baud);
            baudRate = Integer.parseInt(name.substring(baud + 9, end == -1 ? name.length() : end));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        } finally {
            reader.close();
        }
        log = new PrintStream(new FileOutputStream(System.getProperty(LOG,
                new File(System.getProperty("java.io.tmpdir"), "phone-sensor.log").getPath()), true), true, "UTF-8");
    }

    /** The player: each line after its interval. */
    public void run() {
        try {
            long sent = System.currentTimeMillis();
            for (String line : lines) {
                int comma = line.indexOf(',');
                if ((line.startsWith("T_") || line.startsWith("S_")) && comma != -1) {
                    Thread.sleep(Math.max(0, sent + Integer.parseInt(line.substring(comma + 1), 16) - System.currentTimeMillis()));
                }
                synchronized (this) {
                    while (awaitingAnswer && !closed) {
                        wait();
                    }
                    if (closed) {
                        return;
                    }
                    toPhone.append(line).append('\r');
                    awaitingAnswer = !line.startsWith("JOK") && !line.startsWith("JERROR");
                    sent = System.currentTimeMillis();
                    notifyAll();
                }
            }
        } catch (InterruptedException e) {
            // stopped by BS_STOP or close()
        }
    }

    /** A line from the phone: logged; the first BS_READY starts the player, BS_STOP ends it. */
    private synchronized void received(String line) {
        log.println(line);
        if (line.equals("JOK") || line.equals("JERROR") || line.equals("BS_READY")) {
            awaitingAnswer = false;
            notifyAll();
        }
        if (line.equals("BS_READY") && player == null) {
            player = new Thread(this, "sensor device");
            player.setDaemon(true);
            player.start();
        } else if (line.equals("BS_STOP") && player != null) {
            player.interrupt();
        }
    }

    public InputStream openInputStream() {
        return new InputStream() {
            public int available() {
                synchronized (SensorDevice.this) {
                    return toPhone.length();
                }
            }

            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (SensorDevice.this) {
                    // With len 0 and nothing waiting, this still blocks until the player sends a
                    // line, unlike java.io.InputStream, whose read returns 0 at once when len is
                    // 0.
                    while (toPhone.length() == 0 && !closed) {
                        try {
                            SensorDevice.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (toPhone.length() == 0) {
                        return -1;
                    }
                    int n = Math.min(len, toPhone.length());
                    for (int i = 0; i < n; i++) {
                        b[off + i] = (byte) toPhone.charAt(i);
                    }
                    toPhone.delete(0, n);
                    return n;
                }
            }
        };
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                if (b == '\n') {
                    received(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) (b & 0xff));
                }
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public synchronized void close() {
        closed = true;
        if (player != null) {
            player.interrupt();
        }
        log.close();
        notifyAll();
    }
}
