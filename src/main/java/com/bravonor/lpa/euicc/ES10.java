package com.bravonor.lpa.euicc;

import com.bravonor.lpa.model.PendingNotification;
import com.bravonor.lpa.model.ProfileInfo;

import java.util.List;

import io.reactivex.Single;
import kotlin.Unit;

/**
 * The eUICC functions the LPA calls (GSMA SGP.22 ES10a, ES10b and ES10c).
 */
public interface ES10 {
    Single<String> getEid();

    Single<byte[]> getEuiccInfo1();

    Single<byte[]> getEuiccChallenge();

    Single<? extends List<PendingNotification>> listNotifications(int events);

    Single<PendingNotification> retrieveNotification(int seqNumber);

    Single<Unit> deleteProfile(String iccid);

    Single<Unit> enableProfile(String iccid);

    Single<Unit> setNickname(String iccid, String nickname);

    Single<byte[]> prepareDownload(byte[] hashCc, byte[] smdpSigned2, byte[] smdpSignature2, byte[] smdpCertificate);

    Single<byte[]> authenticateServer(String matchingId, String imei, byte[] serverSigned1, byte[] serverSignature1,
                                      byte[] euiccCiPkId, byte[] serverCertificate);

    Single<byte[]> loadBoundProfilePackage(byte[] boundProfilePackage);

    Single<Unit> disableProfile(String iccid);

    Single<? extends List<ProfileInfo>> getProfileInfoList();

    Single<Unit> removeNotification(PendingNotification notification);
}
