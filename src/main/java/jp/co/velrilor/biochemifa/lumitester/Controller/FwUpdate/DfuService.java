/*
 * Subclass of the Nordic DFU service that FwUpdateChecker starts for the BLE module update; it
 * sends notification taps to DfuNotificationActivity and reports debug mode as on.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // 通知から起動するActivity
        return DfuNotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
