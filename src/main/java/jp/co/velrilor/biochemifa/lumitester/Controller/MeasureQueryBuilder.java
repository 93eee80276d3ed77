/*
 * Turns the fields of a Project search condition into SQL condition strings built with SqlFilters,
 * and supplies helpers over the logged-in account's group users, their grouped measurement points,
 * result shares and records. buildFullCondition and buildSearchCondition each run a fixed set of
 * private build methods, each of which returns "" when it adds no filter, and they AND together
 * the non-empty results. The group-based helpers start from getGroupUsers, which reads the login
 * seq from AppPrefs on each call, and they merge per-user maps from MeasurePointController.
 * Records are read through MeasureDataSync and, in getLatestUniqueRecords, sorted by a
 * MeasurementController.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.account.AccountManager;
import jp.co.velrilor.biochemifa.lumitester.account.GroupMemberService;
import jp.co.velrilor.biochemifa.lumitester.account.MeasureDataSync;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class MeasureQueryBuilder {
    private Context context;
    private MeasurePointController measureLoader;
    private GroupMemberService groupMemberService;
    private AccountManager configDao;
    private MeasureDataSync resultDao;
    private AppPrefs appSettings;

    public MeasureQueryBuilder(Context context) {
        this.resultDao = new MeasureDataSync(context);
        this.appSettings = AppPrefs.getInstance();
        this.groupMemberService = new GroupMemberService(context);
        this.configDao = new AccountManager(context,null);
        this.context = context;
        this.measureLoader = new MeasurePointController(this.context);
    }

    /**
     * Bounds measure_date by the whole days in getName() (from 00:00:00) and getOwner() (to
     * 23:59:59), as the epoch milliseconds that measure_date holds. Returns "" when both are empty.
     */
    private String buildDateCondition(Project condition) {
        ArrayList<String> conditions = new ArrayList<String>();
        if (!TextUtils.isEmpty(condition.getName())) {
            conditions.add(SqlFilters.greaterOrEqualLong("measure_date",
                    DateUtils.toMillis(
                            DateUtils.parseDate(condition.getName() + " 00:00:00"))));
        }
        if (!TextUtils.isEmpty(condition.getOwner())) {
            conditions.add(SqlFilters.lessOrEqualLong("measure_date",
                    DateUtils.toMillis(
                            DateUtils.parseDate(condition.getOwner() + " 23:59:59"))));
        }
        // One clause is returned as is and two are joined with AND, so giving both days bounds
        // measure_date on both sides.
        switch (conditions.size()) {
        case 0: return "";
        case 1: return conditions.get(0);
        default: return SqlFilters.joinAnd(conditions);
        }
    }

    /**
     * Builds the measuring-point filter from getTags() and getCode(), using the WD_NM_14 string as
     * a marker. When the tags contain it, a code equal to it adds no filter, an empty code selects
     * rows with point_row_id 0, point_id 0 and the measure_set null clause, and any other code
     * filters on getSamples(). When the tags lack it, each tag adds its own samples from
     * getSamplesByGroup(). Returns "" when nothing applies.
     */
    private String buildPointCondition(Project condition) {
        String pointCondition = "";
        ArrayList<String> groupNames = condition.getTags();
        String pointName = condition.getCode();
        if (groupNames.indexOf(context.getString(R.string.WD_NM_14)) != -1) {
            if (!pointName.equals(context.getString(R.string.WD_NM_14))) {
                if (pointName.equals("")) {
                    ArrayList<String> pointConditions = new ArrayList<String>();
                    pointConditions.add(SqlFilters.equalInt("point_row_id", 0));
                    pointConditions.add(SqlFilters.equalInt("point_id", 0));
                    pointConditions.add(SqlFilters.nullClause("measure_set"));
                    pointCondition = SqlFilters.joinAnd(pointConditions);
                } else {
                    ArrayList<String> pointConditions = new ArrayList<String>();
                    // Each sample gives a point_row_id clause, with a point_id clause joined by OR
                    // only when its sequence is above 0. The per-sample clauses are then joined by
                    // OR, and no samples leaves the filter empty.
                    for (int i = 0; i < condition.getSamples().size(); i++) {
                        int rowId = condition.getSamples().get(i).getIndex();
                        int pointId = condition.getSamples().get(i).getSequence();
                        ArrayList<String> filters = new ArrayList<String>();
                        filters.add(SqlFilters.equalInt("point_row_id", rowId));
                        if (pointId > 0) filters.add(SqlFilters.equalInt("point_id", pointId));
                        pointConditions.add(SqlFilters.joinOr(filters));
                    }
                    switch (pointConditions.size()) {
                    case 0: break;
                    case 1: pointCondition = pointConditions.get(0);break;
                    default: pointCondition = SqlFilters.joinOr(pointConditions);break;
                    }
                }
            }
        } else {
            ArrayList<String> pointConditions = new ArrayList<String>();
            for (String groupName : groupNames) {
                // The clause for an empty tag is stored in pointCondition directly, so it survives
                // only when no other tag adds a clause; otherwise the switch below replaces it.
                if (groupName.equals("")) {
                    ArrayList<String> groupConditions = new ArrayList<String>();
                    groupConditions.add(SqlFilters.equalInt("point_row_id", 0));
                    groupConditions.add(SqlFilters.equalInt("point_id", 0));
                    groupConditions.add(SqlFilters.nullClause("measure_point"));
                    pointCondition = SqlFilters.joinAnd(groupConditions);
                } else {
                    // Every non-empty tag must be a key of getSamplesByGroup(), because a missing
                    // key gives null and the loop then throws NullPointerException.
                    ArrayList<Item> groupData = condition.getSamplesByGroup().get(groupName);
                    for (Item group : groupData) {
                        ArrayList<String> groupConditions = new ArrayList<String>();
                        groupConditions.add(SqlFilters.equalInt("point_row_id", group.getIndex()));
                        if (group.getSequence() > 0) groupConditions.add(SqlFilters.equalInt("point_id", group.getSequence()));
                        pointConditions.add(SqlFilters.joinOr(groupConditions));
                    }
                }
            }
            switch (pointConditions.size()) {
            case 0: break;
            case 1: pointCondition = pointConditions.get(0);break;
            default: pointCondition = SqlFilters.joinOr(pointConditions);
            }
        }
        return pointCondition;
    }

    /**
     * The lower and upper bounds on value come from getCreated() and getUpdated(). A null or empty
     * bound is skipped, two bounds are joined with AND, and both go through the Text variants of
     * SqlFilters.
     */
    private String buildValueCondition(Project condition) {
        ArrayList<String> conditions = new ArrayList<String>();
        String min = condition.getCreated();
        String max = condition.getUpdated();

        if ((min != null) && (!min.equals(""))) {
            conditions.add(SqlFilters.greaterOrEqualText("value", min));
        }
        if ((max != null) && (!max.equals(""))) {
            conditions.add(SqlFilters.lessOrEqualText("value", max));
        }
        switch (conditions.size()) {
        case 0: return "";
        case 1: return conditions.get(0);
        }
        return SqlFilters.joinAnd(conditions);
    }

    /**
     * getLocation() only decides whether the filter applies; the course_seq value comes from
     * getConfig().getNumber(). An empty location, or one equal to WD_NM_14, adds no filter.
     */
    private String buildCourseCondition(Project condition) {
        if (TextUtils.isEmpty(condition.getLocation()) || condition.getLocation().equals(
                context.getResources().getString(R.string.WD_NM_14))) {
            return "";
        }
        return SqlFilters.equalInt("course_seq", condition.getConfig().getNumber());
    }

    /**
     * Gated by getSource() in the same way, so an empty source or WD_NM_14 gives "". Otherwise
     * each entry of getIndices() adds a user_seq clause, the clauses are joined by OR, and an
     * empty list still gives "".
     */
    private String buildUserSeqCondition(Project condition) {
        String userCondition = "";
        if (TextUtils.isEmpty(condition.getSource()) ||
                condition.getSource().equals(context.getResources().getString(R.string.WD_NM_14))) {
            return userCondition;
        }
        ArrayList<String> userConditions = new ArrayList<String>();
        for (int i = 0; i < condition.getIndices().size(); i++) {
            userConditions.add(SqlFilters.equalInt("user_seq", condition.getIndices().get(i)));
        }
        if (userConditions.size() == 0) {
        } else if (userConditions.size() == 1) {
            userCondition = userConditions.get(0);
        } else  {
            userCondition = SqlFilters.joinOr(userConditions);
        }
        return userCondition;
    }

    private String buildUserCondition(Project condition) {

        // The ternary picks the test by getSource(). When the source is empty, the filter is
        // skipped only if getTarget() is also empty; otherwise it is skipped only if the source
        // equals WD_NM_14. For example, source "" and target "5" yields a text user_seq filter on
        // "5".
        if (TextUtils.isEmpty(condition.getSource()) ? TextUtils.isEmpty(condition.getTarget())
                : condition.getSource().equals(context.getResources().getString(R.string.WD_NM_14))) {
            return "";
        }
        return SqlFilters.equalsText("user_seq", condition.getTarget());
    }

    /**
     * Each set flag admits one result code (locked "0", archived "2", hidden "1"), and the chosen
     * codes are joined by OR. No flag set adds no filter, so every result passes.
     */
    private String buildResultCondition(Project condition) {
        ArrayList<String> conditions = new ArrayList<String>();
        if (condition.isLocked()) {
            conditions.add(SqlFilters.equalsText("result", "0"));
        }
        if (condition.isArchived()) {
            conditions.add(SqlFilters.equalsText("result", "2"));
        }
        if (condition.isHidden()) {
            conditions.add(SqlFilters.equalsText("result", "1"));
        }
        switch (conditions.size()) {
        case 0: return "";
        case 1: return conditions.get(0);
        default: return SqlFilters.joinOr(conditions);
        }
    }

    /**
     * Rows are limited to del_flg "0" unless isSynced() is true, in which case no del_flg filter
     * is added.
     */
    private String buildDelFlagCondition(Project condition) {
        if (!condition.isSynced()) {
            return SqlFilters.equalsText("del_flg", "0");
        }
        return "";
    }

    /**
     * Looks the point up among group users by gain first. When that gives nothing, it falls back
     * to the current user's unit if that user's sequence equals point, and otherwise returns the
     * empty string.
     */
    public String getPointName(int point) {
        String name = getNameByCode(point);
        if (TextUtils.isEmpty(name)) {
            AccountManager loader = new AccountManager(context,null);
            ResultRecord user = loader.getCurrentUser();
            if (user.getSequence() == point) {
                name = user.getUnit();
            }
        }
        return name;
    }
    /**
     * A lighter search than buildFullCondition that uses only the date range, the getTarget() user
     * filter and the del_flg filter, in that order, joined with AND. Returns "" when none applies.
     */
    public String buildSearchCondition(Project condition) {
        ArrayList<String> conditions = new ArrayList<String>();
        String dateCondition = buildDateCondition(condition);
        if (!dateCondition.equals("")) {
            conditions.add(dateCondition);
        }
        String userCondition = buildUserCondition(condition);
        if (!userCondition.equals("")) {
            conditions.add(userCondition);
        }
        String delFlgCondition = buildDelFlagCondition(condition);
        if (!delFlgCondition.equals("")) {
            conditions.add(delFlgCondition);
        }
        String fullCondition = "";
        if (conditions.size() == 1) {
            fullCondition = conditions.get(0);
        } else if (conditions.size() > 1) {
            fullCondition = SqlFilters.joinAnd(conditions);
        }
        return fullCondition;
    }

    /**
     * Empty when the login user has no group members; the grouping helpers below then fall back to
     * grouping point directly.
     */
    public ArrayList<Reading> getGroupUsers() {
        int accountSeq = appSettings.getLoginUserSeq(context);
        return groupMemberService.getGroupUsers(accountSeq);
    }

    /**
     * pointCondition fills the first argument slot of queryMeasurements and dateCondition the
     * second, the reverse of this method's parameter order.
     */
    public ArrayList<Result> getRecords(String dateCondition, String pointCondition) {
        return resultDao.queryMeasurements(pointCondition,dateCondition);
    }

    /**
     * Uses the same counting and rounding as MeasureDataController.computePercentages, but the
     * list is empty whenever no result has code "0", "1" or "2", where that method returns three
     * zeros.
     */
    public ArrayList<Float> computePercentages(ArrayList<Result> results) {
        float positivePercentage = 0;
        float negativePercentage = 0;
        float neutralPercentage = 0;
        ArrayList<Float> percentages = new ArrayList<Float>();
        ArrayList<String> positives = new ArrayList<String>();
        ArrayList<String> negatives = new ArrayList<String>();
        ArrayList<String> neutrals = new ArrayList<String>();
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getDescription().equals("0")) {
                positives.add(results.get(i).getDescription());
            } else if (results.get(i).getDescription().equals("1")) {
                neutrals.add(results.get(i).getDescription());
            } else if (results.get(i).getDescription().equals("2")) {
                negatives.add(results.get(i).getDescription());
            }
        }
        float total = (float) (positives.size() + negatives.size() + neutrals.size());
        // an empty result list yields no percentages
        if (total > 0) {
            // half a percent is added so that truncation rounds
            float posRatio = 0.005f + (positives.size() / total);
            float ambRatio = 0.005f + (neutrals.size() / total);
            positivePercentage = (int) (posRatio * 100);
            // Negative is derived as the remainder, so the three values sum to 100.
            negativePercentage = (negatives.size() > 0) ? 100 - positivePercentage - (int) (ambRatio * 100) : 0;
            // neutralPercentage is set after the negative share, but that line recomputes the same
            // rounded value from ambRatio, so the order does not change the result.
            neutralPercentage = (int) (ambRatio * 100);
            percentages.add(positivePercentage);
            percentages.add(negativePercentage);
            percentages.add(neutralPercentage);
        }
        return percentages;
    }

    /**
     * With no group users, the grouping of point is returned directly. Otherwise point is unused:
     * each group user whose label equals user, or every one when user is WD_NM_14, has its gain
     * grouped by category and the maps are merged. No match gives an empty map.
     */
    public HashMap<String, ArrayList<Item>> getGroupedPoints(int point, String user) {
        HashMap<String, ArrayList<Item>> pointGroups = new HashMap<String, ArrayList<Item>>();
        ArrayList<Reading> groups = getGroupUsers();
        if (groups.size() == 0) {
            return measureLoader.groupByCategory(point);
        } else {
            for (Reading group : groups) {
                if (user.equals(context.getResources().getString(R.string.WD_NM_14))) {
                    HashMap<String, ArrayList<Item>> groupPoints = new HashMap<String, ArrayList<Item>>();
                    groupPoints = measureLoader.groupByCategory(group.getGain());
                    for (String key : groupPoints.keySet()) {
                        ArrayList<Item> points = groupPoints.get(key);
                        // Lists under a key already present are appended into the first list
                        // stored for that key, so that list, as returned by groupByCategory, is
                        // extended in place. For example, lists of 2 and 3 items under "A" leave
                        // one list of 5.
                        if (pointGroups.containsKey(key)) {
                            ArrayList<Item> existing = pointGroups.get(key);
                            for (int i = 0; i < points.size(); i++) {
                                existing.add(points.get(i));
                            }
                            pointGroups.put(key, existing);
                        } else {
                            pointGroups.put(key, points);
                        }
                    }
                } else {
                    if (group.getLabel().equals(user)) {
                        HashMap<String, ArrayList<Item>> groupPoints = new HashMap<String, ArrayList<Item>>();
                        groupPoints = measureLoader.groupByCategory(group.getGain());
                        for (String key : groupPoints.keySet()) {
                            ArrayList<Item> points = groupPoints.get(key);
                            if (pointGroups.containsKey(key)) {
                                ArrayList<Item> existing = pointGroups.get(key);
                                for (int i = 0; i < points.size(); i++) {
                                    existing.add(points.get(i));
                                }
                                pointGroups.put(key, existing);
                            } else {
                                pointGroups.put(key, points);
                            }
                        }
                    }
                }
            }
        }
        return pointGroups;
    }

    /**
     * Works like getGroupedPoints but groups by set through groupBySet, passing group on with each
     * gain.
     */
    public HashMap<String, ArrayList<Item>> getGroupedPointsFiltered(int point, String group, String user) {
        HashMap<String, ArrayList<Item>> pointGroups = new HashMap<String, ArrayList<Item>>();
        ArrayList<Reading> groups = getGroupUsers();
        if (groups.size() == 0) {
            return measureLoader.groupBySet(point, group);
        } else {
            for (Reading item : groups) {
                if (user.equals(context.getResources().getString(R.string.WD_NM_14))) {
                    HashMap<String, ArrayList<Item>> groupPoints = new HashMap<String, ArrayList<Item>>();
                    groupPoints = measureLoader.groupBySet(item.getGain(),group);
                    for (String key : groupPoints.keySet()) {
                        ArrayList<Item> points = groupPoints.get(key);
                        if (pointGroups.containsKey(key)) {
                            ArrayList<Item> existing = pointGroups.get(key);
                            for (int i = 0; i < points.size(); i++) {
                                existing.add(points.get(i));
                            }
                            pointGroups.put(key, existing);
                        } else {
                            pointGroups.put(key, points);
                        }
                    }
                } else if (item.getLabel().equals(user)){
                    HashMap<String, ArrayList<Item>> groupPoints = new HashMap<String, ArrayList<Item>>();
                    groupPoints = measureLoader.groupBySet(item.getGain(),group);
                    for (String key : groupPoints.keySet()) {
                        ArrayList<Item> points = groupPoints.get(key);
                        if (pointGroups.containsKey(key)) {
                            ArrayList<Item> existing = pointGroups.get(key);
                            for (int i = 0; i < points.size(); i++) {
                                existing.add(points.get(i));
                            }
                            pointGroups.put(key, existing);
                        } else {
                            pointGroups.put(key, points);
                        }
                    }
                }
            }
        }
        return pointGroups;
    }

    /**
     * Returns the label of the first group user whose gain equals point, or "" when none does.
     */
    public String getNameByCode(int point) {
        ArrayList<Reading> groups = getGroupUsers();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getGain() == point) {
                return groups.get(i).getLabel();
            }
        }
        return "";
    }

    /**
     * ANDs every non-empty filter in a fixed order: date, point, value, course, user_seq list,
     * result and del_flg. A single filter is returned unwrapped, and "" is returned when none
     * applies.
     */
    public String buildFullCondition(Project condition) {
        ArrayList<String> conditions = new ArrayList<String>();
        String dateCondition = buildDateCondition(condition);
        if (!dateCondition.equals("")) {
            conditions.add(dateCondition);
        }
        String pointCondition = buildPointCondition(condition);
        if (!pointCondition.equals("")) {
            conditions.add(pointCondition);
        }
        String valueCondition = buildValueCondition(condition);
        if (!valueCondition.equals("")) {
            conditions.add(valueCondition);
        }
        String courseCondition = buildCourseCondition(condition);
        if (!courseCondition.equals("")) {
            conditions.add(courseCondition);
        }
        String userSeqCondition = buildUserSeqCondition(condition);
        if (!userSeqCondition.equals("")) {
            conditions.add(userSeqCondition);
        }
        String resultCondition = buildResultCondition(condition);
        if (!resultCondition.equals("")) {
            conditions.add(resultCondition);
        }
        String delFlgCondition = buildDelFlagCondition(condition);
        if (!delFlgCondition.equals("")) {
            conditions.add(delFlgCondition);
        }
        String fullCondition = "";
        if (conditions.size() == 1) {
            fullCondition = conditions.get(0);
        } else if (conditions.size() > 1) {
            fullCondition = SqlFilters.joinAnd(conditions);
        }
        return fullCondition;
    }

    // keeps one record per code, replacing an earlier one when the newer record compares as 1
    public ArrayList<Result> getLatestUniqueRecords(ArrayList<Result> records) {
        ArrayList<Result> unique = new ArrayList<Result>();
        for (Result item: records) {
            boolean duplicate = false;
            for (int i = 0; i < unique.size(); i++) {
                // A record with a null code never matches, so each such record is kept. An equal
                // compareTo keeps the record already stored.
                if (item.getCode()!=null && item.getCode().equals(unique.get(i).getCode())) {
                    duplicate = true;
                    int compare = item.getStartedAt().compareTo(unique.get(i).getStartedAt());
                    if (compare == 0) {
                    } else if (compare == 1) {
                        unique.set(i, item);
                    }
                }
            }
            if (!duplicate) {
                unique.add(item);
            }
        }
        // The kept records stay in the order their codes were first seen until sortMeasurements
        // reorders them.
        MeasurementController controller = new MeasurementController(context,null);
        return controller.sortMeasurements(unique);
    }
}
