/*
 * Draws a titled speech balloon at a map coordinate: a background drawable sized from the measured
 * title width, with the title text centred on it. Each draw converts the coordinate to screen
 * pixels and stores the drawn rectangle in balloonBounds. The touch handlers hit-test against that
 * stored rectangle, so selection follows the most recent draw. On its first draw the balloon pans
 * the map when it would stick out past the left, right or top edge.
 */
package beldatro.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;

/**
 * KMap의 말풍선 오버레이 클래스
 * */
public class Balloon extends Overlay {
    /**
     * Ensures the off-screen pan check runs only on the first draw of this instance.
     */
    private boolean isMove = false;
    protected Coord coord;
    protected Bounds balloonBounds;
    protected Pixel iconOffset;
    protected String title;
    /**
     * Background width from the text: a title measuring 100 px gives 110.
     */
    private float balloonBackgroundSize;
    private int measuredTextWidth = 0;
    protected int fontSize = 18;
    protected int textColor = Color.WHITE;
    /**
     * Lifts the balloon above the point; it is reduced by a fifth of the icon height once an icon
     * is known.
     */
    protected int heightOff = 0;
    protected Drawable balloonIcon = null;
    protected Paint paint;
    protected Pixel toPixelPoint;

    /**
     * 생성자
     *
     * @param title 타이틀
     * @param coord 좌표
     * */
    public Balloon(String title, Coord coord) {
        initialize(title, coord);
    }

    /**
     * 생성자
     *
     * @param title 타이틀
     * @param coord 좌표
     * @param drawable 말풍선에 사용할 이미지
     * */
    public Balloon(String title, Coord coord, Drawable drawable) {
        if (drawable == null) throw new NullPointerException("Balloon Icon is null");
        initialize(title, coord);

        this.balloonIcon = drawable;
    }

    /**
     * 초기화 함수
     *
     * @param title 타이틀
     * @param coord 좌표
     * */
    private void initialize(String title, Coord coord) {

        if (title == null) throw new NullPointerException("Balloon Title is null");
        if (coord == null) throw new NullPointerException("Balloon Coord is null");

        this.title = title;
        // A new Coord is built from the given values, so the balloon keeps its own instance.
        this.coord = new Coord(coord.getX(), coord.getY());
        this.balloonBounds = new Bounds(0f, 0f, 0f, 0f);
        this.iconOffset = new Pixel(0,0);

        paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setAntiAlias(true);
        // Text size is set before measuring so measuredTextWidth matches fontSize.
        paint.setTextSize(fontSize);
        paint.setColor(textColor);
        paint.setStrokeWidth(0f);

        if(title != null) {
            measuredTextWidth = Math.round(paint.measureText(title));
        }

        this.balloonBackgroundSize = measuredTextWidth * 1.1f;
        currentOverlayType = Overlay.OVERLAY_TYPE_BALLOON;
    }

