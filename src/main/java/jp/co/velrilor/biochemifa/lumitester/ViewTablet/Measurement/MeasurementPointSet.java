/*
 * Holds a named set of measurement points together with a selection flag. copy and clone make a
 * new container with the same name and flag. The copy refers to the same points list, so adding to
 * one set's list shows in the other.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.model.Item;

/**
 * 測定点セットコンテナ.
 *
 */
public class MeasurementPointSet implements Cloneable {
    private String name;
    /**
     * Starts empty so addPoint works before setPoints; setPoints replaces the reference.
     */
    private ArrayList<Item> points = new ArrayList<Item>();
    private boolean selected = false;

    /**
     * @return セット名称を返します.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name セット名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 測定点リスト(All)をセットします.
     * @param points 測定点リスト
     */
    public void setPoints(ArrayList<Item> points) {
        this.points = points;
    }

    /**
     * 測定点(Item)を追加します.
     * @param item 測定点(Item)
     */
    public void addPoint(Item item) {
        this.points.add(item);
    }

    /**
     * セット選択状態をセットします.
     * @param selected 選択状態
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return 測定点リストを返します.
     */
    public ArrayList<Item> getPoints() {
        return this.points;
    }

    /**
     * @return 選択状態を返します.
     */
    public boolean isSelected() {
        return this.selected;
    }



    /**
     * アイテム複製
     * @return 複製インスタンス
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * アイテム複製
     * @return 複製インスタンス
     */
    public MeasurementPointSet copy() {
        MeasurementPointSet instance = null;
        try {
            // Object.clone copies all three fields, and points keeps the same list reference
            // rather than a new list.
            instance = (MeasurementPointSet)super.clone();
            instance.name = this.name;
            instance.points = this.points;
            instance.selected = this.selected;
        } catch (Exception e) {
            // If cloning fails, the stack trace is printed and null is returned, so callers of
            // copy and clone must handle null.
            e.printStackTrace();
        }
        return instance;
    }

}
