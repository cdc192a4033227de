package beldatro.android.map;

import android.graphics.Rect;

/**
 * KMap 오버레이 충돌 처리를 위한 클래스
 * */
public class Bounds {
    /**
     * Filled on the first getCenter call and not recomputed afterwards, even if the public edge
     * fields change.
     */
    private Pixel center;
    public float left;
    public float right;
    public float top;
    public float bottom;

    /**
     * 생성자
     *
     * @param left
     * @param bottom
     * @param right
     * @param top
     * */
    public Bounds(float left, float bottom, float right, float top) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * MBR의 중심 픽셀좌표를 반환한다.
     *
     * @return Pixel instance
     * */
    public Pixel getCenter() {
        if (center == null) {
            center = new Pixel((this.right + this.left) / 2, (this.bottom + this.top) / 2);
        }
        return center;
    }

    /**
     * MBR의 넓이
     *
     * @return left와 right의 간격
     * */
    public float getWidth() {
        // Taking max minus min keeps the width non-negative whichever edge is larger. For example,
        // left 10 and right 4 give 6.
        return Math.max(this.right, this.left) - Math.min(this.right, this.left);
    }

    /**
     * MBR의 높이
     *
     * @return top과 bottom의 간격
     * */
    public float getHeight() {
        return Math.max(this.top, this.bottom) - Math.min(this.top, this.bottom);
    }

    /**
     * MBR의 왼쪽 boundline을 리턴한다.
     * @return MBR의 왼쪽 boundline
     * */
    public float getLeft() {
        return left;
    }

    /**
     * MBR의 오른쪽 boundline을 리턴한다.
     * @return MBR의 오른쪽 boundline
     * */
    public float getRight() {
        return right;
    }

    /**
     * MBR의 위쪽 boundline을 리턴한다.
     * @return MBR의 위쪽 boundline
     * */
    public float getTop() {
        return top;
    }

    /**
     * MBR의 아래쪽 boundline을 리턴한다.
     * @return MBR의 아래쪽 boundline
     * */
    public float getBottom() {
        return bottom;
    }

    /**
     * Bounds가 겹치는지를 판단한다.
     *
     * @param checkBounds Bounds instance
     * @return true : 충돌 , false : 충돌하지 않음
     * */
    public boolean isIntersect(Bounds checkBounds) {
        if(checkBounds == null) {
            return false;
        }

        // Edges are truncated to int, so 3.9 becomes 3. Rect.set takes left, top, right, bottom,
        // so passing bottom before top gives an ordered Rect when bottom is numerically below top.
        // Rect.intersects is strict, so edges that only touch do not count as overlapping.
        Rect originBounds = new Rect();
        originBounds.set((int)left, (int)bottom, (int)right, (int)top);
        Rect pointRect = new Rect();
        pointRect.set((int)checkBounds.getLeft(), (int)checkBounds.getBottom(), (int)checkBounds.getRight(), (int)checkBounds.getTop());
        return android.graphics.Rect.intersects(originBounds, pointRect);
    }

    /**
     * 입력된 Bounds가 해당 boudns안에 포함되어 있는가를 판단한다.
     *
     * @param checkBounds Bounds instance
     * @return true : 포함 , false : 포함 되지 않음
     * */
    public boolean isContain(Bounds checkBounds) {
        if(checkBounds == null) {
            return false;
        }

        Rect originBounds = new Rect();
        originBounds.set((int)left, (int)bottom, (int)right, (int)top);
        Rect pointRect = new Rect();
        pointRect.set((int)checkBounds.getLeft(), (int)checkBounds.getBottom(), (int)checkBounds.getRight(), (int)checkBounds.getTop());
        // Rect.contains returns false when this rect is empty, so zero-width or zero-height bounds
        // contain nothing.
        return originBounds.contains(pointRect);
    }
}
