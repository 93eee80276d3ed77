// Stand-in for the hygiene tester, written for tests and local runs; not the device's firmware.
package jp.co.velrilor.biochemifa.lumitester.Communication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The tester within Bluetooth reach of a Robolectric run, at the android.bluetooth level, so that the app's own
 * BluetoothLeCommunicationService, BluetoothLink, CommunicationManager and LumiTesterLink run unchanged.
 * It advertises as "Lumitester " + serial; when the app connects, it offers the service and characteristics of
 * GattProfile, takes the frames written to the command characteristic, and answers through notifications.
 * Every connection event and answer is posted to the main looper, never delivered inside the app's own call.
 * <p>
 * Use: {@code FakeTester tester = FakeTester.install(context);} then set what the tester reports or measures
 * (setRlu, setSelfTestPassed, setModelCode ...), and idle the main looper to let the exchange run.
 */
public final class FakeTester extends TesterModel {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final GattProfile profile = new GattProfile();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanResult advertisement;

    // the link now up, null while none
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean notifying;
    private int mtu;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    private FakeTester(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        this.context = context;
        this.adapter = adapter;
        this.device = device;
    }

    /**
     * Switches Bluetooth on, lets the app's bind of BluetoothLeCommunicationService succeed (Robolectric binds only
     * to a binder given to it), and puts a tester within reach.
     */
    public static FakeTester install(Context context) {
        FakeTester tester = prepare(context);
        tester.putInReach();
        return tester;
    }

    /** As install, but the tester is not within reach until putInReach. */
    public static FakeTester prepare(Context context) {
        Application application = (Application) context.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        BluetoothLeCommunicationService service =
                Robolectric.buildService(BluetoothLeCommunicationService.class).create().get();
        Intent intent = new Intent(application, BluetoothLeCommunicationService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));

        return new FakeTester(application, adapter, adapter.getRemoteDevice(ADDRESS));
    }

    /** Starts advertising: the app's scans (running now or started later) find the tester and may connect. */
    public void putInReach() {
        shadowOf(device).setName(getName());
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (advertisement == null) {
            advertisement = new ScanResult(device, null, -40, SystemClock.elapsedRealtimeNanos());
            shadowOf(scanner).addScanResult(advertisement);
        }
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            handler.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement));
        }
    }

    /**
     * The advertised name, which the app matches against "^Lumitester [0-9A-Za-z]{1,14}"; "DfuLumitester" while the
     * BLE module waits in its update mode.
     */
    public String getName() {
        return isBleUpdateMode() ? "DfuLumitester" : "Lumitester " + getSerialNumber();
    }

    /** Drops the link as a restarting tester does, and advertises again a moment later. */
    @Override
    protected void restart() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
        handler.postDelayed(this::putInReach, 1000);
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        super.setSerialNumber(serialNumber);
        shadowOf(device).setName(getName());
    }

    /** The app called connectGatt: offer the tester's service and bring the link up a moment later. */
    private void onConnect(BluetoothGatt newGatt) {
        BluetoothGattService service =
                new BluetoothGattService(profile.getServiceUuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(profile.getUuid(0, 1), writable,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(profile.getUuid(0, 2),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(profile.getUuid(0, 3), writable,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(command);
        service.addCharacteristic(notify);
        service.addCharacteristic(data);

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        gatt = newGatt;
        app = shadow.getGattCallback();
        notifyCharacteristic = notify;
        notifying = false;
        mtu = 23;
        incoming.reset();
        shadow.setGattCallback(new Relay(newGatt, app));

        // Not inside connectGatt: the app arms its connect timeout only after connectGatt returns.
        handler.post(() -> {
            shadow.notifyConnection(device.getAddress());
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        });
    }

    /** Bytes written to the command characteristic: whole frames (LEN + 3 bytes) go to the model. */
    private void take(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] buffer = incoming.toByteArray();
        int start = 0;
        while (start < buffer.length) {
            if (buffer[start] != (byte) 0xA5) {
                start++;
                continue;
            }
            if (buffer.length - start < 3) {
                break;
            }
            int length = (((buffer[start + 1] & 0xFF) << 8) | (buffer[start + 2] & 0xFF)) + 3;
            if (buffer.length - start < length) {
                break;
            }
            receive(Arrays.copyOfRange(buffer, start, start + length));
            start += length;
        }
        incoming.reset();
        incoming.write(buffer, start, buffer.length - start);
    }

    @Override
    protected void deliver(byte[] frame) {
        if (gatt == null || !notifying) {
            return;
        }
        int size = mtu - 3;
        for (int offset = 0; offset < frame.length; offset += size) {
            byte[] part = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + size));
            notifyCharacteristic.setValue(part);
            app.onCharacteristicChanged(gatt, notifyCharacteristic, part);
        }
    }

    @Override
    protected void schedule(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Sits between the shadow GATT and the app's callback: the shadow calls it inside the app's GATT calls, and it
     * passes each event on through the main looper, as a real stack does from its binder thread.
     */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGatt link;
        private final BluetoothGattCallback target;

        Relay(BluetoothGatt link, BluetoothGattCallback target) {
            this.link = link;
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> target.onConnectionStateChange(g, status, newState));
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                gatt = null;
                notifying = false;
                handler.post(() -> context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (gatt == link) {
                mtu = newMtu;
            }
            handler.post(() -> target.onMtuChanged(g, newMtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> target.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == link && CLIENT_CONFIG.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            handler.post(() -> target.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> target.onCharacteristicWrite(g, characteristic, status));
            if (gatt == link && profile.getUuid(0, 1).equals(characteristic.getUuid())) {
                take(value);
            }
            // The data characteristic carries the BLE firmware update trigger: the module restarts in its update mode.
            if (gatt == link && profile.getUuid(0, 3).equals(characteristic.getUuid()) && receiveData(value)) {
                handler.postDelayed(FakeTester.this::restart, 100);
            }
        }
    }
}
