/*
 * Binder-style callback through which a service reports connection, received bytes, progress,
 * completion, errors and disconnection; every method may throw RemoteException.
 */
package jp.co.velrilor.biochemifa.lumitester;

import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceCallback extends IInterface {
    void onConnected() throws RemoteException;

    void onError(int errorCode) throws RemoteException;
    void onDataReceived(byte[] value) throws RemoteException;

    void onDisconnected() throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    void onComplete() throws RemoteException;
}
