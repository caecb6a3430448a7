/*
 * Exercises LpaInterface end to end against FakeEuicc and a LocalSmdpServer under Robolectric.
 * Each test first scripts the card's answers per command tag, using euicc.answer for fixed replies
 * and euicc.answers for lambdas that can inspect the command. It then calls an LpaInterface method
 * with a Result, which spins the main looper until the callback arrives and the LPA is no longer
 * busy. Finally it checks the exact hex the card received and the notifications the SM-DP+
 * received. The tlv helper builds every card message. setUp binds LpaService for the singleton
 * LpaInterface and installs default answers for tags BF28 and BF30, and tearDown undoes the
 * singleton and system-property state.
 */
package com.bravonor.lpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.bravonor.asn1.Asn1Decoder;
import com.bravonor.asn1.Asn1Node;
import com.bravonor.kotlinextension.HexExtensionKt;
import com.bravonor.lpa.model.ProfileInfo;
import com.bravonor.lpa.service.LpaService;
import com.cmcc.server.ICMCCRemoteService;
import com.cmcc.server.MultiSimInterfaceStub;
import com.cmcc.server.ServiceBinderStubInterface;
import com.cmcc.server.model.IOpenMultiSimCallback;
import com.cmcc.server.model.MultiSimDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.smdp.LocalSmdpServer;

/**
 * The LPA as ESIMWrapper drives it: LpaInterface -> LpaService -> EuiccApi -> SecureChannel -> the watch
 * (FakeEuicc), and for downloads and notifications the local SM-DP+ (LocalSmdpServer).
 */
@RunWith(RobolectricTestRunner.class)
public class LpaInterfaceTest {
    private static final String ICCID = "89860012345678901234";
    private static final String OK = "9000";

    /**
     * A new card and a new download callback for each test instance; init hands both to the
     * singleton LpaInterface in setUp.
     */
    private final FakeEuicc euicc = new FakeEuicc();
    private final Result<String> download = new Result<>();
    private LocalSmdpServer smdp;
    private LpaInterface lpa;

