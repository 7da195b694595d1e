/*
 * Lifecycle callbacks, including a rotation event, for a component to implement.
 */
package com.e1c.mobile;

public interface ActivityLifecycle {
    void onStart();

    void onDestroy();

    void onResume();

    void onRotate();

    void onStop();

    void onPause();
}
