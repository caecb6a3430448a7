/*
 * Callback with one void method that takes a boolean isUpdate flag.
 */
package com.valbelia.bluetooth.callback;

public interface IDialogCallback {

    void send_file(boolean isUpdate);

}
