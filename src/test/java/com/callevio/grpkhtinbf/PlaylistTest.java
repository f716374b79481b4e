/*
 * Tests Playlist navigation and AudioItem parcelling through public calls only. Each test builds
 * its own playlists from the helper, so no state passes between tests.
 */
package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Passes one array of loopback URLs as each of the first three track arguments, so equal n
	 * gives playlists the shuffle test can compare by order.
	 */
	private static Playlist playlist(int n) {
		String[] files = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://127.0.0.1/" + i;
			types[i] = "file";
		}
		return new Playlist.Builder(RuntimeEnvironment.getApplication()).addTracks(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
		Playlist playlist = playlist(3);
		// Without repeat both ends stop: previous at 0 stays at 0, and next at 2 stays at 2.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		// With ALL_TRACKS the ends wrap, so next from 2 goes to 0 and previous from 0 returns to
		// 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		// Index 7 of three tracks is accepted, and the current item is then null.
		playlist.setCurrentIndex(7);
		assertNull(playlist.getCurrentItem());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndNextFollowsItsOrder() {
		Playlist playlist = playlist(20);
		Playlist other = playlist(20);
		assertTrue(playlist.hasSameOrder(other));
		playlist.setCurrentIndex(5);
		playlist.playMode = Playlist.PlayMode.SHUFFLE;
		playlist.shuffle();
		assertFalse(playlist.hasSameOrder(other));
		// Previous stays on track 5 because the shuffled order starts at the current track.
		playlist.previous();
		assertEquals(5, playlist.getCurrentIndex());
		boolean[] seen = new boolean[20];
		for (int i = 0; i < 20; i++) {
			int index = playlist.getCurrentIndex();
			assertFalse(seen[index]);
			seen[index] = true;
			playlist.next(Playlist.AdvanceReason.MANUAL);
			// Each step reaches an unseen track, and next stays put only after the twentieth,
			// since repeat is off.
			assertEquals(i == 19, playlist.getCurrentIndex() == index);
		}
	}

	@Test
	public void anItemCrossesAParcelAsTheSameItem() {
		AudioItem item = playlist(1).getItem(0);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(AudioItem.areSame(item, copy) && copy != item);
		assertEquals("Artist", copy.artist);
		// A fresh playlist finds the copy at 0, so lookup does not depend on identity.
		assertEquals(0, playlist(1).indexOf(copy));
		assertFalse(AudioItem.areSame(item, AudioItem.empty()));
	}
}
