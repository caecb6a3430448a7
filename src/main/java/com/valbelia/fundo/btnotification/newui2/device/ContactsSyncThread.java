/*
 * Worker thread that reads phone and SIM contacts through DeviceFragmentUI2's static helpers,
 * appends the SIM list to the phone list, and posts the merged list as a SyncConstants.Start event
 * on the default EventBus.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import android.content.Context;

import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class ContactsSyncThread extends Thread {
    final DeviceFragmentUI2 fragment;
    final Context context;

    ContactsSyncThread(DeviceFragmentUI2 fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void run() {
        List phoneContact = DeviceFragmentUI2.getPhoneContacts(context);
        List simContact = DeviceFragmentUI2.getSIMContacts(context);
        Log.i(DeviceFragmentUI2.TAG, "phoneContacts: " + phoneContact.size() + ", simContacts: " + simContact.size());
        // addAll changes the list returned by getPhoneContacts, so that list must be mutable.
        phoneContact.addAll(simContact);
        // Posted from this worker thread; the thread on which subscribers receive it depends on
        // their ThreadMode.
        EventBus.getDefault().post(new MessageEvent.SyncConstants.Start(phoneContact));
    }
}
