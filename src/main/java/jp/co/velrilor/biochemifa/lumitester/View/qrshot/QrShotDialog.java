/*
 * Opens an AlertView containing a barcode scanner that decodes continuously with continuous
 * autofocus. Each decoded result that has text is handed to the callback. When the callback
 * returns true, the shutter sound plays, the camera is paused and the dialog is dismissed; when it
 * returns false, scanning continues. Closing the dialog through its close event also pauses the
 * scanner. resumeScanning restarts the camera only when the scanner view is on screen.
 */
package jp.co.velrilor.biochemifa.lumitester.View.qrshot;

import android.app.Activity;
import android.content.Context;
import android.media.MediaActionSound;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

public class QrShotDialog {

    public interface ScanCallback{
        boolean onBarcodeScanned(BarcodeResult result);
    }

    private AlertView dialog;
    private CompoundBarcodeView barcodeView;
    private ScanCallback callback;
    private MediaActionSound shutterSound;

    public QrShotDialog(View parentView, Context context, Activity activity, ScanCallback callback) {
        this.dialog = new AlertView(context, activity, dismissListener);
        this.dialog.show(parentView, R.layout.layout_qrshot, null, 16);
        this.dialog.setAlertViewCloseEvent(new AlertView.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                stopScanning();
            }
        });

        this.shutterSound = new MediaActionSound();
        // The shutter sound is loaded up front so a later play call does not have to wait for
        // loading.
        this.shutterSound.load(MediaActionSound.SHUTTER_CLICK);

        this.barcodeView = (CompoundBarcodeView) this.dialog.getChildView().findViewById(R.id.compoundBarcodeViewQrShot);
        this.barcodeView.setStatusText("");
        this.barcodeView.setSoundEffectsEnabled(true);
        this.barcodeView.decodeContinuous(barcodeCallback);

        // 連続フォーカスモードを設定
        CameraSettings settings = this.barcodeView.getBarcodeView().getCameraSettings();
        settings.setAutoFocusEnabled(true);
        settings.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        // Reads the current camera settings, enables autofocus in continuous mode and writes the
        // settings back before the camera is resumed.
        this.barcodeView.getBarcodeView().setCameraSettings(settings);

        resumeScanning();

        // callback is assigned after decoding has started; barcodeCallback checks it for null, so
        // a result arriving earlier is dropped.
        this.callback = callback;
    }

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Results without decoded text are ignored and scanning continues.
            if (result.getText() == null)
                return;

            if (callback != null) {
                // A false return keeps the camera running, so the callback can reject a code and
                // wait for another.
                if (callback.onBarcodeScanned( result)) {
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                    stopScanning();
                    closeDialog();
                }
            }

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private AlertView.ButtonClickListener dismissListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
        }
    };

    public void resumeScanning() {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window; otherwise the camera stays paused.
        if (this.barcodeView.isShown())
            this.barcodeView.resume();
    }

    public void stopScanning() {
        this.barcodeView.pause();
    }

    public void closeDialog() {
        this.dialog.dismiss();
    }

}
