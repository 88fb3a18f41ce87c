// Stand-in for HIYAxis (com.highsoft.highcharts.common.hichartsclasses): the y axis settings; its
// title is drawn beside the columns.
package com.highsoft.highcharts.common.hichartsclasses;

public class HIYAxis {

    private HITitle title;

    public HITitle getTitle() {
        return title;
    }

    public void setTitle(HITitle title) {
        this.title = title;
    }
}
