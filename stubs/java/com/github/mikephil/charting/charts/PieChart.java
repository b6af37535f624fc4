/*
 * Stand-in for MPAndroidChart's (com.github.PhilJay:MPAndroidChart, v3 API; not served on Maven
 * Central) com.github.mikephil.charting.charts.PieChart: only what this project calls. A plain View
 * that draws the slices with Canvas.drawArc and the legend to their right.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {

    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private boolean drawHole = true;
    private boolean rotationEnabled = true;
    private float rotationAngle = 270f;
    private String description = "";
    private float lastTouchAngle;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    public void setDrawEntryLabels(boolean drawEntryLabels) {
        this.drawEntryLabels = drawEntryLabels;
    }

    public void setDrawHoleEnabled(boolean drawHole) {
        this.drawHole = drawHole;
    }

    /**
     * When enabled, dragging around the centre turns the pie.
     */
    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    /**
     * Where the first slice starts, in degrees clockwise from 3 o'clock.
     */
    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
        invalidate();
    }

    /**
     * The stand-in has no centre text, so there is nothing to colour.
     */
    public void setCenterTextColor(int color) {
    }

    /**
     * Drawn in the bottom-right corner; empty draws nothing.
     */
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float density = getResources().getDisplayMetrics().density;
        float textSize = 12 * density;
        float formSize = legend.getFormSize() * density;
        float ySpace = legend.getYEntrySpace() * density;
        float xOffset = legend.getXOffset() * density;

        paint.setTextSize(textSize);
        float labelWidth = 0;
        for (PieEntry e : entries) {
            if (e.getLabel() != null) {
                labelWidth = Math.max(labelWidth, paint.measureText(e.getLabel()));
            }
        }
        float legendWidth = entries.isEmpty() ? 0 : xOffset + formSize + formSize / 2 + labelWidth;

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingRight() - left - legendWidth;
        float height = getHeight() - getPaddingBottom() - top;
        float diameter = Math.max(0, Math.min(width, height));
        oval.set(left + (width - diameter) / 2, top + (height - diameter) / 2,
                left + (width + diameter) / 2, top + (height + diameter) / 2);

        float total = 0;
        for (PieEntry e : entries) {
            total += e.getValue();
        }

        // Slices, clockwise from the rotation angle.
        float start = rotationAngle;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            float sweep = entries.get(i).getValue() / total * 360f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
        if (drawHole) {
            paint.setColor(Color.WHITE);
            // The hole is a plain white disc of half the radius, matching MPAndroidChart's default
            // white hole at 50 %, but MPAndroidChart also rings it with a translucent circle,
            // which this stub does not draw.
            canvas.drawCircle(oval.centerX(), oval.centerY(), diameter / 4, paint);
        }

        // Value and label text in the middle of each slice.
        start = rotationAngle;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            PieEntry e = entries.get(i);
            float sweep = e.getValue() / total * 360f;
            String text = "";
            if (data.isDrawValuesEnabled()) {
                float value = usePercentValues ? e.getValue() / total * 100f : e.getValue();
                text = data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
            }
            if (drawEntryLabels && e.getLabel() != null) {
                // Here the label and the value share one line, label first; MPAndroidChart draws
                // the entry label on its own line below the value.
                text = text.isEmpty() ? e.getLabel() : e.getLabel() + " " + text;
            }
            if (!text.isEmpty()) {
                double middle = Math.toRadians(start + sweep / 2);
                float r = diameter / 2 * (drawHole ? 0.75f : 0.6f);
                paint.setColor(data.getValueTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, oval.centerX() + (float) Math.cos(middle) * r,
                        oval.centerY() + (float) Math.sin(middle) * r + textSize / 3, paint);
            }
            start += sweep;
        }

        // Legend: a circle and the label per entry, stacked and centred right of the pie.
        paint.setTextAlign(Paint.Align.LEFT);
        float rowHeight = Math.max(formSize, textSize);
        float y = oval.centerY() - (entries.size() * rowHeight + (entries.size() - 1) * ySpace) / 2;
        float x = oval.right + xOffset;
        for (int i = 0; i < entries.size(); i++) {
            paint.setColor(set.getColor(i));
            canvas.drawCircle(x + formSize / 2, y + rowHeight / 2, formSize / 2, paint);
            if (entries.get(i).getLabel() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(entries.get(i).getLabel(), x + formSize * 1.5f, y + rowHeight / 2 + textSize / 3, paint);
            }
            y += rowHeight + ySpace;
        }

        if (!description.isEmpty()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - textSize / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rotationEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - oval.centerY(), event.getX() - oval.centerX()));
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The pie turns only while the finger moves. MPAndroidChart by default keeps turning
            // and slows down after release, and highlights a slice on tap; this stub does neither.
            setRotationAngle(rotationAngle + angle - lastTouchAngle);
        }
        lastTouchAngle = angle;
        return true;
    }
}
