package com.privotec.publishingsdk.services;

/**
 * Handed in by a Unity game: sends a message to Unity at once.
 */
public interface UnitySyncDelegate {
    void sendSyncMessage(String methodName, String message);
}
