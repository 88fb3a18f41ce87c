// Stand-in for HIXAxis (com.highsoft.highcharts.common.hichartsclasses): the x axis settings
// (HIChartView always puts the point names on it).
package com.highsoft.highcharts.common.hichartsclasses;

public class HIXAxis {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
