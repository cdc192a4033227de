package beldatro.android.map;

/**
 * Map Event Listener
 * */
public interface MapEventListener {
    /**
     * 지도의 터치 이벤트
     *
     * @param point Pixel
     *
     * @return 이벤트 리턴 여부
     * */
    boolean onTouch(Pixel point);

    /**
     * 지도의 더블터치 이벤트
     *
     * @param point Pixel
     *
     * @return 이벤트 리턴 여부
     * */
    boolean onDoubleTouch(Pixel point);

    /**
     * 지도의 멀티터치 이벤트
     *
     * @param pointList Pixel
     *
     * @return 이벤트 리턴 여부
     * */
    boolean onMultiTouch(Pixel[] pointList);

    /**
     * 지도의 롱터치 이벤트
     *
     * @param point Pixel
     *
     * @return 이벤트 리턴 여부
     * */
    boolean onLongTouch(Pixel point);

    /**
     * 지도의 줌레벨 변경 이벤트
     *
     * @param isZoomIn 줌인여부
     * @param zoomlevel 줌레벨
     * */
    boolean onChangeZoomLevel(boolean isZoomIn, int zoomlevel);

    /**
     * 지도의 초기화시 발생 이벤트
     *
     * @param result 초기화시 결과 (true : 성공 , false : 실패)
     * */
    boolean onMapInitializing(boolean result);

    /**
     * 지도의 영역 변경 이벤트
     *
     * @param bounds 현재 지도의 Bounds
     * */
    boolean onBoundsChange(Bounds bounds);
}
