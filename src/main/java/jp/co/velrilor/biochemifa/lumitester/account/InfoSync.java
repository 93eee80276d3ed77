/*
 * Downloads info records from the server and keeps them in the local database. fetchInfos sends an
 * "InfoList" request with a since-date taken from the event. On success it stores each returned
 * record through InfoDao, inserting it when no row matches its info_seq and lang_kbn and updating
 * it otherwise. It then reports the latest finished date among the records through
 * InfoFetchListener. findInfos and updateInfo read and change the same table directly.
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.database.InfoDao;
import jp.co.velrilor.biochemifa.lumitester.model.Event;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class InfoSync {
    private Context context;
    private InfoDao infoDao;
    private Event syncRequest;
    private ResultRecord account;
    /**
     * Holds the task of the most recent fetchInfos call; each call replaces it.
     */
    private ApiTask apiTask;

    public interface InfoFetchListener {
        void onFetched(boolean success, String reason, String updateDate);
    }

    public InfoSync(Context context, ResultRecord session) {
        this.context = context;
        this.account = session;
        this.infoDao = new InfoDao(this.context);
        this.syncRequest = new Event();
    }

    // Returns 1 when at least one info record was saved, otherwise 0.
    private int saveInfos(ArrayList<SampleRecord> points) {
        int SAVE_OK = 1;
        int savedCount = 0;
        // An empty list returns 0 before any database work is done.
        if (points.size() == 0) {
            return 0;
        }
        for (SampleRecord point : points) {
            ArrayList<String> conditions = new ArrayList();
            // Rows are keyed by info_seq (from getStatus) together with lang_kbn (from getMode),
            // so records with the same info_seq but different lang_kbn are saved as separate rows.
            conditions.add(SqlFilters.equalInt("info_seq", point.getStatus()));
            conditions.add(SqlFilters.equalInt("lang_kbn", point.getMode()));
            String restriction = SqlFilters.joinAnd(conditions);
            // Each record is stored with its point count set to 0, whatever the server sent.
            point.setPointCount(0);
            if (saveInfo(point, restriction)) {
                savedCount += SAVE_OK;
            }
        }
        if (savedCount > 0) {
            return SAVE_OK;
        }
        return 0;
    }

    private boolean saveInfo(SampleRecord fetched, String restriction) {
        // The record is inserted when no stored row matches the restriction and updated otherwise;
        // true is returned either way, so saveInfos counts every record it is given.
        if (findInfos(null, restriction).size() <= 0) {
            this.infoDao.insert(fetched);
        } else {
            this.infoDao.update(fetched);
        }
        return true;
    }

    private String latestInfoDate(ArrayList<SampleRecord> points) {
        Date latest = null;
        for (SampleRecord point : points) {
            if (latest == null) {
                latest = point.getFinishedAt();
            }
            // The first record seeds the maximum, and a later record replaces it only when
            // compareTo returns 1; for finished dates 10:00, 12:00 and 11:00 the result is the
            // 12:00 date, formatted by DateUtils.
            if (point.getFinishedAt().compareTo(latest) == 1) {
                latest = point.getFinishedAt();
            }
        }
        return DateUtils.formatDate(latest);
    }

    /**
     * Returns an ordering clause for info_start_date, in the direction given by false.
     */
    public String orderByInfoStartDate() {
        return DateQuery.orderBy("info_start_date", false);
    }

    public ArrayList<SampleRecord> findInfos(String sortOrder, String restriction) {
        // The DAO takes the restriction first and the sort order second, the reverse of this
        // method's parameter order.
        return this.infoDao.loadInfos(restriction, sortOrder);
    }

    public void fetchInfos(Event event, ResultRecord user, final InfoFetchListener callback) {
        String saveStart = "";
        // The event's owner string is the since-date sent to the server; without an event an empty
        // string is sent instead.
        String updateDate = event != null ? event.getOwner() : saveStart;
        this.apiTask = new ApiTask(this.context, "InfoList", user);
        this.apiTask.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String status, String count, String message, Object[] data) {
                int saveResult;
                String lastUpdate = "";
                // A status of "1" means success, and data[0] then holds the fetched records; any
                // other status passes the server message to the callback as the reason.
                if ("1".equals(status)) {
                    ArrayList<SampleRecord> points = (ArrayList) data[0];
                    Calendar latestSaveDate = Calendar.getInstance();
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    if (points.size() > 0) {
                        saveResult = InfoSync.this.saveInfos(points);
                        if (saveResult <= -1) {
                            if (callback != null) {
                                callback.onFetched(false, "", saveStart);
                            }
                            return;
                        }
                        // lastUpdate stays empty when the server returned no records, so the
                        // callback then receives success with an empty date.
                        lastUpdate = InfoSync.this.latestInfoDate(points);
                        latestSaveDate.setTime(points.get(0).getFinishedAt());
                        for (int index = 0; index < points.size(); index++) {
                            Calendar currentCalendar = Calendar.getInstance();
                            currentCalendar.setTime(points.get(index).getFinishedAt());
                            if (latestSaveDate.compareTo(currentCalendar) < 0) {
                                latestSaveDate = currentCalendar;
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onFetched(true, saveStart, lastUpdate);
                    }
                } else if (callback != null) {
                    callback.onFetched(false, message, saveStart);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFetched(false, "", "");
                }
            }
        });
        // Results arrive only through the listener above; fetchInfos itself returns nothing.
        this.apiTask.execute(new Object[]{updateDate});
    }

    public boolean updateInfo(SampleRecord source) {
        // The row is updated without checking that it exists, and true is always returned.
        this.infoDao.update(source);
        return true;
    }
}
