package com.privotec.publishingsdk.core;

import android.content.Intent;

/**
 * Receives the host activity's lifecycle through AppLifeCycleMgr. Every callback does nothing by
 * default, so a subclass overrides only what it needs.
 */
public abstract class AppLifeCycleDelegate {

    public AppLifeCycleDelegate() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onPaused() {
    }

    public void onResume(AppLifeCycleResumeState resumeState) {
    }

    /**
     * @return true when the back key was handled
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return true when the result was handled
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
