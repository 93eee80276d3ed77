/*
 * Holds the fixed UUIDs of one GATT service and its characteristics in a table of rows, with
 * column 0 as the service and columns 1 to 3 as the characteristics. It also keeps the
 * characteristics found on a device in a per-row map keyed by column. Only row 0 exists, so any
 * other row index throws.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.UUID;

public class GattProfile {

    private static final UUID serviceUuid = UUID.fromString("A4A40001-784E-4EB2-ADC0-91BC3AB52B12");
    private static final UUID commandUuid = UUID.fromString("A4A40002-784E-4EB2-ADC0-91BC3AB52B12");
    private static final UUID notifyUuid = UUID.fromString("A4A40003-784E-4EB2-ADC0-91BC3AB52B12");
    private static final UUID dataUuid = UUID.fromString("A4A40004-784E-4EB2-ADC0-91BC3AB52B12");

    private UUID uuidTable[][] = {
            {
                serviceUuid, commandUuid, notifyUuid, dataUuid
            }
    };

    /**
     * One map per row; the constructor puts characteristicMap into slot 0, so both fields refer to
     * the same map.
     */
    private HashMap<Integer, BluetoothGattCharacteristic> characteristicSlots[] = new HashMap[ 1 ];

    private HashMap<Integer, BluetoothGattCharacteristic> characteristicMap = new HashMap<>();

    GattProfile() {
        characteristicSlots[ 0 ] = characteristicMap;
    }

    public UUID getServiceUuid( int row ) {
        return uuidTable[ row ][ 0 ];
    }

    public UUID getUuid( int row, int column ) {
        return uuidTable[ row ][ column ];
    }

    public void clearCharacteristics() {
        for( int i = 0; i < characteristicSlots.length; i++ ) {
            characteristicSlots[ i ].clear();
        }
    }

    public void storeCharacteristic( BluetoothGattCharacteristic characteristic, int row, int column ) {
        characteristicSlots[ row ].put( column, characteristic );
    }

    public BluetoothGattCharacteristic getCharacteristic( int row, int column ) {
        return characteristicSlots[ row ].get( column );
    }

    /**
     * Checks stored entries under keys 1 up to the last characteristic column, so a missing entry yields false.
     */
    public boolean hasAllCharacteristics( int row ) {
        // With the single row, the inner loop tests keys 1, 2 and 3, since the row has length 4.
        // Any missing entry or null UUID makes the result false.
        boolean result = true;

        for( int i = 0; i < characteristicSlots.length; i++ ) {
            for( int k = 0; k < uuidTable[ row ].length - 1; k++ ) {
                if( characteristicSlots[ row ].get( k + 1 ) == null || characteristicSlots[ row ].get( k + 1 ).getUuid() == null ) {
                    result = false;
                }
            }
        }

        return result;
    }
}
