/*
 * Serves a results screen with three things: the group users of the logged-in account, percentage
 * shares of the result codes "0", "2" and "1", and measurement records that match a caller's
 * condition, ordered on measure_date. The constructor builds its own GroupMemberService and
 * MeasureDataSync from the context. getGroupUsers uses the first, getRecordsWhere uses the second,
 * and computePercentages works on its argument alone.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.content.Context;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.account.GroupMemberService;
import jp.co.velrilor.biochemifa.lumitester.account.MeasureDataSync;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;

public class MeasureDataController {
    private Context context;
    private MeasureDataSync recordDao;
    private GroupMemberService groupMemberService;

    public MeasureDataController(Context context) {
        this.context = context;
        this.groupMemberService = new GroupMemberService(this.context);
        this.recordDao = new MeasureDataSync(this.context);
    }

    public ArrayList<Reading> getGroupUsers() {
        // The login seq is read on every call, so a changed login is picked up without building a
        // new controller.
        int accountSeq = AppPrefs.getInstance().getLoginUserSeq(context);
        return groupMemberService.getGroupUsers(accountSeq);
    }

    /**
     * Results whose description is none of "0", "2" or "1" are not counted at all. The list always
     * has three entries in the order "0" share, "2" share, "1" share, and all three are 0 when
     * nothing matched.
     */
    public ArrayList<Float> computePercentages(ArrayList<Result> results) {
        float positivePercentage = 0;
        float negativePercentage = 0;
        float neutralPercentage = 0;
        ArrayList<String> positives = new ArrayList<String>();
        ArrayList<String> negatives = new ArrayList<String>();
        ArrayList<String> neutrals = new ArrayList<String>();
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getDescription().equals("0")) {
                positives.add(results.get(i).getDescription());
            } else if (results.get(i).getDescription().equals("2")) {
                negatives.add(results.get(i).getDescription());
            } else if (results.get(i).getDescription().equals("1")) {
                neutrals.add(results.get(i).getDescription());
            }
        }
        long total = positives.size() + negatives.size() + neutrals.size();
        // Without any "2" result the negative share stays 0, so the list then holds only the two
        // rounded shares.
        if (total > 0) {
            // half a percent is added so that truncation rounds
            float posRatio = 0.005f + (positives.size() / (float)total);
            float ambRatio = 0.005f + (neutrals.size() / (float)total);
            positivePercentage = (int) (posRatio * 100);
            neutralPercentage = (int) (ambRatio * 100);
            // Negative is the remainder after the two rounded shares. With 2 of "0" and 1 of
            // "2": 0.672 gives 67, and 100 - 67 - 0 gives 33.
            negativePercentage = (negatives.size() > 0) ? (100 - positivePercentage - neutralPercentage) : 0;
        }
        ArrayList<Float> percentages = new ArrayList<Float>();
        percentages.add(positivePercentage);
        percentages.add(negativePercentage);
        percentages.add(neutralPercentage);
        return percentages;
    }

    /**
     * The caller's where string is handed on unchanged, and no filters are added to it here.
     */
    public ArrayList<Result> getRecordsWhere(String where) {
        // The order-by clause is passed in the first argument slot of queryMeasurements, and the
        // caller's condition goes in the second.
        String dateCondition = DateQuery.orderBy("measure_date", true);
        return recordDao.queryMeasurements(dateCondition,where);
    }
}
