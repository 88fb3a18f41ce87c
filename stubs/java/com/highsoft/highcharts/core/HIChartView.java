// Stand-in for HIChartView (com.highsoft.highcharts.core): draws the chart of its options itself on
// a Canvas. Column charts get one bar per point with its value above and its name below; pies get
// one slice per point and, unless the legend is disabled, a key below with each point's share.
package com.highsoft.highcharts.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.highsoft.highcharts.common.hichartsclasses.HIChart;
import com.highsoft.highcharts.common.hichartsclasses.HIColumn;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPie;
import com.highsoft.highcharts.common.hichartsclasses.HISeries;
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads only type, series, title, first y-axis title, legend switch and tooltip pointFormat, and
 * draws them itself; the real view renders all options with the Highcharts JavaScript library in a
 * WebView, so other options do nothing here.
 */
public class HIChartView extends View {

    private static final int[] PALETTE = {0xFF3F7FBF, 0xFFE0803A, 0xFF4CA64C, 0xFFC94C4C, 0xFF8A63BF,
            0xFF8C6A4F, 0xFFD670B8, 0xFF7F7F7F, 0xFFB5B53A, 0xFF3AB5C4};
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{point\\.(\\w+)(?::\\.(\\d)f)?\\}");

    private static final class Point {
        final String name;
        final double y;
        final int color;

        Point(String name, double y, int color) {
            this.name = name;
            this.y = y;
            this.color = color;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final List<Point> points = new ArrayList<>();
    private HIOptions options;
    private boolean pie;
    private double total;

    public HIChartView(Context context) {
        this(context, null);
    }

    public HIChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HIChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public HIOptions getOptions() {
        return options;
    }

    /** Shows the chart of these options. */
    public void setOptions(HIOptions options) {
        this.options = options;
        reload();
    }

    /** Removes the chart; the view stays empty until options are set again. */
    public void destroy() {
        options = null;
        reload();
    }

    /** Draws the chart again. */
    public void redraw() {
        invalidate();
    }

    /** Reads the options again (after they were changed in place) and draws the chart. */
    public void reload() {
        points.clear();
        total = 0;
        HIChart chart = options == null ? null : options.getChart();
        List<HISeries> series = options == null || options.getSeries() == null ? new ArrayList<>() : options.getSeries();
        // Only "pie" is told apart: any other type, "line" included, is drawn as columns here,
        // unlike in Highcharts.
        pie = chart != null ? "pie".equals(chart.getType()) : !series.isEmpty() && series.get(0) instanceof HIPie;
        for (int s = 0; s < series.size(); s++) {
            HISeries one = series.get(s);
            // All series are pooled into one pie or one row of columns; Highcharts keeps series
            // apart, grouping several column series side by side per category.
            boolean byPoint = pie || one instanceof HIColumn && Boolean.TRUE.equals(((HIColumn) one).getColorByPoint());
            int seriesColor = one.getColor() != null ? one.getColor().getColor() : PALETTE[s % PALETTE.length];
            List<?> data = one.getData() == null ? new ArrayList<>() : one.getData();
            for (Object item : data) {
                Object name = item instanceof Map ? ((Map<?, ?>) item).get("name") : null;
                Object y = item instanceof Map ? ((Map<?, ?>) item).get("y") : item;
                if (!(y instanceof Number)) {
                    continue;
                }
                int color = byPoint ? PALETTE[points.size() % PALETTE.length] : seriesColor;
                points.add(new Point(name == null ? "" : name.toString(), ((Number) y).doubleValue(), color));
                total += Math.max(0, ((Number) y).doubleValue());
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (options == null) {
            return;
        }
        float line = textPaint.getFontSpacing();
        RectF area = new RectF(getPaddingLeft() + line / 2, getPaddingTop() + line / 2,
                getWidth() - getPaddingRight() - line / 2, getHeight() - getPaddingBottom() - line / 2);
        String title = options.getTitle() == null ? null : options.getTitle().getText();
        if (!TextUtils.isEmpty(title)) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, area.centerX(), area.top - textPaint.ascent(), textPaint);
            area.top += line * 1.5f;
        }
        if (pie) {
            drawPie(canvas, area, line);
        } else {
            drawColumns(canvas, area, line);
        }
    }

    private void drawColumns(Canvas canvas, RectF area, float line) {
        HIYAxis yAxis = options.getYAxis() == null || options.getYAxis().isEmpty() ? null : options.getYAxis().get(0);
        String axisTitle = yAxis == null || yAxis.getTitle() == null ? null : yAxis.getTitle().getText();
        if (!TextUtils.isEmpty(axisTitle)) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.save();
            canvas.rotate(-90, area.left - textPaint.ascent(), area.centerY());
            canvas.drawText(axisTitle, area.left - textPaint.ascent(), area.centerY(), textPaint);
            canvas.restore();
            area.left += line * 1.5f;
        }
        area.bottom -= line;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        if (points.isEmpty()) {
            return;
        }
        double max = 0;
        for (Point point : points) {
            max = Math.max(max, point.y);
        }
        float slot = area.width() / points.size();
        float plotHeight = area.height() - line;
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            float centre = area.left + slot * (i + 0.5f);
            // Negative values are drawn as zero-height columns here, while Highcharts draws them
            // downward from a zero line.
            float top = area.bottom - (max <= 0 ? 0 : (float) (Math.max(0, point.y) / max) * plotHeight);
            paint.setColor(point.color);
            canvas.drawRect(centre - slot * 0.35f, top, centre + slot * 0.35f, area.bottom, paint);
            // Each column always gets its value label in this stub; in Highcharts, column data
            // labels are off unless dataLabels is enabled.
            canvas.drawText(format(point.y, null), centre, top - textPaint.descent(), textPaint);
            CharSequence name = TextUtils.ellipsize(point.name, textPaint, slot, TextUtils.TruncateAt.END);
            canvas.drawText(name, 0, name.length(), centre, area.bottom - textPaint.ascent(), textPaint);
        }
    }

