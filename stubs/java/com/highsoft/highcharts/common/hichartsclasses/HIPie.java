// Stand-in for HIPie (com.highsoft.highcharts.common.hichartsclasses): a series drawn as a pie,
// one slice (and colour) per point.
package com.highsoft.highcharts.common.hichartsclasses;

public class HIPie extends HISeries {

    private Boolean allowPointSelect;
    private String cursor;

    public Boolean getAllowPointSelect() {
        return allowPointSelect;
    }

    public void setAllowPointSelect(Boolean allowPointSelect) {
        this.allowPointSelect = allowPointSelect;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }
}
