/*
 * Subclassing Gson's TypeToken captures BaseEntity<List<WatchInfoData>> as a full generic type, so
 * Gson can parse JSON into that nested type despite erasure.
 */
package com.valbelia.fundo.btnotification.newui.home;

import com.google.gson.reflect.TypeToken;
import com.pelrinor.weloopbtsmartdevice.data.BaseEntity;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;

import java.util.List;

class WatchInfoListTypeToken extends TypeToken<BaseEntity<List<WatchInfoData>>> {
    final HomeActivity homeActivity;

    WatchInfoListTypeToken(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }
}
