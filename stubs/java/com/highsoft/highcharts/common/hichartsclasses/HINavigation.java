// Stand-in for HINavigation (com.highsoft.highcharts.common.hichartsclasses): the navigation
// settings (HIChartView has no navigation buttons).
package com.highsoft.highcharts.common.hichartsclasses;

public class HINavigation {

    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
