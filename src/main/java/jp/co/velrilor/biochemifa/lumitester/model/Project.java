package jp.co.velrilor.biochemifa.lumitester.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The conditions of the analysis screen.
 */
public class Project implements Serializable, Cloneable {

    /** First day of the period, yyyy-MM-dd. */
    private String name;

    /** Last day of the period, yyyy-MM-dd. */
    private String owner;

    /** Measure point. */
    private String code;

    /** Memo. */
    private String memo;

    /** Lowest value. */
    private String created;

    /** Highest value. */
    private String updated;

    /** Include passed results. */
    private boolean locked;

    /** Include failed results. */
    private boolean archived;

    /** Include results to be checked. */
    private boolean hidden;

    /** Include deleted results. */
    private boolean synced;

    /** Measure sets. */
    private ArrayList<String> tags = new ArrayList<>();

    /** Selected points. */
    private ArrayList<Item> samples = new ArrayList<>();

    /** Points of each measure set. */
    private HashMap<String, ArrayList<Item>> samplesByGroup = new HashMap<>();

    /** User or group name. */
    private String source;

    /** User. */
    private String target;

    /** Test course. */
    private String location;

    /** Test course selected. */
    private Procedure config;

    /** Users (user_seq). */
    private ArrayList<Integer> indices = new ArrayList<>();

    /**
     * Copy of the condition. The lists are not shared with the original.
     * @return Project instance
     */
    public Project copy() throws CloneNotSupportedException {
        // Shallow clone first. Strings are immutable, and config stays shared with the original.
        Project project = (Project) super.clone();
        // A list set to null through its setter makes this copy throw NullPointerException.
        project.tags = new ArrayList<>(tags);
        // A new list with the same Item objects. Removing a point from the copy leaves the
        // original alone, but editing a point changes both.
        project.samples = new ArrayList<>(samples);
        // Only the map is new; the list of each measure set is shared, so adding a point to a
        // group list of the copy also adds it to the original. Put a new list under the key to
        // change one side only.
        project.samplesByGroup = new HashMap<>(samplesByGroup);
        // Integer values are immutable, so this list is fully independent.
        project.indices = new ArrayList<>(indices);
        return project;
    }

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
     * Getter of code.
     * @return code
     */
    public String getCode() { return code; }

    /**
     * Setter of code.
     * @param code
     */
    public void setCode(String code) { this.code = code; }

    /**
     * Setter of memo.
     * @param memo
     */
    public void setMemo(String memo) { this.memo = memo; }

    /**
     * Getter of created.
     * @return created
     */
    public String getCreated() { return created; }

    /**
     * Setter of created.
     * @param created
     */
    public void setCreated(String created) { this.created = created; }

    /**
     * Getter of updated.
     * @return updated
     */
    public String getUpdated() { return updated; }

    /**
     * Setter of updated.
     * @param updated
     */
    public void setUpdated(String updated) { this.updated = updated; }

    /**
     * Getter of locked.
     * @return locked
     */
    public boolean isLocked() { return locked; }

    /**
     * Setter of locked.
     * @param locked
     */
    public void setLocked(boolean locked) { this.locked = locked; }

    /**
     * Getter of archived.
     * @return archived
     */
    public boolean isArchived() { return archived; }

    /**
     * Setter of archived.
     * @param archived
     */
    public void setArchived(boolean archived) { this.archived = archived; }

    /**
     * Getter of hidden.
     * @return hidden
     */
    public boolean isHidden() { return hidden; }

    /**
     * Setter of hidden.
     * @param hidden
     */
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /**
     * Getter of synced.
     * @return synced
     */
    public boolean isSynced() { return synced; }

    /**
     * Setter of synced.
     * @param synced
     */
    public void setSynced(boolean synced) { this.synced = synced; }

    /**
     * Getter of tags.
     * @return tags
     */
    public ArrayList<String> getTags() { return tags; }

    /**
     * Setter of tags.
     * @param tags
     */
    public void setTags(ArrayList<String> tags) { this.tags = tags; }

    /**
     * Getter of samples.
     * @return samples
     */
    public ArrayList<Item> getSamples() { return samples; }

    /**
     * Setter of samples.
     * @param samples
     */
    public void setSamples(ArrayList<Item> samples) { this.samples = samples; }

    /**
     * Getter of samplesByGroup.
     * @return samplesByGroup
     */
    public HashMap<String, ArrayList<Item>> getSamplesByGroup() { return samplesByGroup; }

    /**
     * Setter of samplesByGroup.
     * @param samplesByGroup
     */
    public void setSamplesByGroup(HashMap<String, ArrayList<Item>> samplesByGroup) { this.samplesByGroup = samplesByGroup; }

    /**
     * Getter of source.
     * @return source
     */
    public String getSource() { return source; }

    /**
     * Setter of source.
     * @param source
     */
    public void setSource(String source) { this.source = source; }

    /**
     * Getter of target.
     * @return target
     */
    public String getTarget() { return target; }

    /**
     * Setter of target.
     * @param target
     */
    public void setTarget(String target) { this.target = target; }

    /**
     * Getter of location.
     * @return location
     */
    public String getLocation() { return location; }

    /**
     * Setter of location.
     * @param location
     */
    public void setLocation(String location) { this.location = location; }

    /**
     * Getter of config.
     * @return config
     */
    public Procedure getConfig() { return config; }

    /**
     * Setter of config.
     * @param config
     */
    public void setConfig(Procedure config) { this.config = config; }

    /**
     * Getter of indices.
     * @return indices
     */
    public ArrayList<Integer> getIndices() { return indices; }

    /**
     * Setter of indices.
     * @param indices
     */
    public void setIndices(ArrayList<Integer> indices) { this.indices = indices; }
}
