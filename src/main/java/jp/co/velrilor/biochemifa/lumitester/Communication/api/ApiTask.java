/*
 * Sends one server API call per task and turns the reply into the app's model objects. The API
 * name given to the constructor drives everything. It picks the parameter names in buildParams,
 * the URL path in doInBackground and the branch in parseData. execute's arguments become JSON
 * through toJson and the *ToJson helpers, and the reply's data becomes models through the
 * *FromJson helpers. doInBackground runs the whole exchange on a worker thread. onPostExecute then
 * hands either the four reply values or a failure to the listener on the UI thread, and getMessage
 * turns a reply error code into display text.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.ProcedureStep;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Sample;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Tag;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * サーバーAPI呼び出し
 * &lt;server_url&gt;/api/&lt;API名&gt; に JSON を POST し、応答をリスナーへ UI スレッドで返す。
 * 要求: {"auth":{"user_seq","mail_addr","password"}, "params":{execute の引数を API ごとの名前で}}
 * 応答: {"status":"1"(正常)/"0"(エラー), "result", "error"(エラーコード), "data"}
 */
public class ApiTask extends AsyncTask<Object, Void, Object[]> {

    /**
     * 応答リスナー
     */
    public interface ApiListener {
        /**
         * status, result and error come from optString, so a key missing from the reply arrives as
         * an empty string; data is a one-element array whose element 0 holds what parseData built
         * for this API.
         */
        void onResponse(String status, String result, String error, Object[] data);
        /**
         * Called when the HTTP status is not 200, when the connection or stream throws an
         * IOException, or when the reply or its data cannot be parsed as JSON.
         */
        void onFailure();
    }

    /**
     * The context supplies string resources, the server URL and the PhotoManager; method selects
     * parameter names, URL path and reply parsing; user, when set, fills the auth block and is the
     * owner for notice photos.
     */
    private Context context;
    private String method;
    private ResultRecord user;
    private ApiListener listener;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param method API名
     * @param user 認証に使うユーザー（null 可）
     */
    public ApiTask(Context context, String method, ResultRecord user) {
        this.context = context;
        this.method = method;
        this.user = user;
    }

    /**
     * The listener is read only in onPostExecute, so it may be set any time before the task
     * finishes; if none is set the result is dropped.
     */
    public void setListener(ApiListener listener) {
        this.listener = listener;
    }

    /**
     * サーバーのエラーコードを表示用メッセージにする
     * @param code エラーコード
     * @return メッセージ（該当なしは空文字）
     */
    public String getMessage(String code) {
        // A null code and an unknown code both give "", so a caller cannot tell them apart from
        // the return value alone.
        if (code == null) {
            return "";
        }
        switch (code) {
            case "E00001":
                // 認証エラー
                return context.getString(R.string.WD_ERR_01);
            case "E00002":
                // メールアドレス登録済み
                return context.getString(R.string.WD_ERR_03);
            case "E00003":
                // 招待先のメールアドレスが未登録
                return context.getString(R.string.WD_ERR_17);
            case "E00004":
                // グループの状態が一致しない
                return context.getString(R.string.WD_ERR_19);
            case "E00005":
                // パラメータ不正
                return context.getString(R.string.WD_ERR_21);
            case "X00001":
                // サーバー内部エラー
                return context.getString(R.string.WD_ERR_23);
            default:
                return "";
        }
    }

