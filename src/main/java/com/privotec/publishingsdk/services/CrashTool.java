package com.privotec.publishingsdk.services;

/**
 * Crash monitoring; it works on its own once created.
 */
public interface CrashTool {
}
