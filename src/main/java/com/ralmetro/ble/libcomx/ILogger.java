/*
 * One method per log level, each taking a tag and a message. The second e overload also carries a
 * throwable.
 */
package com.ralmetro.ble.libcomx;

/**
 * Where the Ralmetro libraries write their log lines.
 */
public interface ILogger {

    void v(String tagTxt, String msgTxt);

    void d(String tagTxt, String msgTxt);

    void i(String tagTxt, String msgTxt);

    void w(String tagTxt, String msgTxt);

    void e(String tagTxt, String msgTxt);

    void e(String tagTxt, String msgTxt, Throwable thr);
}
