/*
 * Shows the measurement step alert with a process display checkbox. Pressing Start stores the
 * checkbox state for the logged-in user through AppPrefs and then calls onStart. The alert's close
 * button calls onClose. Neither handler dismisses the alert, so the caller closes it with
 * dismiss().
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

public class MeasurementStepView {

    private AlertView alertView;

    private Button startButton;
    private CheckBox processCheckBox;

    public MeasurementStepView(View view, Context context, Activity activity, StepListener listener) {
        alertView = new AlertView(context, activity);
        alertView.show(view, R.layout.layout_measurement_step, context.getResources().getString(R.string.WD_NM_28), 14);

        startButton = (Button)(alertView.getChildView().findViewById(R.id.buttonMeasurementStepStart));
        processCheckBox = (CheckBox)(alertView.getChildView().findViewById(R.id.checkBoxProcessDisplay));

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is saved under the logged-in user's sequence number, so each user
                // keeps their own choice of process display.
                int loginUserSeq = AppPrefs.getInstance().getLoginUserSeq(context);

                AppPrefs.getInstance().saveMeasurementGuid(loginUserSeq, processCheckBox.isChecked(), context);

                if(listener != null) {
                    listener.onStart();
                }
            }
        });

        alertView.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
            @Override
            public void onButtonClick() {
                if(listener != null) {
                    listener.onClose();
                }
            }
        });

        processCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This applies the state the box already has. CompoundButton does not notify again
                // when the state is unchanged, so the listener does not recurse.
                processCheckBox.setChecked(isChecked);
            }
        });
    }

    public void dismiss() {
        alertView.dismiss();
    }

    public interface StepListener {
        void onStart();

        void onClose();
    }

}
