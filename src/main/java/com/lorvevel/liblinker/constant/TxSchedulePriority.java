/*
 * Priority a caller passes when queueing a packet with the host's send.
 */
package com.lorvevel.liblinker.constant;

/**
 * High and Middle packets hold the scheduler until completed; Low packets go out without waiting.
 */
public enum TxSchedulePriority {
    High,
    Middle,
    Low,
}
