/*
 * Holds a playlist's fields and its ordered tracks, plus two helpers that produce one.
 * PlaylistStore reads or writes a binary file, and PlaylistExpander builds a new playlist from
 * four arrays. Both keep a volatile state that another thread may set to CANCELLED. They check it
 * between tracks, so a cancel stops the work early and leaves a partly filled playlist. The copy
 * constructor turns a store's loaded playlist into a separate Playlist.
 */
package com.fenvirel.laguminang;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes one in the app's files folder;
 * PlaylistExpander builds one from string-array resources.
 */
public class Playlist {

	/**
	 * All fields are final, so copies of a playlist can share Track objects.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public String id;
	public String name;
	public String cover;
	public String description;
	public String thumbnail;
	public String path;
	/**
	 * Final but mutable; PlaylistStore.load appends to this list rather than replacing it.
	 */
	public final List<Track> tracks = new ArrayList<Track>();

	Playlist() {
	}

	/**
	 * Copies the store's playlist field by field into a new track list that holds the same Track
	 * objects. Later changes to either list leave the other alone.
	 */
	public Playlist(PlaylistStore store, Context context) {
		Playlist loaded = store.playlist;
		id = loaded.id;
		name = loaded.name;
		cover = loaded.cover;
		description = loaded.description;
		thumbnail = loaded.thumbnail;
		path = loaded.path;
		tracks.addAll(loaded.tracks);
	}

	/**
	 * The file holds the time it was saved, the playlist's fields and its tracks. state is
	 * volatile so that a cancel from another thread stops a load between two tracks.
	 */
	public static class PlaylistStore {

		public enum State {
			IDLE, LOADING, LOADED, SAVING, SAVED, NOT_FOUND, CANCELLED
		}

		/**
		 * load moves it to LOADING and then to LOADED or NOT_FOUND, and save moves it to SAVING
		 * and then SAVED. Only code outside the store sets CANCELLED.
		 */
		public volatile State state = State.IDLE;
		/** When the loaded playlist was saved. */
		public long timestamp;
		/**
		 * The no-argument constructor gives an empty playlist for load to fill; the other wraps an
		 * existing playlist for save.
		 */
		private final Playlist playlist;

		public PlaylistStore() {
			playlist = new Playlist();
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private static String readString(DataInputStream in) throws IOException {
			// A leading boolean marks whether a value is present, so null is read back as null and
			// is kept apart from an empty string.
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				// writeUTF throws UTFDataFormatException for a string longer than 65535 encoded
				// bytes.
				out.writeUTF(value);
			}
		}

		public void load(Context context, String filename) throws IOException {
			// A store cancelled before load starts reads nothing and stays CANCELLED.
			if (isCancelled() == true) {
				return;
			}
			state = State.LOADING;
			File file = context.getFileStreamPath(filename);

			if (file.exists() == false) {
				state = State.NOT_FOUND;
				// The state is set before the throw, so a caller can learn NOT_FOUND from either
				// the exception or the state.
				throw new FileNotFoundException(file.getPath());
			}

			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				long saved = in.readLong();
				playlist.id = readString(in);
				playlist.name = readString(in);
				playlist.cover = readString(in);
				playlist.description = readString(in);
				playlist.thumbnail = readString(in);
				playlist.path = readString(in);
				// The order must match save exactly: timestamp, six strings, the track count, then
				// four strings for each track.
				int count = in.readInt();

				for (int i = 0; i < count; ++i) {
					if (isCancelled() == true) {
						// Returns with the tracks read so far, the timestamp unchanged and the
						// state CANCELLED; the finally block still closes the stream.
						return;
					}
					// Java evaluates arguments left to right, so the four reads fill file, title,
					// description and type in the order they were written.
					playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
				// Set only after every track is read, so a cancelled or failed load leaves the old
				// timestamp, which starts at 0.
				timestamp = saved;
				state = State.LOADED;

			} finally {
				in.close();
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			// With MODE_PRIVATE, openFileOutput writes the file from the start, replacing any
			// earlier content.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				// Stamped on the store too, so it matches what a later load would read back.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.cover);
				writeString(out, playlist.description);
				writeString(out, playlist.thumbnail);
				writeString(out, playlist.path);
				out.writeInt(playlist.tracks.size());

				for (Track track : playlist.tracks) {
					writeString(out, track.file);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.type);
				}
			} finally {
				out.close();
			}
			// Reached only when writing and closing succeed; after an exception the state stays
			// SAVING.
			state = State.SAVED;
		}
	}

	/**
	 * Builds a playlist with the given fields whose tracks come from four parallel arrays: files,
	 * titles, descriptions and types. A shorter array gives "" for the tracks it lacks.
	 */
	public static class PlaylistExpander {

		public enum State {
			WAITING, RUNNING, DONE, CANCELLED
		}

		public volatile State state = State.WAITING;
		public String name;
		public String cover;
		public String description;
		public String thumbnail;
		private final String id;
		private final String path;
		/**
		 * Empty by default, so build without setResources gives a playlist with no tracks.
		 */
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descs = new String[0];
		private String[] trackTypes = new String[0];

		public PlaylistExpander(String id, String path) {
			this.id = id;
			this.path = path;
		}

		/**
		 * The arrays are kept as given, not copied, and the files array decides how many tracks
		 * there are.
		 */
		public PlaylistExpander setResources(String[] files, String[] titles, String[] descs, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descs = descs;
			this.trackTypes = trackTypes;
			return this;
		}

		private static String itemAt(String[] array, int index) {
			// Example: with 3 files and 2 titles, the third track gets an empty title.
			return index < array.length ? array[index] : "";
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			if (isCancelled() == true) {
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.path = path;
			playlist.name = name;
			playlist.cover = cover;
			playlist.description = description;
			playlist.thumbnail = thumbnail;

			for (int i = 0; i < files.length; ++i) {
				if (isCancelled() == true) {
					return null;
				}
				// The loop runs over files only, so extra entries in the other three arrays are
				// ignored.
				playlist.tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descs, i), itemAt(trackTypes, i)));
			}
			state = State.DONE;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
