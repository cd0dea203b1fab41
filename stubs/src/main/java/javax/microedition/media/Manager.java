/*
 * Stand-in for the phone's media player factory (MMAPI javax.microedition.media.Manager), the device
 * that plays sound files. It shadows MicroEmulator's Manager (the stubs jar comes first on the class
 * path), whose createPlayer(String) returns null for every locator.
 * - createPlayer(String): a file: locator (e.g. file:///0:/Bike-o-Meter/appData/beep.mid) is opened
 *   through Connector (the phone's file system) and its stream handed to createPlayer(InputStream,
 *   String) with the content type named by the file's extension.
 * - createPlayer("capture://audio"): the microphone stand-in, stubs.host.Microphone.
 * - createPlayer(InputStream, String) and playTone: what MicroEmulator does (its package classes
 *   MidiAudioPlayer for audio/midi, SampledAudioPlayer for audio/x-wav, audio/basic, audio/mpeg;
 *   other types give null).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /**
     * Both lists are always empty in this stub, whereas MMAPI names the content types and
     * protocols the device supports.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://audio")) {
            // the microphone: a recording player with a RecordControl (stubs.host.Microphone)
            return new stubs.host.Microphone();
        }
        if (!locator.startsWith("file:")) {
            return null;
        }
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            // the players read the whole stream when they are made
            return createPlayer(connection.openInputStream(), contentType(locator));
        } finally {
            connection.close();
        }
    }

    /** The content type for a file name's extension, as the phone's players name them. */
    private static String contentType(String locator) {
        String name = locator.toLowerCase();
        if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".au")) {
            return "audio/basic";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".amr")) {
            return "audio/amr";
        }
        return "application/octet-stream";
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Null here, where MMAPI throws MediaException for a type it cannot play.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
