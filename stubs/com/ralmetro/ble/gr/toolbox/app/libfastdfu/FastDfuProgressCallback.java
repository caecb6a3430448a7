/*
 * Stand-in for the Ralmetro (GR) fast DFU library's FastDfuProgressCallback (no registry serves
 * the library): what FastDfu reports of an image transfer.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

public interface FastDfuProgressCallback {

    void onDfuStart();

    /** @param dfuProgress percent of the image written */
    void onDfuProgress(int dfuProgress);

    void onDfuComplete();

    /** @param dfuErase percent of the flash erased */
    void onDfuErase(int dfuErase);

    void onDfuError(int eventType, String messsage, Error throwableValue);
}
