/*
 * A command that carries one MtkPkt request for an EXCDController, with further packet fields for
 * what is sent, received and answered. Its priority starts from the request packet. Once a
 * controller is attached through setConn, cancel and priority changes are routed to that
 * controller. Conn and priority are read and written under the command's own lock, but the ship
 * counter is not. The nested Callback turns the generic Cmd.Listener events into overloads typed
 * with EXCDController and MtkCmd.
 */
package com.valbelia.bluetooth;

import com.obvelio.fundo.Cmd;
import com.obvelio.fundo.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.pkt.mtk.MtkPkt;

import java.util.List;

public class MtkCmd extends Cmd {
    final MtkPkt req;
    MtkPkt send;
    MtkPkt recv;
    MtkPkt rsp;
    Runnable timeoutTask;
    Long waitResponseTimeout;
    private EXCDController mConn;
    /**
     * Stays 0 when the request packet reports no priority.
     */
    private int priority;
    private long shipCounter;

    public MtkCmd(MtkPkt req) {
        this.req = req;
        Integer priority = req.priority();
        if (priority != null) this.priority = priority;
    }

    public MtkCmd(String hexStr) {
        // Parsing the hex string or bytes is left to MtkPkt.Factory; both convenience constructors
        // then go through the packet constructor.
        this(MtkPkt.Factory.valueOf(hexStr));
    }

    public MtkCmd(byte[] reqData) {
        this(MtkPkt.Factory.valueOf(reqData));
    }

    public void setCallback(Callback callback) {
        this.mListener = callback;
    }

    public Listener getCallback() {
        return mListener;
    }

    void setConn(EXCDController conn) {
        synchronized (this) {
            this.mConn = conn;
        }
    }

    public EXCDController getConn() {
        synchronized (this) {
            return mConn;
        }
    }

    @Override
    public void cancel() {
        EXCDController conn = getConn();
        // Before a controller is attached there is nothing to cancel, so the call does nothing.
        if (conn == null) return;
        conn.cancel(this);
    }

    @Override
    public void setPriority(int priority) {
        EXCDController conn = null;
        // The controller is captured inside the lock but notified after it is released. It is
        // notified only when the value actually changes and a controller is attached, so setting
        // the same priority again sends no notification.
        synchronized (this) {
            if (priority != this.priority) {
                this.priority = priority;
                conn = this.mConn;
            }
        }
        if (conn != null) conn.cmdPriorityChanged(this);
    }

    public int getPriority() {
        synchronized (this) {
            return priority;
        }
    }

    /**
     * Unlike conn and priority, this field is read and written without synchronization.
     */
    void setShipCounter(long counter) {
        shipCounter = counter;
    }

    long getShipCounter() {
        return shipCounter;
    }

    public MtkPkt getRsp() {
        return rsp;
    }

    /**
     * 若某个回调使用的比较少，建议实现自Callback
     */
    public static abstract class Callback implements Cmd.Listener {
        @Override
        public void onPreSend(Conn conn, Cmd cmd) {
            // Each generic callback forwards to its typed overload only when conn and cmd are each
            // null or of the expected type; any other combination is dropped silently.
            if ((conn == null || conn instanceof EXCDController)
                    && (cmd == null || cmd instanceof MtkCmd))
                onPreSend((EXCDController) conn, (MtkCmd) cmd);
        }

        @Override
        public void onSent(Conn conn, Cmd cmd, boolean isSuccess) {
            if ((conn == null || conn instanceof EXCDController)
                    && (cmd == null || cmd instanceof MtkCmd))
                onSent((EXCDController) conn, (MtkCmd) cmd, isSuccess);
        }

        @Override
        public void onReceive(Conn conn, Cmd cmd, Pkt pkt) {
            if ((conn == null || conn instanceof EXCDController)
                    && (cmd == null || cmd instanceof MtkCmd))
                onReceive((EXCDController) conn, (MtkCmd) cmd, pkt);
        }

        @Override
        public void onDone(Conn conn, Cmd cmd, List<Pkt> allReceived) {
            if ((conn == null || conn instanceof EXCDController)
                    && (cmd == null || cmd instanceof MtkCmd))
                onDone((EXCDController) conn, (MtkCmd) cmd, allReceived);
        }

        @Override
        public void onFailure(Conn conn, Cmd cmd, Throwable error) {
            if ((conn instanceof EXCDController || conn == null)
                    && (cmd == null || cmd instanceof MtkCmd))
                onFailure((EXCDController) conn, (MtkCmd) cmd, error);
        }

        /**
         * 发送之前所调用
         */
        public void onPreSend(EXCDController conn, MtkCmd cmd) {
        }

        /**
         * 接收到应答包之后 调用
         */
        public void onReceive(EXCDController conn, MtkCmd cmd, Pkt pkt) {
        }

        /**
         * 发送之后调用
         */
        public void onSent(EXCDController conn, MtkCmd cmd, boolean isSuccess) {
        }

        /**
         * 命令已经成功结束
         */
        public void onDone(EXCDController conn, MtkCmd cmd, List<Pkt> allReceived) {
        }

        /**
         * 命令执行异常结束
         */
        public void onFailure(EXCDController conn, MtkCmd cmd, Throwable error) {
        }
    }
}
