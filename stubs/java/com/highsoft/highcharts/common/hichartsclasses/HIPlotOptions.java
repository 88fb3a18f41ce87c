// Stand-in for HIPlotOptions (com.highsoft.highcharts.common.hichartsclasses): options shared by
// all series, or by all pie series.
package com.highsoft.highcharts.common.hichartsclasses;

public class HIPlotOptions {

    private HISeries series;
    private HIPie pie;

    public HISeries getSeries() {
        return series;
    }

    public void setSeries(HISeries series) {
        this.series = series;
    }

    public HIPie getPie() {
        return pie;
    }

    public void setPie(HIPie pie) {
        this.pie = pie;
    }
}
