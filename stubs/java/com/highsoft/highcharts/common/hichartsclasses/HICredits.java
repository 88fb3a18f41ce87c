// Stand-in for HICredits (com.highsoft.highcharts.common.hichartsclasses): the credits settings
// (HIChartView draws no credits).
package com.highsoft.highcharts.common.hichartsclasses;

public class HICredits {

    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
