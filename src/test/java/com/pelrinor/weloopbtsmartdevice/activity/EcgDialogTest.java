/*
 * Checks that an ECG_UPDATE_CONFIG message passes its first value to the trace view's gain and its
 * second value to its dimension.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import static org.junit.Assert.assertArrayEquals;

import com.valbelia.fundo.view.EcgViewUI2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcgDialogTest {
    @Test
    public void aConfigUpdateSetsTheTracesGainAndDimension() {
        int[] gainAndDimension = new int[2];
        EcgDialog dialog = EcgDialog.newInstance();
        // An anonymous subclass is set straight into the dialog's field and records the two calls
        // in the array, so the dialog never has to be shown.
        dialog.mEcgviews = new EcgViewUI2(RuntimeEnvironment.getApplication()) {
            @Override
            public void setGain(int gain) {
                gainAndDimension[0] = gain;
            }

            @Override
            public void setDimension(int dimension) {
                gainAndDimension[1] = dimension;
            }
        };
        dialog.onEcgStatusChange(new EcgDialog.EcgMessage(EcgDialog.ECG_UPDATE_CONFIG, 20, 350));
        assertArrayEquals(new int[]{20, 350}, gainAndDimension);
    }
}
