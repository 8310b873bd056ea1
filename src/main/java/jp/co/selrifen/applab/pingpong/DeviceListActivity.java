/*
 * Dialog that lists Bluetooth devices to connect to. Bonded devices appear at once; the scan
 * button starts discovery, and a broadcast receiver adds each unbonded device found to a second
 * list. Tapping a row stops discovery and finishes with RESULT_OK, with the row's last 17
 * characters as EXTRA_DEVICE_ADDRESS; leaving any other way returns RESULT_CANCELED. The receiver
 * registered in onCreate is unregistered in onDestroy, which also stops a discovery still running.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * 接続する端末の選択画面(ダイアログ)
 * ペアリング済みの端末と、検索で見つかった端末を表示し、選ばれた端末のアドレスを返す
 */
public class DeviceListActivity extends Activity {

    // 選ばれた端末のアドレスを返すキー
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    /**
     * A field because the receiver keeps adding to it long after onCreate.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // 戻るボタンで閉じたときはキャンセル
        setResult(Activity.RESULT_CANCELED);

        final Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // The button hides itself after the first press.
                v.setVisibility(View.GONE);
            }
        });

        // Rows in both lists are "name\naddress", the layout the click listener needs to cut the
        // address off the end.
        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // 端末が見つかったとき、検索が終わったときの通知を受ける
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver and click listener are field initializers, so they already exist when
        // onCreate registers them.
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            pairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is adapter-wide and would outlive the dialog, so it is stopped here.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * 端末の検索を始める
     */
    private void doDiscovery() {
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A scan already running is cancelled and started again, so results come from a fresh
        // discovery.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    // 一覧の端末が選ばれたとき: 検索を止めてアドレスを返す
    private final OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Stopped before returning because a running discovery slows the connect that follows.
            mBtAdapter.cancelDiscovery();
            // 行の最後の17文字がMACアドレス
            String info = ((TextView) v).getText().toString();
            // Example: a row "Phone\nAA:BB:CC:DD:EE:FF" ends in the 17 characters
            // "AA:BB:CC:DD:EE:FF" (six pairs, five colons), which become the result; a shorter row
            // leaves the dialog open.
            if (info.length() < 17) return;
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            // The caller reads the address back from the result Intent under EXTRA_DEVICE_ADDRESS.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // 見つかった端末を一覧に加え、検索の終わりにタイトルを戻す
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // ペアリング済みの端末はすでに表示している
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.select_device);
                // If discovery ends with no new device, a single text row says so.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found).toString());
                }
            }
        }
    };
}
