package jp.co.velrilor.biochemifa.lumitester.View.error;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

/**
 * 測定器エラーのパネル表示
 * Popup that shows the error code reported by the Lumitester. OK, the close button and back all
 * report onConfirm.
 */
public class ErrorAlertView {

    private AlertView alertView;
    private Context context;
    private TextView codeText;

    public interface ErrorAlertListener {
        void onConfirm();
    }

    public ErrorAlertView(View view, Context context, Activity activity, int errorCode, final ErrorAlertListener listener) {
        this.context = context;

        AlertView.ButtonClickListener confirmListener = new AlertView.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                // OK closes the popup itself before reporting. The close handler below only
                // reports.
                alertView.dismiss();
                // listener may be null. The popup still closes.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        };
        alertView = new AlertView(context, activity, confirmListener);
        // The layout is shown before its child views are looked up.
        alertView.show(view, R.layout.layout_device_error, context.getResources().getString(R.string.WD_SEL_03), 16);
        alertView.setAlertViewCloseEvent(new AlertView.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // The child view exists only after show, so this lookup must stay after it.
        codeText = (TextView) alertView.getChildView().findViewById(R.id.textViewDeviceErrorCode);
        updateErrorCode(errorCode);
    }

    /**
     * 表示中のエラーコードを更新する
     */
    public void updateErrorCode(int errorCode) {
        // Can be called again while the popup is shown, to replace the code.
        codeText.setText(context.getResources().getString(R.string.device_error_code, errorCode));
    }

    /**
     * Closes the popup without calling the listener.
     */
    public void dismiss() {
        alertView.dismiss();
    }
}
