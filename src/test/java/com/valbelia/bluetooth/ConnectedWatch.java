/*
 * Brings KCTBluetoothManager to a connected state with a StandInWatch, then lets a test read the
 * packets the app writes one at a time and answer them. Time is simulated: run() advances the main
 * looper in 50 ms steps and drains every other looper after each step, so work passed between
 * loopers moves forward together. mRead counts the watch's writes that have already been consumed.
 * nextPacket joins every write after that count into one packet and moves the count, so a caller
 * must let a whole packet be written before reading it.
 */
package com.valbelia.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Test support, not a test: KCTBluetoothManager connected to a stand-in watch, as the screens find
 * it when they send their settings.
 */
public class ConnectedWatch {
    public final StandInWatch watch;
    private int mRead;

    public ConnectedWatch(String address) {
        watch = new StandInWatch(address, "Watch");
        KCTBluetoothManager kct = KCTBluetoothManager.getInstance();
        kct.init(RuntimeEnvironment.getApplication());
        kct.connect(watch.getDevice());
        // the firmware compat request sent on connecting goes unanswered before the link is free
        run(9000);
        if (kct.getConnectState() != 3) {
            throw new IllegalStateException("the stand-in watch is not connected");
        }
        // Starting the count here keeps the writes made while connecting out of nextPacket.
        mRead = watch.getWritten().size();
    }

    /** Lets the given time pass on the main looper and runs the other loopers along. */
    public static void run(long millis) {
        // The steps run from 0 up to and including millis, so run(100) idles three steps, 150 ms
        // in all.
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }

    /** The packet the app wrote to the watch since the last one read, from the writes it took. */
    public FunDoPkt nextPacket() {
        List<byte[]> written = watch.getWritten();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // A packet written in several pieces is joined back together before it is parsed.
        for (; mRead < written.size(); mRead++) {
            packet.write(written.get(mRead), 0, written.get(mRead).length);
        }
        return FunDoPkt.Factory.valueOf(packet.toByteArray());
    }

    /** The watch acknowledges a packet, as it does each setting it takes. */
    public void acknowledge(FunDoPkt request) {
        // The acknowledgement echoes the request's cmd, key and seq with the direction flag set;
        // run(100) gives the app time to take it in.
        watch.send(FunDoPkt.newBuilder().setCmd(request.getCmd()).setKey(request.getKey()).setSeq(request.getSeq())
                .setDirection(true).getBytes());
        run(100);
    }

    public void disconnect() {
        KCTBluetoothManager.getInstance().destroy();
    }
}
