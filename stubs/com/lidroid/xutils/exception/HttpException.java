// Stand-in for xUtils' HTTP module (com.lidroid.xutils.exception.HttpException): why a request of
// the HttpUtils stand-in failed.
package com.lidroid.xutils.exception;

/**
 * No exception code is kept, unlike xUtils' HttpException, so a failed status shows only in the
 * message.
 */
public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
