// Stand-in for HILegend (com.highsoft.highcharts.common.hichartsclasses): the legend settings;
// HIChartView draws the legend of a pie unless it is disabled.
package com.highsoft.highcharts.common.hichartsclasses;

public class HILegend {

    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
