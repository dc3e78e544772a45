/*
 * Concrete subclass of AbstractHasMenuItemActivity in which every callback is empty, so
 * tag-editor, track-editor and conversion results, and entity-removal notifications, cause no
 * action here.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.content.Intent;

import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;

public class HasMenuItemActivity extends AbstractHasMenuItemActivity {
    @Override
    protected void onTagEditorResult(Intent data) {
    }
    @Override
    protected void onTrackEditorResult(Intent data) {
    }
    @Override
    protected void onTrackConvertResult(Intent data) {
    }
    @Override
    public void removeEntityCallback(ListHolder<Entity> affectedEntities, ListHolder<Entity> removableEntities) {
    }
    /**
     * Not an override; the entity id and kind passed in are ignored.
     */
    public void setActivityResultRedirect(long entityId, int entityKind) {
    }
}
