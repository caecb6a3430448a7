package com.android.internal.telephony;

/**
 * Stand-in, for compiling only, of Android's hidden telephony interface as older Android versions
 * had it (with endCall and answerRingingCall). At run time the platform's own class is the one
 * loaded: PhoneCallUtils reaches it through reflection and falls back when the methods are gone.
 */
public interface ITelephony {
    boolean endCall();

    void answerRingingCall();
}
