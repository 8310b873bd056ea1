/*
 * Runs an RFCOMM link to another phone and reports its progress to a Handler. start() runs a
 * listening thread and connect() a dialing thread. Whichever gets a socket first calls
 * connected(), which closes the other and hands the socket to a thread that reads in a loop and
 * writes on request. Every state change, the peer's name, each block read, each write and each
 * failure toast reach the handler as messages keyed by MainActivity's constants. The thread fields
 * and mState are written while holding the BluetoothBase monitor, and a failure from a thread no
 * longer held in a field is ignored.
 */
package jp.co.selrifen.applab.pingpong;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 相手の端末とのBluetooth(RFCOMM)通信
 *
 * 待ち受け(AcceptThread)、接続(ConnectThread)、接続中の送受信(ConnectedThread)をそれぞれのスレッドで行い、
 * 状態の変化と受信したデータを呼び出し元のハンドラへ送る(メッセージの種類とキーはMainActivityのもの)。
 */
public class BluetoothBase {
    private static final String TAG = "BluetoothBase";

    // 両端末が同じ名前とUUIDで待ち受け、接続する
    private static final String NAME = "PingPong";
    /**
     * Both phones must use this same UUID: the listener registers it under NAME, and the dialer
     * looks the service up by it.
     */
    static final UUID MY_UUID = UUID.fromString("6e7f3a52-1c0d-4b8e-9a57-3d2f1b0c8e41");

    // 状態
    public static final int STATE_NONE = 0;       // 未接続
    public static final int STATE_LISTEN = 1;     // 待ち受け中
    public static final int STATE_CONNECTING = 2; // 接続中
    public static final int STATE_CONNECTED = 3;  // 接続済み

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Null means no listening thread is held, so the next start() creates one.
     */
    AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * One of the four STATE_ values; setState also posts every change to the handler.
     */
    private int mState;

    public BluetoothBase(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    /**
     * Posts MESSAGE_STATE_CHANGE with the new state as arg1 (arg2 unused, -1), so the UI sees each
     * transition, e.g. CONNECTING to LISTEN after a failed dial.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * 相手の端末からの接続を待ち受ける
     */
    public synchronized void start() {
        // Drops any dial or live link first, so start() also serves as the reset after a failure.
        cancelConnect();
        // A listener that is still held keeps running; a new one is made only on first use or
        // after cancelAccept.
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * 相手の端末へ接続する
     */
    public synchronized void connect(BluetoothDevice device) {
        connect(device, true);
    }

    /**
     * 相手の端末へ接続する
     * @param secure true: 認証・暗号化した接続, false: しない接続
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Closes an earlier dial or live link so only the newest device is dialled; the listener
        // keeps running, and AcceptThread still accepts a peer while the state is CONNECTING.
        cancelConnect();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Both are cancelled. A ConnectThread that got here has already cleared its own field, so
        // its socket is not closed, and the server socket is closed so no second peer gets in.
        cancelConnect();
        cancelAccept();
        mConnectedThread = new ConnectedThread(socket);

        // The peer's name is posted before STATE_CONNECTED, so the handler already has it when it
        // reacts to the state change.
        Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
        // 受信は接続の通知の後に始める: 呼び出し元は接続の通知で自分の時刻を送り、相手の時刻と比べる
        mConnectedThread.start();
    }

    /**
     * すべてのスレッドを止める
     */
    public synchronized void stop() {
        // The cancelled threads are no longer held, so the IOExceptions from their closed sockets
        // reach connectionFailed and are dropped instead of restarting listening.
        cancelConnect();
        cancelAccept();
        setState(STATE_NONE);
    }

    protected synchronized void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * Each caller here is synchronized. Closing a socket makes that thread's blocking connect or
     * read throw, which is how the thread ends.
     */
    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * 接続中の相手へ送信する
     */
    public void write(byte[] out) {
        ConnectedThread r;
        // The thread is fetched under the lock but written to outside it, so a slow write does not
        // block the other methods; when not connected the data is dropped silently.
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    // 接続できなかった、または切れたとき: 知らせて待ち受けに戻る(自分で止めたスレッドのときは何もしない)
    private synchronized void connectionFailed(Thread thread, String text) {
        // Example: stop() nulls mConnectedThread, then that thread's read throws and arrives here;
        // it matches no field, so there is no toast and no restart.
        if (thread != mConnectThread && thread != mConnectedThread) return;
        Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Falls back to listening; start() also drops the failed thread's field.
        start();
    }

    /**
     * 接続を待ち受けるスレッド
     */
    class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        public void run() {
            // If listening failed in the constructor, the server socket is null and the thread
            // ends at once without any message.
            while (mmServerSocket != null) {
                BluetoothSocket socket;
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    // cancel() closes the server socket, which makes accept() throw; this is the
                    // normal way the loop ends.
                    Log.d(TAG, "accept() ended: " + e);
                    break;
                }
                synchronized (BluetoothBase.this) {
                    // connected() cancels any parallel dial and closes this thread's own server
                    // socket, so the thread returns right after.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                try {
                    // 接続済み、または停止中: 新しい接続は閉じる
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "close() of unwanted socket failed", e);
                }
            }
        }

        void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * 相手の端末へ接続するスレッド
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                // The secure socket asks for an authenticated, encrypted link and the insecure one
                // does not; both look up the peer's service by MY_UUID.
                tmp = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            // 検索中は接続が遅くなるので止める
            mAdapter.cancelDiscovery();
            try {
                // A socket that could not be created takes the same path as a refused connect.
                if (mmSocket == null) throw new IOException("no socket");
                mmSocket.connect();
            } catch (IOException e) {
                // The socket is closed before the report; connectionFailed acts only if this is
                // still the current dial.
                cancel();
                connectionFailed(this, "Unable to connect device");
                return;
            }
            // Cleared first so that cancelConnect, inside connected(), does not close this
            // thread's freshly opened socket.
            synchronized (BluetoothBase.this) {
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * 接続中の送受信を行うスレッド
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // Each read posts whatever has arrived, up to 1024 bytes, so one read need not match
            // one write by the peer.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = mmInStream.read(buffer);
                    // -1 means the peer closed the stream; it is turned into an IOException so it
                    // takes the lost-connection path.
                    if (bytes < 0) throw new IOException("end of stream");
                    // Cloned because the next read reuses the buffer while the handler may still
                    // hold the last message; arg1 tells how many bytes are valid.
                    mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
                } catch (IOException e) {
                    Log.d(TAG, "disconnected: " + e);
                    connectionFailed(this, "Device connection was lost");
                    return;
                }
            }
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                // Posted only after a successful write, with the same array rather than a copy; a
                // failed write is just logged and the link stays until the reader fails.
                mHandler.obtainMessage(MainActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connected socket failed", e);
            }
        }
    }
}
