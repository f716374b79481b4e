/*
 * Tests the async task that reads track tags, with Robolectric's metadata-retriever shadow serving
 * preset tags or an exception for each uri.
 */
package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamLoaderTaskTest {

	private TrackInfo loaded;
	private boolean called;

	private TrackInfo load(String uri) throws Exception {
		AudioStreamLoaderTask task = new AudioStreamLoaderTask(new TrackInfoCallback() {
			@Override
			public void onTrackInfoLoaded(TrackInfo trackInfo) {
				called = true;
				loaded = trackInfo;
			}
		});
		// get() waits for the background work to finish, and idling then runs the callback posted
		// to the main thread. The called flag shows that the callback ran even when it was given
		// null.
		task.execute(uri);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, called);
		return loaded;
	}

	@Test
	public void readsArtistAlbumAndYearFromTheTags() throws Exception {
		String uri = "http://127.0.0.1/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TrackInfo info = load(uri);
		assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);
	}

	@Test
	public void unreadableTrackGivesNull() throws Exception {
		String uri = "/sdcard/broken.mp3";
		// When the retriever throws for this source, the test expects the callback to receive null
		// rather than an exception.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("not audio"));
		assertNull(load(uri));
	}
}
