package com.android.launcher3.model.suggestion;

/**
 * An app proposed for the hotseat.
 */
public interface SuggestionApp {

    String getPackageName();
}
