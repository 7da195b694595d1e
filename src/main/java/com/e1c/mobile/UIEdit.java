/*
 * Keeps the focused engine text field in a static slot and routes its text action mode through the
 * activity, which stores the running mode.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.widget.EditText;

/**
 * The engine's text field. The focused one is activeEdit; its text action mode goes through App.
 */
public class UIEdit extends EditText {
    public static UIEdit activeEdit;

    public UIEdit(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only the edit that holds the slot clears it, so a late focus loss from an older edit
        // cannot wipe a newer one.
        if (focused)
            activeEdit = this;
        else if (activeEdit == this)
            activeEdit = null;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        App app = App.sActivity;
        // Needs App.sActivity to be set; the callback is wrapped first, and the returned mode,
        // which may be null, is stored on App.
        ActionMode mode = super.startActionMode(app.wrapActionModeCallback(callback), type);
        app.actionMode = mode;
        return mode;
    }
}
