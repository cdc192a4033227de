/*
 * Keeps one rotation angle in degrees and rotates offsets from the screen centre by it. The angle
 * starts at 0, so isRotate is false and a rotation leaves offsets unchanged until setAngle is
 * called.
 */
package beldatro.android.map;

/**
 * 지도 회전값 컨트롤러
 * */
class MapCoreAngleController {
    private float angle = 0f;

    /**
     * 회전각을 설정한다.
     *
     * @param angle 회전각 (도)
     * */
    void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * 회전각을 반환한다.
     *
     * @return 회전각 (도)
     * */
    float getAngle() {
        return this.angle;
    }

    /**
     * 회전 여부를 반환한다.
     *
     * @return 회전각이 0이 아니면 true
     * */
    boolean isRotate() {
        return this.angle != 0f;
    }

    /**
     * 화면 중심 기준 오프셋을 회전한다. 지도는 canvas.rotate(-angle)로 그려지므로, y가 아래로
     * 커지는 오프셋은 true로 지도 축에서 화면 축으로(toPixel), false로 화면 축에서 지도 축으로
     * (toCoord) 돌린다. y가 위로 커지는 오프셋(checkBoundary, setZoomLevel)은 방향이 뒤집혀
     * true가 화면 축에서 지도 축으로 돌린다.
     *
     * @param x 중심 기준 x 오프셋
     * @param y 중심 기준 y 오프셋
     * @param isForward -angle 만큼 회전하면 true, angle 만큼 회전하면 false
     * @return 회전된 오프셋
     * */
    Pixel convertRotatedPixel(float x, float y, boolean isForward) {
        // Forward uses -angle. With angle 90 and offset (10, 0), forward gives cos 0 and sin -1,
        // so the result is (0, -10); backward gives (0, 10).
        final double radian = Math.toRadians(isForward ? -angle : angle);
        final double cos = Math.cos(radian);
        final double sin = Math.sin(radian);
        // This is the standard 2D rotation matrix. The trig is done in double and the result is
        // cast back to float.
        return new Pixel((float) (x * cos - y * sin), (float) (x * sin + y * cos));
    }
}
