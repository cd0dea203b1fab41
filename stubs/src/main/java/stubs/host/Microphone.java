/*
 * Stand-in for the phone's microphone: the capture player that MMAPI's
 * Manager.createPlayer("capture://audio") gives (a Player with a RecordControl). MicroEmulator has
 * none. It "records" the bytes of the file named by the setting phone.microphone.file (system
 * property, read when the player is made; unset: no microphone, createPlayer fails): what was
 * recorded between startRecord() and commit() is that file's content, written to the record
 * stream at commit().
 */
package stubs.host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public class Microphone implements Player, RecordControl {

    public static final String FILE = "phone.microphone.file";

    private final String file;
    private int state = UNREALIZED;
    private OutputStream stream;
    private boolean recording;

    public Microphone() throws MediaException {
        file = System.getProperty(FILE);
        if (file == null) {
            throw new MediaException("no microphone (" + FILE + " is not set)");
        }
    }

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * A closed player is started too in this stub, where an MMAPI Player throws
     * IllegalStateException.
     */
    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/amr";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no PlayerListener event is ever sent, unlike an MMAPI player.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.equals("RecordControl") || type.equals("javax.microedition.media.control.RecordControl") ? this : null;
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public void startRecord() {
        recording = true;
    }

    public void commit() throws IOException {
        if (recording && stream != null) {
            stream.write(Files.readAllBytes(Paths.get(file)));
            stream.flush();
        }
        recording = false;
    }
}
