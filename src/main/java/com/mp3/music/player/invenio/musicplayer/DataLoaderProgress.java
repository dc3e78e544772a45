/*
 * Shows loading progress in a non-cancellable dialog on a NeedPermissionActivity, with a
 * horizontal bar and, for the custom scanner, a line showing the current item name.
 * attachToActivity builds a new bar for the activity and can reopen the dialog. setMaxProgress
 * creates and shows the dialog, updateProgress moves the bar, and finish dismisses it. Dialog
 * creation and every progress update are posted with runOnUiThread, so they can be called from a
 * loading thread.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.Utils;

public class DataLoaderProgress {
	ApplicationPrefrences appPrefsInstance=ApplicationPrefrences.getInstance();
	private NeedPermissionActivity activity;
	private AlertDialog alertDialog;
	private boolean forCustomScanner;
	/**
	 * The max is remembered so that reattaching with refreshProgress can rebuild the dialog with
	 * the same range.
	 */
	private int maxProgress;
	private String LOG_TAG=getClass().getSimpleName();
    private TextView currentItemName;
    public final Object lockedObject=new Object();

	private ProgressBar progressBar;
	public DataLoaderProgress(){
		
	}
	public DataLoaderProgress(NeedPermissionActivity activity){
		attachToActivity(activity, false,false);
		
	}

	public DataLoaderProgress(NeedPermissionActivity activity,boolean forCustomScanner){
		this();
		attachToActivity(activity, forCustomScanner,false);
		
	}
	/**
	 * The dialog is built only once, unless calls come before it exists: each posted runnable then
	 * builds one in place of the last. If the activity is paused when the runnable runs, alertDialog
	 * stays null and the next call tries again.
	 */
	public void setMaxProgress(int maxProgress_){

		this.maxProgress=maxProgress_;
		if(activity!=null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(maxProgress);
			if (alertDialog == null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.isInPauseNow())
							return;
						if (alertDialog != null && alertDialog.isShowing())
							alertDialog.dismiss();
						// An earlier call's dialog may still hold the bar, which can have one parent only.
						if (progressBar.getParent() != null)
							((ViewGroup) progressBar.getParent()).removeView(progressBar);
						LinearLayout layout = new LinearLayout(activity);
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.addView(progressBar, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						if (forCustomScanner) {
							currentItemName = new TextView(activity);

							// The name row is three lines tall, based on the font's line spacing;
							// a 16 px spacing gives a 48 px row.
							int textSize = currentItemName.getPaint().getFontMetricsInt(null);
							currentItemName.setVisibility(View.VISIBLE);
							layout.addView(currentItemName, new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									3 * textSize));
						}
						alertDialog = new AlertDialog.Builder(activity).setCancelable(false).setTitle(activity.getCustomString(R.string.progress_dialog_wait)).setView(layout).create();
						try {
							// The dialog is not shown if the activity is finishing. Exceptions
							// from show are only logged in debug builds.
							if (!activity.isFinishing())
								alertDialog.show();
						} catch (Exception ex) {
							Utils.printStackTraceOnlyForDebug(ex);
						}
					}
				});
			}
		}
	}
	public void updateProgress(final int progress, final String itemName){
		if(activity!=null)
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
                    if (itemName != null && currentItemName != null) {
                        currentItemName.setText(itemName);
                    }
					// A progress value equal to or above the max is ignored; with a max of 100,
					// the bar stays at its last value when 100 arrives.
					if (progress < maxProgress) {
						progressBar.setProgress(progress);
					}
			}
		});
	}
	public void attachToActivity(NeedPermissionActivity activity_,boolean forCustomScanner,boolean refreshProgress){
		// When switching activities, the old dialog's dismissal is posted and alertDialog is
		// cleared, so the next setMaxProgress builds a new dialog.
		if(activity!=null){
			finish();
			alertDialog=null;
		}
		this.forCustomScanner=forCustomScanner;
		activity=activity_;
		// A new bar is built on each attach, because each view belongs to the context it was
		// created with.
		progressBar=new ProgressBar(activity,null, android.R.attr.progressBarStyleHorizontal);
		// The app's own RTL flag, when enabled, decides the direction; otherwise the bar follows
		// the activity's configured layout direction.
		if(appPrefsInstance.isUseRTLFlag()){
			progressBar.setLayoutDirection(appPrefsInstance.isRTL()?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
		}
		else if(activity.getResources().getConfiguration().getLayoutDirection()==View.LAYOUT_DIRECTION_RTL)
			progressBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

		progressBar.setIndeterminate(false);
		// The side padding is 10 dp converted to pixels; at a density of 2.0 that is 20 px on each
		// side.
		int sidePadding = (int)(activity.getResources().getDisplayMetrics().density * 10.0f);
		progressBar.setPadding(sidePadding, 0, sidePadding, 0);
		progressBar.getProgressDrawable().setColorFilter(
				RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor(), PorterDuff.Mode.SRC_IN);
		if(refreshProgress){
			setMaxProgress(maxProgress);
		}
	}
	public Activity getActivity(){
		return activity;
	}
	public void finish(){
		if(activity!=null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (alertDialog != null) {
						try {
							// Failures while dismissing are swallowed. alertDialog keeps its
							// reference, so a later setMaxProgress does not rebuild the dialog.
							alertDialog.dismiss();
						} catch (Exception ex) {

						}
					}
				}
			});
	}
	public void hideTextView(){
		if(activity!= null)
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(currentItemName!=null)
					currentItemName.setVisibility(View.GONE);
			}
		});

	}
}
