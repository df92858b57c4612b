/*
 * Plays one of four MIDI resources under /res through MMAPI players, one at a time. The
 * constructor must run first: it stores instance, which createTrack uses to find resources, and
 * allocates one player slot per track name. isAvailable then creates a player for each enabled
 * track. playTrack starts a track by its index in trackNames, stopPlayback stops the one last
 * started, and shutdown stops it and closes each player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MidiPlayer {

    /**
     * Matches trackNames by index; a disabled track keeps a null slot, which playTrack refuses.
     */
    private static final boolean[] trackEnabled = {true, true, true, true};
    private static final String[] trackNames = {
        "06.mid",
        "02_jingle_getready.mid",
        "03_jingle_negative.mid",
        "04_jingle_positive.mid"
    };

    private static MidiPlayer instance;
    private static Player[] players;
    private static Player currentPlayer;

    public static boolean isAvailable() {
        return loadTracks();
    }

    private static boolean loadTracks() {
        int count = 0;
        try {
            // Any exception ends loading with false, including the one raised when the constructor
            // has not run and players is null; a null player does not.
            for (int i = 0; i < trackNames.length; i++) {
                if (trackEnabled[i]) {
                    System.out.println("trying: res/" + trackNames[i]);
                    players[i] = createTrack(i);
                    if (players[i] != null) {
                        System.out.println("loaded: res/" + trackNames[i]);
                    }
                }
                count++;
            }
            if (count != trackNames.length) {
                return false;
            }

        } catch (IOException ioe) {
            System.out.println("Audio file - IOException: " + ioe.getMessage());
            return false;
        } catch (MediaException me) {
            System.out.println("Audio file - MediaException: " + me.getMessage());
            return false;
        } catch (Exception e) {
            System.out.println("Audio file - Extception: " + e.getMessage());
            return false;
        }
        return true;
    }

    /* a new player for track i, read from its resource */
    private static Player createTrack(int i) throws IOException, MediaException {
        InputStream is = instance.getClass().getResourceAsStream("/res/" + trackNames[i]);
        return Manager.createPlayer(is, "audio/midi");
    }

    /**
     * After this, players is null until a new MidiPlayer is constructed.
     */
    private static void releaseTracks() {
        stopPlayback();
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].deallocate();
                    players[i].close();
                    players[i] = null;
                }
            }
        }
        players = null;
    }

    public static boolean playTrack(int aID) {
        System.out.println("play a sound");
        // With sound off, the call reports success without playing anything.
        if (!FCNerds.soundOn) {
            return true;
        }
        System.out.println("start player: " + aID);
        // A request made while another track is STARTED is dropped with false, as is an index at
        // or past the number of tracks.
        if (isPlaying() || aID >= players.length) {
            return false;
        }
        try {
            stopPlayback();
            if (players[aID] == null) {
                System.out.println("midi is NULL..");
                return false;
            }
            // MicroEmulator closes a MIDI player at the end of its media, so a closed track is
            // opened again before it is played.
            if (players[aID].getState() == Player.CLOSED) {
                players[aID] = createTrack(aID);
            }
            // The player goes through realize, prefetch and start in MMAPI state order, and is
            // recorded as currentPlayer so that isPlaying and stopPlayback follow it.
            players[aID].realize();
            players[aID].prefetch();
            players[aID].start();

            currentPlayer = players[aID];

            System.out.println("should play midi now");

            return true;
        } catch (MediaException me) {
            System.out.println("MediaException: " + me.getMessage());
        } catch (IOException ioe) {
            System.out.println("IOException: " + ioe.getMessage());
        }
        return false;
    }

    public static boolean stopPlayback() {
        // A player that closed itself at the end of its media has nothing left to stop.
        if (currentPlayer == null || currentPlayer.getState() == Player.CLOSED) {
            return true;
        }
        try {
            System.out.println("stop player");
            currentPlayer.stop();
            currentPlayer.deallocate();
            // Spins until the player leaves STARTED. On a MediaException, currentPlayer stays set
            // and false is returned.
            while (currentPlayer.getState() == Player.STARTED) {
                // wait till player has stopped playing...
            }
            currentPlayer = null;
            return true;
        } catch (MediaException me) {
            return false;
        }
    }

    private static boolean isPlaying() {
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    public static void shutdown() {
        // releaseTracks calls stopPlayback again; after a successful stop, that second call finds
        // currentPlayer null and returns at once.
        stopPlayback();
        releaseTracks();
    }

    public MidiPlayer() {
        instance = this;
        currentPlayer = null;
        players = new Player[trackNames.length];
    }
}
