/*
 * Lists one row for each distinct calendar day among the given results, each with a date and a
 * tappable measurer name taken from the account's user list. Choices live in
 * selectedMeasurerNames, parallel by index to dates. applySelectedMeasurers later writes each
 * day's choice into that day's results.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.SelectionPopup;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class MeasurerSettingAdapter extends RecyclerView.Adapter {
    private Context context;
    private Activity activity;

    // 測定結果一覧
    private ArrayList<Result> measurements;

    // 測定結果の測定日一覧
    private ArrayList<Date> dates;

    // 選択した測定者
    private ArrayList<String> selectedMeasurerNames;

    // 測定者一覧
    private ArrayList<String> measurerNames;
    private MeasurerController settingsController;

    /**
     * measurements must not be empty: get(0) seeds dates and throws on an empty list. Days are
     * kept in order of first appearance and compared at day precision with commons-lang3
     * truncatedCompareTo. Results at two times on one day and one on the next give two dates and
     * two empty selections.
     */
    public MeasurerSettingAdapter(Activity parentActivity, Context context, ArrayList<Result> measurements) {
        this.context = context;
        this.activity = parentActivity;

        this.measurements = measurements;

        // 測定日一覧をもつ
        this.dates = new ArrayList<>();
        this.dates.add(measurements.get(0).getStartedAt());

        // 選択された測定者
        this.selectedMeasurerNames = new ArrayList<>();
        // Every date gets an empty selection so the two lists always have the same length.
        this.selectedMeasurerNames.add("");

        for (Result measurement : measurements) {
            boolean exist = false;
            for (Date date: this.dates) {
                if (org.apache.commons.lang3.time.DateUtils.truncatedCompareTo(measurement.getStartedAt(), date, Calendar.DATE) == 0) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                this.dates.add(measurement.getStartedAt());
                this.selectedMeasurerNames.add("");
            }
        }

        AccountController accountController = new AccountController(this.context);
        this.settingsController = new MeasurerController(this.context, accountController.loadUser());

        this.measurerNames = new ArrayList<>();
        // The choices are the titles of the users loaded for the current account, in list order.
        ArrayList<Reminder> reminders = this.settingsController.loadUserList();
        for (Reminder reminder : reminders) {
            this.measurerNames.add(reminder.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        // One row per distinct day, not per result.
        return this.dates.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMeasurerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDate((MeasurerSettingViewHolder)holder, position);
    }

    public void bindDate(final MeasurerSettingViewHolder holder, final int position) {
        // Formats in the default time zone, the same day boundary the shown date label depends on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        holder.dateText.setText(sdf.format(this.dates.get(position)));
        // The stored name is read on every bind so a recycled holder shows this row's own choice.
        holder.measurerSelectText.setText(this.selectedMeasurerNames.get(position));

        // 測定者選択ポップアップを表示
        holder.measurerSelectText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The popup opens with -1 as its initial index, and a returned -1 changes nothing.
                // Otherwise the name is shown and stored at this row's position for
                // applySelectedMeasurers.
                new SelectionPopup(view, context, activity, measurerNames, -1, new SelectionPopup.SelectionListener() {
                    @Override
                    public void onSelected(int index) {
                        if(index != -1) {
                            holder.measurerSelectText.setText(measurerNames.get(index));
                            selectedMeasurerNames.set(position, measurerNames.get(index));
                        }
                    }
                });
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public MeasurerSettingViewHolder createMeasurerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_sync_measurer_setting, parent, false);

        MeasurerSettingViewHolder holder = new MeasurerSettingViewHolder(view);

        return holder;
    }

    // 選択した測定者を測定結果にセット
    public void applySelectedMeasurers() {
        // 日ごとに選択した測定者をセット
        for (int d = 0; d < this.selectedMeasurerNames.size(); ++d) {
            // Each result is matched to each day at day precision. It takes the day's name when
            // status bit value 4 is clear or its name is empty. With status 5 and a name, the name
            // is kept. With status 3 it is overwritten, even by an unselected day's empty string.
            for (int r = 0; r < this.measurements.size(); ++r) {
                if (org.apache.commons.lang3.time.DateUtils.truncatedCompareTo(this.measurements.get(r).getStartedAt(), this.dates.get(d), Calendar.DATE) == 0) {
                    // 状態フラグ4が立っていない、または測定者が未設定の場合のみ選択した測定者をセット
                    if ((this.measurements.get(r).getStatus() & 4) == 0
                            || TextUtils.isEmpty(this.measurements.get(r).getDisplayName())) {
                        this.measurements.get(r).setDisplayName(this.selectedMeasurerNames.get(d));
                    }
                }
            }
        }
    }
}
