package com.lorvevel.liblinker.statemachine;

import android.os.Message;

/**
 * One state of a StateMachine. enter and exit run on the machine's thread around each transition.
 */
public class State {
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;

    public void enter() {
    }

    public void exit() {
    }

    /**
     * Returns HANDLED, or NOT_HANDLED to pass the message to the parent state.
     */
    public boolean processMessage(Message msg) {
        return NOT_HANDLED;
    }

    public String getName() {
        return getClass().getSimpleName();
    }
}
