/*
 * Plays sound effects and music through the Mobile Media API, using a sound bank that load reads.
 * Each bank entry is one of two kinds. Encoded audio bytes are played through a Player that
 * createPlayer builds and startPlayer starts. A note, duration and volume triple is passed to
 * Manager.playTone. soundIndex maps the keys given to play onto these entries. All state is
 * static, so there is one current Player and one current key, and play releases the previous
 * Player before starting another. A single shared listener receives every Player's events, and
 * creating it runs the constructor that sets the platform flags playerUpdate reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sounds loaded by load, mapping up to 8 sound keys to entries. Only one Player is
 * held at a time.
 */
public final class Bootstrap implements PlayerListener {

    /**
     * Maps each key 0 to 7 to an entry in sounds, or to -1 when no entry claims it. It stays null
     * until load runs, and play ignores every key while it is null.
     */
    private static int[] soundIndex = null;

    /**
     * Set by the constructor when microedition.platform starts with the matching prefix, compared
     * in upper case. Only playerUpdate reads these flags.
     */
    private static boolean isW910i = false;
    private static boolean isZ750i = false;
    /**
     * Volume that startPlayer applies before each start. -1 means the Player keeps its own level.
     */
    private static int volumeLevel = -1;
    /**
     * Indexed by entry number from load. Each slot holds a byte[] of audio data ending in a MIME
     * selector byte, a short[3] tone, or null if that entry was not read.
     */
    private static Object[] sounds;

    /**
     * Indexed by the last byte of an audio entry. createPlayer prefixes the chosen name with
     * audio/, so a selector byte of 1 gives audio/x-wav.
     */
    private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

    private static Player currentPlayer;
    /**
     * Key of the sound the current Player is playing, or -1 when none. It is volatile so a reset
     * made inside a listener callback is seen by other threads.
     */
    public static volatile int currentIndex = -1;
    private static volatile boolean active = false;
    public static boolean pending = false;
    private static final Bootstrap listener = new Bootstrap();

    public Bootstrap() {
        try {
            String platform;
            // A missing platform property leaves both platform flags false.
            if ((platform = System.getProperty("microedition.platform")) == null) {
                return;
            }

            if (platform.toUpperCase().startsWith("SONYERICSSONK770")) {

            }

            if (platform.toUpperCase().startsWith("SONYERICSSONK850I")) {

            }

            if (platform.toUpperCase().startsWith("SONYERICSSONW910I")) {
                isW910i = true;
                byte[] values = new byte[]{55, 75, 99};
            }

            if (platform.toUpperCase().startsWith("SONYERICSSONZ750I")) {
                isZ750i = true;
                byte[] values = new byte[]{55, 75, 99};
            }

            if (platform.toUpperCase().startsWith("NOKIA6288")) {
                byte[] values = new byte[]{5, 55, 100};
            }
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        stopCurrent();
    }

    /**
     * Stop, deallocate and close each sit in their own try, so a failure in one still lets the
     * others run and the reference is dropped.
     */
    private static final void stopCurrent() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
                String message = "StopSound_stopEx: " + e.getMessage();
            }

            try {
                currentPlayer.deallocate();
            } catch (Exception e) {
                String message = "StopSound_deallocEx: " + e.getMessage();
            }

            try {
                currentPlayer.close();
            } catch (Exception e) {
                String message = "StopSound_closeEx: " + e.getMessage();
            }

