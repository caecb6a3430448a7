/*
 * Declares a single method through which an implementer supplies a text string.
 */
package com.bravonor.lpa;

public interface TextSource {
    String getText();
}
