/*
 * A plain holder filled by chart code, one instance per column.
 */
package com.pelrinor.weloopbtsmartdevice.data;

/**
 * One column of a chart: its position x (hour, day or month index) and its value, with the lowest
 * and highest value of the column and the calorie and distance that go with a step value.
 */
public class ChartViewCoordinateData {
    public int x;
    public int value;
    /**
     * minValue and maxValue have no accessors, so code reads and writes them as public fields.
     */
    public int minValue;
    public int maxValue;
    /**
     * Like every field here, calorie and distance are public, so the accessors are optional and
     * the fields can be set directly.
     */
    public float calorie;
    public float distance;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public float getCalorie() {
        return calorie;
    }

    public void setCalorie(float calorie) {
        this.calorie = calorie;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
