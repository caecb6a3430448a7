// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): a plain
// stand-in of the connection to Play services. There is no Play services here, so connecting and
// disconnecting have nothing to do.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
