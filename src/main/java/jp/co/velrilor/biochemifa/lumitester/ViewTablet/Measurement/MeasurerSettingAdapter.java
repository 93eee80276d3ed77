/*
 * Lists one row per distinct calendar day in a batch of measurement results, and lets the user
 * pick a measurer name for each day from the logged-in account's measurer list. The constructor
 * groups the results by day into dates. It keeps selectedMeasurerNames parallel to dates, with the
 * same size and index, and it loads the choosable names once. Tapping a row's measurer text opens
 * a choice dialog, which writes the pick into both the row and selectedMeasurerNames.
 * applySelectedMeasurerNames then copies each day's pick onto the results started that day as
 * their display name.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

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

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class MeasurerSettingAdapter extends RecyclerView.Adapter {
    private ArrayList<Result> measurements;
    /**
     * Distinct start days truncated to midnight, in the order the results first show them; each
     * index is one row.
     */
    private ArrayList<Date> dates;
    /**
     * Name chosen for the day at the same index in dates. Each starts as an empty string, so a row
     * the user never touches applies an empty display name.
     */
    private ArrayList<String> selectedMeasurerNames;
    private Activity activity;
    private Context context;

    private MeasurerController measurerList;
    /**
     * Titles of the account's measurer entries in load order; a choice index returned by the
     * dialog indexes into this list.
     */
    private ArrayList<String> measurerNames;

    public MeasurerSettingAdapter(Activity activity, Context context, ArrayList<Result> measurements) {
        this.context = context;
        this.activity = activity;
        this.measurements = measurements;

        dates = new ArrayList<Date>();
        // Seeds the list with the first result's day, so an empty list throws
        // IndexOutOfBoundsException here. The loop below finds that first result's day already
        // present and skips it.
        dates.add(DateUtils.truncateToDay(this.measurements.get(0).getStartedAt()));
        selectedMeasurerNames = new ArrayList<String>();
        selectedMeasurerNames.add("");

        for (Result meas : measurements) {
            boolean add = false;
            for (Date date : dates) {
                // Both sides are already truncated to the day, so comparing down to the hour gives
                // 0 exactly when the days match. Example: results at 09:15 and 17:40 on one date
                // both become midnight and compare equal.
                int result = org.apache.commons.lang3.time.DateUtils.truncatedCompareTo(DateUtils.truncateToDay(meas.getStartedAt()), date, Calendar.HOUR_OF_DAY);
                if (result == 0) {
                    add = true;
                    break;
                }
            }

            // New day found: append it together with an empty name so dates and
            // selectedMeasurerNames stay the same length.
            if (!add) {
                dates.add(DateUtils.truncateToDay(meas.getStartedAt()));
                selectedMeasurerNames.add("");
            }
        }

        AccountController ac = new AccountController(this.context);
        // Measurer entries are loaded for the user that AccountController reports as logged in.
        measurerList = new MeasurerController(this.context, ac.loadUser());
        measurerNames = new ArrayList<String>();

        for (Reminder reminder : measurerList.loadUserList())
        {
            measurerNames.add(reminder.getTitle());
        }
    }

    /**
     * データ数を返す
     * @return データ数
     */
    @Override
    public int getItemCount() {
        return dates.size();
    }


    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids follow the order of dates.
        return position;
    }

    /**
     * 新しいViewを作成する
     * Viewを再利用できない場合に呼び出される
     * @param parent ViewGroup
     * @param viewType 同じViewHolder型の中で、複数の表示タイプを作り出すのに使う
     * @return MeasurerSettingViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * データをViewに表示する
     * データをスクロールするタイミングで何回も呼び出される
     * @param holder MeasurerSettingViewHolder
     * @param position データ位置
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMeasurerSetting((MeasurerSettingViewHolder)holder, position);
    }

    /**
     * Fills a row with its day, formatted as year/month/day, and its current pick. The click
     * listener captures this position, so a later choice updates the entry for that day even after
     * the dialog closes.
     */
    public void bindMeasurerSetting(MeasurerSettingViewHolder holder, int position) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        holder.dateText.setText(sdf.format(dates.get(position)));
        holder.measurerText.setText(selectedMeasurerNames.get(position));
        holder.measurerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChoiceDialog(view, context, activity, measurerNames, -1, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        // A choice of -1 means nothing was picked; it leaves both the row text and
                        // selectedMeasurerNames unchanged.
                        if (choice != -1) {
                            holder.measurerText.setText(measurerNames.get(choice));
                            selectedMeasurerNames.set(position, measurerNames.get(choice));
                        }
                    }
                });
            }
        });
    }

    /**
     * Viewを作成する
     * @param parent ViewGroup
     * @param viewType 同じViewHolder型の中で、複数の表示タイプを作り出すのに使う
     * @return MeasurerSettingViewHolder
     */
    public MeasurerSettingViewHolder newViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_sync_measurer_setting, parent, false);
        return new MeasurerSettingViewHolder(view);
    }

    /**
     * For every day row, scans all results and writes that row's chosen name onto the results
     * started that day, so the cost is days times results comparisons. A result is skipped only
     * when its status has the 4 bit set and it already has a non-empty display name. Example: days
     * [d1, d2] with picks ["A", ""] give "A" to eligible d1 results and "" to eligible d2 results.
     */
    public void applySelectedMeasurerNames() {
        for (int measurerIndex = 0; measurerIndex < selectedMeasurerNames.size(); measurerIndex++) {
            for (int measIndex = 0; measIndex < measurements.size(); measIndex++) {
                int result = org.apache.commons.lang3.time.DateUtils.truncatedCompareTo(DateUtils.truncateToDay(measurements.get(measIndex).getStartedAt()), dates.get(measurerIndex), Calendar.HOUR_OF_DAY);
                if (result == 0 && ((measurements.get(measIndex).getStatus() & 4) == 0 || TextUtils.isEmpty(measurements.get(measIndex).getDisplayName()))) {
                    // 手動設定でない、または表示名が設定されていない測定結果に適用
                    measurements.get(measIndex).setDisplayName(selectedMeasurerNames.get(measurerIndex));
                }
            }
        }
    }
}
