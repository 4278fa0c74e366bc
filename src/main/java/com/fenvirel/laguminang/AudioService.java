/*
 * Holds the playlist most recently loaded or expanded by PlaylistManager in a volatile static
 * field; the latest call wins.
 */
package com.fenvirel.laguminang;

/**
 * Stand-in for the audio player, which is not part of this code. It only keeps the playlist that
 * the playlist manager hands it.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
