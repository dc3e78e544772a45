/*
 * Styles an AlertDialog when it is shown. It applies the app's right-to-left or left-to-right
 * setting to the dialog window when that option is enabled, and colors each present positive,
 * negative and neutral button with the color scheme's accent color.
 */
package com.mp3.music.player.invenio.musicplayer.interfaces;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;

import java.lang.ref.WeakReference;

public class CustomDialogShowListener implements DialogInterface.OnShowListener {
	private WeakReference<AlertDialog> dialog;
	
	public CustomDialogShowListener(AlertDialog dialog) {
		// The dialog is held weakly so this listener does not keep it alive; once it is collected,
		// onShow returns without doing anything.
		this.dialog = new WeakReference<>(dialog);
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface) {
		ApplicationPrefrences appPrefs = ApplicationPrefrences.getInstance();
		AlertDialog dialog = this.dialog.get();
		
		if(dialog == null) return;
		
		if(appPrefs.isUseRTLFlag() && dialog.getWindow() != null) {
			dialog.getWindow().getDecorView().setLayoutDirection(appPrefs.isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		}
		
		Button btn;
		// getButton returns null for a button the dialog was not built with, so each button is
		// checked before it is colored.
		if((btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)) != null)
			btn.setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());

		if((btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) != null)
			btn.setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());

		if((btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)) != null)
			btn.setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
	}
}
