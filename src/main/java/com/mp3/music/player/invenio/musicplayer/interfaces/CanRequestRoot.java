/*
 * Defines a contract for screens that try to obtain root access, handle success or failure, let
 * the user decline, and expose their activity.
 */
package com.mp3.music.player.invenio.musicplayer.interfaces;

import com.mp3.music.player.invenio.CustomStringActivity;

public interface CanRequestRoot {
	void tryToGrantRoot();
	void afterRootGrantOrFailed();
	void declineRoot();
	CustomStringActivity getActivity();
}
