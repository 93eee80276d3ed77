/*
 * Opens a camera barcode scanner inside an AlertView and hands each decoded result to a
 * ScanCallback, which decides whether scanning is finished. The constructor shows the alert and
 * sets up continuous decoding with continuous autofocus, then starts the camera. An accepted
 * result plays the shutter click, pauses the camera and dismisses the alert. resumeScanning,
 * stopScanning and closeDialog let the owner control the camera and the dialog afterwards.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.qrshot;

import android.app.Activity;
import android.content.Context;
import android.media.MediaActionSound;
import android.view.Gravity;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

public class QrScanView {
    private CompoundBarcodeView barcodeView;
    private AlertView alertView;
    private ScanCallback scanCallback;
    private MediaActionSound shutterSound;

    public QrScanView(View parentView, Context context, Activity activity, ScanCallback callback) {
        alertView = new AlertView(context, activity);
        alertView.show(parentView, R.layout.layout_qrshot,null,Gravity.CENTER_VERTICAL);

        // The alert's close button goes through stopScanning, the same path used after a successful
        // scan.
        alertView.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
            @Override
            public void onButtonClick() {
                stopScanning();
            }
        });


        // The click is preloaded here so it can play immediately when a scan is accepted.
        this.shutterSound = new MediaActionSound();
        this.shutterSound.load(MediaActionSound.SHUTTER_CLICK);

        barcodeView = (CompoundBarcodeView) alertView.getChildView().findViewById(R.id.compoundBarcodeViewQrShot);
        barcodeView.setStatusText("");
        barcodeView.setSoundEffectsEnabled(true);
        // Continuous decoding keeps delivering results until the view is paused, which is why an
        // accepted result calls stopScanning explicitly.
        barcodeView.decodeContinuous(scanListener);
        // The settings are read from the inner barcode view, changed, and set back on it so that
        // autofocus runs in continuous focus mode.
        CameraSettings set = barcodeView.getBarcodeView().getCameraSettings();
        set.setAutoFocusEnabled(true);
        set.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        barcodeView.getBarcodeView().setCameraSettings(set);

        resumeScanning();

        this.scanCallback = callback;
    }

    /**
     * Results with null text are ignored. So are results that arrive while scanCallback is still
     * null and results the callback rejects by returning false; in each of these cases decoding
     * simply continues.
     */
    private BarcodeCallback scanListener = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() != null) {
                if(scanCallback != null) {
                    if(scanCallback.onBarcodeScanned(result)) {
                        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                        stopScanning();
                        closeDialog();
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };


    public interface ScanCallback {
        boolean onBarcodeScanned(BarcodeResult result);
    }

    /**
     * Resumes the camera only while the barcode view is shown on screen; otherwise the call does
     * nothing.
     */
    public void resumeScanning() {
        if(barcodeView.isShown()) {
            barcodeView.resume();
        }
    }

    public void stopScanning() {
        barcodeView.pause();
    }

    public void closeDialog() {
        alertView.dismiss();
    }
}