    @Before
    public void setUp() throws Exception {
        smdp = LocalSmdpServer.start();
        // These JVM properties make HTTPS connections to the local SM-DP+ validate against the
        // server's own PKCS12 store; tearDown clears them so they do not leak into other tests.
        System.setProperty("javax.net.ssl.trustStore", smdp.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "smdp-local");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Application app = RuntimeEnvironment.getApplication();
        LpaService service = Robolectric.setupService(LpaService.class);
        // Robolectric returns this binder to any bindService call for LpaService, so the LPA
        // reaches the real service object in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LpaService.class),
                service.onBind(new Intent()));
        // The busy flag lives on the companion and therefore outlives a test; it is reset so that
        // a run which ended busy cannot stall Result.waitDone.
        LpaInterface.Companion.setLpaBusy(false);
        lpa = LpaInterface.getInstance();
        lpa.init(app, euicc, download);
        // Default answers that tests can override: BF28 reports an empty A0 list, and BF30 gives a
        // plain success.
        euicc.answer(0xBF28, tlv("BF28", tlv("A0", "")) + OK); // no pending notifications
        euicc.answer(0xBF30, tlv("BF30", "800100") + OK);
    }

    @After
    public void tearDown() {
        // reset is called before the server stops, so the singleton carries no state into the next
        // test.
        lpa.reset();
        smdp.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void readsEidListsEnablesAndRenamesProfiles() throws Exception {
        euicc.answer(0xBF3E, tlv("BF3E", tlv("5A", "89049032123451234512345678901235")) + OK);
        Result<String> eid = new Result<>();
        lpa.getEid(eid);
        assertEquals("89049032123451234512345678901235", eid.await());

        // Two E3 entries. The assertions below show 9F70 ending up as the second ProfileInfo
        // field, 92 as the third, 90 as the fourth and 91 as the fifth, with absent tags read as
        // "".
        euicc.answer(0xBF2D, tlv("BF2D", tlv("A0",
                tlv("E3", tlv("5A", swapped(ICCID)) + tlv("9F70", "00") + tlv("92", text("Travel"))
                        + tlv("91", text("Carrier A")))
                        + tlv("E3", tlv("5A", swapped("8986001111222233334F")) + tlv("9F70", "01")
                        + tlv("90", text("Home")) + tlv("92", text("Local"))))) + OK);
        Result<List<ProfileInfo>> profiles = new Result<>();
        lpa.getProfilesInfo(profiles);
        assertEquals(new ProfileInfo(ICCID, 0, "Travel", "", "Carrier A"), profiles.await().get(0));
        assertEquals(new ProfileInfo("8986001111222233334F", 1, "Local", "Home", ""), profiles.await().get(1));

        // enabling: the card sends its notification to the SM-DP+ it names, then drops it
        euicc.answer(0xBF31, tlv("BF31", "800100") + OK);
        // The card's notification list names the SM-DP+ address in tag 0C; the enable flow sends
        // the BF2B notification there and then removes it with BF30.
        String metadata = tlv("BF2F", "800105" + "81020640" + tlv("0C", text(smdp.address())) + tlv("5A", swapped(ICCID)));
        euicc.answer(0xBF28, tlv("BF28", tlv("A0", metadata)) + OK);
        String notification = tlv("30", metadata + tlv("5F37", "00".repeat(64)));
        euicc.answer(0xBF2B, tlv("BF2B", tlv("A0", notification)) + OK);
        Result<Void> enabled = new Result<>();
        lpa.enable(ICCID, enabled);
        enabled.await();
        // The enable command wraps the ICCID in A0 and ends with 8101FF.
        assertEquals(tlv("BF31", tlv("A0", tlv("5A", swapped(ICCID))) + "8101FF"), hex(euicc.received(0xBF31).get(0)));
        assertEquals(notification, hex(smdp.notifications().get(0)));
        // BF30 carries the same 800105 element that the metadata started with.
        assertEquals("BF3003800105", hex(euicc.received(0xBF30).get(0)));

        euicc.answer(0xBF29, tlv("BF29", "800100") + OK);
        Result<Void> renamed = new Result<>();
        lpa.setNickname(ICCID, "Work", renamed);
        renamed.await();
        assertEquals(tlv("BF29", tlv("5A", swapped(ICCID)) + tlv("90", text("Work"))), hex(euicc.received(0xBF29).get(0)));
    }

    @Test
    public void cardAskingForAFreshChallengeGetsOneAndTheReadIsRetried() throws Exception {
        euicc.answer(0xBF2E, tlv("BF2E", tlv("80", "11".repeat(16))) + OK);
        String eidResponse = tlv("BF3E", tlv("5A", "89049032123451234512345678901235")) + OK;
        // The received list already holds the command being answered, so the first BF3E is refused
        // with 6985 and the retry, after a BF2E challenge, gets the real response.
        euicc.answers.put(0xBF3E, command -> euicc.received(0xBF3E).size() == 1 ? "6985" : eidResponse);
        Result<String> eid = new Result<>();
        lpa.getEid(eid);
        assertEquals("89049032123451234512345678901235", eid.await());

        String profiles = tlv("BF2D", tlv("A0", tlv("E3", tlv("5A", swapped(ICCID)) + tlv("9F70", "01")))) + OK;
        // Same refuse-once pattern for the profile list; a profile with only 5A and 9F70 yields ""
        // for the three text fields.
        euicc.answers.put(0xBF2D, command -> euicc.received(0xBF2D).size() == 1 ? "6985" : profiles);
        Result<List<ProfileInfo>> list = new Result<>();
        lpa.getProfilesInfo(list);
        assertEquals(new ProfileInfo(ICCID, 1, "", "", ""), list.await().get(0));
    }

    @Test
    public void downloadsProfileWithActivationCodeThroughLocalSmdp() throws Exception {
        byte[] profileData = "profile elements of the package".getBytes(StandardCharsets.UTF_8);
        // The matching id registered here must equal the third field of the activation code below.
        smdp.addProfile("MATCH-1", ICCID, "Travel", profileData);
        AtomicReference<String> transactionId = new AtomicReference<>();
        euicc.answer(0xBF2E, tlv("BF2E", tlv("80", "11".repeat(16))) + OK);
        euicc.answer(0xBF20, tlv("BF20", tlv("82", "020200") + tlv("A9", tlv("04", "22".repeat(20)))
                + tlv("AA", tlv("04", "22".repeat(20)))) + OK);
        euicc.answers.put(0xBF38, command -> { // authenticateServer: signs the server's data with the matchingId
            Asn1Node root = new Asn1Decoder(command).nextNode();
            Asn1Node serverSigned1 = root.getChild(0x30);
            // substring(4) removes the 80 tag byte and its one length byte, leaving only the
            // value, which BF21 must echo.
            transactionId.set(serverSigned1.getChild(0x80).toHex().substring(4));
            // The card's signed part echoes the server's 80, 83 and 84 children and the A0 child
            // of the command root.
            String euiccSigned1 = tlv("30", serverSigned1.getChild(0x80).toHex() + serverSigned1.getChild(0x83).toHex()
                    + serverSigned1.getChild(0x84).toHex() + tlv("BF22", "") + root.getChild(0xA0).toHex());
            return tlv("BF38", tlv("A0", euiccSigned1 + tlv("5F37", "33".repeat(64)) + tlv("30", "") + tlv("30", ""))) + OK;
        });
        euicc.answers.put(0xBF21, command -> tlv("BF21", tlv("A0", tlv("30", tlv("80", transactionId.get())
                + tlv("5F49", "04" + "44".repeat(64))) + tlv("5F37", "55".repeat(64)))) + OK);
        String installResult = tlv("BF37", tlv("BF27", tlv("80", "")
                + tlv("BF2F", "800107" + "81020780" + tlv("0C", text(smdp.address())) + tlv("5A", swapped(ICCID)))
                + tlv("A2", tlv("A0", ""))) + tlv("5F37", "66".repeat(64)));
        // These tags get a bare 9000 and tag 86 gets the install result, so the flow ends on the
        // BPP's last segment.
        for (int tag : new int[]{0xBF36, 0xA0, 0xA1, 0x88, 0xA3}) { // the BPP's parts before its last segment
            euicc.answer(tag, OK);
        }
        euicc.answer(0x86, installResult + OK);

        Bundle params = new Bundle();
        params.putString(LpaInterface.PARAM_ACTIVATION_CODE, "1$" + smdp.address() + "$MATCH-1");
        lpa.downloadProfile(ActiveType.ACTIVATION_CODE, params);

        assertEquals(ICCID, download.await());
        // profileData is 31 bytes, so its 86 TLV header is 86 1F.
        assertArrayEquals(FakeEuicc.concat(HexExtensionKt.hexStringToBytes("861F"), profileData), euicc.received(0x86).get(0));
        assertEquals(installResult, hex(smdp.notifications().get(0)));
        // The delete command reuses the 800107 element from the install result's BF2F, just as the
        // enable test reused 800105.
        assertEquals("BF3003800107", hex(euicc.received(0xBF30).get(0)));
    }

    @Test
    public void emptyActivationCodeAndCardErrorsAreReported() throws Exception {
        Bundle params = new Bundle();
        params.putString(LpaInterface.PARAM_ACTIVATION_CODE, "");
        lpa.downloadProfile(ActiveType.ACTIVATION_CODE, params);
        // An empty activation code is rejected before the card is contacted, with INVALID_AC.
        assertEquals(LpaError.INVALID_AC.getCode(), download.awaitError());

        // A BF31 response of 800101 is mapped to NO_ICCID, while a bare status word of 6A88 with
        // no data maps to UNDEFINED_CARD_ERROR.
        euicc.answer(0xBF31, tlv("BF31", "800101") + OK); // iccid not found
        Result<Void> enabled = new Result<>();
        lpa.enable(ICCID, enabled);
        assertEquals(LpaError.NO_ICCID.getCode(), enabled.awaitError());

        euicc.answer(0xBF29, "6A88"); // the card refuses the command
        Result<Void> renamed = new Result<>();
        lpa.setNickname(ICCID, "Work", renamed);
        assertEquals(LpaError.UNDEFINED_CARD_ERROR.getCode(), renamed.awaitError());
    }

    @Test
    public void carrierAppReadsDeviceInfoThroughItsBinder() throws Exception {
        euicc.answer(0xBF3E, tlv("BF3E", tlv("5A", "89049032123451234512345678901235")) + OK);
        Application app = RuntimeEnvironment.getApplication();
        // Gives the calling uid the package name that the service and getServiceBinder check for.
        shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), "com.cmcc.numberportable");
        ICMCCRemoteService service = Robolectric.setupService(ICMCCRemoteService.class);
        ServiceBinderStubInterface outer = (ServiceBinderStubInterface) service.onBind(new Intent());
        MultiSimInterfaceStub multiSim = (MultiSimInterfaceStub) outer.getServiceBinder("com.cmcc.numberportable");
        AtomicReference<MultiSimDeviceInfo> info = new AtomicReference<>();
        multiSim.registerCallback(new IOpenMultiSimCallback() {
            @Override
            public void getProfileDownloadStatus(int status) {
            }

            @Override
            public void getDeviceMultiSimInfo(MultiSimDeviceInfo deviceInfo) {
                info.set(deviceInfo);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
        multiSim.getAttachedDeviceMultiSimInfo();
        // Polls for up to 200 × 50 ms, about 10 seconds, idling the main looper so the service's
        // posted work runs.
        for (int i = 0; i < 200 && info.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, info.get().resultCode);
        assertEquals("89049032123451234512345678901235", info.get().eid);
        assertEquals("861234567890123", info.get().deviceIMEI);
    }

    /** Waits for a callback, running the main looper (service binding, local broadcasts) meanwhile. */
    private static class Result<T> extends AsyncCallback<T> {
        /**
         * volatile, because the callbacks may run on other threads while the test thread polls.
         */
        private volatile boolean done;
        private volatile T value;
        private volatile Integer error;

        @Override
        public void onFinish(T res) {
            value = res;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            error = code;
            done = true;
        }

        T await() throws InterruptedException {
            waitDone();
            // await fails the test if onError was called instead of onFinish.
            assertEquals(null, error);
            return value;
        }

        int awaitError() throws InterruptedException {
            waitDone();
            assertTrue("no error", error != null);
            return error;
        }

        private void waitDone() throws InterruptedException {
            // Up to 600 × 50 ms, about 30 seconds. The loop waits both for the callback and for
            // the LPA to clear its busy flag, so the next call in the same test is not refused.
            for (int i = 0; i < 600 && !(done && !LpaInterface.Companion.getLpaBusy()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("no callback", done);
        }
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        // The length is counted in bytes, so tlv("BF30", "800100") gives BF3003800100 and 64 bytes
        // give the single length byte 40. Values of 0x80 to 0xFF bytes use the 81 form, with 200
        // bytes giving 81C8.
        String lengthHex = length < 0x80 ? String.format("%02X", length) : String.format("81%02X", length);
        return tag + lengthHex + value;
    }

    private static String swapped(String iccid) {
        // The ICCID in the byte form the 5A tags carry, as produced by HexExtensionKt.nibbleSwap.
        return hex(HexExtensionKt.nibbleSwap(HexExtensionKt.hexStringToBytes(iccid)));
    }

    private static String text(String text) {
        return hex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        return HexExtensionKt.toHexStringNoSpace(bytes);
    }
}
