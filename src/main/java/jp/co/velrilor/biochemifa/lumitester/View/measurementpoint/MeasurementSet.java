/*
 * Holds a named set of points plus a deleted flag that lets the editor hide a set without taking
 * it out of its list.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.model.Item;

public class MeasurementSet implements Cloneable {
    private String name;
    private ArrayList<Item> points = new ArrayList<>();
    private boolean deleted = false;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setPoints(ArrayList<Item> points) {
        this.points = points;
    }
    public void addPoint(Item point) {
        points.add(point);
    }
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ArrayList<Item> getPoints() {
        return points;
    }
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * The copy is shallow: super.clone already copies all three fields, and the copy shares the
     * same points list object, so adding a point to either shows in both. Because the class
     * implements Cloneable, super.clone does not throw here.
     */
    public MeasurementSet copy() {
        MeasurementSet copy = null;

        try {
            copy = (MeasurementSet) super.clone();
            copy.name = this.name;
            copy.points = this.points;
            copy.deleted = this.deleted;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return copy;
    }
}
