/*
 * Lets a page report which analysis type it tracks, as an int.
 */
package com.valbelia.fundo.btnotification.newui2.analysis;

public interface PageAnalysisInterface {
    int getAnalysisType();
}