    private void drawPie(Canvas canvas, RectF area, float line) {
        boolean legend = options.getLegend() == null || !Boolean.FALSE.equals(options.getLegend().getEnabled());
        if (legend) {
            area.bottom -= line * points.size();
        }
        float radius = Math.max(0, Math.min(area.width(), area.height()) / 2);
        RectF circle = new RectF(area.centerX() - radius, area.centerY() - radius, area.centerX() + radius, area.centerY() + radius);
        float start = -90;
        for (Point point : points) {
            float sweep = total <= 0 ? 0 : (float) (Math.max(0, point.y) / total * 360);
            paint.setColor(point.color);
            canvas.drawArc(circle, start, sweep, true, paint);
            start += sweep;
        }
        if (!legend) {
            return;
        }
        String pointFormat = options.getTooltip() == null ? null : options.getTooltip().getPointFormat();
        if (TextUtils.isEmpty(pointFormat)) {
            pointFormat = "{point.name}: {point.percentage:.1f}%";
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        float y = area.bottom;
        for (Point point : points) {
            paint.setColor(point.color);
            canvas.drawRect(area.left, y + line * 0.2f, area.left + line * 0.6f, y + line * 0.8f, paint);
            String text = label(pointFormat, point);
            CharSequence shown = TextUtils.ellipsize(text, textPaint, area.width() - line, TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), area.left + line, y - textPaint.ascent(), textPaint);
            y += line;
        }
    }

    /** The point format with its placeholders filled in and its HTML tags dropped. */
    private String label(String pointFormat, Point point) {
        Matcher matcher = PLACEHOLDER.matcher(pointFormat);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            String value;
            switch (matcher.group(1)) {
                case "name":
                    value = point.name;
                    break;
                case "y":
                    value = format(point.y, matcher.group(2));
                    break;
                case "percentage":
                    value = format(total <= 0 ? 0 : Math.max(0, point.y) * 100 / total, matcher.group(2));
                    break;
                default:
                    value = "";
                    break;
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(text);
        return text.toString().replaceAll("<[^>]+>", "").trim();
    }

    /** With the given decimals, else whole numbers without any. */
    private static String format(double value, String decimals) {
        if (decimals != null) {
            // Uses the device locale, so some locales print a comma as the decimal mark, where
            // Highcharts uses a point unless lang.decimalPoint says otherwise.
            return String.format(Locale.getDefault(), "%." + decimals + "f", value);
        }
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
