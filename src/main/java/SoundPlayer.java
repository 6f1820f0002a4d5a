/*
 * Keeps a table of sound players that are built when each sound is registered, and plays one at a
 * time. allocate sizes the four parallel arrays and must run first. Each addSound then appends a
 * source name, with an extension chosen by the type code, and a realized, prefetched Player opened
 * through AnimLibrary.openStream. play stops the player last started before starting another, and
 * does nothing while sounds are disabled.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements AudioControl {

	static boolean enabled = true;
	static Player[] players;
	static int current = 0;
	static int count = 0;
	static String[] sources;
	static int[] types;
	static int[] loops;

	static void allocate(int i) {
		players = new Player[i];
		sources = new String[i];
		types = new int[i];
		loops = new int[i];
	}

	/**
	 * Writes at slot count with no bounds check, so registering more sounds than allocate made
	 * room for throws ArrayIndexOutOfBoundsException.
	 */
	static void addSound(String name, int type, int times) {
		// The type code selects the file extension
		if (type == 0) {
			name = name + ".mid";
		} else if (type == 1) {
			name = name + ".0mid";
		} else if (type == 2) {
			name = name + ".spmid";
		} else if (type == 3) {
			name = name + ".wav";
		} else if (type == 10) {
			name = name + ".mp3";
		} else if (type == 4) {
			name = name + ".amr";
		} else if (type == 5) {
			name = name + ".ott";
		} else if (type == 6) {
			name = name + ".mmf1";
		} else if (type == 7) {
			name = name + ".mmf2";
		} else if (type == 8) {
			name = name + ".mmf3";
		} else if (type == 9) {
			name = name + ".spf";
		}

		sources[count] = name;
		types[count] = type;
		loops[count] = times;
		// The slot stays null when the stream is missing, creation fails, or the type is 5 to 9,
		// which get an extension but no player; play then skips the slot.
		players[count] = createPlayer(name, type, times);

		count++;
	}

	private static Player createPlayer(String name, int type, int times) {
		InputStream is;
		Player player = null;
		if ((is = AnimLibrary.openStream(name)) != null) {
			try {
				if (type == 0) {
					player = Manager.createPlayer(is, "audio/midi");
				} else if (type == 1) {
					player = Manager.createPlayer(is, "audio/midi");
				} else if (type == 2) {
					player = Manager.createPlayer(is, "audio/sp-midi");
				} else if (type == 3) {
					player = Manager.createPlayer(is, "audio/x-wav");
				} else if (type == 10) {
					player = Manager.createPlayer(is, "audio/mp3");
				} else if (type == 4) {
					player = Manager.createPlayer(is, "audio/amr");
				}

				if (player != null) {
					player.realize();
					// The loop count is set before the player can start, because Player rejects
					// setLoopCount while started.
					player.setLoopCount(times);
					player.prefetch();
				}
			} catch (Exception e) {
				// Any failure during creation leaves the slot empty rather than half-prepared.
				player = null;
			}

			// The stream is closed whether or not a player was built.
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		return player;
	}

	static void play(int i) {
		if (!enabled || players == null) {
			return;
		}

		// Runs before the index checks, so even an invalid index silences the current sound.
		stop();

		if (i < 0 || i >= players.length) {
			return;
		}

		if (players[i] == null) {
			return;
		}

		try {
			// current is set before start, so a later stop still targets this player if start
			// throws.
			current = i;
			players[i].start();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Thread.sleep(300);
			} catch (Exception g) {
			}
		}
	}

	static void stop() {
		if (players == null) {
			return;
		}

		if (current < 0) {
			return;
		}

		if (players[current] == null) {
			return;
		}

		try {
			players[current].stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void setEnabled(boolean b) {
		enabled = b;
	}

	static boolean isEnabled() {
		return enabled;
	}

}
