/*
 * Banner control: show, hide, state checks, ad height and layout flags like scaling.
 */
package com.privotec.publishingsdk.services;

public interface Banners {
    float getAdHeight();
    boolean show();
    void hide();
    boolean isActive();
    boolean isShown();
    boolean shouldScaleScene();
    boolean isBlockingViewNeeded();
    boolean isAlignedToTop();
}
