// Stand-in for HIExporting (com.highsoft.highcharts.common.hichartsclasses): the exporting
// settings (HIChartView has no export menu).
package com.highsoft.highcharts.common.hichartsclasses;

public class HIExporting {

    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
