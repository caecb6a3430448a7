/*
 * Drives the dial screen end to end against a simulated watch and the local HTTP server. face()
 * builds a face file for the server to hand out. serveUntil() runs the app's loopers, reads each
 * packet the app writes to the watch and lets answer() reply to it, adding every flash write to
 * one buffer. openList() and install() are built on serveUntil(), so every step shares mark (the
 * count of writes already answered) and the flash buffer, and both only move forward within a run.
 * The screen must be opened before install() is called, and the flash buffer is reset between
 * pushes so each check sees one face.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.pkt.FunDo.ClockDialPkt;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FlashDataPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.Crc32;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.dialog.DialPushProgressDialogActivity;
import com.yalantis.ucrop.UCropActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.server.VendorServer;

/**
 * The dial screen as the device tab opens it for a watch that takes custom faces: it asks the
 * watch what it takes, lists the dials of the local server, and a dial installed there is
 * downloaded and pushed to the watch with its progress shown; a dial given the user's picture is
 * built with it and pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPushActivityUI3MixMtkTest {
    /**
     * The same address is saved as the user's watch and given to ConnectedWatch, so the app
     * connects to this simulated watch.
     */
    private static final String MAC = "C0:FF:EE:00:00:19";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final LocalServer local = new LocalServer();
    private ConnectedWatch watch;
    /**
     * Count of the watch's written packets already handled; serveUntil() answers only writes
     * beyond it.
     */
    private int mark;
    /** The flash data the watch took, pack by pack. */
    private final ByteArrayOutputStream flash = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        SharedPreUtil.savePre(app, "USER", "MAC", MAC);
        SharedPreUtil.savePre(app, "USER", "WATCH", "2");
        watch = new ConnectedWatch(MAC);
        // Writes made while connecting count as already handled, so the first packet answered is
        // one the screen sends.
        mark = watch.watch.getWritten().size();
        // FileDownloader's service, bound as the system binds it
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // The service is created and its binder is registered for its component, so when the app
        // binds FileDownloader's service it gets this binder and the dial download runs in this
        // process.
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);
    }

    @After
    public void tearDown() {
        // Disconnecting and dropping sticky EventBus events keep a later test from seeing this
        // run's connection or last posted events.
        watch.disconnect();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * A face file: its 64 byte header (crc, magic, size, preview and background items at 16 and 20,
     * face id at 40, colour mode RGB565 at 45), the background item at 64 (one icon at 106), the preview
     * item at 90 (its icon at 370); each icon 8x8 with room for 264 bytes.
     */
    private static byte[] face(int faceId) {
        // 634 bytes in all: the preview icon starts at 370 with an 8 byte header and 256 pixel
        // bytes, so it ends exactly at the file's end.
        byte[] face = new byte[370 + 264];
        // Seeding with the face id gives the same filler bytes on every call with that id, and
        // different filler for another id, so served and pushed bytes can be compared.
        new Random(faceId).nextBytes(face);
        Endian.Little.putInt32(face, 4, 0xE3FCFA6D);
        Endian.Little.putInt32(face, 8, face.length);
        Endian.Little.putInt32(face, 16, 90);
        Endian.Little.putInt32(face, 20, 64);
        Endian.Little.putInt32(face, 40, faceId);
        face[45] = 14; // RGB565
        // The background item's fields: icon offset 106 at +12, room 264 at +20 and icon count 1
        // at +24.
        Endian.Little.putInt32(face, 64 + 12, 106);
        Endian.Little.putInt32(face, 64 + 20, 264);
        Endian.Little.putUint16(face, 64 + 24, 1);
        Endian.Little.putInt32(face, 90 + 12, 370);
        for (int icon : new int[]{106, 370}) {
            // Each icon header holds width 8, height 8 and 256, the pixel bytes of 8 × 8 pixels at
            // the 2 bytes RGB565 takes.
            Endian.Little.putUint16(face, icon, 8);
            Endian.Little.putUint16(face, icon + 2, 8);
            Endian.Little.putInt32(face, icon + 4, 256);
        }
        // The crc covers bytes 4 to the end, 630 bytes, so it is taken last, after every field is
        // written, and stored in the 4 bytes it skips.
        Crc32 crc = new Crc32(face, 4, face.length - 4);
        Endian.Little.putInt32(face, 0, crc.getCrc());
        return face;
    }

    /** The watch's answer to each request: a Beken watch of 240x280 taking custom faces. */
    private void answer(FunDoPkt request) {
        byte[] p = request.getPayload();
        // Requests matched by none of the branches below get no reply.
        if (request.getCmd() == FirmwarePkt.CMD && request.getKey() == FirmwarePkt.KEY_FIRMWARE_INFO_REQ) {
            reply(request, FirmwarePkt.KEY_FIRMWARE_INFO_RSP, 0, 1, 1, 9, 4, 0x02, 0x34);
        } else if (request.getCmd() == ClockDialPkt.CMD && request.getKey() == ClockDialPkt.KEY_GET_COMPAT_INFO_REQ) {
            // magic, version, 240x280, colour mode, 100000 bytes free, flags
            reply(request, ClockDialPkt.KEY_GET_COMPAT_INFO_RSP, 0xE3, 0xFC, 0xFA, 0x6D, 0, 2, 0, 240, 1, 24, 0, 0, 1, 0x86, 0xA0, 1);
        } else if (request.getCmd() == ClockDialPkt.CMD && request.getKey() == ClockDialPkt.KEY_REQUEST_PUSH_FACE_REQ) {
            // Every push request gets the same one-byte reply, so the app goes on to the flash
            // transfer in both pushes.
            reply(request, ClockDialPkt.KEY_REQUEST_PUSH_FACE_RSP, 1);
        } else if (request.getCmd() == FlashDataPkt.CMD && request.getKey() == FlashDataPkt.KEY_START_REQ) {
            // The start reply echoes the first five payload bytes of the request and appends 1.
            reply(request, FlashDataPkt.KEY_START_RSP, p[0], p[1], p[2], p[3], p[4], 1);
        } else if (request.getCmd() == FlashDataPkt.CMD && request.getKey() == FlashDataPkt.KEY_WRITE_REQ) {
            // A write carries its data length as a big-endian 16-bit value at payload bytes 4 and
            // 5, and the data from byte 8. Only the data is appended, so flash ends up holding the
            // face in the order the app sent it.
            flash.write(p, 8, Endian.Big.toUint16(p, 4));
            // The write reply echoes the first four payload bytes and appends 1.
            reply(request, FlashDataPkt.KEY_WRITE_RSP, p[0], p[1], p[2], p[3], 1);
        }
    }

    private void reply(FunDoPkt request, int key, int... values) {
        // Each int is narrowed to a byte, so values written as positive ints, such as 0xE3 or
        // 0x86, keep their low 8 bits.
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) payload[i] = (byte) values[i];
        // The reply keeps the request's cmd and seq, sets direction to true and is delivered to
        // the app as bytes the watch sent.
        watch.watch.send(FunDoPkt.newBuilder().setCmd(request.getCmd()).setKey(key).setSeq(request.getSeq())
                .setDirection(true).setValue(payload).getBytes());
    }

    /** Runs the app (its loopers and worker threads) and answers what it writes until done. */
    private void serveUntil(BooleanSupplier done, Runnable watching) throws InterruptedException {
        // At most 1500 rounds of at least 4 ms each; if done is still false after them, the assert
        // below fails with "timed out".
        for (int t = 0; t < 1500 && !done.getAsBoolean(); t++) {
            ConnectedWatch.run(0);
            // The sleep gives the app's worker threads and the local server real time to progress
            // between rounds.
            Thread.sleep(4);
            if (watch.watch.getWritten().size() > mark) {
                // n starts at -1 so the loop runs at least once. It repeats until a round leaves
                // the write count unchanged, so a request written in several pieces is complete
                // before it is read.
                for (int n = -1; n != watch.watch.getWritten().size(); ) {
                    n = watch.watch.getWritten().size();
                    ConnectedWatch.run(20);
                }
                FunDoPkt request = watch.nextPacket();
                // mark moves past every write so far before the reply goes out, so the next round
                // reacts only to writes the app makes after it.
                mark = watch.watch.getWritten().size();
                answer(request);
            }
            // watching runs every round, answered or not, so install() can sample the progress
            // text as it changes.
            if (watching != null) watching.run();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the screen as the device tab does and waits for the server's dials. */
    private DialPushActivityUI3MixMtk openList() throws InterruptedException {
        // setup() takes the activity through create, start and resume until it is visible, as a
        // launch from the device tab would.
        DialPushActivityUI3MixMtk activity = Robolectric.buildActivity(DialPushActivityUI3MixMtk.class,
                new Intent(app, DialPushActivityUI3MixMtk.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_dial_push);
        // An install button in the list means the server's dial list has been loaded and bound,
        // not just the section headers.
        serveUntil(() -> list.getChildCount() > 0 && list.findViewById(R.id.tv_install) != null, null);
        return activity;
    }

    /** The item of the dial on the screen. */
    private static View item(DialPushActivityUI3MixMtk activity, String dialPanelId) {
        RecyclerView list = activity.findViewById(R.id.rv_dial_push);
        // mDatas and the adapter share positions, so index i is the item's adapter position;
        // sections whose t is null carry no dial and are passed over.
        for (int i = 0; i < activity.mDatas.size(); i++) {
            DialPushSection section = activity.mDatas.get(i);
            if (section.t != null && dialPanelId.equals(section.t.getDialPanelId())) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no dial " + dialPanelId);
    }

    /** Installs the dial as the user does, answering the watch until the progress screen closes. */
    private List<String> install(DialPushActivityUI3MixMtk activity, String dialPanelId) throws InterruptedException {
        item(activity, dialPanelId).findViewById(R.id.tv_install).performClick();
        // The install button asks for confirmation, and tv_right confirms it; the screen then
        // starts the progress screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        Intent progressIntent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the progress screen is
        // built from the recorded intent.
        DialPushProgressDialogActivity progress = Robolectric.buildActivity(DialPushProgressDialogActivity.class, progressIntent).setup().get();
        TextView percent = progress.findViewById(R.id.tv_progress);
        List<String> percents = new ArrayList<>();
        serveUntil(() -> progress.isFinishing(), () -> {
            // A text is added only when it differs from the last one recorded, so percents lists
            // each step the progress went through once.
            if (percents.isEmpty() || !percents.get(percents.size() - 1).equals(percent.getText().toString())) {
                percents.add(percent.getText().toString());
            }
        });
        // Once the progress screen finishes, both the toast and the hint must show the completion
        // text.
        assertEquals(app.getString(R.string.install_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.install_complete), ((TextView) progress.findViewById(R.id.tv_progress_hint)).getText().toString());
        return percents;
    }

    /**
     * One run for both jobs, as FileDownloader's service and database stay with the first
     * Application of the process: a dial of the list, then a dial with the user's picture.
     */
    @Test
    public void installsAListedDialThenOneWithTheUsersPicture() throws Exception {
        // the list names the dial file by the vendor's host: the download still comes from here
        String raw4 = new String(Files.readAllBytes(new File(VendorServer.DEFAULT_DATA, "api.server.example/uniapi/new_dial/raw4.json").toPath()),
                StandardCharsets.UTF_8).replace("${base}api.vendor.example/uniapi/download/dial/1001.bin", "https://api.vendor.example/uniapi/download/dial/1001.bin");
        // The edited list is served under the list's path, so the screen's request for the list
        // gets this copy.
        local.server.putJson("api.server.example/uniapi/new_dial/raw4", raw4);
        byte[] face = face(1001);
        // The dial file is served under the same host and path the list names, so the download
        // fetches face(1001).
        local.server.put("api.vendor.example/uniapi/download/dial/1001.bin", "application/octet-stream", face);

        DialPushActivityUI3MixMtk activity = openList();
        List<String> shown = new ArrayList<>();
        for (DialPushSection section : activity.mDatas) {
            if (section.t != null) shown.add(section.t.getName());
        }
        assertEquals("[Photo, Digital blue]", shown.toString()); // those that take a background first
        List<String> percents = install(activity, "1001");

        // A listed dial is pushed unchanged: the bytes the watch took equal the served file byte
        // for byte, crc included.
        assertArrayEquals(face, flash.toByteArray());
        // More than three distinct progress texts, one of them 100, show that progress was
        // reported in steps up to the end.
        assertTrue(percents.toString(), percents.size() > 3 && percents.contains("100"));

        // a dial that takes a background, with a picture from the gallery
        byte[] photoFace = face(1002);
        local.server.put("api.vendor.example/uniapi/download/dial/1002.bin", "application/octet-stream", photoFace);
        // The gallery's picture: a 60 × 70 solid red PNG written to the app's cache directory.
        File picture = new File(app.getCacheDir(), "picture.png");
        Bitmap red = Bitmap.createBitmap(60, 70, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        // Cleared so the checks below see only the second push.
        flash.reset();
        // Changing the background offers a choice whose tv_album opens the gallery; item() is
        // looked up again for each tap.
        item(activity, "1002").findViewById(R.id.tv_change_background).performClick();
        item(activity, "1002").findViewById(R.id.tv_album).performClick();
        // the user picks the picture in the gallery, then the crop screen crops it
        ShadowActivity screen = shadowOf(activity);
        // The gallery request is answered with the picture's file URI, as if the user had picked
        // it.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The screen then starts UCrop for a result; building that activity from the recorded
        // intent lets it crop the picture and set its result.
        ShadowActivity crop = shadowOf(Robolectric.buildActivity(UCropActivity.class, screen.getNextStartedActivityForResult().intent).setup().get());
        // The crop result is handed back to the request that started UCropActivity, which is found
        // through its intent.
        screen.receiveResult(new Intent(activity, UCropActivity.class), crop.getResultCode(), crop.getResultIntent());
        // Lets the screen handle the cropped picture before the install starts.
        ConnectedWatch.run(100);
        install(activity, "1002");

        // the picture went into the face's background and preview icons, the rest as served, and
        // the face's crc was made anew
        byte[] pushed = flash.toByteArray();
        // The built face keeps the served length: the picture fills the existing icons rather than
        // growing the file.
        assertEquals(photoFace.length, pushed.length);
        // Bytes 4 to 105 stay as served: magic, size, face id, colour mode and both items. Bytes 0
        // to 3 are left out because the crc changes.
        assertArrayEquals(Arrays.copyOfRange(photoFace, 4, 106), Arrays.copyOfRange(pushed, 4, 106));
        for (int icon : new int[]{106, 370}) {
            // For both icons, the background at 106 and the preview at 370, the 256 pixel bytes
            // after the 8 byte header differ from the served ones.
            assertFalse(Arrays.equals(Arrays.copyOfRange(photoFace, icon + 8, icon + 264), Arrays.copyOfRange(pushed, icon + 8, icon + 264)));
        }
        // The first four bytes must equal a crc of bytes 4 to the end, computed over the new
        // content.
        assertEquals(new Crc32(pushed, 4, pushed.length - 4).getCrc(), Endian.Little.toInt32(pushed, 0));
    }
}
