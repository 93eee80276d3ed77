package jp.co.velrilor.biochemifa.lumitester.ViewTablet.error;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

/**
 * Popup that shows the error code reported by the device
 */
public class ErrorAlert {
    private AlertView popup;
    private Context context;
    private TextView codeText;

    /**
     * Shows the popup at once. The callback may be null.
     */
    public ErrorAlert(View view, Context context, Activity activity, int errorCode, final CloseCallback callback)
    {
        this.context = context;
        this.popup = new AlertView(context, activity);
        // The layout must be shown before its child views can be looked up below.
        popup.show(view, R.layout.layout_device_error, context.getString(R.string.device_error_title), 18);

        // The code view is kept so that updateError can change the text while the popup stays
        // open.
        codeText = popup.getChildView().findViewById(R.id.textViewDeviceErrorCode);
        updateError(errorCode);

        // The close button is the only way for the user to close it; close() stays silent.
        popup.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
            @Override
            public void onButtonClick() {
                if (callback != null) {
                    callback.onClose();
                }
            }
        });
    }

    /**
     * Shows another error code in the open popup
     */
    public void updateError(int errorCode)
    {
        // The code is put into the placeholder of the string resource.
        codeText.setText(context.getString(R.string.device_error_code, errorCode));
    }

    /**
     * Closes the popup without calling the callback
     */
    public void close()
    {
        popup.dismiss();
    }

    public interface CloseCallback {
        void onClose();
    }
}
