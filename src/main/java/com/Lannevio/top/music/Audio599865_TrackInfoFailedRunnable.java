/*
 * Ends a failed track-info read by closing dialog 3 and showing a long toast that says the info
 * could not be got.
 */
package com.Lannevio.top.music;

import android.widget.Toast;

final class Audio599865_TrackInfoFailedRunnable implements Runnable {
	final Audio599865 audio;

	Audio599865_TrackInfoFailedRunnable(Audio599865 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
