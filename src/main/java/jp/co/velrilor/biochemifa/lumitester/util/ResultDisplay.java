/*
 * Maps the result codes "0", "1" and "2" to icons, texts and colours, derives those codes from a
 * measured value, and turns device status bits into messages. Unknown codes give 0 or an empty
 * string. result must not be null.
 */
package jp.co.velrilor.biochemifa.lumitester.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import jp.co.velrilor.biochemifa.lumitester.R;

public class ResultDisplay {


    public static int getResultIcon(String result) {
        if (result.equals("0")) {
            return R.drawable.ic_ok;
        }
        if (result.equals("1")) {
            return R.drawable.ic_ng;
        }
        if (result.equals("2")) {
            return R.drawable.ic_caution;
        }
        return 0;
    }

    /**
     * The checks run in order: value <= okMax gives "0"; otherwise value > okMin gives "1";
     * otherwise "2". With okMax 100 and okMin 200, a value of 150 gives "2" and 250 gives "1".
     */
    public static String judgeResult(float value, float okMax, float okMin) {
        if (value <= okMax) return "0";
        if (value > okMin) return "1";
        return "2";
    }

    public static String getBit6Message(int status, Context context) {
        String message = "";
        // Masks bits 1 and 2. Only bit 2 set (4) or both bits set (6) produce a message; 0 or 2
        // give "". For example, status 0x46 gives WD_NM_31.
        switch (status & 6) {
            case 4:
                message = context.getResources().getString(R.string.WD_NM_30);
                break;
            case 6:
                message = context.getResources().getString(R.string.WD_NM_31);
                break;
        }
        return message;
    }

    public static String getResultText(String result, Context context) {

        if (result.equals("0")) {
            return context.getResources().getString(R.string.WD_NM_18);
        }
        if (result.equals("1")) {
            return context.getResources().getString(R.string.WD_NM_19);
        }
        if (result.equals("2")) {
            return context.getResources().getString(R.string.WD_NM_20);
        }

        return "";
    }

    public static int getResultColor(String result, Context context) {

        if (result.equals("0")) {
            return ContextCompat.getColor(context, R.color.colorResultPass);
        }
        if (result.equals("1")) {
            return ContextCompat.getColor(context, R.color.colorRedPink);
        }
        if (result.equals("2")) {
            return ContextCompat.getColor(context, R.color.colorSandyYellow);
        }

        return 0;
    }

    public static String getBit40Message(int status, Context context) {
        String message = "";
        // Tests bit 6 alone, so status 0x46 yields WD_NM_32. getBit80Message does the same for bit
        // 7.
        if ((status & 0x40) == 64) {
            message = context.getResources().getString(R.string.WD_NM_32);
        }
        return message;
    }

    public static String getBit80Message(int status, Context context) {
        String message = "";
        if ((status & 0x80) == 128) {
            message = context.getResources().getString(R.string.WD_NM_33);
        }
        return message;
    }

}
