/*
 * Passes a live stream's info result to the screen, and keeps the page source the stream returned
 * when the response code is one of the failing codes.
 */
package com.Lannevio.top.music;

final class Audio599865_LiveStreamInfoListener implements LiveStreamInfoTask.Listener {
	final AudioItem item;
	final Audio599865 audio;

	Audio599865_LiveStreamInfoListener(Audio599865 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		// This is the item the listener was made for, which may no longer be the one on screen.
		audio.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onSource(String source, int responseCode) {
		// Only response codes -3 and -1 keep the page source in lastBadHtml; other codes leave it
		// untouched.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastBadHtml = source;
			break;
		}
	}
}
