/*
 * Drives a Robolectric game activity through a two-phone Bluetooth match. The other phone is
 * played by the test through the shadow socket's pipes: the output sink holds what the phone sent,
 * and the input feeder carries what the peer says back. Each test builds its activity from the
 * intent that play makes, then alternates between looper time and real sleeps. The sleeps are
 * needed because the Bluetooth code reads and accepts on its own threads, which post their results
 * to the main looper. Later tests drive the device list and the connection service directly.
 */
package jp.co.selrifen.applab.pingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Two-player play over Bluetooth, the other phone standing in through the socket's pipes. */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {

    /**
     * Address of the one bonded device, which the paired list shows as its only row. The discovery
     * test uses a second address to tell the two lists apart.
     */
    private static final String PEER = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // Recreated in each setUp, so every test starts with an enabled adapter and exactly one
        // bonded peer.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = adapter.getRemoteDevice(PEER);
        shadowOf(peer).setName("peer");
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        // Because only the peer is bonded, row 0 of the paired list is always the peer.
        shadowOf(adapter).setBondedDevices(Set.of(peer));
        Context context = RuntimeEnvironment.getApplication();
        // The accelerometer is registered with the shadow manager so the game can find it, and
        // SinglePlayTest.swing feeds readings to the listener the game registers.
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    /**
     * SERVER_FLAG picks the side. When false, the activity opens the device picker. When true, it
     * first asks for discoverability, as the tests below assert.
     */
    private static Intent play(boolean server) {
        return new Intent(RuntimeEnvironment.getApplication(), MainTwoActivity.class)
                .putExtra("SINGLE_PLAYER", false).putExtra("SHAKE_HAND", true).putExtra("SERVER_FLAG", server);
    }

    /** Runs the main looper, for up to 5 s, until done. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The loop covers at most 250 × 20 ms = 5 s of looper time and the same amount of real
        // time. It ends silently on timeout, so the assertion after each call is what reports the
        // failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the peer has been sent something, and returns what it got. */
    private static String received(InputStream fromPhone) throws Exception {
        waitUntil(() -> {
            try {
                return fromPhone.available() > 0;
            } catch (IOException e) {
                // A failing stream ends the wait early instead of spinning for the full 5 s.
                return true;
            }
        });
        // Reads only what is available at that moment, so each check follows a single send to keep
        // two messages from running together. The bytes are decoded with the platform default
        // charset.
        byte[] buffer = new byte[fromPhone.available()];
        fromPhone.read(buffer);
        return new String(buffer);
    }

    /** Sends a message from the peer and lets the phone read it. */
    private static void send(OutputStream toPhone, String message) throws Exception {
        toPhone.write(message.getBytes());
        toPhone.flush();
        // The 200 ms real sleep gives the phone's reader thread time to take the bytes and post
        // them. The idle that follows then runs what was posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each swing that hits plays shotlight on the activity's private SoundPool, so the number of
     * playbacks counts the shots.
     */
    private static int shots(MainTwoActivity activity) {
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(activity, "shotSound"))
                .getResourcePlaybacks(R.raw.shotlight).size();
    }

    @Test
    public void blueSidePicksThePeerConnectsServesAndPlaysTheRally() throws Exception {
        // setup runs create, start and resume. On the client side this ends with the picker
        // started for a result.
        MainTwoActivity activity = Robolectric.buildActivity(MainTwoActivity.class, play(false)).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        // Handing the list's result back starts the connection and shows the progress dialog.
        shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // A socket for the same device and UUID gives the test the peer's end of the phone's link.
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(BluetoothBase.MY_UUID);
        ShadowBluetoothSocket link = shadowOf(socket);
        // On connecting, the phone sends "connect" followed by digits and then dismisses the
        // dialog.
        String hello = received(link.getOutputStreamSink());
        assertTrue(hello.matches("connect\\d+"));
        assertFalse(progress.isShowing());

        // the peer's clock is later: this side serves
        long mine = Long.parseLong(hello.substring("connect".length()));
        // For example, if hello is "connect1000", the peer answers "connect1001".
        send(link.getInputStreamFeeder(), "connect" + (mine + 1));
        assertEquals("サーブ側です", ShadowToast.getTextOfLatestToast());
        // The serve swing must play the shot sound once and send serveBoundAway.
        SinglePlayTest.swing(sensors, accelerometer, 0, 0, 20);
        assertEquals(1, shots(activity));
        assertEquals("serveBoundAway", received(link.getOutputStreamSink()));

        // the peer returns; a swing in time sends the shot back
        send(link.getInputStreamFeeder(), "shot");
        // 400 ms of looper time after the peer's shot still leaves the swing in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        SinglePlayTest.swing(sensors, accelerometer, 0, 0, 20);
        assertEquals(2, shots(activity));
        assertEquals("shot", received(link.getOutputStreamSink()));

        // the peer returns again, and no swing loses the point
        send(link.getInputStreamFeeder(), "cut");
        // After the cut, 600 ms with no swing is enough for the phone to report the point lost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("lose", received(link.getOutputStreamSink()));
    }

    @Test
    public void redSideListensAndTheIncomingPeerDismissesTheDialog() throws Exception {
        // The server side shows the dialog while it waits for the discoverability request.
        MainTwoActivity activity = Robolectric.buildActivity(MainTwoActivity.class, play(true)).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The reflected state is 1 before the peer arrives and 3 once it has been accepted.
        BluetoothBase bt = ReflectionHelpers.getField(activity, "mBt");
        assertEquals(1, bt.getState());
        BluetoothServerSocket server = ReflectionHelpers.getField(bt.mAcceptThread, "mmServerSocket");
        // deviceConnected on the accept thread's server socket stands for the peer dialing in and
        // returns the accepted socket.
        BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(peer);
        assertTrue(received(shadowOf(socket).getOutputStreamSink()).matches("connect\\d+"));
        assertEquals(3, bt.getState());
        assertFalse(progress.isShowing());
    }

    @Test
    public void mainActivityKeepsItsTwoPlayerSetupAndToastsAMissAfterTheLinkIsLost() throws Exception {
        // The same extras are reused by copying the play intent and pointing it at MainActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(play(true)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // the request's screen pauses the activity, which waits for its result
        controller.pause().resume();
        assertFalse(activity.isFinishing());
        // Delivering the request's result makes the service take state 1 and opens the device
        // picker.
        shadowOf(activity).receiveResult(request, 120, null);
        BluetoothService bt = ReflectionHelpers.getField(activity, "mBluetoothService");
        assertEquals(1, bt.getState());
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        BluetoothServerSocket server = ReflectionHelpers.getField(bt.mAcceptThread, "mmServerSocket");
        // The peer is accepted the same way as in the red-side test.
        ShadowBluetoothSocket link = shadowOf(((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(peer));
        assertTrue(received(link.getOutputStreamSink()).matches("connect\\d+"));
        // the peer's shot opens the swing window, then the link drops and no swing comes
        send(link.getInputStreamFeeder(), "shot");
        // Closing the feeder ends the phone's reads, so the link drops and the service falls back
        // to state 1.
        link.getInputStreamFeeder().close();
        waitUntil(() -> bt.getState() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // the timer runs out (1.2 s), and its "not connected" toast is made on the main thread
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainActivityListensAtOnceWhenAlreadyDiscoverable() {
        // Because the adapter already reports discoverable, no request is made: the service
        // reaches state 1 during setup and the next started activity is the picker.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(play(true)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        BluetoothService bt = ReflectionHelpers.getField(activity, "mBluetoothService");
        assertEquals(1, bt.getState());
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void lostOrFailedLinkIsReportedAndListeningResumes() throws Exception {
        List<String> toasts = new ArrayList<>();
        // Collects the "toast" string of each message whose what is 5, so the test sees what the
        // service reports to the UI.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 5) toasts.add(msg.getData().getString("toast"));
            }
        };
        // The service is exercised without any activity, with only this handler receiving its
        // messages.
        BluetoothService bt = new BluetoothService(RuntimeEnvironment.getApplication(), handler);
        bt.connect(peer, true);
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(BluetoothBase.MY_UUID);
        waitUntil(() -> bt.getState() == 3);
        assertEquals(3, bt.getState());

        // the peer goes away: the link is reported lost and this side listens again
        shadowOf(socket).getInputStreamFeeder().close();
        waitUntil(() -> !toasts.isEmpty());
        assertEquals(List.of("Device connection was lost"), toasts);
        assertEquals(1, bt.getState());

        // its socket is closed now, so a new connect fails
        bt.connect(peer, true);
        waitUntil(() -> toasts.size() == 2);
        assertEquals("Unable to connect device", toasts.get(1));
        assertEquals(1, bt.getState());
    }

    @Test
    public void deviceListReturnsThePickedAddressAndListsFoundDevices() {
        // Started without extras, the list only shows bonded and newly found devices.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The scan button starts discovery and retitles the screen.
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(list.getString(R.string.scanning), list.getTitle().toString());

        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("other");
        // The broadcast reaches the list's receiver on the next idle, which adds a row made of the
        // name, a newline and the address.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView others = list.findViewById(R.id.new_devices);
        assertEquals("other\n66:77:88:99:AA:BB", others.getAdapter().getItem(0));

        // Picking a row stops discovery and finishes with RESULT_OK and the picked address.
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
        assertFalse(adapter.isDiscovering());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("66:77:88:99:AA:BB",
                shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
