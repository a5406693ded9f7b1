/*
 * Web view callbacks: play a sound file, and the start animation's end.
 */
package com.privotec.publishingsdk.services;

public interface WebViewDelegate {
    void onPlaySound(String soundFilePath);
    void onStartAnimationEnded();
}
