// Stand-in for HIColumn (com.highsoft.highcharts.common.hichartsclasses): a series drawn as
// columns; colorByPoint gives each column its own colour.
package com.highsoft.highcharts.common.hichartsclasses;

public class HIColumn extends HISeries {

    private Boolean colorByPoint;

    public Boolean getColorByPoint() {
        return colorByPoint;
    }

    public void setColorByPoint(Boolean colorByPoint) {
        this.colorByPoint = colorByPoint;
    }
}
