/*
 * Runs the logged-in user's group requests through GroupRemote and reports each outcome to a
 * callback that may be null. Each public request first loads the user record from
 * AccountController and passes it to the remote call. On a failed remote call, ApiTask.getMessage
 * turns the server message into display text, with the WD_ERR_18 string as fallback. After
 * unsubscribing and after subscription registration, the group members are reloaded with
 * GroupMemberService and syncUserData deletes local measure points, measure data and group
 * relations of users outside the group. getInviteList also records a group name, or an empty one,
 * in the user's memo through storeLogin.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Sample;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.account.GroupMemberService;
import jp.co.velrilor.biochemifa.lumitester.account.GroupRelationStore;
import jp.co.velrilor.biochemifa.lumitester.account.GroupRemote;
import jp.co.velrilor.biochemifa.lumitester.account.MeasureDataSync;
import jp.co.velrilor.biochemifa.lumitester.account.MeasurePointSync;

public class UserController {
    private Context context;
    /**
     * Source of the current user record; each request loads the record again instead of keeping a
     * copy here.
     */
    private AccountController session;
    private GroupRemote groupRemote;

    public UserController(Context context) {
        this.context = context;
        this.session = new AccountController(this.context);
        this.groupRemote = new GroupRemote(this.context);
    }

    /**
     * Used by unsubscribeGroup. Like the other callbacks that take only success and message, it
     * gets an empty message on success and display text on failure.
     */
    public interface SendCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Used by registGroupWithFlag.
     */
    public interface ResetCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Used by inviteGroup.
     */
    public interface ActionCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Used by inviteGroupWithCode.
     */
    public interface RegisterCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Used by registGroup.
     */
    public interface UpdateCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Used by registGroupWithSubscription.
     */
    public interface DeleteCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Used by getInviteList. loginCode is -1 on failure and 0 to 3 on success, as set there.
     * invites is the server list on success and null on failure.
     */
    public interface LoadCallback {
        void onLoaded(boolean success, String message, int loginCode, ArrayList<Sample> invites);
    }

    /**
     * Used by joinGroup.
     */
    public interface SaveCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Calls unsubscribeGroup with the given id. On success it reloads the group users and runs syncUserData, and it reports true only if both of those succeed.
     */
    public void unsubscribeGroup(int id, final SendCallback callback) {
        // The record is loaded once and captured, so the error lookup after the remote reply uses
        // the same user as the request did.
        final ResultRecord user = this.session.loadUser();
        this.groupRemote.unsubscribeGroup(user, id, new GroupRemote.UnsubscribeCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    // syncUserData runs only after loadGroupUsers reports success, and it reads
                    // the members itself through getGroupUsers for the login sequence.
                    new GroupMemberService(UserController.this.context).loadGroupUsers(new GroupMemberService.GroupUsersCallback() {
                        @Override
                        public void onResult(boolean success, String message, ArrayList<Reading> users) {
                            // There are three outcomes: a successful load and sync give true with
                            // an empty message, while a failed load or a false from syncUserData
                            // falls through to the WD_ERR_18 failure. With a null callback, every
                            // branch simply returns.
                            if (success) {
                                if (UserController.this.syncUserData()) {
                                    if (callback != null) {
                                        callback.onResult(true, "");
                                        return;
                                    }
                                    return;
                                } else if (callback == null) {
                                    return;
                                }
                            } else if (callback == null) {
                                return;
                            }
                            callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                        }
                    });
                } else {
                    // ApiTask.getMessage maps the server message to display text. An empty result
                    // means no mapping was found, and the generic WD_ERR_18 string is sent
                    // instead.
                    String errMsg = new ApiTask(UserController.this.context, "ChangePassword", user).getMessage(message);
                    if (errMsg.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    } else if (callback != null) {
                        callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });
    }

    /**
     * Calls inviteGroup with the invite target and code. Success gives (true, ""), and failure maps the message the same way as the other calls.
     */
    public void inviteGroup(String inviteTarget, String inviteCode, final ActionCallback callback) {
        final ResultRecord user = this.session.loadUser();
        // On success the server message is dropped and an empty string is reported; only failures
        // carry text.
        this.groupRemote.inviteGroup(user, inviteTarget, inviteCode, new GroupRemote.InviteCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    if (callback != null) {
                        callback.onResult(success, "");
                    }
                } else {
                    String errMsg = new ApiTask(UserController.this.context, "ChangePassword", user).getMessage(message);
                    if (errMsg.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    } else if (callback != null) {
                        callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });
    }

    /**
     * Calls registGroupWithFlag with the flag fixed to false.
     */
    public void registGroupWithFlag(String code, final ResetCallback callback) {
        final ResultRecord user = this.session.loadUser();
        // The remote call always gets false here; registGroup is the entry point that passes a
        // flag chosen by the caller.
        this.groupRemote.registGroupWithFlag(user, code, false, new GroupRemote.RegistGroupFlagCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                } else {
                    String errMsg = new ApiTask(UserController.this.context, "ChangePassword", user).getMessage(message);
                    if (errMsg.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    } else if (callback != null) {
                        callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });
    }

    /**
     * Calls inviteGroupWithCode with the invite code.
     */
    public void inviteGroupWithCode(String inviteCode, final RegisterCallback callback) {
        final ResultRecord user = this.session.loadUser();
        this.groupRemote.inviteGroupWithCode(user, inviteCode, new GroupRemote.InviteByCodeCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    if (callback != null) {
                        callback.onResult(success, "");
                    }
                } else {
                    String errMsg = new ApiTask(UserController.this.context, "ChangePassword", user).getMessage(message);
                    if (errMsg.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    } else if (callback != null) {
                        callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });
    }

    /**
     * Calls registGroup with the caller's flag.
     */
    public void registGroup(String code, boolean flag, final UpdateCallback callback) {
        final ResultRecord user = this.session.loadUser();
        // The flag goes to the remote call unchanged. Unlike registGroupWithSubscription, a
        // success here does not trigger the local data sync.
        this.groupRemote.registGroup(user, code, flag, new GroupRemote.RegistGroupCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                } else {
                    String errMsg = new ApiTask(UserController.this.context, "ChangePassword", user).getMessage(message);
                    if (errMsg.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    } else if (callback != null) {
                        callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });
    }

    /**
     * This calls registGroupWithSubscription. On success it follows the same reload-then-sync path
     * as unsubscribeGroup, so the callback gets true only after the local data check passes.
     */
    public void registGroupWithSubscription(String code, boolean autoFw, final DeleteCallback callback) {
        final ResultRecord user = this.session.loadUser();
        // autoFw goes to the remote call unchanged.
        this.groupRemote.registGroupWithSubscription(user, code, autoFw, new GroupRemote.RegistGroupSubscriptionCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    new GroupMemberService(UserController.this.context).loadGroupUsers(new GroupMemberService.GroupUsersCallback() {
                        @Override
                        public void onResult(boolean success, String message, ArrayList<Reading> users) {
                            // Only a failed remote call gets a mapped server message. Failures in
                            // the reload or sync after a successful registration report WD_ERR_18.
                            if (success) {
                                if (UserController.this.syncUserData()) {
                                    if (callback != null) {
                                        callback.onResult(true, "");
                                        return;
                                    }
                                    return;
                                } else if (callback == null) {
                                    return;
                                }
                            } else if (callback == null) {
                                return;
                            }
                            callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                        }
                    });
                } else {
                    String errMsg = new ApiTask(UserController.this.context, "ChangePassword", user).getMessage(message);
                    if (errMsg.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    } else if (callback != null) {
                        callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });
    }

    public void getInviteList(final LoadCallback callback) {
        final ResultRecord user = this.session.loadUser();
        this.groupRemote.getInviteList(user, new GroupRemote.InviteListCallback() {
            @Override
            public void onResult(boolean result, String message, ArrayList<Sample> users) {
                // loginCode stays -1 and loginUser stays empty unless the request succeeds.
                int loginCode = -1;
                String loginUser = "";
                if (result) {
                    int loginUserSeq = AppPrefs.getInstance().getLoginUserSeq(UserController.this.context);
                    // Only the first invite is inspected. It gives 1 when its getCount() equals
                    // the login sequence (group name kept), 2 when its group id is non-empty (name
                    // cleared), and 0 otherwise (name kept); an empty list gives 3. Example: login
                    // sequence 7 and a first entry with count 7 give 1, whatever its group id.
                    if (users.size() > 0) {
                        loginUser = users.get(0).getGroupName();
                        if (users.get(0).getCount() == loginUserSeq) {
                            loginCode = 1;
                        } else if (!users.get(0).getGroupId().equals("")) {
                            loginUser = "";
                            loginCode = 2;
                        } else {
                            loginCode = 0;
                        }
                    } else {
                        loginCode = 3;
                    }
                    // The memo is written on every successful reply, as an empty string for codes
                    // 2 and 3. Whether storeLogin succeeds does not change what the callback
                    // receives.
                    UserController.this.storeLogin(loginUser);
                    if (callback != null) {
                        callback.onLoaded(true, "", loginCode, users);
                    }
                } else if (callback != null) {
                    // On failure the raw server message is passed through, without the ApiTask
                    // mapping the other requests use.
                    callback.onLoaded(false, message, -1, null);
                }
            }
        });
    }

    /**
     * Loads a fresh user record, sets its memo to userCode and saves it. Returns false when no
     * user is stored or the save fails.
     */
    private boolean storeLogin(String userCode) {
        ResultRecord userAccount = this.session.loadUser();
        if (userAccount != null) {
            userAccount.setMemo(userCode);
            if (this.session.saveUser(userAccount)) {
                return true;
            }
        }
        return false;
    }

    public void joinGroup(Sample user, boolean autoFw, final SaveCallback callback) {
        // The chosen group entry and autoFw go to the remote call together with the current user
        // record.
        final ResultRecord userObj = this.session.loadUser();
        this.groupRemote.joinGroup(userObj, user, autoFw, new GroupRemote.GroupJoinCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    if (callback != null) {
                        callback.onResult(success, "");
                    }
                } else {
                    String errMsg = new ApiTask(UserController.this.context, "ChangePassword", userObj).getMessage(message);
                    if (errMsg.length() > 0) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    } else if (callback != null) {
                        callback.onResult(false, UserController.this.context.getResources().getString(R.string.WD_ERR_18));
                    }
                }
            }
        });
    }

    /**
     * Builds one AND condition from "user_seq is not null" and one inequality per group user. Each
     * step must pass in order: measure points, then measure data, then group relations. Any false
     * stops the check early.
     */
    public boolean syncUserData() {
        AppPrefs appPreference = AppPrefs.getInstance();
        // Example: login sequence 7 and group users whose getGain() values are 7 and 12 give
        // "user_seq not null AND user_seq != 7 AND user_seq != 12". Rows of user 3 are then
        // removed, while those of users 7 and 12 stay.
        int userSeq = appPreference.getLoginUserSeq(this.context);
        ArrayList<Reading> groupUsers = new GroupMemberService(this.context).getGroupUsers(userSeq);
        ArrayList<String> conditionList = new ArrayList<>();
        conditionList.add(SqlFilters.notNullClause("user_seq"));
        // The rows of every user outside the group are deleted; with no group users, those of
        // everyone but the current user.
        if (groupUsers.size() > 0) {
            Iterator it = groupUsers.iterator();
            while (it.hasNext()) {
                conditionList.add(SqlFilters.notEqualInt("user_seq", ((Reading) it.next()).getGain()));
            }
        } else {
            conditionList.add(SqlFilters.notEqualInt("user_seq", userSeq));
        }
        // The list always holds the not-null clause plus at least one inequality, so the joinAnd
        // branch is taken and condition is never null here.
        String condition = null;
        if (conditionList.size() > 0) {
            condition = conditionList.size() == 1 ? conditionList.get(0) : SqlFilters.joinAnd(conditionList);
        }
        // Measure points go first, then measure data, then group relations. A false return stops
        // the sequence there, and the later deletions are not attempted.
        if (!new MeasurePointSync(this.context).deleteWhere(condition)) {
            return false;
        }
        if (!new MeasureDataSync(this.context).deleteWhere(condition)) {
            return false;
        }
        if (!syncUsers(groupUsers, userSeq)) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the login user's group relation rows whose group_user_seq is not null and matches
     * none of the group users' getGain() values. With no group users, it deletes every such row
     * whose group_user_seq differs from the login sequence. Example: login 7 with group users 7
     * and 12 removes a row (7, 5) and keeps (7, 12).
     */
    private boolean syncUsers(ArrayList<Reading> groupUsers, int userSeq) {
        ArrayList<String> conditionList = new ArrayList<>();
        conditionList.add(SqlFilters.equalInt("user_seq", userSeq));
        conditionList.add(SqlFilters.notNullClause("group_user_seq"));
        if (groupUsers.size() > 0) {
            Iterator it = groupUsers.iterator();
            while (it.hasNext()) {
                conditionList.add(SqlFilters.notEqualInt("group_user_seq", ((Reading) it.next()).getGain()));
            }
        } else {
            conditionList.add(SqlFilters.notEqualInt("group_user_seq", userSeq));
        }
        // As in syncUserData, at least three clauses are always present, so the joined form is the
        // one used and the condition is never null.
        String condition = conditionList.size() > 0 ? conditionList.size() == 1 ? conditionList.get(0) : SqlFilters.joinAnd(conditionList) : null;
        if (!new GroupRelationStore(this.context).deleteWhere(condition)) {
            return false;
        }
        return true;
    }
}
