// Stand-in for HIColor (com.highsoft.highcharts.common): a colour for chart options.
package com.highsoft.highcharts.common;

import android.graphics.Color;

public class HIColor {

    private final int color;

    private HIColor(int color) {
        this.color = color;
    }

    /** "#eb4034" or "eb4034". */
    public static HIColor initWithHexValue(String hex) {
        return new HIColor(Color.parseColor(hex.startsWith("#") ? hex : "#" + hex));
    }

    /** As an Android colour int, for HIChartView. */
    public int getColor() {
        return color;
    }
}
