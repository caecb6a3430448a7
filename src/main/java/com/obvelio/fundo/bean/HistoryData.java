/*
 * Empty abstract base that HeartRateHistory and SleepHistory extend; it declares no members.
 */
package com.obvelio.fundo.bean;

public abstract class HistoryData {
}
