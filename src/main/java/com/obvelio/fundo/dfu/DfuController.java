package com.obvelio.fundo.dfu;

/**
 * DFU interface, represents functionality available when performing DFU.
 */
public interface DfuController {

    /**
     * Aborts DFU operation
     */
    void abort();

    /**
     * Pauses DFU transmission.
     */
    void pause();

    /**
     * Resumes operation if paused
     */
    void resume();
}
