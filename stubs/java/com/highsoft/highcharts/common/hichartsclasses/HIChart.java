// Stand-in for HIChart (com.highsoft.highcharts.common.hichartsclasses): the chart settings; type
// "column" or "pie" tells HIChartView what to draw.
package com.highsoft.highcharts.common.hichartsclasses;

public class HIChart {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
