/*
 * Builds a root-access prompt and reports the user's choice back to a CanRequestRoot requester.
 * The prompt is either shown in its own dialog or inflated as a view that the caller embeds. The
 * constructor sets the texts and click listeners, and onClick then moves through the stages: grant
 * or decline, then a single "go on" button. The first press of "go on" shows whether the SD card
 * became readable, and the second press hands control back to the requester. The su process
 * started on grant is kept in a field so the dialog's dismiss and cancel listeners, and the "go
 * on" handler, can destroy it.
 */
package com.mp3.music.player.invenio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.interfaces.CanRequestRoot;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;

import java.io.DataOutputStream;

public class RootAccessLayoutHolder implements View.OnClickListener {
	private CanRequestRoot rootRequester;
	private View rootAccessLayout;
	private View goonAfterRoot;
	private JustifyTextView rootAccessText;
	private LinearLayout rootAccessButtonsHolder;
	/**
	 * Set by the first "go on" press, so the second press finishes the flow instead of checking
	 * again.
	 */
	private boolean rootResultShown=false;
	/**
	 * Only set when useDialog is true and stays null otherwise, which is why onClick checks it
	 * before dismissing.
	 */
	private Dialog dialog;
	private Process rootProcess;

	public RootAccessLayoutHolder(CanRequestRoot requester, boolean useDialog){
		rootRequester=requester;
		if(useDialog){
			dialog=new RootAccessDialog(requester.getActivity());
			rootAccessLayout=dialog.findViewById(R.id.root_access_layot);
			// Changes the view's existing params in place to 90% of screen width, e.g. a 1080 px
			// wide screen gives 972 px.
			ViewGroup.LayoutParams lp = rootAccessLayout.getLayoutParams();
			lp.width= (int) (requester.getActivity().getResources().getDisplayMetrics().widthPixels*0.9d);
		}else{
			rootAccessLayout=requester.getActivity().getLayoutInflater().inflate(R.layout.root_access_request_layout, null);
		}
		rootAccessLayout.findViewById(R.id.root_access_do_not_show_checkbox_id).setOnClickListener(this);
		((TextView)rootAccessLayout.findViewById(R.id.root_access_do_not_show_title)).setText(rootRequester.getActivity().getCustomString(R.string.root_access_do_not_show));
		rootAccessButtonsHolder=(LinearLayout) rootAccessLayout.findViewById(R.id.root_access_layot);
		rootAccessText=(JustifyTextView) rootAccessLayout.findViewById(R.id.root_access_required_text);
		rootAccessText.setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
		rootAccessText.setText(rootRequester.getActivity().getCustomString(R.string.root_access_required));
		rootAccessButtonsHolder.setVisibility(View.VISIBLE);
		rootAccessLayout.findViewById(R.id.root_access_decline_id).setOnClickListener(this);
		rootAccessLayout.findViewById(R.id.root_access_grant_id).setOnClickListener(this);

		((Button)rootAccessLayout.findViewById(R.id.root_access_decline_id)).setText(rootRequester.getActivity().getCustomString(R.string.root_access_dp_button));
		((Button)rootAccessLayout.findViewById(R.id.root_access_grant_id)).setText(rootRequester.getActivity().getCustomString(R.string.root_access_grant_button));

	}
	/**
	 * Needs the holder to have been built with useDialog true. Both listeners kill any root shell
	 * still alive, so closing the dialog by either route does not leave it running.
	 */
	public Dialog getDialog(){
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(rootProcess!=null)
					rootProcess.destroy();

			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(rootProcess!=null)
					rootProcess.destroy();
				
			}
		});
		return dialog;
	}
	public View getRootAccessLayout(){
		return rootAccessLayout;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_access_decline_id:
			rootAccessButtonsHolder.setVisibility(View.GONE);
			rootRequester.declineRoot();
			if(dialog!=null)
				dialog.dismiss();
			break;
		case R.id.root_access_do_not_show_checkbox_id:
			// Saves the checkbox state as the preference for hiding the root-access frame.
			ApplicationPrefrences.getInstance().hideRootAccessFrame(((CheckBox)v).isChecked());
			break;
		case R.id.root_access_grant_id:
			
			try{
				Runtime runtime=Runtime.getRuntime();
				// The started shell is kept in the field so the dismiss, cancel and "go on" paths
				// can destroy it later.
				rootProcess = runtime.exec("su\n");
				

				DataOutputStream os = new DataOutputStream(rootProcess.getOutputStream());
				// Sends one storage-manager command to the root shell's input, then closes the
				// stream so the shell sees the end of its input.
				os.writeBytes("sm set-force-adoptable true\n");
				os.flush(); 
				os.close();
		
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs whether exec succeeded or threw, so the UI always moves on to the "go on"
				// button, even when su cannot be started.
				rootAccessLayout.findViewById(R.id.root_access_buttons_layout).setVisibility(View.GONE);
				goonAfterRoot=rootAccessLayout.findViewById(R.id.root_access_goon_after_root);
				goonAfterRoot.setVisibility(View.VISIBLE);
				goonAfterRoot.setOnClickListener(this);
				((Button)goonAfterRoot).setText(rootRequester.getActivity().getCustomString(R.string.root_access_goon));
			}
			
			break;
		case R.id.root_access_goon_after_root:
			if(rootResultShown){
				rootRequester.afterRootGrantOrFailed();
				if(dialog!=null)
					dialog.dismiss();
			}else{
				// First press: passes true so the removable volume lookup is refreshed before
				// choosing the success or failure text.
				if(StorageHelper.getInstance().isSdCardReadable(true)){
					rootAccessText.setText(rootRequester.getActivity().getCustomString(R.string.root_access_succeded));
				
				}else{
					rootAccessText.setText(rootRequester.getActivity().getCustomString(R.string.root_access_failed));
				}
				rootResultShown=true;
			}
			// Runs on both presses, so the shell is ended once the user moves past the grant step.
			if(rootProcess!=null)
				rootProcess.destroy();
			break;
		}
	}
	/**
	 * Uses the same request layout that the non-dialog path inflates, so the constructor's
	 * findViewById calls work on both paths.
	 */
	private final class RootAccessDialog extends Dialog{

		
		private RootAccessDialog(Activity activity) {
			super(activity);
			this.setContentView(R.layout.root_access_request_layout);
		}

	}
}
