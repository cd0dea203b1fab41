package com.siemens.ct.max.ui.skin;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.Max;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays sounds
 */
public class SoundPlayer implements PlayerListener {
    /**
     * the javax.microedition.media.Player instance
     */
    private Player player;
    /**
     * Whether the player was created.
     */
    private boolean ready;
    /**
     * type id in the context of a skin.
     */
    private int type;
    /**
     * file path
     */
    private String source;
    /**
     * Indicates whether the current player plays the sound.
     */
    private boolean playing;
    /**
     * Indicates whether the current player has finished playing the sound.
     */
    private boolean ended;
    /**
     * Whether the player is closed when it is stopped.
     */
    private boolean replayOnStop;
    /**
     * Players created from data or resources.
     */
    private static Vector players = new Vector();

    /**
     * Creates a sound player for the given source
     *
     * @param type    the sound type id
     * @param source  the source locator
     * @param loading if not 1, a source without "file://" is prefixed with the base path
     */
    public SoundPlayer(int type, String source, int loading) {
        this.type = type;
        this.source = source;

        try {
            // Prefix with the base path, unless loading is 1 or the source starts with file://
            if (loading != 1 && !source.startsWith("file://")) {
                // AppSettings.basePath is prepended as is, so it must end with a separator for the
                // joined locator to be valid.
                this.source = AppSettings.basePath + this.source;
            }
            player = Manager.createPlayer(this.source);

            player.addPlayerListener(this);
            // ready is set before realize and prefetch, so a player that fails there still counts
            // as ready and play() will try to start it.
            ready = true;
            player.realize();
            player.prefetch();
            // Registers with the current skin so the skin can release this player when the skin
            // changes; a failure above skips this step.
            SkinManager.getCurrentSkin().addListener(this);

        } catch (IOException ioe) {
            // ignored
        } catch (MediaException me) {
            // ignored
        } catch (RuntimeException re) {
            // ignored
        }

    }

    /**
     * Creates a sound player from a byte array
     *
     * @param array the data
     * @param type  the data mime type
     */
    public SoundPlayer(byte[] array, String type) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(array);

            player = Manager.createPlayer(input, type);
            player.addPlayerListener(this);
            ready = true;
            // Only players built from data or resources go into the static list, so closeAll()
            // never closes players built from a locator.
            players.addElement(player);

        } catch (IOException ioe) {
            // ignored
        } catch (MediaException me) {
            // ignored
        } catch (RuntimeException re) {
            // ignored
        }

    }

    /**
     * Creates a sound player from a resource
     *
     * @param path the path of the resource in the Max jar file
     * @param type the data mime type
     */
    public SoundPlayer(String path, String type) {
        try {
            // A missing resource makes getResourceAsStream return null; the exception that follows
            // is caught below, and ready stays false.
            player = Manager.createPlayer(Max.instance.getClass().getResourceAsStream(path), type);
            player.addPlayerListener(this);
            ready = true;
            players.addElement(player);

        } catch (IOException ioe) {
            // ignored
        } catch (MediaException me) {
            // ignored
        } catch (RuntimeException re) {
            // ignored
        }

    }

    /**
     * Play the ready sound.
     */
    public void play() {
        // The playing flag blocks a second start until reset() or stop() clears it, even after the
        // sound has reached its end.
        if (AppSettings.soundOn && ready && !playing) {
            playing = true;
            try {
                if (player != null) {
                    ended = false;
                    player.start();
                }
            } catch (Exception e) {
                // ignored
            }
        }

    }


    /**
     * Stop the ready sound.
     */
    public void stop() {

        // A sound started before sound was switched off is still stopped here.
        if (ready && playing) {
            playing = false;

            try {
                if (player != null) {
                    player.stop();

                    ended = true;

                    if (replayOnStop) {
                        // After close() the player is null, so later play() calls do nothing while
                        // ready stays true.
                        close();
                    }

                }
            } catch (Exception e) {
                // ignored
            }
        }

    }


    /**
     * Unlocks the sound to be ready for playing again.
     */
    public void reset() {
        // Sounds of type 201 are never unlocked here; once played they stay locked until stop().
        if (type != 201) {
            playing = false;
        }
    }


    public void playerUpdate(Player player, String event, Object eventData) {
        // Player has reached the end of a playback
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            ended = true;
        }
    }


    /**
     * Closes the player (releasing its resources)
     */
    public void close() {

        if (player != null) {
            player.close();
        }
        player = null;
    }


    /**
     * Sets whether the sound should be loop or should be played one time.
     *
     * @param looping if true the sound loops endlessly
     */
    public void setLooping(boolean looping) {
        if (player != null && looping) {
            // Loop count -1 repeats forever; passing false leaves the current loop count
            // unchanged.
            player.setLoopCount(-1);
        }

    }


    /**
     * Closes all of the players instances.
     */
    public static void closeAll() {
        Player ply;

        // Closed players stay in the list, so a second call closes them again.
        for (int i = 0; i < players.size(); i++) {

            ply = (Player) players.elementAt(i);

            if (ply != null) {
                ply.close();
            }

            ply = null;
        }

    }


    /**
     * Sets whether the player is closed when it is stopped
     *
     * @param v the value
     */
    public void setReplayOnStop(boolean v) {
        replayOnStop = v;
    }
}
