/*
 * Draws one flavour's bitmap clipped to its slice of a round pizza. onDraw scales the bitmap to
 * the view and clips to the disc. It then builds an even-odd path of the circle plus, for indices
 * 1 to 3, a polygon. Under the even-odd rule the polygon's area drops out of the disc, so only the
 * remaining slice is painted. Index 0 paints the whole disc, and PizzaLayout stacks later indices
 * on top of it. setBitmap must be called before the first draw.
 */
package com.cyrerio.mcommerce.pizza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PizzaView extends View {

    /**
     * 0 shows the whole disc, 1 the right half, 2 a lower part and 3 the bottom-right quarter.
     */
    private int indiceSabor;
    private boolean isQuatroSabores;
    private int height;
    private int width;
    /**
     * Half the width, also used as the vertical middle, so the slices meet at the disc centre only
     * when the view is square.
     */
    private int MEIO;

    private Path path;
    private Bitmap bitmap;


    public PizzaView(Context context, int indiceSabor, boolean isQuatroSabores) {
        super(context);
        this.indiceSabor = indiceSabor;
        this.isQuatroSabores = isQuatroSabores;
        initView();
    }

    public PizzaView(Context context) {
        super(context);
        initView();
    }

    public PizzaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PizzaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initView() {
        if (path == null) {
            path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
        } else {
            path.reset();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Rescaling on each draw replaces the stored bitmap with one the size of the view.
        resizeBitmap();

        width = bitmap.getWidth();
        height = bitmap.getHeight();

        MEIO = width / 2;

        path.reset();
        // circlePath clips to the bare circle before any polygon is added, and the later clip
        // intersects with the circle minus the polygon.
        circlePath(canvas);

        switch (indiceSabor) {
            case 1:
                addSaborDois();
                break;
            case 2:
                addSaborTres();
                break;
            case 3:
                addSaborQuatro();
                break;
        }

        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }


    private void resizeBitmap() {
        bitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
    }

    /**
     * On a 400-wide view this removes x 0 to 200, so the right half of the disc shows.
     */
    private void addSaborDois() {
        path.moveTo(0, 0);
        path.lineTo(MEIO, 0);
        path.lineTo(MEIO, height);
        path.lineTo(0, height);
    }

    /**
     * With three flavours, the polygon reaches past both sides and removes everything except a
     * wedge below the centre; with four, it removes all but the bottom-left quarter.
     */
    private void addSaborTres() {
        if (!isQuatroSabores) {
            path.moveTo(0, 0);
            path.lineTo(-(MEIO / 3), height);
            path.lineTo(MEIO, MEIO);
            path.lineTo(width + (MEIO / 3), height);
            path.lineTo(width, 0);
        } else {
            path.moveTo(0, 0);
            path.lineTo(width, 0);
            path.lineTo(width, height);
            path.lineTo(MEIO, height);
            path.lineTo(MEIO, MEIO);
            path.lineTo(0, MEIO);
        }
    }

    /**
     * On a 400x400 view only x 200 to 400, y 200 to 400 stays visible.
     */
    private void addSaborQuatro() {
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, MEIO);
        path.lineTo(MEIO, MEIO);
        path.lineTo(MEIO, height);
        path.lineTo(0, height);
    }

    private void circlePath(Canvas canvas) {

        // For 400x400 the circle is centred at (200, 200) with radius min(400, 200) = 200.
        path.addCircle(
                width / 2,
                height / 2,
                Math.min(width, height / 2),
                android.graphics.Path.Direction.CCW
        );

        canvas.clipPath(path);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
