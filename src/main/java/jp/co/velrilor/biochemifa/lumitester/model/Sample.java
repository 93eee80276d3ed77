package jp.co.velrilor.biochemifa.lumitester.model;

/**
 * A group or an invitation to a group, as the server sends it.
 */
public class Sample {

    /** Owner of the group (owner_user_seq). */
    private int count;

    /** Member (member_user_seq). */
    private int memberSeq;

    /** Invitation key (invite_key). */
    private String groupId;

    /** Group name. */
    private String groupName;

    /** Owner name. */
    private String name;

    /** Owner mail address. */
    private String detail;

    /** Member name. */
    private String memberName;

    /** Member mail address. */
    private String memberDetail;

    /** Invitation date. */
    private String date;

    /** "1" for a request to join. */
    private String requestFlag;

    /** Whether the member may browse the group's data. */
    private boolean browseAuthority;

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
     * Getter of memberSeq.
     * @return memberSeq
     */
    public int getMemberSeq() { return memberSeq; }

    /**
     * Setter of memberSeq.
     * @param memberSeq
     */
    public void setMemberSeq(int memberSeq) { this.memberSeq = memberSeq; }

    /**
     * Getter of groupId.
     * @return groupId
     */
    public String getGroupId() { return groupId; }

    /**
     * Setter of groupId.
     * @param groupId
     */
    public void setGroupId(String groupId) { this.groupId = groupId; }

    /**
     * Getter of groupName.
     * @return groupName
     */
    public String getGroupName() { return groupName; }

    /**
     * Setter of groupName.
     * @param groupName
     */
    public void setGroupName(String groupName) { this.groupName = groupName; }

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
     * Getter of detail.
     * @return detail
     */
    public String getDetail() { return detail; }

    /**
     * Setter of detail.
     * @param detail
     */
    public void setDetail(String detail) { this.detail = detail; }

    /**
     * Getter of memberName.
     * @return memberName
     */
    public String getMemberName() { return memberName; }

    /**
     * Setter of memberName.
     * @param memberName
     */
    public void setMemberName(String memberName) { this.memberName = memberName; }

    /**
     * Getter of memberDetail.
     * @return memberDetail
     */
    public String getMemberDetail() { return memberDetail; }

    /**
     * Setter of memberDetail.
     * @param memberDetail
     */
    public void setMemberDetail(String memberDetail) { this.memberDetail = memberDetail; }

    /**
     * Getter of date.
     * @return date
     */
    public String getDate() { return date; }

    /**
     * Setter of date.
     * @param date
     */
    public void setDate(String date) { this.date = date; }

    /**
     * Getter of requestFlag.
     * @return requestFlag
     */
    public String getRequestFlag() { return requestFlag; }

    /**
     * Setter of requestFlag.
     * @param requestFlag
     */
    public void setRequestFlag(String requestFlag) { this.requestFlag = requestFlag; }

    /**
     * Getter of browseAuthority.
     * @return browseAuthority
     */
    public boolean isBrowseAuthority() { return browseAuthority; }

    /**
     * Setter of browseAuthority.
     * @param browseAuthority
     */
    public void setBrowseAuthority(boolean browseAuthority) { this.browseAuthority = browseAuthority; }
}
