// Stand-in for AMap's services SDK (com.amap.api.services.core.ServiceSettings): takes the privacy
// consent the app reports. The stand-ins send nothing to AMap's services, so the consent has
// nothing to let through.
package com.amap.api.services.core;

import android.content.Context;

public class ServiceSettings {
    public static void updatePrivacyShow(Context context, boolean isShown, boolean isContained) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgreed) {
    }
}
