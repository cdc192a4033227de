package beldatro.android.map;

/**
 * 픽셀좌표
 * */
public class Pixel {
    public Number x;
    public Number y;

    /**
     * 생성자
     *
     * @param x
     * @param y
     * */
    public Pixel(Number x, Number y) {
        this.x = x;
        this.y = y;
    }

    /**
     *  현재 포인트에 x, y값을 더한다.
     * @param x
     * @param y
     */
    public void add(float x, float y){
        this.x = x + this.x.floatValue();
        this.y = y + this.y.floatValue();
    }

    /**
     * x 좌표를 반환한다.
     *
     * @return x좌표
     * */
    public Number getX() {
        return this.x;
    }

    /**
     * y 좌표를 반환한다.
     * @return y좌표
     * */
    public Number getY() {
        return this.y;
    }
}
