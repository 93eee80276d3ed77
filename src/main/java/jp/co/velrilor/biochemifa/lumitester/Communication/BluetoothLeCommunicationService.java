/*
 * Runs a bound Android service that scans for Bluetooth LE devices, keeps a list of recently seen
 * ones, connects to one over GATT and exchanges bytes with the characteristics that GattProfile
 * describes. A connection moves through a fixed order of steps. connect() opens GATT and starts a
 * 30-second timeout. Once both the GATT connection and the ACL broadcast have arrived, an MTU of
 * 512 is requested. The MTU reply starts service discovery, and discovery stores the
 * characteristics and writes the notification descriptor. That descriptor write cancels the
 * timeout and reports onConnected, while resetState clears the shared connection fields on ACL
 * loss, adapter shutdown or timeout.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import jp.co.velrilor.biochemifa.lumitester.ServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BluetoothLeCommunicationService extends Service {

    /**
     * Descriptor on the notify characteristic that receives ENABLE_NOTIFICATION_VALUE; a
     * successful write to it is the last step of connecting and is what triggers onConnected.
     */
    private static final UUID clientConfigUuid = UUID.fromString( "00002902-0000-1000-8000-00805F9B34FB" );
    private final IBinder binder = new LocalBinder();
    /**
     * Receives every event; the handlers call it directly, so setCallback must run before any
     * scan, GATT or broadcast event arrives.
     */
    private ServiceCallback callback = null;
    /**
     * Set in onBind and when the adapter turns on, and nulled when the adapter turns off and in
     * onDestroy; startScan and stopScan do nothing while it is null.
     */
    private BluetoothAdapter adapter;
    /**
     * Read once in onCreate to build scanSettings; changing it afterwards does not affect the
     * settings already built.
     */
    private int scanMode = 2;
    private ScanSettings scanSettings;
    private GattProfile gattTable = new GattProfile();
    /**
     * Scan results with their last-seen times, one per device address; the purge task replaces
     * this reference every second with a filtered copy.
     */
    private ArrayList<FoundDevice> foundDevices = new ArrayList<>();
    private BluetoothDevice lastFoundDevice;
    /**
     * Current connection handle: set by connect(), replaced by the callback's instance when GATT
     * connects, and closed and nulled on disconnect, timeout or ACL loss.
     */
    private BluetoothGatt gatt;
    // bit 0: GATT connected, bit 1: ACL connected
    private int connectionFlags = 0;
    private int mtu = 0;
    private ArrayList<byte[]> pendingWrites = new ArrayList<>();
    private int pendingCount = 0;
    private BluetoothDevice connectedDevice;
    private Timer purgeTimer;
    private Timer connectTimer;
    private boolean filterByName = false;
    /**
     * Set by the connect timeout so that a later status-0x85 callback does not reopen the closed
     * link; each connect() clears it.
     */
    private boolean connectTimedOut = false;
    /**
     * Descriptor prepared during discovery and kept so the bond-state receiver can repeat the
     * write once pairing completes.
     */
    private BluetoothGattDescriptor pendingDescriptor;

    public BluetoothLeCommunicationService() { }

    /**
     * Starts the purge task at most once, because a non-null purgeTimer means one is already
     * running; it runs immediately and then every interval ms.
     */
    private void startPurgeTimer( int interval ) {
        try {
            if( purgeTimer == null ) {
                purgeTimer = new Timer();
                purgeTimer.schedule( new PurgeTask(), 0, interval );
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults( List<ScanResult> results ) {
            super.onBatchScanResults( results );
        }

        @Override
        public void onScanFailed( int errorCode ) {
            super.onScanFailed( errorCode );
        }

        @Override
        public void onScanResult( int callbackType, ScanResult result ) {
            super.onScanResult( callbackType, result );

            // Devices with no advertised name are never recorded. When filterByName is false, any
            // named device is kept; when it is true, the name must begin with the fixed prefix, a
            // space and 1 to 14 letters or digits. Because find() checks only the start of the
            // name, a suffix such as "A1B2-x" after the prefix still matches.
            BluetoothDevice device = result.getDevice();
            if( device.getName() != null ) {
                Pattern pattern = Pattern.compile("^Lumitester [0-9A-Za-z]{1,14}");
                Matcher matcher = pattern.matcher(device.getName());
                if(!filterByName || matcher.find() ) {
                    recordDevice( device );
                }
            }


        }
    };

    /**
     * Deduplicates by address: a known device only has its last-seen time refreshed, while a new
     * one is appended and becomes lastFoundDevice.
     */
    private void recordDevice( BluetoothDevice device ) {
        int i;
        for( i = 0; i < foundDevices.size(); i++ ) {
            if( foundDevices.get( i ).getDevice().getAddress().equals( device.getAddress() ) ) {
                foundDevices.get( i ).setLastSeen( System.currentTimeMillis() );
                break;
            }
        }

        // i reaches the list size only when no address matched and the loop did not break early;
        // on an empty list the loop is skipped and the device is added.
        if( foundDevices.size() <= i ) {
            FoundDevice record = new FoundDevice();
            record.setDevice( device );
            record.setLastSeen( System.currentTimeMillis() );
            foundDevices.add( record );

            lastFoundDevice = device;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Only notifications from column 2 of the profile are forwarded, and the raw value is
            // passed on unchanged.
            if( characteristic.getUuid().equals( gattTable.getUuid( 0, 2 ) ) ) {
                byte[] data = characteristic.getValue();
                String buffer = "";
                for (int i = 0; i < data.length; i++) {
                    buffer += String.format( "0x%02X,", data[i] );
                }


                try {
                    callback.onDataReceived( characteristic.getValue() );
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Write completions on the command characteristic (column 1) go out through onError.
            // Any non-success status becomes 257, and success is passed as its own value, 0;
            // BluetoothLink turns only 0 into onWriteFinished(true). Completions on column 3
            // produce no callback.
            if( characteristic.equals( gattTable.getCharacteristic(0, 1) ) ) {
                try {
                    if( status != BluetoothGatt.GATT_SUCCESS ) {
                        callback.onError( 257 );
                    } else {
                        callback.onError( status );
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if( characteristic.equals( gattTable.getCharacteristic(0, 3) ) ) {

            }

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Only a success status moves the connection forward. Status 0x85 retries connect()
            // unless the timeout has fired, status 8 closes the handle on disconnect, and any
            // other status reports onDisconnected.
            if( status == BluetoothGatt.GATT_SUCCESS ) {
                if( newState == BluetoothProfile.STATE_CONNECTED ) {
                    // Bit 0 records the GATT link. The MTU request is sent by whichever of this
                    // handler and the ACL broadcast sets the second bit.
                    connectionFlags |= 0x01;
                    BluetoothLeCommunicationService.this.gatt = gatt;
                    connectedDevice = BluetoothLeCommunicationService.this.gatt.getDevice();

                    if( ( connectionFlags & 0x03 ) == 0x03 ) {
                        BluetoothLeCommunicationService.this.gatt.requestMtu( 512 );
                    }

                } else if( newState == BluetoothProfile.STATE_DISCONNECTED ){
                    // A normal disconnect only closes and forgets the handle here; the callback
                    // hears about it through the ACL-disconnected broadcast.
                    BluetoothLeCommunicationService.this.gatt = null;
                    gatt.close();
                }

            } else if( status == 0x85 ) {
                // Reconnects on the same handle; once the 30 s timeout has set connectTimedOut,
                // this is skipped so the closed connection is not reopened.
                if( gatt != null ) {
                    if(!connectTimedOut) {
                        gatt.connect();
                    }
                }
            } else if( status == 8 ) {
                // connection timeout

                if( newState == BluetoothProfile.STATE_DISCONNECTED ) {
                    BluetoothLeCommunicationService.this.gatt = null;
                    gatt.close();
                }

            } else {
                try {
                    callback.onDisconnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // Only a successful write of the notification descriptor completes the connection. The
            // timeout is cancelled first so it cannot tear down the link, then onConnected is
            // sent.
            if( status == BluetoothGatt.GATT_SUCCESS ) {
                if (descriptor.getUuid().equals(clientConfigUuid)) {
                    cancelConnectTimer();
                    try {
                        callback.onConnected();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }


        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // Discovery starts on success and also on status 0x85, so that status does not stop
            // the connection; mtu stores whatever value the stack reported.
            if( status == BluetoothGatt.GATT_SUCCESS ||
                    status == 0x85 ) {
                BluetoothLeCommunicationService.this.gatt.discoverServices();
                BluetoothLeCommunicationService.this.mtu = mtu;
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if( status == BluetoothGatt.GATT_SUCCESS ) {
                // Looks up the profile's single service. If the service or any characteristic is
                // missing, no descriptor is written and the connect timeout eventually closes the
                // link.
                BluetoothGattService service = gatt.getService(gattTable.getServiceUuid(0));
                if( service != null ) {
                    assignCharacteristics( service );

                    if( gattTable.hasAllCharacteristics( 0 ) ){
                        BluetoothGattDescriptor descriptor = gattTable.getCharacteristic( 0, 2 ).getDescriptor( clientConfigUuid );
                        descriptor.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );

                        // Stored before the write so that the bond-state receiver can retry this
                        // same write when pairing finishes.
                        pendingDescriptor = descriptor;

                        try {
                            // Blocks the GATT callback thread for 500 ms before notifications are
                            // enabled.
                            Thread.sleep( 500 );
                        } catch( Exception e ) { e.printStackTrace(); }

                        // Enables notifications locally, then writes the descriptor to the device;
                        // the outcome of that write arrives in onDescriptorWrite.
                        BluetoothLeCommunicationService.this.gatt.setCharacteristicNotification( gattTable.getCharacteristic( 0, 2 ), true );
                        boolean result = BluetoothLeCommunicationService.this.gatt.writeDescriptor( descriptor );
                    }
                }
            }
        }
    };

    /**
     * Handles the adapter and link broadcasts registered in onBind; no device extra is checked, so
     * ACL and bond events from any device reach this code.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch( intent.getAction() ) {

                case BluetoothDevice.ACTION_ACL_CONNECTED:

                    // The ACL link is up, so bit 1 is set; if GATT is already connected, MTU 512
                    // is requested, the same step onConnectionStateChange takes when it arrives
                    // second.
                    connectionFlags |= 0x02;

                    if( ( connectionFlags & 0x03 ) == 0x03 ) {
                        gatt.requestMtu( 512 );
                    }

                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Any ACL disconnect closes the handle, clears connection and scan state, and
                    // reports onComplete, which BluetoothLink maps to onConnectionChanged(false).
                    if( gatt != null ) {
                        gatt.close();
                        gatt = null;
                    }

                    resetState();

                    try {
                        callback.onComplete();
                    } catch( RemoteException e ) { e.printStackTrace(); }

                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                    // Retries the notification descriptor write only on a BONDING-to-BONDED
                    // transition, and only when a connection exists and discovery has already
                    // prepared the descriptor.
                    if( intent.getExtras().getInt( BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE ) == BluetoothDevice.BOND_BONDING &&
                            intent.getExtras().getInt( BluetoothDevice.EXTRA_BOND_STATE ) == BluetoothDevice.BOND_BONDED ) {
                        if( gatt != null ) {
                            if( pendingDescriptor != null ) {
                                boolean result = gatt.writeDescriptor(pendingDescriptor);
                            }
                        }
                    }

                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:

                    // Passes the raw adapter state, 10 or 12, through onProgress. For 10 the
                    // adapter is dropped and the connection state is cleared; for STATE_ON a fresh
                    // default adapter is fetched.
                    if( intent.getExtras().getInt( BluetoothAdapter.EXTRA_STATE ) == 10 ) {
                        try {
                            callback.onProgress( 10 );
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        adapter = null;
                        resetState();
                    } else if( intent.getExtras().getInt( BluetoothAdapter.EXTRA_STATE ) == BluetoothAdapter.STATE_ON ) {
                        try {
                            callback.onProgress( 12 );
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        adapter = BluetoothAdapter.getDefaultAdapter();
                    }

                    break;

            }
        }
    };

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning false means onRebind is not requested for later binds.
        return false;
    }

    /**
     * Each bind registers the state receiver and fetches the default adapter; onDestroy
     * unregisters the receiver.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED );
        filter.addAction( BluetoothDevice.ACTION_ACL_DISCONNECTED );
        filter.addAction( BluetoothDevice.ACTION_ACL_CONNECTED );
        filter.addAction( BluetoothAdapter.ACTION_STATE_CHANGED );

        registerReceiver( stateReceiver, filter );

        adapter = BluetoothAdapter.getDefaultAdapter();
        return binder;
    }

    @Override
    public void onCreate() {
        scanSettings = new ScanSettings.Builder().setScanMode( scanMode ).build();
    }

    @Override
    public void onDestroy() {
        adapter = null;
        unregisterReceiver( stateReceiver );
    }

    /**
     * Lets in-process clients reach this service object directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeCommunicationService getService() {
            return BluetoothLeCommunicationService.this;
        }
    }

    /**
     * Runs on the timer thread. It filters a copy of the list and then swaps the field to that
     * copy, removing entries last seen more than 30,000 ms ago. For example, with the clock at
     * 100,000 ms, an entry seen at 65,000 ms is 35,000 ms old and is dropped, while one seen at
     * 80,000 ms is kept.
     */
    private class PurgeTask extends TimerTask {
        public PurgeTask() {
            super();
        }

        @Override
        public void run() {
            // cancelPurgeTimer nulls purgeTimer, so a run that is already queued changes nothing.
            if( purgeTimer != null ) {
                ArrayList<FoundDevice> currentList;
                long currentTimeMillis = System.currentTimeMillis();

                currentList = (ArrayList<FoundDevice>)foundDevices.clone();
                for(int i = 0; i < currentList.size(); i++ ) {
                    if( 30000 < ( currentTimeMillis - currentList.get( i ).getLastSeen() ) ) {
                        currentList.remove( i );
                    }
                }

                foundDevices = (ArrayList<FoundDevice>)currentList.clone();
            }

        }
    }

    /**
     * Fires once, 30 s after connect(), unless the descriptor write cancels it. It marks the
     * timeout so a status-0x85 retry is not attempted, closes the handle, clears state and reports
     * onDisconnected.
     */
    private class ConnectTimeoutTask extends TimerTask {

        @Override
        public void run() {
            if( connectTimer != null ) {
                connectTimer.cancel();
                connectTimer = null;
            }

            connectTimedOut = true;

            if( gatt != null ) {
                gatt.close();
                gatt = null;
            }

            resetState();

            try {
                callback.onDisconnected();
            } catch( RemoteException e ) { e.printStackTrace(); }

        }
    }

    /**
     * Cancels any pending timeout first, so only the latest connect() is timed.
     */
    private void startConnectTimeout( int timeoutMillis ) {
        try {
            cancelConnectTimer();

            connectTimer = new Timer();
            connectTimer.schedule( new ConnectTimeoutTask(), timeoutMillis );

        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private void cancelPurgeTimer() {
        if( purgeTimer != null ) {
            purgeTimer.cancel();
            purgeTimer = null;
        }
    }

    private void cancelConnectTimer() {
        if( connectTimer != null ) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private class FoundDevice {

        private BluetoothDevice device;
        private long lastSeen;

        public FoundDevice() { }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setLastSeen( long lastSeen ) {
            this.lastSeen = lastSeen;
        }

        public void setDevice( BluetoothDevice device ) {
            this.device = device;
        }

        public long getLastSeen() {
            return lastSeen;
        }
    }

    public void setCallback(ServiceCallback callback ) {
        this.callback = callback;
    }

    /**
     * Copies the service's characteristics into profile columns 1 to 3 by UUID; other UUIDs are
     * skipped, and a repeated UUID overwrites the earlier entry.
     */
    private void assignCharacteristics( BluetoothGattService service ) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for( int i = 0; i < characteristics.size(); i++ ) {
            BluetoothGattCharacteristic characteristic = characteristics.get( i );
            if( characteristic.getUuid().equals( gattTable.getUuid( 0, 1 ) ) ) {
                gattTable.storeCharacteristic( characteristic, 0, 1 );
            } else if( characteristic.getUuid().equals( gattTable.getUuid( 0, 2 ) ) ) {
                gattTable.storeCharacteristic( characteristic, 0, 2 );
            } else if( characteristic.getUuid().equals( gattTable.getUuid( 0, 3 ) ) ) {
                gattTable.storeCharacteristic( characteristic, 0, 3 );
            }
        }
    }

    /**
     * Clears the connection fields and the found list, but not the timers, connectTimedOut or the
     * callback. It only nulls gatt; the ACL and timeout paths close the handle before calling it.
     */
    private void resetState() {
        gatt = null;
        connectionFlags = 0;
        gattTable.clearCharacteristics();
        pendingDescriptor = null;

        connectedDevice = null;
        mtu = 0;
        foundDevices.clear();
    }


    /**
     * Clears previous results before scanning; with a null adapter or scanner nothing starts,
     * including the purge timer.
     */
    public void startScan( boolean filterByName ) {
        this.filterByName = filterByName;

        foundDevices.clear();

        if( adapter != null ) {
            if( adapter.getBluetoothLeScanner() != null ) {
                // No scan filters are passed, so every advertiser reaches scanCallback, which
                // applies the name rule.
                adapter.getBluetoothLeScanner().startScan( null, scanSettings, scanCallback );
                startPurgeTimer( 1000 );
            }
        }
    }

    /**
     * Returns true only when both setValue and writeCharacteristic accept the data. Any exception,
     * such as having no connection or no discovered characteristic, yields false. The write's
     * completion arrives later in onCharacteristicWrite.
     */
    public boolean writeCommand( byte[] data ) {
        boolean result = false;

        try {
            result = gattTable.getCharacteristic( 0, 1 ).setValue( data );
            if( result ) {
                result = gatt.writeCharacteristic(gattTable.getCharacteristic( 0, 1 ));
                String buffer = "";
                for(int i = 0; i < data.length; i++ ) {
                    buffer += String.format( "0x%02X,", data[ i ] );
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Works like writeCommand but targets column 3, whose write completion produces no callback.
     */
    public boolean writeData( byte[] data ) {
        boolean result = false;

        try {
            result = gattTable.getCharacteristic( 0, 3 ).setValue( data );
            if( result ) {
                result = gatt.writeCharacteristic(gattTable.getCharacteristic( 0, 3 ));
                String buffer = "";
                for(int i = 0; i < data.length; i++ ) {
                    buffer += String.format( "0x%02X,", data[ i ] );
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Stops scanning, then opens GATT with autoConnect false and starts the 30 s timeout. A true
     * result only means the attempt started; the outcome arrives through the callback.
     */
    public boolean connect(Context context, BluetoothDevice device ) {
        stopScan();

        connectTimedOut = false;
        gatt = device.connectGatt( context, false, gattCallback);

        if( gatt != null ) {
            startConnectTimeout( 30000 );
            return true;
        }

        return false;
    }

    /**
     * Only requests the disconnect; cleanup happens in the later state-change callback and ACL
     * broadcast.
     */
    public void disconnect() {
        if( gatt != null ) {
            gatt.disconnect();
        }
    }

    public void stopScan() {
        if( adapter != null ) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
            cancelPurgeTimer();
        }
    }

    /**
     * Builds a new list on each call, so callers can change it without affecting foundDevices.
     */
    public ArrayList<BluetoothDevice> getFoundDevices() {
        ArrayList<BluetoothDevice> result = new ArrayList<>();

        for( int i = 0; i < foundDevices.size(); i++ ) {
            result.add( foundDevices.get( i ).getDevice() );
        }

        return result;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public int getMtu() {
        return mtu;
    }
}
