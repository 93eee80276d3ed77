/*
 * Immutable holder for the texts and the two icons of one member-list row. Every value is set once
 * in the constructor and only read through getters.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.group;

import android.graphics.drawable.Drawable;

/**
 * One row of the group member list. The id is the row type given by GroupSettingFragment.
 */
public class GroupMenuItem {
    private String author;
    private String place;
    private String mailAddress;
    private String ownState;
    private String inviteDate;
    private Drawable refuseIcon;
    private Drawable acceptIcon;
    /**
     * The row type: 0 joined member, 1 the group's own row, 2 invitation to this user, 3 invited
     * member.
     */
    private int id;

    public GroupMenuItem(String author, String place, String mailAddress, String ownState, String inviteDate,
                         Drawable refuseIcon, Drawable acceptIcon, int id) {
        this.author = author;
        this.place = place;
        this.mailAddress = mailAddress;
        this.ownState = ownState;
        this.inviteDate = inviteDate;
        this.refuseIcon = refuseIcon;
        this.acceptIcon = acceptIcon;
        this.id = id;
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

    /**
     * getId widens the int type to long.
     */
    public long getId() {
        return id;
    }
}
