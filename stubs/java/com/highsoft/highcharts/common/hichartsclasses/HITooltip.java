// Stand-in for HITooltip (com.highsoft.highcharts.common.hichartsclasses): the tooltip texts.
// HIChartView has no tooltips; it writes the key lines of a pie with pointFormat ({point.name},
// {point.y}, {point.percentage}, with an optional :.1f).
package com.highsoft.highcharts.common.hichartsclasses;

public class HITooltip {

    private String headerFormat;
    private String pointFormat;

    public String getHeaderFormat() {
        return headerFormat;
    }

    public void setHeaderFormat(String headerFormat) {
        this.headerFormat = headerFormat;
    }

    public String getPointFormat() {
        return pointFormat;
    }

    public void setPointFormat(String pointFormat) {
        this.pointFormat = pointFormat;
    }
}
