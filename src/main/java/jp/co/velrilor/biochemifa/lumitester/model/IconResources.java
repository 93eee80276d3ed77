package jp.co.velrilor.biochemifa.lumitester.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * The built-in icons (drawable names) and the loading of icons and point photos.
 */
public class IconResources {

    /** Icons of the initial points, in the order of the rows of the initial point list. */
    private static final String[] POINT_ICONS = {
            "ic_point_01", "ic_point_02", "ic_point_03", "ic_point_04", "ic_point_05", "ic_point_06",
            "ic_point_07", "ic_point_08", "ic_point_09", "ic_point_10", "ic_point_11", "ic_point_12"
    };

    /** Icons of the business types: food factory, hospital, kitchen, other businesses. */
    private static final String[] BUSINESS_ICONS = {
            "ic_factory", "ic_hospital", "ic_kitchen", "ic_otherbusinesses"
    };

    /** Last three slots: take a photo, user icon, choose a photo. */
    private static final String[] SPECIAL_ICONS = {
            "ic_take_photo", "ic_user_icon", "ic_choose_photo"
    };

    /** Icons of the measurers. */
    private static final String[] PERSON_ICONS = {
            "ic_measurer_01", "ic_measurer_02", "ic_measurer_03", "ic_measurer_04", "ic_measurer_05", "ic_measurer_06",
            "ic_measurer_07", "ic_measurer_08", "ic_measurer_09", "ic_measurer_10", "ic_measurer_11", "ic_measurer_12"
    };

    /**
     * Used to look up drawables by name and to read point photos.
     */
    private Context context;

    public IconResources(Context context) {
        this.context = context;
    }

    /**
     * Icons of the points, followed by the three special slots.
     * @return drawable names
     */
    public String[] getIcons() {
        // 12 point icons, then the 3 special slots: 15 names, with the special slots at 12 to 14.
        return concat(POINT_ICONS, SPECIAL_ICONS);
    }

    /**
     * Icons of the points and of the business types, followed by the three special slots.
     * @return drawable names
     */
    public String[] getExtendedIcons() {
        // 12 + 4 + 3 = 19 names. Point icons keep indexes 0 to 11, as in getIcons, and the special
        // slots move to 16 to 18.
        return concat(concat(POINT_ICONS, BUSINESS_ICONS), SPECIAL_ICONS);
    }

    /**
     * Icons of the measurers.
     * @return drawable names
     */
    public String[] getPersonIcons() {
        // A copy, so a caller cannot change the shared array.
        return PERSON_ICONS.clone();
    }

    /**
     * Icon of a new measurer.
     * @return drawable name
     */
    public String getDefaultIcon() {
        return PERSON_ICONS[0];
    }

    /**
     * Removes the directory from an icon path.
     * @param path
     * @return file name
     */
    public String stripPath(String path) {
        // e.g. "a/b/c.png" gives "c.png"; a name with no separator comes back unchanged.
        return new File(path).getName();
    }

    /**
     * Loads a built-in icon by its drawable name, or else a photo of the login user's points by its file name.
     * @param name drawable name or photo file name
     * @return bitmap, null when there is none
     */
    public Bitmap loadBitmap(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // 0 means no drawable of that name, so a built-in name wins over a photo file with the
        // same name.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) {
            return BitmapFactory.decodeResource(context.getResources(), id);
        }
        // Reads the photo of the user logged in at call time.
        return new PhotoManager(context, null).loadPhoto(AppPrefs.getInstance().getLoginUserSeq(context), name, "/LumitesterData/%d/MeasurementPoint/Photo");
    }

    private static String[] concat(String[] first, String[] second) {
        // A new array on every call, so callers may change it freely.
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
