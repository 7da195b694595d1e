/*
 * Wraps an ActionMode.Callback so the App can follow an action mode. Creation, item clicks and
 * menu preparation go to the wrapped callback. Preparing and destroying also ask the decor view to
 * refit system windows, and destroying clears the app's action mode and notifies the window
 * callback. Methods that may be absent at runtime are looked up once by reflection in the
 * constructor and skipped when they were not found.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

public final class ActionModeWrapper implements App.IActionModeCallback2 {
    public final ActionMode.Callback callback;
    public final App app;
    /**
     * Null when the lookup failed; each use checks for null first.
     */
    public final Method contentRectMethod;
    public final Method fitSystemWindowsMethod;

    public ActionModeWrapper(App app, ActionMode.Callback callback) {
        this.app = app;
        this.callback = callback;
        Method m;
        try {
            // getMethod finds only public methods; any failure leaves the field null, which turns
            // off the refit calls in onPrepareActionMode and onDestroyActionMode.
            m = View.class.getMethod("requestFitSystemWindows");
        } catch (Throwable ignored) {
            m = null;
        }

        this.fitSystemWindowsMethod = m;

        try {
            // Looked up on the wrapped callback's runtime class, so only a public
            // onGetContentRect, declared or inherited, is found; otherwise onGetContentRect falls
            // back to the view bounds.
            m = this.callback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class);
        } catch (Throwable ignored) {
            m = null;
        }

        this.contentRectMethod = m;
    }

    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (this.fitSystemWindowsMethod != null) {
            try {
                // Invocation errors are printed and swallowed, so preparation still reaches the
                // wrapped callback.
                this.fitSystemWindowsMethod.invoke(this.app.getWindow().getDecorView());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return this.callback.onPrepareActionMode(mode, menu);
    }

    public final void onDestroyActionMode(ActionMode mode) {
        // The wrapped callback and the app's hook both run before app.actionMode is cleared, so
        // they can still see the ending mode.
        this.callback.onDestroyActionMode(mode);
        this.app.onActionModeDestroyed();
        this.app.actionMode = null;
        Window window = this.app.getWindow();
        boolean destroyed = false;

        try {
            // isDestroyed is called reflectively; if it is missing or fails, destroyed stays false
            // and the window callback is still notified.
            destroyed = (Boolean) Window.class.getMethod("isDestroyed").invoke(window);
        } catch (Throwable ignored) {
        }

        if (window.getCallback() != null && !destroyed) {
            try {
                // AbstractMethodError is ignored, so a window callback without this method does
                // not break teardown.
                window.getCallback().onActionModeFinished(mode);
            } catch (AbstractMethodError ignored) {
            }
        }

        if (this.fitSystemWindowsMethod != null) {
            try {
                this.fitSystemWindowsMethod.invoke(window.getDecorView());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return this.callback.onActionItemClicked(mode, item);
    }

    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return this.callback.onCreateActionMode(mode, menu);
    }

    public final void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        if (this.contentRectMethod != null) {
            try {
                // If the invocation throws, outRect is left as the caller passed it.
                this.contentRectMethod.invoke(this.callback, mode, view, outRect);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (view != null) {
            // For example, a 320 by 480 view gives the rect (0, 0, 320, 480); with no view the
            // rect is emptied.
            outRect.set(0, 0, view.getWidth(), view.getHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }

    }
}
