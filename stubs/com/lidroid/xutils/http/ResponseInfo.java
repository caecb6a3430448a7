// Stand-in for xUtils' HTTP module (com.lidroid.xutils.http.ResponseInfo): the result of a request
// of the HttpUtils stand-in (the body text, or the downloaded file).
package com.lidroid.xutils.http;

/**
 * Only the result is kept here, while xUtils' ResponseInfo also has the status code, content
 * length and headers.
 */
public final class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
