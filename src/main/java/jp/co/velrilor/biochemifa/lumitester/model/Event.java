package jp.co.velrilor.biochemifa.lumitester.model;

import java.util.Date;

/**
 * A row of t_last_update: the local and the server update dates of one table.
 */
public class Event {

    /** User (user_seq). */
    private int code;

    /** Group user (group_user_seq). */
    private int count;

    /** Table name (target_table). */
    private String name;

    /** Last local update (last_upd_date). */
    private String memo;

    /** Last synchronization with the server (server_synchronize_date). */
    private String owner;

    /** Update date (upd_date). */
    private Date date;

    /**
     * Getter of code.
     * @return code
     */
    public int getCode() { return code; }

    /**
     * Setter of code.
     * @param code
     */
    public void setCode(int code) { this.code = code; }

    /**
     * Getter of count.
     * @return count
     */
    public int getCount() { return count; }

    /**
     * Setter of count.
     * @param count
     */
    public void setCount(int count) { this.count = count; }

    /**
     * Getter of name.
     * @return name
     */
    public String getName() { return name; }

    /**
     * Setter of name.
     * @param name
     */
    public void setName(String name) { this.name = name; }

    /**
     * Getter of memo.
     * @return memo
     */
    public String getMemo() { return memo; }

    /**
     * Setter of memo.
     * @param memo
     */
    public void setMemo(String memo) { this.memo = memo; }

    /**
     * Getter of owner.
     * @return owner
     */
    public String getOwner() { return owner; }

    /**
     * Setter of owner.
     * @param owner
     */
    public void setOwner(String owner) { this.owner = owner; }

    /**
     * Setter of date.
     * @param date
     */
    public void setDate(Date date) { this.date = date; }
}
