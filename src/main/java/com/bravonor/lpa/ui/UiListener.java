/*
 * Callback for UI events: a text message, or an action signal without arguments.
 */
package com.bravonor.lpa.ui;

public interface UiListener {
    void onMessage(String message);
    void onAction();
}
