/*
 * Shows an item's details without reading any tags. It closes dialog 3, sets the title and
 * description from the item, and opens dialog 2.
 */
package com.Lannevio.top.music;

final class Audio599865_ItemInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio599865 audio;

	Audio599865_ItemInfoRunnable(Audio599865 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// The tag fields are blanked so values left from an earlier track are not shown with this
		// one.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.currentScrollPosition = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
