/*
 * Sends group operations to the server through ApiTask: leaving, inviting, creating, listing
 * invitations and joining. Each method names an API command, sets a listener and executes the task
 * with positional arguments. A response code of "1" counts as success; any other code passes the
 * server message to the callback, and onFailure reports false with an empty message. Only the
 * three group-creation methods touch local storage, rewriting the user row through UserDao after a
 * success. Every callback may be null.
 */
package jp.co.velrilor.biochemifa.lumitester.account;

import android.content.Context;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.database.UserDao;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Sample;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * グループ関連の通信処理
 */
public class GroupRemote {
    private Context context;
    /**
     * Used only by the group-creation methods to store the user's row after the server accepts the
     * call.
     */
    private UserDao userDao;

    public GroupRemote(Context context) {
        this.context = context;
        this.userDao = new UserDao(this.context);
    }

    public interface UnsubscribeCallback {
        void onResult(boolean success, String message);
    }

    public void unsubscribeGroup(final ResultRecord user, int targetSeq, final UnsubscribeCallback callback) {
        // The task receives the application context, not the caller's context.
        ApiTask task = new ApiTask(this.context.getApplicationContext(), "UnsubscribeGroup", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String responseCode, String data, String message, Object[] objects) {
                if (responseCode.equals("1")) {
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, message);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }
            }
        });
        // The target sequence is the only argument sent.
        task.execute(new Object[]{targetSeq});
    }

    public interface InviteCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Sends the target and then the code, in that order, as the two arguments.
     */
    public void inviteGroup(final ResultRecord user, String inviteTarget, String inviteCode, final InviteCallback callback) {
        ApiTask task = new ApiTask(this.context, "InviteGroup", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String responseCode, String data, String message, Object[] objects) {
                if (responseCode.equals("1")) {
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                } else if (callback != null) {
                    callback.onResult(false, message);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }
            }
        });
        task.execute(new Object[]{inviteTarget, inviteCode});
    }

    public interface InviteByCodeCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Uses the same "InviteGroup" command as inviteGroup, with an empty string in the target slot
     * so that only the code is sent.
     */
    public void inviteGroupWithCode(final ResultRecord user, String inviteCode, final InviteByCodeCallback callback) {
        ApiTask task = new ApiTask(this.context, "InviteGroup", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String responseCode, String data, String message, Object[] objects) {
                if (responseCode.equals("1")) {
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                } else if (callback != null) {
                    callback.onResult(false, message);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }
            }
        });
        task.execute(new Object[]{"", inviteCode});
    }

    public interface RegistGroupCallback {
        void onResult(boolean success, String message);
    }

    /**
     * On success the user's memo becomes the group name, and the row is rewritten with
     * updateUser(user, false), which keeps upd_date as stored. If that local write returns false,
     * the callback gets false with the server's message even though the server accepted the call.
     */
    public void registGroup(final ResultRecord user, final String groupName, boolean flag, final RegistGroupCallback callback) {
        ApiTask task = new ApiTask(this.context, "RegistGroup", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String responseCode, String data, String message, Object[] objects) {
                if (responseCode.equals("1")) {
                    user.setMemo(groupName);
                    if (userDao.updateUser(user, false)) {
                        if (callback != null) {
                            callback.onResult(true, "");
                        }

                        return;
                    }
                }

                if (callback != null) {
                    callback.onResult(false, message);
                }

            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }

            }
        });
        // The third argument here is Integer 0. registGroupWithFlag sends boolToInt(false) in this
        // slot and registGroupWithSubscription sends boolToInt(true).
        task.execute(new Object[]{groupName, AppUtils.boolToInt(flag), Integer.valueOf(0)});
    }

    public interface RegistGroupFlagCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Follows the same flow as registGroup; only the way the third argument is built differs.
     */
    public void registGroupWithFlag(final ResultRecord user, final String groupName, boolean flag, final RegistGroupFlagCallback callback) {
        ApiTask task = new ApiTask(this.context, "RegistGroup", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String responseCode, String data, String message, Object[] objects) {
                if (responseCode.equals("1")) {
                    user.setMemo(groupName);
                    if (userDao.updateUser(user, false)) {
                        if (callback != null) {
                            callback.onResult(true, "");
                        }

                        return;
                    }
                }

                if (callback != null) {
                    callback.onResult(false, message);
                }

            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }

            }
        });
        task.execute(new Object[]{groupName, AppUtils.boolToInt(flag), AppUtils.boolToInt(false)});
    }

    public interface RegistGroupSubscriptionCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Unlike the other two creation calls, this one sets the memo to an empty string on success
     * instead of storing the group name.
     */
    public void registGroupWithSubscription(final ResultRecord user, String groupName, boolean flag, final RegistGroupSubscriptionCallback callback) {
        ApiTask task = new ApiTask(this.context, "RegistGroup", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String responseCode, String data, String message, Object[] objects) {
                if (responseCode.equals("1")) {
                    user.setMemo("");
                    if (userDao.updateUser(user, false)) {
                        if (callback != null) {
                            callback.onResult(true, "");
                        }

                        return;
                    }
                }

                if (callback != null) {
                    callback.onResult(false, message);
                }

            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }

            }
        });
        task.execute(new Object[]{groupName, AppUtils.boolToInt(flag), AppUtils.boolToInt(true)});
    }

    public interface InviteListCallback {
        void onResult(boolean status, String message, ArrayList<Sample> items);
    }

    /**
     * objects[0] is read before the status check, so the server's list also reaches the callback
     * on the error path.
     */
    public void getInviteList(final ResultRecord user, final InviteListCallback callback) {
        ApiTask task = new ApiTask(this.context, "InviteList", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String status, String responseCode, String message, Object[] objects) {
                ArrayList<Sample> items = (ArrayList) objects[0];
                if (status.equals("1")) {
                    // Only the shallow clone is reordered; the list from the task keeps its server
                    // order.
                    ArrayList<Sample> sorted = (ArrayList) items.clone();

                    // 条件に合う最初の招待を先頭に移動する
                    for (int i = 0; i < items.size(); ++i) {
                        // A match means the member sequence equals the count. For example, pairs
                        // (5,2), (3,3), (4,4) come back as (3,3), (5,2), (4,4). The clone has as
                        // many items as the original, so the loop bound holds.
                        if (sorted.get(i).getMemberSeq() == sorted.get(i).getCount()) {
                            Sample item = sorted.get(i);
                            sorted.remove(i);
                            sorted.add(0, item);
                            break;
                        }
                    }

                    if (callback != null) {
                        // The success path passes the server message along, unlike the other calls
                        // here, which send an empty string.
                        callback.onResult(true, message, sorted);
                    }

                } else {
                    if (callback != null) {
                        callback.onResult(false, message, items);
                    }

                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "", null);
                }

            }
        });
        task.execute(new Object[0]);
    }

    public interface GroupJoinCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Sends the sample's group id and onOff converted by boolToInt. The callback reports only
     * success, or failure with the server's message.
     */
    public void joinGroup(final ResultRecord user, Sample sample, boolean onOff, final GroupJoinCallback callback) {
        ApiTask task = new ApiTask(this.context, "GroupJoin", user);
        task.setListener(new ApiTask.ApiListener() {
            @Override
            public void onResponse(String responseCode, String data, String message, Object[] objects) {
                if (responseCode.equals("1")) {
                    if (callback != null) {
                        callback.onResult(true, "");
                    }
                } else if (callback != null) {
                    callback.onResult(false, message);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(false, "");
                }
            }
        });
        task.execute(new Object[]{sample.getGroupId(), AppUtils.boolToInt(onOff)});
    }
}
