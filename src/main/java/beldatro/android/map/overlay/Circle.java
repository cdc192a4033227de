package beldatro.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;

/**
 * KMap의 원 오버레이 클래스
 * */
public class Circle extends Overlay {
    protected Coord coord;
    protected float radius = 5f;
    /**
     * The -1 values force the screen radius to be computed on the first draw.
     */
    private int currentZoomlevel = -1;
    private int currentResolution = -1;
    protected int strokeColor = Color.BLACK;
    protected int strokeWidth = 3;
    protected int strokeOpacity = 255;
    protected int fillColor;
    protected int fillOpacity = 255;
    protected Paint fillPaint;
    protected Paint strokePaint;

    protected Bounds circleBounds = null;

    /**
     * Not null before the first draw, so isSelect then tests within 5 px of (-1,-1), since
     * scaledRadius is 0.
     */
    private Pixel toPixelPoint = new Pixel(-1, -1);
    private float scaledRadius = 0f;

    /**
     * 생성자
     *
     * @param coord     Circle이 위치할 좌표값
     * @param fillColor Circle을 채우게 될 색상
     * @param radius    Circle의 지름값을 반으로 나눈 값 (좌표 단위)
     */
    public Circle(Coord coord, int fillColor, float radius) {
        if (coord == null) throw new NullPointerException("Circle Coord is null");

        this.coord = new Coord(coord.getX(), coord.getY());
        this.radius = radius;
        this.fillColor = fillColor;

        // Passed as left, bottom, right, top, so bottom is y minus radius. These bounds are fixed
        // at construction.
        circleBounds = new Bounds(coord.getX() - radius, coord.getY() - radius, coord.getX() + radius, coord.getY() + radius);

        fillPaint = new Paint(Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // setColor also sets alpha, so the opacity must be applied after the colour.
        fillPaint.setColor(this.fillColor);
        fillPaint.setAlpha(this.fillOpacity);

        strokePaint = new Paint(Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(this.strokeWidth);
        strokePaint.setColor(this.strokeColor);
        strokePaint.setAlpha(this.strokeOpacity);

        currentOverlayType = Overlay.OVERLAY_TYPE_CIRCLE;
    }

    /**
     * (Non-Javadoc)
     * @see beldatro.android.map.overlay.Overlay#draw(android.graphics.Canvas, beldatro.android.map.KMap)
     * */
    @Override
    public void draw(Canvas canvas, KMap kMap) {
        if (!isVisible) return;

        if (circleBounds != null) {
            Bounds mapBounds = kMap.getMapBounds();
            // Skipped when off the map. Bounds are truncated to int, and edges that only touch
            // count as outside.
            if (!mapBounds.isIntersect(circleBounds)) {
                // Not drawn, so a touch where the circle was drawn last no longer selects it.
                toPixelPoint = null;
                return;
            }
        }

        Pixel toPixel = kMap.getProjection().toPixel(coord);
        int currentX = toPixel.getX().intValue();
        int currentY = toPixel.getY().intValue();

        // 줌레벨이나 해상도가 바뀐 경우에만 화면상의 반지름을 다시 계산한다.
        if (currentZoomlevel != kMap.getZoomLevel() || currentResolution != kMap.getMapResolution()) {
            currentZoomlevel = kMap.getZoomLevel();
            currentResolution = kMap.getMapResolution();
            Coord circleLeftPoint = new Coord(this.circleBounds.getLeft(), coord.getY());
            toPixel = kMap.getProjection().toPixel(circleLeftPoint);
            scaledRadius = (float) Math.sqrt(Math.pow(toPixel.getX().doubleValue() - currentX, 2) + Math.pow(toPixel.getY().doubleValue() - currentY, 2));
        }

        // Fill is drawn before stroke, so the outline stays on top.
        canvas.drawCircle(currentX, currentY, scaledRadius, fillPaint);
        canvas.drawCircle(currentX, currentY, scaledRadius, strokePaint);

        toPixelPoint = new Pixel(currentX, currentY);
    }

    /**
     * circle 중심좌표를 Coord로 반환한다.
     */
    public Coord getCoord() {
        return this.coord;
    }

    /**
     * circle Stroke의 색상을 설정한다.
     * 기본 값은 #000000
     *
     * @param color Color
     */
    public void setStrokeColor(int color) {
        // setColor replaces strokeOpacity with the colour's own alpha. Call setStrokeOpacity
        // afterwards if a different opacity is wanted.
        this.strokeColor = color;
        this.strokePaint.setColor(color);
    }

    /**
     * circle Stroke의 선 굵기(pixel값)를 설정한다.
     * 기본 값은 3
     *
     * @param pixel
     */
    public void setStrokeWidth(int pixel) {
        this.strokeWidth = pixel;
        this.strokePaint.setStrokeWidth(pixel);
    }


    /**
     * Overlay  Stroke의 투명도를 설정한다.
     *
     * @param alpha Alpha(투명도) 255 : 불투명, 0: 투명, (0~255)
     */
    public void setStrokeOpacity(int alpha) {
        this.strokeOpacity = alpha;
        this.strokePaint.setAlpha(alpha);
    }

    /**
     * circle 채우기 색상을 설정한다.
     *
     * @param color Color
     */
    public void setFillColor(int color) {
        // setColor replaces fillOpacity with the colour's own alpha. Call setFillOpacity
        // afterwards if a different opacity is wanted.
        this.fillColor = color;
        this.fillPaint.setColor(color);
    }


    /**
     * Overlay  Fill 영역의 투명도 설정한다.
     *
     * @param alpha Alpha(투명도) 255 : 불투명, 0: 투명, (0~255)
     */
    public void setFillOpacity(int alpha) {
        this.fillOpacity = alpha;
        this.fillPaint.setAlpha(alpha);
    }

    /**
     * 오버레이의 포함범위를 반환한다.
     *
     * @return MBR Bounds
     */
    public Bounds getBound() {
        return this.circleBounds;
    }

    /**
     * (Non-Javadoc)
     * @see beldatro.android.map.overlay.Overlay#onTouchEvent(beldatro.android.map.KMap, float, float)
     * */
    @Override
    public Overlay onTouchEvent(KMap kMap, float x, float y) {
        isFocus = isSelect(kMap, x, y);
        if (isFocus) {
            if (this.listener != null) {
                listener.onTouch(this, x, y);
            }

            return this;
        }
        return null;
    }

    /**
     * (Non-Javadoc)
     * @see beldatro.android.map.overlay.Overlay#onDoubleTouchEvent(beldatro.android.map.KMap, float, float)
     * */
    @Override
    public Overlay onDoubleTouchEvent(KMap kMap, float x, float y) {
        isFocus = isSelect(kMap, x, y);
        if (isFocus) {
            if (this.listener != null) {
                listener.onDoubleTouch(this, x, y);
            }

            return this;
        }
        return null;
    }

    /**
     * (Non-Javadoc)
     * @see beldatro.android.map.overlay.Overlay#onLongTouchEvent(beldatro.android.map.KMap, float, float)
     * */
    @Override
    public Overlay onLongTouchEvent(KMap kMap, float x, float y) {
        isFocus = isSelect(kMap, x, y);
        if (isFocus) {
            if (this.listener != null) {
                listener.onLongTouch(this, x, y);
            }

            return this;
        }
        return null;
    }

    /**
     * 선택된 오버레이인지 판단하기 위한 함수
     *
     * @param kMap KMap
     * @param x   x좌표
     * @param y   y좌표
     * @return 오버레이 선택 여부
     * */
    private boolean isSelect(KMap kMap, float x, float y) {
        if (toPixelPoint == null) return false;
        if (!isVisible) return false;

        // This adds 5 px of tolerance outside the drawn radius. For example, a 50 px radius
        // accepts touches within 55 px of the centre.
        float circleRange = scaledRadius + 5f;
        double touchEventRadius = Math.sqrt(Math.pow(x - toPixelPoint.getX().floatValue(), 2) + Math.pow(y - toPixelPoint.getY().floatValue(), 2));

        if (circleRange >= touchEventRadius) {
            return true;
        }
        return false;
    }
}
