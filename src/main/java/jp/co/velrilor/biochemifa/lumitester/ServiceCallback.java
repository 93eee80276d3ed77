package jp.co.velrilor.biochemifa.lumitester;

import android.os.IInterface;

/**
 * Callbacks for Bluetooth LE service events.
 */
public interface ServiceCallback extends IInterface {
    void onConnected();

    /**
     * Receives a numeric error code.
     */
    void onError(int errorCode);
    void onDataReceived(byte[] value);

    void onDisconnected();

    void onProgress(int progress);

    void onComplete();
}
