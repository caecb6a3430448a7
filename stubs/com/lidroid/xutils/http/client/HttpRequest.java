// Stand-in for xUtils' HTTP module (com.lidroid.xutils.http.client.HttpRequest): a request's method
// and parameters.
package com.lidroid.xutils.http.client;

import com.lidroid.xutils.http.RequestParams;

public class HttpRequest {
    public enum HttpMethod {
        /**
         * Only GET and POST exist here, while xUtils' HttpMethod also has PUT, DELETE, HEAD and
         * others.
         */
        GET, POST
    }

    private final HttpMethod method;
    private RequestParams requestParams;

    public HttpRequest(HttpMethod method) {
        this.method = method;
    }

    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }
}
