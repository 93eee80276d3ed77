/*
 * Keeps local test courses and their steps in step with the server. fetchCourses downloads
 * "TestCourseList" for a course sequence since a date. It resolves each step's item by server_id,
 * dropping steps whose item is not stored. It copies the level from the matching local course and
 * then inserts or updates each course by course_seq. uploadCourses selects courses changed after a
 * date and sends them in batches of up to 100 through "ExecTestCourse". It writes the returned
 * server ids back through setNumber and chains batches using the shared pendingCourses and
 * uploadCallback. loadCourses and queryCourses read stored courses and attach measurers and items,
 * and saveCourses stamps local edits and records the latest date for "m_test_course".
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.database.MeasurePointDao;
import jp.co.velrilor.biochemifa.lumitester.database.CourseDao;
import jp.co.velrilor.biochemifa.lumitester.model.Event;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.ProcedureStep;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class TestCourseSync {
    private CourseDao testCourseDao;
    private MeasurePointDao itemDao;
    /**
     * Courses still to upload; filled by uploadCourses and shrunk after each acknowledged batch.
     */
    private ArrayList<Procedure> pendingCourses;
    /**
     * Set by uploadCourses and read when each batch ends, so a later upload on the same instance
     * replaces the earlier listener.
     */
    private TestCourseUploadListener uploadCallback;
    private Context context;
    /**
     * Used only to read the current user; its login callback does nothing.
     */
    private AccountManager sessionHelper;
    private GroupRelationStore updater;
    /**
     * Looks up stored items for steps; queryPoints takes a sort order and a restriction.
     */
    private MeasurePointSync itemLoader;

    public interface TestCourseFetchListener {
        void onFetched(boolean success, String reason, String updateDate);
    }

    public interface TestCourseUploadListener {
        void onUploaded(boolean success, String reason);
    }

    public TestCourseSync(Context context) {
        this.context = context;
        this.sessionHelper = new AccountManager(this.context, new AccountManager.LoginCallback() {
            @Override
            public void onLogin(boolean success, String reason, String errorDetail) {
            }
        });
        this.updater = new GroupRelationStore(this.context);
        this.itemDao = new MeasurePointDao(this.context);
        this.itemLoader = new MeasurePointSync(this.context);
        this.testCourseDao = new CourseDao(this.context);
        this.pendingCourses = new ArrayList();
    }

    private int indexOfItem(ArrayList<Item> items, Item target) {
        int index = 0;
        // Items are compared by getIndex, not by identity; for items with indexes 4, 9 and 2, a
        // target with index 9 returns 1 and a target with index 5 returns -1.
        while (index < items.size() && target.getIndex() != ((Item) items.get(index)).getIndex()) {
            index++;
        }
        if (index < items.size()) {
            return index;
        }
        return -1;
    }

    // Loads courses, links their measurers and drops steps whose item is not found.
    private ArrayList<Procedure> queryCourses(String sortOrder, String restriction) {
        ArrayList<Procedure> points = new ArrayList();
        // The current user's measurers are loaded on every call, including each per-course call
        // made from syncCourse and resolveCourseRefs.
        MeasurerController userController = new MeasurerController(this.context, this.sessionHelper.getCurrentUser());
        ArrayList<Reminder> measurers = userController.loadUserList();
        ArrayList<Procedure> courses = this.testCourseDao.loadCourses(restriction, sortOrder);
        for (Procedure course : courses) {
            boolean foundMeasurer = false;
            for (Reminder measurer : measurers) {
                // Mode 0 matches the course count against the measurer's getCount; any other mode
                // matches it against the measurer's getOrder.
                if (course.getMode() == 0) {
                    if (measurer.getCount() == course.getCount()) {
                        foundMeasurer = true;
                        course.setCondition(measurer);
                        break;
                    }
                } else if (measurer.getOrder() == course.getCount()) {
                    foundMeasurer = true;
                    course.setCondition(measurer);
                    break;
                }
            }
            // A mode-0 course whose measurer is not found has its count set to 0; other modes keep
            // their count.
            if (!foundMeasurer && course.getMode() == 0) {
                course.setCount(0);
            }
            ArrayList<ProcedureStep> resolvedSteps = new ArrayList();
            // Unresolved steps are removed from a clone, so the index loop over the original steps
            // is not shifted by the removals.
            ArrayList<ProcedureStep> originalSteps = (ArrayList) course.getSteps().clone();
            for (int j = 0; j < course.getSteps().size(); j++) {
                String restrictionForStep = SqlFilters.equalInt("server_id", ((ProcedureStep) course.getSteps().get(j)).getVolume());
                // Each step's getVolume is the server_id of its item; only the first matching item
                // is attached.
                ArrayList<Item> foundItems = this.itemLoader.queryPoints(null, restrictionForStep);
                if (foundItems.size() > 0) {
                    ((ProcedureStep) course.getSteps().get(j)).setItem((Item) foundItems.get(0));
                } else {
                    originalSteps.remove(course.getSteps().get(j));
                }
            }
            // The course keeps only the steps whose item was found, in their original order.
            course.setSteps(originalSteps);
        }
        return courses;
    }

    private void onCoursesUploaded(ArrayList<Procedure> courses, ArrayList<Integer> serverIds, ResultRecord user) {
        int i = 0;
        while (i < courses.size()) {
            Procedure course = (Procedure) courses.get(i);
            // Server ids are matched to the batch by position and stored through setNumber, the
            // value later matched against course_seq when fetching.
            course.setNumber(((Integer) serverIds.get(i)).intValue());
            this.testCourseDao.update(course);
            i++;
        }
        for (int index = 0; index < courses.size(); index++) {
            // The batch objects came from pendingCourses, so removing them drops exactly the
            // acknowledged batch.
            this.pendingCourses.remove(courses.get(index));
        }
        if (this.pendingCourses.size() > 0) {
            // Batches continue until nothing is pending; only the last one reports success.
            sendPendingCourses(user);
        } else if (this.uploadCallback != null) {
            this.uploadCallback.onUploaded(true, "");
        }
    }

    // Sends the pending courses in batches of at most 100.
    private void sendPendingCourses(ResultRecord user) {
        if (this.pendingCourses.size() > 0) {
            ArrayList<Procedure> batch = new ArrayList();
            Iterator it = this.pendingCourses.iterator();
            while (it.hasNext()) {
                batch.add((Procedure) it.next());
                // Courses are taken from the front of the pending list; 250 pending courses go out
                // as 100, 100 and 50.
                if (batch.size() >= 100) {
                    break;
                }
            }
            ApiTask api = new ApiTask(this.context, "ExecTestCourse", user);
            final ResultRecord resultRecord = user;
            final ArrayList<Procedure> arrayList = batch;
            api.setListener(new ApiTask.ApiListener() {
                @Override
                public void onResponse(String status, String count, String message, Object[] data) {
                    // Any status other than "1" ends the chain and passes the server message to
                    // the listener; unsent courses stay pending.
                    if (status.equals("1")) {
                        TestCourseSync.this.onCoursesUploaded(arrayList, (ArrayList) data[0], resultRecord);
                    } else if (uploadCallback != null) {
                        uploadCallback.onUploaded(false, message);
                    }
                }

                @Override
                public void onFailure() {
                    if (uploadCallback != null) {
                        uploadCallback.onUploaded(false, "");
                    }
                }
            });
            api.execute(new Object[]{arrayList});
        } else if (this.uploadCallback != null) {
            this.uploadCallback.onUploaded(true, "");
        }
    }

    private boolean syncByCourseSeq(ArrayList<Procedure> courses, int courseSeq) {
        for (Procedure course : courses) {
            // Each course is matched by course_seq from getNumber; per-course results are ignored,
            // so this always returns true.
            syncCourse(course, SqlFilters.equalInt("course_seq", course.getNumber()));
        }
        return true;
    }

    // Inserts the course if no record matches, otherwise updates it when the course or its steps differ.
    private boolean syncCourse(Procedure fetched, String restriction) {
        // The existing course is loaded through queryCourses, so its steps are already filtered to
        // stored items, just as resolveItems filters the fetched steps.
        ArrayList<Procedure> existing = queryCourses(null, restriction);
        if (existing.size() <= 0) {
            this.testCourseDao.insert(fetched);
            return true;
        }
        // Nine course fields are compared; any difference marks the course as changed.
        boolean hasChanges = fetched.getNumber() != ((Procedure) existing.get(0)).getNumber() || fetched.getVersion() != ((Procedure) existing.get(0)).getVersion() || fetched.getFlag() != ((Procedure) existing.get(0)).getFlag() || fetched.getCount() != ((Procedure) existing.get(0)).getCount() || !fetched.getTitle().equals(((Procedure) existing.get(0)).getTitle()) || !fetched.getNote().equals(((Procedure) existing.get(0)).getNote()) || fetched.getLevel() != ((Procedure) existing.get(0)).getLevel() || fetched.getTimeLimit() != ((Procedure) existing.get(0)).getTimeLimit() || fetched.getMode() != ((Procedure) existing.get(0)).getMode();
        // Steps are compared position by position on volume and duration, and a different step
        // count alone counts as a change; stored steps [A, B, C] against fetched [A, B] forces an
        // update.
        if (fetched.getSteps().size() == ((Procedure) existing.get(0)).getSteps().size()) {
            for (int j = 0; j < fetched.getSteps().size(); j++) {
                if (((ProcedureStep) fetched.getSteps().get(j)).getVolume() != ((ProcedureStep) ((Procedure) existing.get(0)).getSteps().get(j)).getVolume() || ((ProcedureStep) fetched.getSteps().get(j)).getDuration() != ((ProcedureStep) ((Procedure) existing.get(0)).getSteps().get(j)).getDuration()) {
                    hasChanges = true;
                }
            }
        } else {
            hasChanges = true;
        }
        if (hasChanges) {
            // The update is issued only when something differs, so an unchanged course returns
            // false.
            this.testCourseDao.update(fetched);
            return true;
        }
        return false;
    }

    private String latestCourseDate(ArrayList<Procedure> courses) {
        Date latest = null;
        for (Procedure course : courses) {
            if (latest == null) {
                latest = course.getStartedAt();
            }
            // The first started date seeds the maximum and a later one replaces it only when
            // compareTo returns 1, giving the latest started date among the courses.
            if (course.getStartedAt().compareTo(latest) == 1) {
                latest = course.getStartedAt();
            }
        }
        return DateUtils.formatDate(latest);
    }

    private ArrayList<Procedure> resolveItems(ArrayList<Procedure> courses) {
        for (Procedure course : courses) {
            ArrayList<ProcedureStep> resolvedSteps = new ArrayList();
            // Removals go to a clone because removing from the list the for-each loop is walking
            // would throw ConcurrentModificationException.
            ArrayList<ProcedureStep> remainingSteps = (ArrayList) course.getSteps().clone();
            for (ProcedureStep step : course.getSteps()) {
                ArrayList<String> conditions = new ArrayList();
                conditions.add(SqlFilters.equalInt("server_id", step.getVolume()));
                String restriction = SqlFilters.joinAnd(conditions);
                ArrayList<Item> foundItems = this.itemLoader.queryPoints(null, restriction);
                if (foundItems.size() > 0) {
                    // The courses are changed in place; the returned list is the same one that was
                    // passed in.
                    step.setItem((Item) foundItems.get(0));
                } else {
                    remainingSteps.remove(step);
                }
            }
            course.setSteps(remainingSteps);
        }
        return courses;
    }

    private ArrayList<Procedure> resolveCourseRefs(ArrayList<Procedure> courses) {
        for (Procedure course : courses) {
            ArrayList<String> conditions = new ArrayList();
            // Each fetched course is looked up locally by its course_seq taken from getNumber.
            conditions.add(SqlFilters.equalInt("course_seq", course.getNumber()));
            String restriction = SqlFilters.joinAnd(conditions);
            ArrayList<Procedure> linkedCourses = queryCourses(null, restriction);
            if (linkedCourses.size() != 0) {
                // Copying the stored level means syncCourse's level comparison does not alone mark
                // the course as changed; with no local match the fetched level stays as sent.
                course.setLevel(((Procedure) linkedCourses.get(0)).getLevel());
            }
        }
        return courses;
    }

    public ArrayList<Procedure> loadCourses() {
        ResultRecord user = this.sessionHelper.getCurrentUser();
        ArrayList<Reminder> measurers = new MeasurerController(this.context, user).loadUserList();
        // Only courses whose user_seq equals the current user's sequence are loaded, with no sort
        // order.
        String restriction = SqlFilters.equalInt("user_seq", user.getSequence());
        ArrayList<Procedure> courses = this.testCourseDao.loadCourses(restriction, null);
        ArrayList<Item> resolvedItems = new ArrayList();
        for (Procedure course : courses) {
            boolean foundMeasurer = false;
            for (Reminder measurer : measurers) {
                if (course.getMode() == 0) {
                    if (measurer.getCount() == course.getCount()) {
                        foundMeasurer = true;
                        course.setCondition(measurer);
                        break;
                    }
                } else if (measurer.getOrder() == course.getCount()) {
                    foundMeasurer = true;
                    course.setCondition(measurer);
                    break;
                }
            }
            if (!foundMeasurer && course.getMode() == 0) {
                course.setCount(0);
            }
            // Steps whose item is not stored are dropped, with the same clone-and-remove approach
            // as queryCourses.
            ArrayList<ProcedureStep> resolvedSteps = new ArrayList();
            ArrayList<ProcedureStep> remainingSteps = (ArrayList) course.getSteps().clone();
            for (int j = 0; j < course.getSteps().size(); j++) {
                String restrictionForStep = SqlFilters.equalInt("server_id", ((ProcedureStep) course.getSteps().get(j)).getVolume());
                ArrayList<Item> foundItems = this.itemLoader.queryPoints(null, restrictionForStep);
                if (foundItems.size() > 0) {
                    // Items are collected once each, by getIndex, across all courses; steps are
                    // not given an item in this loop.
                    if (indexOfItem(resolvedItems, (Item) foundItems.get(0)) == -1) {
                        resolvedItems.add((Item) foundItems.get(0));
                    }
                } else {
                    remainingSteps.remove(course.getSteps().get(j));
                }
            }
            course.setSteps(remainingSteps);
        }
        // Share one item instance among all steps that refer to the same server id.
        for (Item item : resolvedItems) {
            for (Procedure course : courses) {
                for (int j = 0; j < course.getSteps().size(); j++) {
                    // A step receives the item whose getSequence equals the step's volume, so two
                    // courses that both refer to server id 7 hold one shared Item.
                    if (((ProcedureStep) course.getSteps().get(j)).getVolume() == item.getSequence()) {
                        ((ProcedureStep) course.getSteps().get(j)).setItem(item);
                    }
                }
            }
        }
        return courses;
    }

    public void fetchCourses(Event event, ResultRecord user, final int courseSeq, final TestCourseFetchListener callback) {
        AppUtils.logDebug("[LOG]");
        // Without an event, a null since-date is sent.
        String updateDate = event != null ? event.getOwner() : null;
        final ResultRecord resultRecord = user;
        ApiTask api = new ApiTask(this.context, "TestCourseList", resultRecord);
        api.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String result, String total, String message, Object[] data) {
                if (result.equals("1")) {
                    ArrayList<Procedure> courses = (ArrayList) data[0];
                    String lastUpdateDate = "";
                    if (courses.size() > 0) {
                        // Items are resolved first and levels copied next, so syncCourse compares
                        // fully prepared courses against the stored ones.
                        ArrayList<Procedure> resolved = resolveItems(courses);
                        resolved = resolveCourseRefs(resolved);
                        // syncByCourseSeq always returns true, so this failure branch is reached
                        // only if that method changes.
                        if (!TestCourseSync.this.syncByCourseSeq(resolved, courseSeq)) {
                            if (callback != null) {
                                callback.onFetched(false, message, "");
                            }
                            return;
                        }
                        // lastUpdateDate stays empty when the server returned no courses.
                        lastUpdateDate = TestCourseSync.this.latestCourseDate(resolved);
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
        // The request carries the course sequence first and the since-date second.
        api.execute(new Object[]{Integer.valueOf(courseSeq), updateDate});
    }

    public void uploadCourses(Event event, ResultRecord user, int courseSeq, TestCourseUploadListener callback) {
        AppUtils.logDebug("[LOG]");
        String lastUpdate = "";
        this.uploadCallback = callback;
        // The event must not be null; only when it has an owner date are courses filtered by
        // user_seq equal to courseSeq and upd_date later than that date in milliseconds.
        if (event.getOwner() != null) {
            ArrayList<String> conditions = new ArrayList();
            conditions.add(SqlFilters.equalInt("user_seq", courseSeq));
            conditions.add(SqlFilters.greaterThanLong("upd_date", DateUtils.toMillis(DateUtils.parseDate(event.getOwner()))));
            lastUpdate = SqlFilters.joinAnd(conditions);
        }
        // orderByUpdDate returns an ordering clause on upd_date, which is used here as the sort
        // order.
        this.pendingCourses = queryCourses(orderByUpdDate(), lastUpdate);
        // queryCourses attaches measurers and drops unresolved steps before the courses are sent.
        sendPendingCourses(user);
    }

    public boolean saveCourses(ArrayList<Procedure> courses) {
        // Stamping starts from the current time, so the first course's date is strictly later than
        // the moment the call began.
        Date previousDate = DateUtils.now();
        int savedCount = 0;
        for (Procedure course : courses) {
            Date currentDate;
            // Wait until the clock passes the previous date so each record gets a distinct date.
            do {
                currentDate = DateUtils.now();
            } while (currentDate.compareTo(previousDate) != 1);
            course.setStartedAt(currentDate);
            previousDate = course.getStartedAt();
            // Local rows are matched against _id through getLevel, the value that
            // resolveCourseRefs copies from stored courses.
            if (syncCourse(course, SqlFilters.equalInt("_id", course.getLevel()))) {
                savedCount++;
            }
        }
        if (savedCount > 0) {
            ResultRecord user = this.sessionHelper.getCurrentUser();
            // The last stamped date is recorded for m_test_course with the current user's sequence
            // in both id slots, and that call's result becomes the return value.
            return this.updater.saveGroupUser(user.getSequence(), user.getSequence(), "m_test_course", DateUtils.formatDate(previousDate), null);
        }
        // An empty list or one with no changes records nothing and returns true.
        return true;
    }

    /**
     * Returns an ordering clause on upd_date, in the direction given by true.
     */
    public String orderByUpdDate() {
        return DateQuery.orderBy("upd_date", true);
    }
}