    /**
     * (Non-Javadoc)
     * @see beldatro.android.map.overlay.Overlay#draw(android.graphics.Canvas, beldatro.android.map.KMap)
     * */
    @Override
    public void draw(Canvas canvas, KMap kMap) {
        // The projection runs before the visibility check, so toPixelPoint is set after the first
        // draw even while hidden; isSelect checks isVisible on its own.
        toPixelPoint = kMap.getProjection().toPixel(this.coord);
        if (!isVisible) return;
        if (balloonIcon == null) {
            // Falls back to the shared default icon; with none available nothing is drawn, and the
            // height adjustment below runs only once because balloonIcon is then non-null.
            balloonIcon = kMap.commonUtils.BALLOON_ICON;
            if (balloonIcon == null) return;
            // Integer division: an icon 50 px tall lowers heightOff by 10.
            heightOff -= balloonIcon.getIntrinsicHeight() / 5;
        }

        int currentX = toPixelPoint.getX().intValue()+iconOffset.getX().intValue();
        int currentY = toPixelPoint.getY().intValue()+iconOffset.getY().intValue();

        // With fontSize 18, heightOff 0, a 100 px title (background 110) and the point at
        // (200,300), the rectangle is left 136, top 252, right 264, bottom 290.
        Rect balloonBound = new Rect((int) (currentX - (balloonBackgroundSize / 2 + 9)), (currentY - ((fontSize * 2) + heightOff + 10 + 2)), (int) (currentX + (balloonBackgroundSize / 2 + 9)), (currentY - (heightOff + 10)));
        balloonIcon.setBounds(balloonBound);
        balloonIcon.draw(canvas);
        // Same example: baseline y is 300 − 28 = 272 and text starts at x 150, centring it on the
        // point.
        canvas.drawText(title, currentX - (measuredTextWidth / 2), currentY - (fontSize + heightOff + 10), paint);

        // Stored in screen pixels with top above bottom, the orientation isSelect builds its Rect
        // from.
        balloonBounds.left = balloonBound.left;
        balloonBounds.top = balloonBound.top;
        balloonBounds.right = balloonBound.right;
        balloonBounds.bottom = balloonBound.bottom;

        // 처음 그릴 때 말풍선이 화면 밖으로 나가면 지도를 이동시킨다.
        if (!isMove) {
            isMove = true;
            float moveToX = 0;
            float moveToY = 0;

            // If both sides overflow, the right-edge value replaces the left one; the map centre
            // is shifted by these amounts, e.g. left −30 moves the centre 30 px left so the left
            // edge lands at 0.
            if (this.balloonBounds.left < 0) {
                moveToX = this.balloonBounds.left;
            }
            if (this.balloonBounds.right > kMap.getWidth()) {
                moveToX = this.balloonBounds.right - kMap.getWidth();
            }
            if (this.balloonBounds.top < 0) {
                // An extra 10 px keeps a margin above the balloon after panning.
                moveToY = this.balloonBounds.top - 10;
            }

            if (moveToX != 0f || (moveToY != 0f)) {
                Coord moveCoord = kMap.getProjection().toCoord(new Pixel(kMap.getWidth() / 2 + moveToX, kMap.getHeight() / 2 + moveToY));
                kMap.AnimateTo(moveCoord.getX(), moveCoord.getY());
            }
        }
    }

    /**
     * 말풍선의 타이틀을 반환한다.
     *
     * @return 타이틀
     * */
    public String getTitle() {
        return this.title;
    }

    /**
     * 말풍선의 좌표를 반환한다.
     *
     * @return 좌표
     * */
    public Coord getCoord() {
        return this.coord;
    }

    /**
     * 말풍선의 텍스트 색상을 설정한다.
     *
     * @param color 색상
     * */
    public void setTextColor(int color) {
        this.textColor = color;
        // The paint is updated at once so the next draw uses the new color.
        paint.setColor(color);
    }

    /**
     * 말풍선의 폰트 사이즈를 설정한다.
     *
     * @param size 사이즈
     * */
    public void setFontSize(int size) {
        // The text is measured again, so the background follows the new size.
        this.fontSize = size;
        paint.setTextSize(size);
        // The width is measured again with the new size; title is non-null because initialize
        // rejects null.
        measuredTextWidth = Math.round(paint.measureText(title));
        this.balloonBackgroundSize = measuredTextWidth * 1.1f;
    }

    /**
     * 말풍선의 위치를 조절한다.
     *
     * @param offset 높이
     * */
    public void setHeightOff(int offset) {
        this.heightOff = offset;
        // With no icon yet, draw applies this fifth-of-icon-height reduction when it assigns the
        // default icon.
        if (balloonIcon != null) {
            this.heightOff -= balloonIcon.getIntrinsicHeight() / 5;
        }
    }

    /**
     * 말풍선 아이콘을 그리기 위한 offset 설정
     *
     * @param iconOffset 말풍선오프셋
     * */
    public void setIconOffset(Pixel iconOffset){
        if(iconOffset == null)return;
        // Values are copied into the existing iconOffset, so later changes to the caller's Pixel
        // have no effect.
        this.iconOffset.x = iconOffset.x;
        this.iconOffset.y = iconOffset.y;
    }

    /**
     * (Non-Javadoc)
     * @see beldatro.android.map.overlay.Overlay#onTouchEvent(beldatro.android.map.KMap, float, float)
     * */
    @Override
    public Overlay onTouchEvent(KMap kMap, float x, float y) {
        // isFocus is reset on every touch; a hit returns this balloon, a miss returns null.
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
        // Null until the first draw, so an undrawn balloon never reports a hit.
        if(toPixelPoint == null) return false;
        if(!isVisible) return false;

        android.graphics.Rect iconMBR = new android.graphics.Rect();
        // Rect.contains includes left and top but excludes right and bottom; fractional touch
        // coordinates are truncated.
        iconMBR.set((int)balloonBounds.left, (int)balloonBounds.top, (int)balloonBounds.right, (int)balloonBounds.bottom);

        return iconMBR.contains((int)x, (int)y);
    }
}
