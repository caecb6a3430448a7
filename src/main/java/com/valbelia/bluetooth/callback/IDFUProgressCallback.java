package com.valbelia.bluetooth.callback;

import com.obvelio.fundo.dfu.DfuProgressListener;

/**
 * Progress and result of a firmware update started with KCTBluetoothManager.upgrade_DFU.
 *
 * @see com.obvelio.fundo.dfu.DfuProgressListener
 */
public interface IDFUProgressCallback extends DfuProgressListener {
}
