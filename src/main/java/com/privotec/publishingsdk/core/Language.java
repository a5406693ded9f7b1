package com.privotec.publishingsdk.core;

/**
 * A service that follows the game's language; ServiceManager.setLanguage pushes it.
 */
public interface Language {
    void setLanguage(String language);
}
