/*
 * Holds one row's label, optional check and trash drawables, and id for ConnectDeviceAdapter,
 * where a null drawable hides the matching icon.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.connect.device;

import android.graphics.drawable.Drawable;

public class ConnectDeviceItem {
    private String label;
    private Drawable checkDrawable;
    private Drawable trashDrawable;
    private int id;

    /**
     * Values are stored as given, and either drawable may be null.
     */
    public ConnectDeviceItem(String label, Drawable dCheck, Drawable dTrash, int id) {
        this.label = label;
        this.checkDrawable = dCheck;
        this.trashDrawable = dTrash;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getCheckDrawable() {
        return checkDrawable;
    }

    public Drawable getTrashDrawable() {
        return trashDrawable;
    }
}
