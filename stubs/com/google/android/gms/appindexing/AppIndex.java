// Stand-in for Google Play services app indexing (com.google.android.gms.appindexing.AppIndex): a
// plain stand-in of the indexing service; there is no Play services here, so start and end report
// nothing anywhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static final class AppIndexApi {
        /**
         * Returns nothing here, unlike Play services, whose start and end give a PendingResult.
         */
        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
