package jp.co.velrilor.biochemifa.lumitester.model;

/**
 * An industry of the industry list.
 */
public class Tag {

    /** Industry id. */
    private int id;

    /** Industry name. */
    private String name;

    /**
     * Getter of id.
     * @return id
     */
    public int getId() { return id; }

    /**
     * Setter of id.
     * @param id
     */
    public void setId(int id) { this.id = id; }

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
}
