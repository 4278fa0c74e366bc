/*
 * Robolectric tests of PlaylistManager's save, load, expand and cancel requests, each sent as an
 * intent and judged by the broadcast and status that end it. setUp installs a one-track playlist
 * as the static current playlist, so every test begins from the same state. send clears the
 * recorder, issues the command with a rising start id and returns the matching broadcast.
 * Expansion draws tracks from resource arrays, and the failure test walks through each error
 * status in turn.
 */
package com.fenvirel.laguminang;

import static com.fenvirel.laguminang.PlaylistManager.*;
import static com.fenvirel.laguminang.TestServices.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private ServiceController<PlaylistManager> controller;
	private TestServices.Recorder recorder;
	private int startId;

	@Before
	public void setUp() {
		controller = Robolectric.buildService(PlaylistManager.class).create();
		recorder = new TestServices.Recorder(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
		// Id p-1 under /music, holding one track, a.mp3, whose description is first.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p-1", "/music");
		expander.name = "Mix";
		setCurrentPlaylist(expander.setResources(new String[] {"a.mp3"}, new String[] {"A"},
				new String[] {"first"}, new String[] {"audio"}).build());
	}

	@After
	public void tearDown() {
		recorder.close();
		controller.destroy();
	}

	/** Sends the request and waits for the broadcast that ends it. */
	private Intent send(Intent intent, String broadcast) throws InterruptedException {
		recorder.received.clear();
		// A fresh start id per command, as the service would see from separate starts.
		controller.withIntent(intent).startCommand(0, ++startId);
		runUntil(() -> recorder.last(broadcast) != null);
		return recorder.last(broadcast);
	}

	private static Intent request(String action, String filename) {
		Intent intent = new Intent(action, null, TestServices.app(), PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	private static Intent expandRequest(String filename) {
		Intent intent = request(ACTION_EXPAND, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_track_titles);
		intent.putExtra(EXTRA_DESCS_RES_ID, R.array.playlist_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		// Saving after expanding makes SAVED, not EXPANDED, the broadcast that ends the request.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	@Test
	public void savedPlaylistLoads() throws Exception {
		send(request(ACTION_SAVE, "list-9"), BROADCAST_PLAYLIST_SAVED);
		// With the current playlist cleared, the values checked below must come from the saved
		// file.
		setCurrentPlaylist(null);

		Intent loaded = send(createLoadIntent(TestServices.app(), "list-9"), BROADCAST_PLAYLIST_LOADED);

		assertEquals("p-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals("Mix", getCurrentPlaylist().name);
		assertEquals("first", getCurrentPlaylist().tracks.get(0).description);
		assertEquals(PlaylistStatus.FRESH, readStatus(TestServices.app()));
	}

	@Test
	public void expandTakesTracksFromResourcesAndSaves() throws Exception {
		send(expandRequest("list-10"), BROADCAST_PLAYLIST_SAVED);

		assertEquals("p-1", recorder.last(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist expanded = getCurrentPlaylist();
		assertEquals("Mix", expanded.name);
		assertEquals(2, expanded.tracks.size());
		assertEquals("Theme", expanded.tracks.get(1).title);
		assertEquals("theme.mp3", expanded.tracks.get(1).file);
		// The expanded playlist is the same object AudioService.playlist holds, and the stored
		// status reads back as SAVED.
		assertSame(expanded, AudioService.playlist);
		assertEquals(PlaylistStatus.SAVED, readStatus(TestServices.app()));
	}

	@Test
	public void cancelEndsTheLoad() throws Exception {
		send(request(ACTION_SAVE, "list-12"), BROADCAST_PLAYLIST_SAVED);
		setCurrentPlaylist(null);
		// The cancel is sent without waiting, before the load. The load that follows ends in ERROR
		// with CANCELLED_LOADING and never sets a playlist.
		controller.withIntent(request(ACTION_CANCEL, null)).startCommand(0, ++startId);
		Intent error = send(request(ACTION_LOAD, "list-12"), BROADCAST_ERROR);

		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA_STATUS));
		assertEquals(null, recorder.last(BROADCAST_PLAYLIST_LOADED));
		assertEquals(null, getCurrentPlaylist());
	}

	@Test
	public void failuresCarryTheirStatus() throws Exception {
		assertEquals("NOT_FOUND", send(createLoadIntent(TestServices.app(), "missing-9"), BROADCAST_PLAYLIST_NOT_LOADED)
				.getStringExtra(EXTRA_STATUS));
		// An empty file name makes a load fail with ERROR_LOADING rather than NOT_FOUND.
		assertEquals("ERROR_LOADING", send(request(ACTION_LOAD, ""), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

		send(request(ACTION_SAVE, "stale-9"), BROADCAST_PLAYLIST_SAVED);
		// The 20 ms pause makes the saved file older than the EXTRA_MAX_AGE of 10, so the load
		// reports STALE instead of loading it.
		Thread.sleep(20);
		Intent load = request(ACTION_LOAD, "stale-9");
		load.putExtra(EXTRA_MAX_AGE, 10L);
		assertEquals("STALE", send(load, BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

		assertEquals("ERROR_SAVING", send(request(ACTION_SAVE, ""), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		// With no current playlist, the same expand request that succeeds elsewhere ends in
		// ERROR_EXPANDING.
		setCurrentPlaylist(null);
		assertEquals("ERROR_EXPANDING", send(expandRequest("list-10"), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
	}
}
