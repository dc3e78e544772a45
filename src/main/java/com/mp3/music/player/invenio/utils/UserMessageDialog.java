/*
 * Shows a dialog whose body is an HTML message in a WebView, with a "GOT IT" checkbox row below it
 * and an OK button that can open a link. The body is either inline HTML or, when the message
 * starts with the HTTP prefix, gzipped HTML fetched on a worker thread and then loaded on the UI
 * thread. Closing the dialog with the box ticked stores the message id in the application
 * preferences.
 */
package com.mp3.music.player.invenio.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.mp3.music.player.invenio.HasAdvertisingActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.web.SecureConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class UserMessageDialog extends InvenioDialog{
	
	private WebView messageText;
	private CheckBox confirmGotIt;
	private String link;
	private int message_id;
	private String message;
	private boolean showTitle = false;
	private boolean billing = false;
	
	/**
	 * btnType picks the dialog size: 1 full, 2 three-fourth, 3 half, 4 wrap content, and any other
	 * value three-fourth. When confirmGotIt is true, the whole checkbox row is hidden.
	 */
	public UserMessageDialog(HasAdvertisingActivity activity, String link, String message, int message_id, int btnType, boolean confirmGotIt){
		super(activity, 
				new int[]{R.string.button_cancel, R.string.button_ok}, 
				null, null, 
				btnType == 1 ? FULL_SIZE : btnType == 2 ? THREE_FOURTH_SIZE : btnType == 3 ? HALF_SIZE : btnType == 4 ? WRAP_CONTENT : THREE_FOURTH_SIZE);
		// Set when inflateDynamicViewPlaceHolder hits a missing resource; messageText and the
		// checkbox are then unusable, so setup stops here.
		if(initFailed){
			return;
		}
		this.message_id = message_id;
		this.message = message;
		this.link = link;
		// Uses messageText, so it relies on inflateDynamicViewPlaceHolder having already created
		// the WebView.
		if(message != null){
			final SecureConstants constants = SecureConstants.getInstance();
			if(message.startsWith(constants.HTTP)){
				// The message is a link: download the gzipped HTML in the background
				Runnable task = new Runnable(){
					// Runs off the main thread because it does network I/O; lines are joined with
					// no separators, which is harmless for HTML.
					public void run(){
						StringBuilder buff = new StringBuilder();
						HttpURLConnection urlConnection = null;
						try {
							URL url = new URL(message);
							
							urlConnection = (HttpURLConnection) url.openConnection();
							// The response is always unwrapped with GZIPInputStream, so a reply
							// that is not gzip-encoded throws and is treated as a failure.
							urlConnection.setRequestProperty(constants.ACCEPT_ENCODING, constants.GZIP);
							urlConnection.setRequestProperty(constants.USER_AGENT, constants.GZIP);
							BufferedReader input = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream())));
							String text = null;
							while((text = input.readLine()) != null){
								buff.append(text);
							}
							input.close();
						} catch(Exception e){
							// Any failure discards the partial text, so nothing is loaded and the
							// WebView stays blank.
							buff = null;
						} finally {
							if(urlConnection != null)
								urlConnection.disconnect();
						}
						if(buff != null){
							final String html=buff.toString();
							Runnable task = new Runnable(){
								public void run(){
									messageText.loadDataWithBaseURL(null, html, constants.MIME_HTML, constants.UTF8, null);
								}
							};
							// The WebView may only be touched on the UI thread, so loading is
							// posted back to the activity.
							activity.runOnUiThread(task);
						}
					}
				};
				new Thread(task).start();
			} else {
				messageText.loadDataWithBaseURL(null, this.message, constants.MIME_HTML, constants.UTF8, null);
			}
				
			// Transparent so the dialog background shows behind the HTML.
			messageText.setBackgroundColor(Color.TRANSPARENT);
			
		}
		if(confirmGotIt){
			if(this.confirmGotIt != null){
				// Hides the parent row, so the label, the divider and the checkbox disappear
				// together.
				ViewParent parent = this.confirmGotIt.getParent();
				if(parent != null && parent instanceof ViewGroup){
					((ViewGroup)parent).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void inflateDynamicViewPlaceHolder(final HasAdvertisingActivity activity) {
		try{
			
			dynamicViewPlaceHolder.setVisibility(View.VISIBLE);
			messageText = new WebView(activity);
			RelativeLayout relativeLayout = new RelativeLayout(activity);
			relativeLayout.setPadding(4, 4, 4, 4);
			// This id is what the message's ABOVE rule refers to, keeping the WebView above the
			// bottom row.
			relativeLayout.setId(7);
			// Bottom row, 60 px tall, pinned to the bottom of the placeholder, with the divider,
			// label and checkbox inside it.
			RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,60);
			rowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rowParams.rightMargin = 10;
			rowParams.topMargin = 10;
			dynamicViewPlaceHolder.addView(relativeLayout,rowParams);
			LinearLayout divider = new LinearLayout(activity);
			divider.setBackgroundColor(inst.getColorScheme().getAccentColor());
			// A 1 px accent line along the bottom of the row.
			RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,1);
			dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(divider,dividerParams);
			
			TextView textView = new TextView(activity);
			textView.setTextColor(inst.getColorScheme().getSecondaryTextColor());
			textView.setText("GOT IT");
			textView.setTypeface(null, Typeface.BOLD_ITALIC);
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
			labelParams.leftMargin = 20;
			labelParams.bottomMargin = 1;
			relativeLayout.addView(textView,labelParams);
			confirmGotIt = new AppCompatCheckBox(activity);
			confirmGotIt.setBackgroundColor(inst.getColorScheme().getPrimaryColor());
			RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			checkBoxParams.rightMargin = 40;
			checkBoxParams.bottomMargin = 1;
			relativeLayout.addView(confirmGotIt,checkBoxParams);
			
			RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			messageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			messageParams.addRule(RelativeLayout.ABOVE,7);
			dynamicViewPlaceHolder.addView(messageText,messageParams);
			
			resolveButtonListeners(null, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Every path ends in cancel(), so a ticked checkbox is recorded whether or not
					// the link opens.
					if(link != null){
						try{
							Intent implicit = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
							activity.startActivity(implicit);
							cancel();
						} catch(Exception e){
							// Reached when no activity can handle the link, for example a
							// malformed or unsupported scheme.
							CustomToast.makeText(activity , activity.getCustomString(R.string.cant_find_activity), Toast.LENGTH_SHORT).show();
							cancel();
						}
					} else {
						cancel();
					}
				}
			});
		} catch(Resources.NotFoundException e){
			Utils.printStackTraceOnlyForDebug(e);
			initFailed = true;
		}
	}
	
	@Override
	public void cancel(){
		// Assumes inflation succeeded; the stored id marks this message as acknowledged.
		if(confirmGotIt.isChecked()){
			ApplicationPrefrences.getInstance().putUserMessageId(message_id);
		}
		super.cancel();
	}
}
