/*
 * Takes the tags read for a file track, closes dialog 3 and fills the screen's track-info fields,
 * then opens dialog 2. Artist, album and year come from the tags, while title and description come
 * from the item.
 */
package com.Lannevio.top.music;

final class Audio599865_FileTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio599865 audio;

	Audio599865_FileTrackInfoCallback(Audio599865 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		audio.removeDialog(3);
		// The read has finished, so the screen no longer keeps its task.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null track blanks artist, album and year so the details of the previous track are not
		// shown. Title and description always come from the item.
		if (track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		} else {
			// Clear previous values.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset so the details of the new track start at the top.
		audio.currentScrollPosition = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
