/*
 * Stand-in for the Ralmetro (GR) DFU library's DfuProgressCallback (no registry serves the
 * library): what EasyDfu2 reports of an image transfer.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

public interface DfuProgressCallback {

    void onDfuStart();

    /** @param dfuProgress percent of the image written */
    void onDfuProgress(int dfuProgress);

    void onDfuComplete();

    void onDfuError(String errStr, Error throwableValue);
}
