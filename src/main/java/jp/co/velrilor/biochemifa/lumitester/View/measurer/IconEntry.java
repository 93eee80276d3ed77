/*
 * Holds one icon choice: a name, a normal drawable, a selected drawable and an integer type. All
 * four are set once in the constructor and only read back through the getters, because the class
 * has no setters.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurer;

import android.graphics.drawable.Drawable;

public class IconEntry {
    private String name;
    private Drawable icon;
    private Drawable selectedIcon;
    private int type;

    public IconEntry(String name, Drawable icon, Drawable selectedIcon, int type)
    {
        this.name = name;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

    public String getName()
    {
        return this.name;
    }
    public Drawable getIcon()
    {
        return this.icon;
    }
    public Drawable getSelectedIcon(){ return this.selectedIcon; }
}
