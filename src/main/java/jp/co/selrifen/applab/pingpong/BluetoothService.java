/*
 * Adds to BluetoothBase a public way to close the listening server socket while this phone dials;
 * the next start() creates a new listener.
 */
package jp.co.selrifen.applab.pingpong;

import android.content.Context;
import android.os.Handler;

/**
 * MainActivityの対戦プレイ用のBluetooth通信: BluetoothBaseに、待ち受けを止める操作を加える
 */
public class BluetoothService extends BluetoothBase {

    public BluetoothService(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * 自分から接続する間、相手からの接続の待ち受けを止める
     */
    public void stopAcceptThread() {
        cancelAccept();
    }
}
