/*
 * Notification target returned by DfuService's getNotificationTarget; it sets no content view and
 * finishes within onCreate.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate;

import android.app.Activity;
import android.os.Bundle;

public class DfuNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 通知から起動された場合は何も表示せずに終了する
        super.onCreate(savedInstanceState);
        finish();
    }
}
