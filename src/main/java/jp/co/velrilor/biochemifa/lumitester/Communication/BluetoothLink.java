/*
 * Gives the app one shared access point to the BLE service. bindService binds it, and once bound
 * the service receives serviceCallback, which forwards its events to a single LinkListener. The
 * other public methods pass straight through to the service, so they need the binding to have
 * completed first. The name-based helpers search the service's current list of found devices.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.velrilor.biochemifa.lumitester.ServiceCallback;

import java.util.ArrayList;

public class BluetoothLink {

    public interface LinkListener {
        void onServiceConnectionChanged( boolean isConnected );
        void onNotificationsEnabled();
        void onConnectionChanged( boolean isConnected );
        void onDataReceived( byte[] data );
        void onWriteFinished( boolean succeeded );
        void onWriteResult( int result );
    }

    /**
     * Created eagerly; every caller of getInstance shares this object and its listener.
     */
    private static BluetoothLink instance = new BluetoothLink();

    private BluetoothLeCommunicationService service;
    private LinkListener listener;

    public static BluetoothLink getInstance() {
        return instance;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder ) {
            BluetoothLeCommunicationService.LocalBinder localBinder = (BluetoothLeCommunicationService.LocalBinder)binder;
            service = localBinder.getService();
            // The callback is attached before the listener is told the service is up, so events
            // from then on reach the listener.
            service.setCallback( serviceCallback );

            if( listener != null ) {
                listener.onServiceConnectionChanged(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if( listener != null ) {
                listener.onServiceConnectionChanged( false );
            }
        }
    };

    /**
     * Maps service events onto listener methods. onConnected and onComplete become
     * onConnectionChanged true and false, and onError becomes onWriteFinished, true only for 0.
     * onDisconnected becomes onNotificationsEnabled, and onProgress becomes onWriteResult. Each
     * event is dropped while no listener is set.
     */
    private ServiceCallback serviceCallback = new ServiceCallback() {
        @Override
        public void onConnected() {
            if( listener != null ) {
                listener.onConnectionChanged( true );
            }
        }

        @Override
        public void onError( int result ) {
            if( listener != null ) {
                listener.onWriteFinished( result == 0 ? true : false );
            }
        }

        @Override
        public void onDataReceived( byte[] data ) {
            if( listener != null )  {
                listener.onDataReceived( data );
            }
        }

        @Override
        public IBinder asBinder() {
            // Returns no binder, since this callback is handed over in-process only.
            return null;
        }

        @Override
        public void onDisconnected() {
            if( listener != null ) {
                listener.onNotificationsEnabled();
            }
        }

        @Override
        public void onProgress( int progress ) {
            if( listener != null ) {
                listener.onWriteResult( progress );
            }
        }

        @Override
        public void onComplete() {
            if( listener != null ) {
                listener.onConnectionChanged( false );
            }
        }
    };

    public void bindService( Context context ) {
        Intent intent = new Intent( context, BluetoothLeCommunicationService.class ); 
        context.bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
    }

    public void setListener( LinkListener listener ) {
        this.listener = listener;
    }

    public void startScan( boolean filterByName ) {
        service.startScan( filterByName );
    }

    public void stopScan() {
        service.stopScan();
    }

    /**
     * Connects to the first found device whose name equals deviceName. It returns true on a match
     * even if connect itself reports false; false means no device matched.
     */
    public boolean connectByName( Context context, String deviceName ) {
        ArrayList<BluetoothDevice> devices = service.getFoundDevices();
        for( int i = 0; i < devices.size(); i++ ) {
            if( devices.get( i ).getName().equals( deviceName ) ) {
                service.connect( context, devices.get( i ) );
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike connectByName, scans to the end of the list, so with duplicate names the last match
     * wins; returns null when none match.
     */
    public BluetoothDevice findDeviceByName( String deviceName ) {
        ArrayList<BluetoothDevice> deviceList = (ArrayList<BluetoothDevice>)service.getFoundDevices().clone();
        BluetoothDevice foundDevice = null;

        for( int i = 0; i < deviceList.size(); i++ ) {
            if( deviceList.get( i ).getName().equals( deviceName ) ) {
                foundDevice = deviceList.get( i );
            }
        }

        return foundDevice;
    }

    public boolean writeCommand( byte[] buffer ) {
        return service.writeCommand( buffer );
    }

    public boolean writeData( byte[] buffer ) {
        return service.writeData( buffer );
    }

    /**
     * Returns names in found-list order; each was non-null when recorded, because the scan skips
     * devices without a name.
     */
    public ArrayList<String> getDeviceNames() {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<BluetoothDevice> deviceList = (ArrayList<BluetoothDevice>)service.getFoundDevices().clone();

        for( int i = 0; i < deviceList.size(); i++ ) {
            result.add( deviceList.get( i ).getName() );
        }

        return result;
    }

    public void disconnect() {
        service.disconnect();
    }

    /**
     * Returns null while no device is connected.
     */
    public String getConnectedDeviceName() {
        String result = null;
        if( service.getConnectedDevice() != null ) {
            result = service.getConnectedDevice().getName();
        }
        return result;
    }

    public int getMtu() {
        return service.getMtu();
    }
}
