/*
 * Keeps the local measurer table in step with the server in both directions. fetchMeasurers
 * downloads "MeasurerList" since a date and inserts or updates each record, matching it by
 * server_id. uploadPending selects local measurers changed after a date and sends them in batches
 * through "ExecMeasurer". It writes the returned server ids back and sends the next batch until
 * none remain. pendingMeasurers and uploadCallback are shared by uploadPending, sendPending and
 * onMeasurersUploaded, so one instance runs one upload at a time. saveMeasurers stamps local edits
 * with strictly increasing dates and records the latest one for "m_measurer".
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.database.MeasurerDao;
import jp.co.velrilor.biochemifa.lumitester.database.UserDao;
import jp.co.velrilor.biochemifa.lumitester.model.Event;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class MeasurerSync {
    private Context context;
    private MeasurerDao measurerDao;
    private UserDao historyDao;
    private AccountManager sessionHelper;
    private GroupRelationStore updater;
    /**
     * Measurers still to upload; filled by uploadPending and shrunk batch by batch in
     * onMeasurersUploaded.
     */
    private ArrayList<Reminder> pendingMeasurers;
    /**
     * Set by uploadPending and read when each batch finishes, so starting a second upload on the
     * same instance replaces the first caller's listener.
     */
    private MeasurerUploadListener uploadCallback;

    public interface MeasurerFetchListener {
        void onFetched(boolean success, String reason, String updateDate);
    }

    public interface MeasurerUploadListener {
        void onUploaded(boolean success, String reason);
    }

    public MeasurerSync(Context context) {
        this.context = context;
        this.measurerDao = new MeasurerDao(this.context);
        this.historyDao = new UserDao(this.context);
        // The login callback does nothing; the manager is used here only for getCurrentUser in
        // saveMeasurers.
        this.sessionHelper = new AccountManager(this.context, new AccountManager.LoginCallback() {
            @Override
            public void onLogin(boolean success, String reason, String errorDetail) {
            }
        });
        this.updater = new GroupRelationStore(this.context);
        this.pendingMeasurers = new ArrayList();
    }

    private void onMeasurersUploaded(ArrayList<Reminder> measurers, ArrayList<Integer> serverIds, ResultRecord user) {
        int i = 0;
        while (i < measurers.size()) {
            Reminder measurer = measurers.get(i);
            // Server ids are matched to the batch by position and stored through setCount, the
            // value that fetchMeasurers later matches against server_id.
            measurer.setCount(serverIds.get(i).intValue());
            this.measurerDao.updateMeasurer(measurer);
            i++;
        }
        for (int index = 0; index < measurers.size(); index++) {
            // The batch objects were taken from pendingMeasurers, so removing each one shrinks the
            // pending list by exactly the uploaded batch.
            this.pendingMeasurers.remove(measurers.get(index));
        }
        if (this.pendingMeasurers.size() > 0) {
            // Another batch is sent while anything is pending; only the final batch reports
            // success to the caller.
            sendPending(user);
        } else if (this.uploadCallback != null) {
            this.uploadCallback.onUploaded(true, "");
        }
    }

    // Sends the pending measurers in batches of at most 1000.
    private void sendPending(ResultRecord user) {
        ArrayList<Reminder> batch = new ArrayList();
        if (this.pendingMeasurers.size() > 0) {
            Iterator it = this.pendingMeasurers.iterator();
            while (it.hasNext()) {
                // Batches are taken from the front of the pending list in order; with 2500 pending
                // measurers the requests carry 1000, then 1000, then 500.
                batch.add((Reminder) it.next());
                if (batch.size() >= 1000) {
                    break;
                }
            }
        }
        ApiTask api = new ApiTask(this.context, "ExecMeasurer", user);
        // Final copies let the anonymous listener reach the user and the exact batch that was
        // sent.
        final ResultRecord resultRecord = user;
        final ArrayList<Reminder> arrayList = batch;
        api.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String result, String recordCount, String message, Object[] data) {
                // Any result other than "1" ends the chain and reports the server message; the
                // unsent measurers stay in pendingMeasurers.
                if (result.equals("1")) {
                    MeasurerSync.this.onMeasurersUploaded(arrayList, (ArrayList) data[0], resultRecord);
                } else if (MeasurerSync.this.uploadCallback != null) {
                    MeasurerSync.this.uploadCallback.onUploaded(false, message);
                }
            }

            @Override
            public void onFailure() {
                if (MeasurerSync.this.uploadCallback != null) {
                    MeasurerSync.this.uploadCallback.onUploaded(false, "");
                }
            }
        });
        api.execute(new Object[]{batch});
    }

    // Inserts the measurer if no record matches, otherwise updates it when any compared field differs.
    private boolean syncMeasurer(Reminder fetched, String restriction) {
        boolean hasChanges = true;
        ArrayList<Reminder> existing = findMeasurers(restriction);
        if (existing.size() <= 0) {
            // A non-positive local order on the inserted record counts as a failed insert, so
            // false is returned.
            if (this.measurerDao.insertMeasurer(fetched).getOrder() <= 0) {
                hasChanges = false;
            }
            return hasChanges;
        } else if (fetched.getCount() != existing.get(0).getCount() || !fetched.getTitle().equals(existing.get(0).getTitle()) || !fetched.getIconFile().equals(existing.get(0).getIconFile()) || fetched.getKind() != existing.get(0).getKind()) {
            // The fetched record takes the existing row's local order so that the update targets
            // that row.
            fetched.setOrder(existing.get(0).getOrder());
            this.measurerDao.updateMeasurer(fetched);
            return true;
        } else {
            return false;
        }
    }

    private boolean syncByServerId(ArrayList<Reminder> measurers) {
        if (measurers.size() == 0) {
            return true;
        }
        for (Reminder measurer : measurers) {
            // Each record is matched by its server id held in getCount; the per-record result is
            // ignored, so this always returns true.
            syncMeasurer(measurer, SqlFilters.equalInt("server_id", measurer.getCount()));
        }
        return true;
    }

    private String latestUpdateDate(ArrayList<Reminder> measurers) {
        Date latest = null;
        for (Reminder measurer : measurers) {
            if (latest == null) {
                latest = measurer.getDate();
            }
            // The first date seeds the maximum and a later one replaces it only when compareTo
            // returns 1, so the result is the latest update date among the records.
            if (measurer.getDate().compareTo(latest) == 1) {
                latest = measurer.getDate();
            }
        }
        return DateUtils.formatDate(latest);
    }

    public ArrayList<Reminder> findMeasurers(String condition) {
        // Results come back sorted on measurer_name.
        String order = DateQuery.orderBy("measurer_name", true);
        return this.measurerDao.loadMeasurers(condition, order);
    }

    public void fetchMeasurers(Event event, ResultRecord user, final MeasurerFetchListener callback) {
        AppUtils.logDebug("[LOG]");
        // Without an event, a null since-date is sent to the server.
        String updateDate = event != null ? event.getOwner() : null;
        ApiTask api = new ApiTask(this.context, "MeasurerList", user);
        api.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String result, String recordCount, String message, Object[] data) {
                if (result.equals("1")) {
                    ArrayList<Reminder> measurers = (ArrayList) data[0];
                    String lastUpdateDate = "";
                    if (measurers.size() > 0) {
                        if (MeasurerSync.this.syncByServerId(measurers)) {
                            lastUpdateDate = MeasurerSync.this.latestUpdateDate(measurers);
                        } else {
                            if (callback != null) {
                                callback.onFetched(false, "", "");
                            }
                            return;
                        }
                    }
                    if (callback != null) {
                        callback.onFetched(true, "", lastUpdateDate);
                    }
                } else if (callback != null) {
                    callback.onFetched(false, message, "");
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFetched(false, "", "");
                }
            }
        });
        api.execute(new Object[]{updateDate});
    }

    public void uploadPending(Event event, ResultRecord user, MeasurerUploadListener callback) {
        AppUtils.logDebug("[LOG]");
        this.uploadCallback = callback;
        String restriction = null;
        // The event must not be null. With an owner date, only measurers whose upd_date is later
        // than that date in milliseconds become pending; otherwise every measurer does.
        if (event.getOwner() != null) {
            restriction = SqlFilters.greaterThanLong("upd_date", DateUtils.toMillis(DateUtils.parseDate(event.getOwner())));
        }
        this.pendingMeasurers = findMeasurers(restriction);
        sendPending(user);
    }

    public boolean saveMeasurers(ArrayList<Reminder> measurers) {
        if (measurers.size() == 0) {
            return true;
        }
        int savedCount = 0;
        Date previousDate = DateUtils.now();
        for (Reminder measurer : measurers) {
            Date currentDate;
            // Wait until the clock passes the previous date so each record gets a distinct date.
            do {
                currentDate = DateUtils.now();
            } while (currentDate.compareTo(previousDate) != 1);
            measurer.setDate(currentDate);
            previousDate = measurer.getDate();
            // Local records are matched against _id through getOrder.
            if (syncMeasurer(measurer, SqlFilters.equalInt("_id", measurer.getOrder()))) {
                savedCount++;
            }
        }
        if (savedCount > 0) {
            ResultRecord user = this.sessionHelper.getCurrentUser();
            // The last stamped date is recorded for m_measurer with the current user's sequence in
            // both id slots, and that call's result becomes the return value.
            return this.updater.saveGroupUser(user.getSequence(), user.getSequence(), "m_measurer", DateUtils.formatDate(previousDate), null);
        }
        // When no record changed, nothing is recorded and true is returned.
        return true;
    }
}
