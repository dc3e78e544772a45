package com.mp3.music.player.invenio.tageditor.factory;

import com.mp3.music.player.invenio.tageditor.AbstractTagEditor;

/**
 * Every call returns a new editor, so callers on different threads never share one.
 */
public class TagEditorFactory {

    public static AbstractTagEditor getTagEditorInstance() {
        return new JAudioTagEditor();
    }
}
