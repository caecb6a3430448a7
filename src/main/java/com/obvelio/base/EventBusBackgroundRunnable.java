package com.obvelio.base;

/**
 * 在EventBus的 BackgroundThread 中运行
 */
public interface EventBusBackgroundRunnable extends Runnable {
}
