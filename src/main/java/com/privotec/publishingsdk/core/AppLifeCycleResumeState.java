package com.privotec.publishingsdk.core;

/**
 * How AppLifeCycleMgr.onResume classifies a resume.
 */
public enum AppLifeCycleResumeState {
    ALCRS_NONE,
    ALCRS_RESUME,
    ALCRS_NEW_SESSION,
    ALCRS_RESTART_APP
}
