package com.callevio.grpkhtinbf;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri), where it comes from (source), and the texts the
 * screens show for it.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from: an asset of the app, a file to download, or a live stream. */
	public enum Source {
		ASSET, FILE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The one item that stands for no track; callers compare it with ==. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Both null, or the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameItem(b));
	}

	/** The same track: same source, uri and title (a copy made through a Parcel counts). */
	public boolean isSameItem(AudioItem other) {
		return other != null && source == other.source
				&& TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** A track that is not shipped with the app has a link, its uri, that can be shared. */
	public boolean hasLink() {
		return source != Source.ASSET;
	}

	/** Only a downloadable file can be kept in the cache; assets are local, streams endless. */
	public boolean isCacheable() {
		return source == Source.FILE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] {uri, title, description, album, artist, year, source.name()});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			AudioItem item = new AudioItem(fields[0], fields[1], fields[2], Source.valueOf(fields[6]));
			item.album = fields[3];
			item.artist = fields[4];
			item.year = fields[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