            currentPlayer = null;
        }

        currentIndex = -1;
    }

    /**
     * Key 0 loops until stopped; other keys play once. Keys outside 0-7, keys with no sound, or
     * soundOn false play nothing.
     */
    public static void play(int index) {
        // The key must be in range for soundIndex and mapped to an entry. The soundOn check comes
        // after the lookup, so a muted call returns without touching the current Player.
        if (soundIndex != null && index >= 0 && index < soundIndex.length && soundIndex[index] >= 0) {
            if (!GameCanvas.soundOn) {
                return;
            }

            boolean playOnce = index > 0;
            int slot = soundIndex[index];

            try {
                // While a Player is running, repeating looping key 0 returns at once and lets the
                // music continue, and any other request stops it. Calling play(3) twice therefore
                // restarts that sound.
                if (currentIndex >= 0) {
                    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                        if (index == currentIndex && !playOnce) {
                            return;
                        }

                        stopCurrent();
                    }

                    currentIndex = -1;
                }

                // A Player that exists but is no longer running, such as one that reached its end,
                // is released here before the new one is built.
                if (currentPlayer != null) {
                    currentIndex = -1;
                    stopCurrent();
                }

                if (sounds[slot] instanceof byte[]) {
                    byte[] data = (byte[]) sounds[slot];
                    currentPlayer = createPlayer(data);

                    if (currentPlayer != null) {
                        currentPlayer.setLoopCount(index > 0 ? 1 : -1);
                    }

                    // currentIndex is set only after a successful start, so a failed start leaves
                    // no key marked as playing.
                    if (startPlayer(currentPlayer)) {
                        currentIndex = index;
                    } else {
                        currentIndex = -1;
                        currentPlayer.removePlayerListener(listener);
                        currentPlayer = null;
                    }
                } else {
                    // playTone needs no Player, so after a tone currentPlayer stays null and
                    // currentIndex stays -1.
                    short[] tone;
                    short note = (tone = (short[]) sounds[slot])[0];
                    short duration = tone[1];
                    short volume = tone[2];

                    try {
                        Manager.playTone(note, duration, volume);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                String message = "playSndEx:" + e.getMessage();

                if (currentPlayer != null) {
                    currentPlayer.removePlayerListener(listener);
                }

                currentPlayer = null;
            }

        }
    }

    /**
     * Registers the listener, prefetches, applies volumeLevel when it is set and the Player offers
     * a VolumeControl, then starts. It returns true only when start returns normally.
     */
    private static boolean startPlayer(Player player) {
        if (player != null) {
            try {
                player.addPlayerListener(listener);
                player.prefetch();

                VolumeControl control;
                if (volumeLevel >= 0 && (control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    control.setLevel(volumeLevel);
                }

                player.start();
                return true;
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // Reached on a null Player or after any exception. A Player that failed is unregistered
        // and closed here, so the caller must not reuse it.
        if (player != null) {
            try {
                player.removePlayerListener(listener);
            } catch (Exception e) {
                String message = "startSndEx2:" + e.getMessage();
            }

            try {
                player.close();
            } catch (Exception e) {
                String message = "startSndEx3:" + e.getMessage();
            }
        }

        return false;
    }

    /**
     * Returns a realized Player with the listener registered, or null on any failure while
     * creating or realizing it.
     */
    private static final Player createPlayer(byte[] data) {
        Player player = null;
        StringBuffer message;
        // the last byte selects the MIME type, the rest is the sound data
        InputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);

        try {
            try {
                // For a 101-byte entry, the first 100 bytes are the audio and the last byte
                // indexes mimeTypes.
                player = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mimeTypes[data[data.length - 1]]).toString());
                player.realize();
                player.addPlayerListener(listener);
            } catch (Exception e) {
                message = new StringBuffer().append("loadSoundEx:").append(e.getMessage());
                e.printStackTrace();

                try {
                    player.close();
                    player = null;
                } catch (Exception e1) {
                    message = new StringBuffer().append("loadSoundEx1:").append(e1.getMessage());
                    player = null;
                }
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                ;
            }

        }

        return player;
    }

    /**
     * Bank layout: a short entry count, then for each entry a type byte, its payload, a short key
     * count, that many key bytes, and one trailing short that is read and ignored. Each load
     * resets every key to -1 before reading.
     */
    public static final void load(DataInputStream stream) {
        try {
            short count = stream.readShort();
            sounds = new Object[count];
            soundIndex = new int[8];

            int i;
            for (i = 0; i < soundIndex.length; ++i) {
                soundIndex[i] = -1;
            }

            for (i = 0; i < count; ++i) {
                try {
                    Object entry = null;
                    byte type;
                    switch (type = stream.readByte()) {
                        // Type 4 is audio: a short length followed by length plus one bytes, the
                        // extra byte being the MIME selector that createPlayer reads.
                        case 4:
                            short length;
                            entry = new byte[(length = stream.readShort()) + 1];
                            stream.readFully((byte[]) entry);
                            break;
                        // Type 5 is a tone: a signed byte note, a short duration and a signed byte
                        // volume, all widened to shorts.
                        case 5:
                            short[] tone;
                            (tone = new short[3])[0] = (short) stream.readByte();
                            tone[1] = stream.readShort();
                            tone[2] = (short) stream.readByte();
                            entry = tone;
                            break;
                        default:
                            // An unknown type ends the load at once, and later entries stay null
                            // and unmapped.
                            return;
                    }

                    int keyCount = stream.readShort();
                    sounds[i] = entry;

                    while (keyCount-- > 0) {
                        byte key = stream.readByte();
                        // A later entry that lists the same key takes it over. A key outside 0 to
                        // 7 throws into the per-entry catch below.
                        soundIndex[key] = i;
                    }

                    stream.readShort();
                } catch (Exception e) {
                    System.out.println("-------------------------Sound: sound error 784------------------------------------------");
                }
            }
        } catch (Throwable thrown) {
            // Errors outside the per-entry catch, such as failing to read the count, reach the
            // caller unchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // On the two flagged platforms, a volume change event sets the level back to volumeLevel
        // plus one, which is 0 while volumeLevel is -1.
        if (isW910i || isZ750i) {
            if (event.equals("volumeChanged")) {
                VolumeControl control;
                if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    int level;
                    if ((level = control.getLevel()) != volumeLevel + 1) {
                        control.setLevel(volumeLevel + 1);
                    }
                }
            }
        }

        // End of media stops and releases the current Player only while MenuScreen's instance has
        // state 3. Otherwise a finished Player stays referenced until the next play releases it.
        if ("endOfMedia".equals(event) && MenuScreen.instance.state == 3) {
            try {
                stopCurrent();
            } catch (Exception e) {
                String message = "CloseFailHandleEx: " + e.getMessage();
            }

        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged. Callers write
        // throw rethrowUnchecked(...) so the compiler treats the path as ending there.
        throw (T) thrown;
    }
}
