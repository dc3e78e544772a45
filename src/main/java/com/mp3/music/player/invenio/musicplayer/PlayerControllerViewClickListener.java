/*
 * Click handler that, when the controller view has an activity attached, loads a class by name
 * through reflection, creates it with its no-argument constructor and calls its
 * callMusicPlayerActivity method with that activity, a fixed string and a null Uri. Any failure in
 * lookup, construction or invocation is caught and passed to Utils.printStackTraceOnlyForDebug, so
 * the click then does nothing.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.View;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class PlayerControllerViewClickListener implements View.OnClickListener{
    final PlayerControllerView controllerView;
    PlayerControllerViewClickListener(PlayerControllerView controllerView){
        this.controllerView = controllerView;
    }
    @Override
    public void onClick(View v) {
        // Reads the controller's package-private field, so clicks made after the activity is
        // cleared are ignored.
        if(controllerView.hasPlayerViewActivity != null) {
            try {
                @SuppressLint("PrivateApi") Class wrapperClass = Class.forName("com.mp3.music.player.invenio.PlayerItemWrapper");
                Constructor wrapperConstructor = wrapperClass.getConstructor();
                Object playerItemWrapper = wrapperConstructor.newInstance();
                Method method = wrapperClass.getDeclaredMethod("callMusicPlayerActivity", NeedPermissionActivity.class, String.class, Uri.class);
                method.invoke(playerItemWrapper, controllerView.hasPlayerViewActivity, "ecral", null);
            } catch (Exception ex) {
                Utils.printStackTraceOnlyForDebug(ex);
            }
        }
    }
}
