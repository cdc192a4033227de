/*
 * Mutable float pair for a map position. setCoord overwrites both values and add shifts them in
 * place, so every holder of the same instance sees the change, because nothing here copies it.
 */
package beldatro.android.map;

/**
 * 지도 좌표 (변환하지 않으면 UTM-K 미터 단위)
 * */
public class Coord {
    private float x;
    private float y;

    /**
     * 생성자
     *
     * @param x
     * @param y
     * */
    public Coord(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * x 좌표를 반환한다.
     *
     * @return x좌표
     * */
    public float getX() {
        return this.x;
    }

    /**
     * y 좌표를 반환한다.
     *
     * @return y좌표
     * */
    public float getY() {
        return this.y;
    }

    /**
     * 좌표를 설정한다.
     *
     * @param x
     * @param y
     * */
    public void setCoord(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 현재 좌표에 x, y값을 더한다.
     *
     * @param x
     * @param y
     * */
    public void add(float x, float y) {
        // Adds to the values rather than replacing them. For example, (100, 200) after add(-5, 10)
        // is (95, 210).
        this.x += x;
        this.y += y;
    }
}
