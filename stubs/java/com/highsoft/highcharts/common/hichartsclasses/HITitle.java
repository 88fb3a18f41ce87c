// Stand-in for HITitle (com.highsoft.highcharts.common.hichartsclasses): a title; HIChartView
// draws a non-empty one.
package com.highsoft.highcharts.common.hichartsclasses;

public class HITitle {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
