// Stand-in for HISeries (com.highsoft.highcharts.common.hichartsclasses): a series of points;
// each point of data is a map with "name" and "y", or a plain number.
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.common.HIColor;

import java.util.ArrayList;

public class HISeries {

    private String name;
    private HIColor color;
    private ArrayList<?> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HIColor getColor() {
        return color;
    }

    public void setColor(HIColor color) {
        this.color = color;
    }

    public ArrayList<?> getData() {
        return data;
    }

    public void setData(ArrayList<?> data) {
        this.data = data;
    }
}
