/*
 * Holds the data for one row of the group member list. The constructor sets every field once, the
 * five texts, the refuse and accept icons and the row type flag, and only getters follow, so a
 * row's values are fixed from the moment it is built.
 */
package jp.co.velrilor.biochemifa.lumitester.View.group;

import android.graphics.drawable.Drawable;

/**
 * One row of the group member list. The flag is the row type given by GroupSettingFragment:
 * 0 and 3 trash rows, 1 the header row, 2 a request row.
 */
public class GroupItem {
    private String author;
    private String place;
    private String mailAddress;
    private String ownState;
    private String inviteDate;
    private Drawable refuseIcon;
    private Drawable acceptIcon;
    private int flag;

    /**
     * Arguments are stored exactly as given, with no null checks, so null texts or icons reach
     * whoever reads the row.
     */
    public GroupItem(String author, String place, String mailAddress, String ownState, String inviteDate,
                     Drawable refuseIcon, Drawable acceptIcon, int flag) {
        this.author = author;
        this.place = place;
        this.mailAddress = mailAddress;
        this.ownState = ownState;
        this.inviteDate = inviteDate;
        this.refuseIcon = refuseIcon;
        this.acceptIcon = acceptIcon;
        this.flag = flag;
    }

    public String getAuthor() {
        return author;
    }

    public String getPlace() {
        return place;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getOwnState() {
        return ownState;
    }

    public String getInviteDate() {
        return inviteDate;
    }

    public Drawable getRefuseIcon() {
        return refuseIcon;
    }

    public Drawable getAcceptIcon() {
        return acceptIcon;
    }

    public int getFlag() {
        return flag;
    }
}
