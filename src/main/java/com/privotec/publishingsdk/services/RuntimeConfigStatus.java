package com.privotec.publishingsdk.services;

/**
 * Aborted, Done and Error are terminal.
 */
public enum RuntimeConfigStatus {
    NotStarted,
    Downloading,
    Aborted,
    Done,
    Error
}