    /**
     * 通信と応答の解析（バックグラウンド）
     * @return {status, result, error, data}、失敗時は null
     */
    @Override
    protected Object[] doInBackground(Object... params) {
        // Declared outside the try so the finally block can disconnect it on every exit path,
        // including the early null return for a non-200 status.
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            // Without a user the request has no "auth" key and carries only "params".
            if (user != null) {
                JSONObject auth = new JSONObject();
                auth.put("user_seq", user.getSequence());
                auth.put("mail_addr", user.getNote());
                auth.put("password", user.getSource());
                request.put("auth", auth);
            }
            request.put("params", buildParams(params));

            // The API name is appended to the path, e.g. method "PointList" posts to server_url +
            // "/api/PointList"; a malformed URL throws MalformedURLException, an IOException, and
            // so ends as onFailure.
            URL url = new URL(context.getString(R.string.server_url) + "/api/" + method);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Writing and closing the body sends the request; getResponseCode below then waits for
            // the reply status.
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            // Any status other than 200 returns null without reading the body, which onPostExecute
            // reports as onFailure rather than onResponse.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // read may return fewer bytes than the buffer holds, so the loop keeps appending
            // chunks until -1 marks the end of the stream.
            while ((length = in.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
            in.close();

            // A body that is not a JSON object throws JSONException here, which the catch below
            // turns into null.
            JSONObject reply = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // Element 3 wraps the parsed data in a one-element array, e.g. for "PointList" the
            // listener's data[0] is an ArrayList of Item; a parse failure inside parseData also
            // lands in the catch.
            return new Object[]{
                    reply.optString("status"),
                    reply.optString("result"),
                    reply.optString("error"),
                    new Object[]{parseData(reply.opt("data"))}};
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after a success, after the non-200 return and after a caught exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 結果をリスナーへ通知（UIスレッド）
     */
    @Override
    protected void onPostExecute(Object[] response) {
        // Runs on the UI thread after doInBackground, so listener callbacks may touch views.
        if (listener == null) {
            return;
        }
        if (response == null) {
            listener.onFailure();
        } else {
            // The casts match the array built in doInBackground: three strings, then the
            // one-element data array.
            listener.onResponse((String) response[0], (String) response[1], (String) response[2], (Object[]) response[3]);
        }
    }

    /**
     * execute の引数を API ごとの名前で JSON にする
     */
    private JSONObject buildParams(Object[] args) throws JSONException {
        String[] names;
        switch (method) {
            case "CanLogin":
                names = new String[]{"mail_addr", "password"};
                break;
            case "RegistUser":
            case "ReissuePassword":
                names = new String[]{"mail_addr"};
                break;
            case "UpdateUser":
                names = new String[]{"user"};
                break;
            case "ChangePassword":
                names = new String[]{"new_password"};
                break;
            case "InviteGroup":
                names = new String[]{"target", "code"};
                break;
            case "RegistGroup":
                names = new String[]{"group_name", "authority", "dissolve"};
                break;
            case "GroupJoin":
                names = new String[]{"invite_key", "accept"};
                break;
            case "UnsubscribeGroup":
                names = new String[]{"target_user_seq"};
                break;
            // The list APIs take a user sequence and a "since" value; a Date passed as since is
            // formatted by toJson.
            case "PointList":
            case "DataList":
            case "TestCourseList":
                names = new String[]{"user_seq", "since"};
                break;
            case "MeasurerList":
            case "InfoList":
                names = new String[]{"since"};
                break;
            // The upload APIs take one argument, normally an ArrayList of model objects that
            // toJson turns into an array of rows.
            case "ExecPoint":
            case "ExecData":
            case "ExecMeasurer":
            case "ExecTestCourse":
                names = new String[]{"records"};
                break;
            // ExecDevice takes eight positional arguments in this order.
            case "ExecDevice":
                names = new String[]{"serial_no", "model_ver", "sw_ver", "hw_ver", "block1", "block2", "block3", "block4"};
                break;
            default:
                // GetUserInfo, IndustryList, GroupUserList, InviteList: 引数なし
                names = new String[0];
                break;
        }

        JSONObject params = new JSONObject();
        // The loop stops at the shorter of names and args, e.g. ExecDevice executed with three
        // arguments sends only serial_no, model_ver and sw_ver; extra arguments are ignored, and a
        // null args array sends empty params.
        for (int i = 0; i < names.length && args != null && i < args.length; i++) {
            params.put(names[i], toJson(args[i]));
        }
        return params;
    }

    /**
     * 引数の値を JSON の値にする
     */
    private Object toJson(Object value) throws JSONException {
        if (value == null) {
            // JSONObject.NULL keeps the key present with a JSON null instead of dropping it from
            // the object.
            return JSONObject.NULL;
        } else if (value instanceof ArrayList) {
            // Only ArrayList is converted element by element, recursively, so a list of Item
            // becomes an array of point rows; other collection types fall through to the final
            // return unchanged.
            JSONArray array = new JSONArray();
            for (Object element : (ArrayList<?>) value) {
                array.put(toJson(element));
            }
            return array;
        } else if (value instanceof ResultRecord) {
            return userToJson((ResultRecord) value);
        } else if (value instanceof Item) {
            return pointToJson((Item) value);
        } else if (value instanceof Result) {
            return dataToJson((Result) value);
        } else if (value instanceof Reminder) {
            return measurerToJson((Reminder) value);
        } else if (value instanceof Procedure) {
            return courseToJson((Procedure) value);
        } else if (value instanceof Date) {
            // Dates travel as strings in the DateUtils format.
            return formatDate((Date) value);
        }
        // Any other value, such as String, Integer or Boolean, is returned as it is for
        // JSONObject.put to store.
        return value;
    }

    /**
     * 応答の data を API ごとのモデルにする。data が無い場合も既定値を返す
     */
    private Object parseData(Object data) throws JSONException {
        // Any data that is not an array, including a missing key where opt returns null, becomes
        // an empty array, so the list APIs return an empty list instead of failing.
        JSONArray rows = (data instanceof JSONArray) ? (JSONArray) data : new JSONArray();
        switch (method) {
            case "GetUserInfo":
                // If data is not an object, an empty one is parsed, giving a record with 0 and ""
                // fields and a null date.
                return userFromJson((data instanceof JSONObject) ? (JSONObject) data : new JSONObject());
            case "IndustryList": {
                ArrayList<Tag> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    // getJSONObject throws JSONException when a row is not an object, which fails
                    // the whole call and reports onFailure.
                    JSONObject row = rows.getJSONObject(i);
                    Tag tag = new Tag();
                    tag.setId(row.optInt("id"));
                    tag.setName(row.optString("name"));
                    list.add(tag);
                }
                return list;
            }
            case "GroupUserList": {
                ArrayList<Reading> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(groupUserFromJson(rows.getJSONObject(i)));
                }
                return list;
            }
            case "InviteList": {
                ArrayList<Sample> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(groupRowFromJson(rows.getJSONObject(i)));
                }
                return list;
            }
            case "PointList": {
                ArrayList<Item> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(pointFromJson(rows.getJSONObject(i)));
                }
                return list;
            }
            case "DataList": {
                ArrayList<Result> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(dataFromJson(rows.getJSONObject(i)));
                }
                return list;
            }
            case "MeasurerList": {
                ArrayList<Reminder> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(measurerFromJson(rows.getJSONObject(i)));
                }
                return list;
            }
            case "TestCourseList": {
                ArrayList<Procedure> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(courseFromJson(rows.getJSONObject(i)));
                }
                return list;
            }
            case "InfoList": {
                ArrayList<SampleRecord> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(noticeFromJson(rows.getJSONObject(i)));
                }
                return list;
            }
            case "ExecPoint":
            case "ExecData":
            case "ExecMeasurer":
            case "ExecTestCourse": {
                // 送信したレコードと同じ順のサーバーID
                ArrayList<Integer> ids = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    // getInt throws JSONException when an element cannot be read as an int.
                    ids.add(rows.getInt(i));
                }
                return ids;
            }
            default:
                // Any other API gets data exactly as the JSON parser produced it, which may be a
                // JSONObject, a JSONArray, a primitive or null.
                return data;
        }
    }

    private String formatDate(Date date) {
        // A null date is sent as an empty string, not JSON null.
        return (date == null) ? "" : DateUtils.formatDate(date);
    }

    private Date parseDate(JSONObject row, String name) {
        // optString gives "" for a missing key, so both missing and empty values map to a null
        // Date.
        String text = row.optString(name);
        return TextUtils.isEmpty(text) ? null : DateUtils.parseDate(text);
    }

    // ユーザー (m_user)
    private JSONObject userToJson(ResultRecord record) throws JSONException {
        // The password is not part of this row; it travels only in the auth block. userFromJson
        // does read a "password" key into source, which is the field the auth block sends.
        JSONObject row = new JSONObject();
        row.put("user_seq", record.getSequence());
        row.put("mail_addr", record.getNote());
        row.put("company", record.getLabel());
        row.put("department", record.getTagCode());
        row.put("country_kbn", record.getRank());
        row.put("area_kbn", record.getLevel());
        row.put("user_name", record.getUnit());
        row.put("measurer_kbn", record.getIndex());
        row.put("industry_kbn", record.getTotal());
        row.put("group_name", record.getMemo());
        row.put("admin_icon", record.getRemark());
        row.put("del_flg", record.getCount());
        row.put("upd_date", formatDate(record.getRecordedAt()));
        return row;
    }

    private ResultRecord userFromJson(JSONObject row) {
        ResultRecord record = new ResultRecord();
        // Missing keys read as 0 for optInt and "" for optString, so a partial reply yields
        // defaults instead of an exception.
        record.setSequence(row.optInt("user_seq"));
        record.setNote(row.optString("mail_addr"));
        record.setSource(row.optString("password"));
        record.setLabel(row.optString("company"));
        record.setTagCode(row.optString("department"));
        record.setRank(row.optInt("country_kbn"));
        record.setLevel(row.optInt("area_kbn"));
        record.setUnit(row.optString("user_name"));
        record.setIndex(row.optInt("measurer_kbn"));
        record.setTotal(row.optInt("industry_kbn"));
        record.setMemo(row.optString("group_name"));
        record.setRemark(row.optString("admin_icon"));
        record.setCount(row.optInt("del_flg"));
        record.setRecordedAt(parseDate(row, "upd_date"));
        return record;
    }

    // 測定ポイント (m_point)。JPEG の写真は Base64 で送る
    private JSONObject pointToJson(Item item) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("server_id", item.getSequence());
        row.put("user_seq", item.getRank());
        row.put("measure_set", item.getTitle());
        row.put("measure_point", item.getSubtitle());
        row.put("photo", item.getIconFile());
        // photo_value is filled only when the extension equals "jpg" or "jpeg" as returned by
        // AppUtils, e.g. "p1.jpg" sends the Base64 image while "p1.png" or an empty name sends "".
        String ext = AppUtils.getFileExtension(item.getIconFile());
        if (!TextUtils.isEmpty(ext) && (ext.equals("jpg") || ext.equals("jpeg"))) {
            // The photo is looked up by the point's user sequence (rank) and its file name.
            row.put("photo_value", new PhotoManager(context, null).loadPhotoBase64(item.getRank(), item.getIconFile()));
        } else {
            row.put("photo_value", "");
        }
        row.put("ref_value1", item.getScale());
        row.put("ref_value2", item.getOffset());
        row.put("del_flg", item.getKind());
        row.put("upd_date", formatDate(item.getDate()));
        row.put("display_name", item.getTag());
        return row;
    }

    private Item pointFromJson(JSONObject row) {
        Item item = new Item();
        item.setSequence(row.optInt("server_id"));
        item.setRank(row.optInt("user_seq"));
        item.setTitle(row.optString("measure_set"));
        item.setSubtitle(row.optString("measure_point"));
        item.setIconFile(row.optString("photo"));
        // The downloaded Base64 photo is kept in the item's label; unlike notice photos it is not
        // written to a file here.
        item.setLabel(row.optString("photo_value"));
        // optDouble falls back to 0 when the key is missing or not numeric, and the value is then
        // narrowed to float.
        item.setScale((float) row.optDouble("ref_value1", 0));
        item.setOffset((float) row.optDouble("ref_value2", 0));
        // del_flg is narrowed to a byte, so only its low eight bits are kept.
        item.setKind((byte) row.optInt("del_flg"));
        item.setDate(parseDate(row, "upd_date"));
        item.setTag(row.optString("display_name"));
        return item;
    }

    // 測定データ (t_measure_data)
    private JSONObject dataToJson(Result result) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("server_id", result.getSequence());
        row.put("user_seq", result.getRank());
        // measure_date and upd_date go through formatDate, so an unset date is sent as "".
        row.put("measure_date", formatDate(result.getStartedAt()));
        row.put("measure_set", result.getName());
        row.put("measure_point", result.getCode());
        row.put("value", result.getRatio());
        row.put("photo", result.getLabel());
        row.put("result", result.getDescription());
        row.put("ref_value1", result.getMinValue());
        row.put("ref_value2", result.getMaxValue());
        row.put("measurer", result.getDisplayName());
        row.put("biko", result.getComment());
        row.put("serial_no", result.getReference());
        row.put("measure_time_zone_filed", result.getReferenceRange());
        row.put("state_flg", result.getPriority());
        row.put("temperature", result.getWeight());
        row.put("zero_calibration_value", result.getLevel());
        row.put("span_calibration_value", result.getThreshold());
        row.put("data_save_num", result.getLimit());
        row.put("main_fw_ver", result.getTag());
        row.put("ble_fw_ver", result.getSubtitle());
        row.put("parameter_ver", result.getRevision());
        row.put("insert_date", result.getCategory());
        row.put("os_ver", result.getGroup());
        row.put("device_name", result.getRemarks());
        row.put("imei", result.getUnitName());
        row.put("app_ver", result.getUnitSymbol());
        row.put("measure_mode", result.getDecimals());
        row.put("del_flg", result.getFlags());
        row.put("upd_date", formatDate(result.getMeasuredAt()));
        row.put("measure_no", result.getSampleCount());
        row.put("point_id", result.getWellCount());
        row.put("course_seq", result.getCycle());
        row.put("step_no", result.getChannel());
        row.put("point_row_id", result.getMode());
        row.put("course_name", result.getOperator());
        row.put("state_flg2", result.getStatus());
        return row;
    }

    private Result dataFromJson(JSONObject row) {
        Result result = new Result();
        // Each field read mirrors the key that dataToJson writes.
        result.setSequence(row.optInt("server_id"));
        result.setRank(row.optInt("user_seq"));
        result.setStartedAt(parseDate(row, "measure_date"));
        result.setName(row.optString("measure_set"));
        result.setCode(row.optString("measure_point"));
        result.setRatio((float) row.optDouble("value", 0));
        result.setLabel(row.optString("photo"));
        result.setDescription(row.optString("result"));
        result.setMinValue((float) row.optDouble("ref_value1", 0));
        result.setMaxValue((float) row.optDouble("ref_value2", 0));
        result.setDisplayName(row.optString("measurer"));
        result.setComment(row.optString("biko"));
        result.setReference(row.optString("serial_no"));
        result.setReferenceRange(row.optString("measure_time_zone_filed"));
        result.setPriority(row.optInt("state_flg"));
        result.setWeight((float) row.optDouble("temperature", 0));
        result.setLevel(row.optInt("zero_calibration_value"));
        result.setThreshold((float) row.optDouble("span_calibration_value", 0));
        result.setLimit(row.optInt("data_save_num"));
        result.setTag(row.optString("main_fw_ver"));
        result.setSubtitle(row.optString("ble_fw_ver"));
        result.setRevision(row.optInt("parameter_ver"));
        result.setCategory(row.optString("insert_date"));
        result.setGroup(row.optString("os_ver"));
        result.setRemarks(row.optString("device_name"));
        result.setUnitName(row.optString("imei"));
        result.setUnitSymbol(row.optString("app_ver"));
        result.setDecimals(row.optInt("measure_mode"));
        result.setFlags((byte) row.optInt("del_flg"));
        result.setMeasuredAt(parseDate(row, "upd_date"));
        result.setSampleCount(row.optInt("measure_no"));
        result.setWellCount(row.optInt("point_id"));
        result.setCycle(row.optInt("course_seq"));
        result.setChannel(row.optInt("step_no"));
        // point_row_id is the measuring device's own local point id, which means nothing in this app's
        // database: a downloaded row keeps 0 and is tied to its point by point_id (server id) alone.
        result.setOperator(row.optString("course_name"));
        result.setStatus(row.optInt("state_flg2"));
        return result;
    }

    // 測定者 (m_measurer)
    private JSONObject measurerToJson(Reminder measurer) throws JSONException {
        JSONObject row = new JSONObject();
        // The measurer's server id is carried in count and its owner's user sequence in level.
        row.put("server_id", measurer.getCount());
        row.put("user_seq", measurer.getLevel());
        row.put("measurer_name", measurer.getTitle());
        row.put("measurer_icon", measurer.getIconFile());
        row.put("del_flg", measurer.getKind());
        row.put("upd_date", formatDate(measurer.getDate()));
        return row;
    }

    private Reminder measurerFromJson(JSONObject row) {
        Reminder measurer = new Reminder();
        measurer.setCount(row.optInt("server_id"));
        measurer.setLevel(row.optInt("user_seq"));
        measurer.setTitle(row.optString("measurer_name"));
        measurer.setIconFile(row.optString("measurer_icon"));
        measurer.setKind((byte) row.optInt("del_flg"));
        measurer.setDate(parseDate(row, "upd_date"));
        return measurer;
    }

    // テストコース (m_test_course / t_test_course)
    private JSONObject courseToJson(Procedure course) throws JSONException {
        JSONObject row = new JSONObject();
        // course_seq comes from number, and user_seq is taken from timeLimit.
        row.put("course_seq", course.getNumber());
        row.put("course_name", course.getTitle());
        row.put("measurer_id", course.getCount());
        row.put("send_flg", course.getVersion());
        row.put("user_seq", course.getTimeLimit());
        row.put("delete_flg", course.getFlag());
        row.put("admin_flg", course.getMode());
        row.put("display_name", course.getNote());
        row.put("upd_date", formatDate(course.getStartedAt()));
        // "steps" is always sent as an array, empty when the course has no step list.
        JSONArray steps = new JSONArray();
        if (course.getSteps() != null) {
            for (ProcedureStep step : course.getSteps()) {
                JSONObject stepRow = new JSONObject();
                // Each step row sends volume as server_id and duration as course_index, and the
                // rows keep the list's order.
                stepRow.put("server_id", step.getVolume());
                stepRow.put("course_index", step.getDuration());
                steps.put(stepRow);
            }
        }
        row.put("steps", steps);
        return row;
    }

    private Procedure courseFromJson(JSONObject row) throws JSONException {
        Procedure course = new Procedure();
        course.setNumber(row.optInt("course_seq"));
        course.setTitle(row.optString("course_name"));
        course.setCount(row.optInt("measurer_id"));
        course.setVersion((byte) row.optInt("send_flg"));
        course.setTimeLimit(row.optInt("user_seq"));
        course.setFlag((byte) row.optInt("delete_flg"));
        course.setMode((byte) row.optInt("admin_flg"));
        course.setNote(row.optString("display_name"));
        course.setStartedAt(parseDate(row, "upd_date"));
        ArrayList<ProcedureStep> steps = new ArrayList<>();
        // A missing "steps" key still yields an empty list, so a parsed course never has a null
        // step list.
        JSONArray stepRows = row.optJSONArray("steps");
        for (int i = 0; stepRows != null && i < stepRows.length(); i++) {
            ProcedureStep step = new ProcedureStep();
            // getJSONObject throws when a step entry is not an object, which fails the whole
            // reply.
            step.setVolume(stepRows.getJSONObject(i).optInt("server_id"));
            step.setDuration(stepRows.getJSONObject(i).optInt("course_index"));
            steps.add(step);
        }
        course.setSteps(steps);
        return course;
    }

    // グループユーザー (m_group_user)
    private Reading groupUserFromJson(JSONObject row) {
        Reading member = new Reading();
        // Only these four keys are read from a group user row; any others are ignored.
        member.setChannel(row.optInt("login_user_seq"));
        member.setGain(row.optInt("user_seq"));
        member.setOffset(row.optInt("authority"));
        member.setLabel(row.optString("user_name"));
        return member;
    }

    // グループ・招待の行
    private Sample groupRowFromJson(JSONObject row) {
        Sample sample = new Sample();
        // A group or invite row carries both its owner's and its member's sequence, name and mail.
        sample.setCount(row.optInt("owner_user_seq"));
        sample.setMemberSeq(row.optInt("member_user_seq"));
        sample.setGroupId(row.optString("invite_key"));
        sample.setGroupName(row.optString("group_name"));
        sample.setName(row.optString("owner_name"));
        sample.setDetail(row.optString("owner_mail"));
        sample.setMemberName(row.optString("member_name"));
        sample.setMemberDetail(row.optString("member_mail"));
        sample.setDate(row.optString("invite_date"));
        sample.setRequestFlag(row.optString("request_flag"));
        // Only the value 1 grants browse authority; 0, other values or a missing key give false.
        sample.setBrowseAuthority(row.optInt("browse_authority") == 1);
        return sample;
    }

    // お知らせ (t_info)。写真は Base64 で受け取り、お知らせ写真フォルダに書き出す
    private SampleRecord noticeFromJson(JSONObject row) {
        SampleRecord notice = new SampleRecord();
        // Texts and photo names of the five notice parts go to separate setters; the Base64 photo
        // values themselves are not stored on the record.
        notice.setStatus(row.optInt("info_seq"));
        notice.setMode(row.optInt("lang_kbn"));
        notice.setCreatedAt(parseDate(row, "info_start_date"));
        notice.setUpdatedAt(parseDate(row, "info_end_date"));
        notice.setRetryCount(row.optInt("del_flg"));
        notice.setFinishedAt(parseDate(row, "upd_date"));
        notice.setReagentName(row.optString("title"));
        notice.setReagentLot(row.optString("text1"));
        notice.setSampleId(row.optString("photo1"));
        notice.setComment(row.optString("text2"));
        notice.setUnit(row.optString("photo2"));
        notice.setResultFlag(row.optString("text3"));
        notice.setLimitLow(row.optString("photo3"));
        notice.setLightValue(row.optString("text4"));
        notice.setBlankValue(row.optString("photo4"));
        notice.setDilution(row.optString("text5"));
        notice.setCheckNote(row.optString("photo5"));
        notice.setOperatorNote(row.optString("url1"));
        notice.setDeviceSerial(row.optString("link_character1"));
        notice.setFirmware(row.optString("url2"));
        notice.setSiteName(row.optString("link_character2"));
        notice.setRegionName(row.optString("url3"));
        notice.setAreaName(row.optString("link_character3"));
        notice.setPartNo(row.optString("url4"));
        notice.setInspector(row.optString("link_character4"));
        notice.setRemark(row.optString("url5"));
        notice.setApprover(row.optString("link_character5"));

        // For i = 1 to 5 the file name comes from "photo" + i and its data from "photo" + i +
        // "_value"; e.g. photo2 "a.jpg" with an empty photo2_value is skipped.
        PhotoManager photos = new PhotoManager(context, null);
        for (int i = 1; i <= 5; i++) {
            String fileName = row.optString("photo" + i);
            String photo = row.optString("photo" + i + "_value");
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(photo)) {
                try {
                    // The task's user supplies the owner sequence, so InfoList replies carrying
                    // photos are parsed with the user given to the constructor.
                    photos.exportPhoto(user.getSequence(), 2, fileName, photo);
                } catch (IOException e) {
                    // A failed write is logged and skipped; the remaining photos are still tried
                    // and the notice is still returned.
                    e.printStackTrace();
                }
            }
        }
        return notice;
    }
}
