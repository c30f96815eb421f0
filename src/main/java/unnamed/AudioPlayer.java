package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The music player: track N is the resource /music/N.mid, played through MMAPI. muted is the
 * player's choice of silence (the title's music prompt, the pause menu's music page): while it is
 * set, play only records the track. playing is true while play is building and starting a Player;
 * MainCanvas then skips its stop and restart on pause, hide and payment.
 */
public final class AudioPlayer {
	public Player player = null;
	public boolean playing = false;
	public boolean muted = false;
	/** The current track, saved with the game and restarted on resume. */
	public int track = 0;
	/** Loops of the current track; -1 repeats it for ever. */
	public int loopCount = -1;

	/**
	 * Plays track after stopping the one playing. A track that cannot be opened or started leaves
	 * the music off.
	 */
	public synchronized void play(int track, String mime, Object unused, int loops) {
		this.track = track;
		this.loopCount = loops;
		if (this.muted) {
			return;
		}
		this.playing = true;
		try {
			stop();
			this.player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".mid"), mime);
			this.player.setLoopCount(loops);
			this.player.start();
		} catch (Exception e) {
		} finally {
			this.playing = false;
		}
	}

	public synchronized void stop() throws MediaException {
		if (this.player != null && this.player.getState() != Player.CLOSED) {
			this.player.stop();
			this.player.close();
		}
	}
}
