/*
 * Final success handler for getProfilesInfo. It clears lpaBusy under lpaLock before delivering the
 * profile list to onFinish, so a follow-up call from that callback is not refused as busy.
 */
package com.bravonor.lpa

import com.bravonor.lpa.LpaInterface.Companion.lpaBusy
import com.bravonor.lpa.LpaInterface.Companion.lpaLock
import com.bravonor.lpa.model.ProfileInfo
import io.reactivex.functions.Consumer

internal class ProfilesSuccessConsumer(private val callback: AsyncCallback<List<ProfileInfo>>) :
        Consumer<List<ProfileInfo>> {
    override fun accept(t: List<ProfileInfo>) {
        synchronized(lpaLock) {
            lpaBusy = false
        }
        callback.onFinish(t)
    }

}
