package com.lorvevel.liblinker.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A hierarchical state machine running on its own thread. Messages go to the current state, and up
 * to its parents while unhandled. A transitionTo asked for while handling a message is done after
 * it: the states left are exited, the states entered are entered, then the deferred messages are
 * put back at the front of the queue.
 */
public class StateMachine {
    private final Handler mHandler;
    private final HashMap<State, State> mParents = new HashMap<>();
    private final ArrayList<Message> mDeferredMessages = new ArrayList<>();
    private State mInitialState;
    private State mCurrentState;
    private State mDestState;

    protected StateMachine(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMsg(msg);
            }
        };
    }

    public final void addState(State state, State parent) {
        mParents.put(state, parent);
    }

    public final void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    /**
     * Enters the initial state and its parents on the machine's thread, ahead of any message.
     */
    public void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDestState = mInitialState;
                performTransitions();
            }
        });
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(mHandler, what);
    }

    public final void sendMessage(int what) {
        mHandler.sendMessage(obtainMessage(what));
    }

    public final void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /**
     * Keeps a copy of msg, handled again after the next transition.
     */
    public final void deferMessage(Message msg) {
        mDeferredMessages.add(Message.obtain(msg));
    }

    public final void transitionTo(State destState) {
        mDestState = destState;
    }

    public final State getCurrentState() {
        return mCurrentState;
    }

    /**
     * Hook for a subclass for when the machine halts. Nothing halts it here: a link's machine lives
     * as long as its host.
     */
    protected void onHalting() {
    }

    private void processMsg(Message msg) {
        State state = mCurrentState;
        while (state != null && !state.processMessage(msg)) {
            state = mParents.get(state);
        }
        performTransitions();
    }

    private void performTransitions() {
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;

            ArrayList<State> destChain = new ArrayList<>();
            for (State s = dest; s != null; s = mParents.get(s)) {
                destChain.add(s);
            }
            // exit up to the first state that dest is inside of
            for (State s = mCurrentState; s != null && !destChain.contains(s); s = mParents.get(s)) {
                s.exit();
            }
            int common = destChain.size();
            for (State s = mCurrentState; s != null; s = mParents.get(s)) {
                if (destChain.contains(s)) {
                    common = destChain.indexOf(s);
                    break;
                }
            }
            for (int i = common - 1; i >= 0; i--) {
                destChain.get(i).enter();
            }
            mCurrentState = dest;

            for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
                mHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
            }
            mDeferredMessages.clear();
        }
    }
}
