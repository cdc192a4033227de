/*
 * Displays a scrollable, zoomable tile map in an Android View and does its own map-to-screen
 * arithmetic. A background initialization thread hands its result to setInitializeValues through a
 * Handler; that method loads the tile resource info, builds the MapManager and DownloadManager,
 * replays settings requested earlier, fixes the visible bounds and sets isInitialized. From then
 * on makeMapTiles turns the shared center, zoom and resolution fields into a grid of tile indices,
 * requestDownload passes that grid to the download manager, and draw paints tiles from the map
 * manager followed by overlays, measurement shapes and the user-location marker. Touch handling,
 * gesture callbacks and the zoom, move and fling Runnables all move the same center, boundary and
 * tile-point fields and ask for redraws through mHandler message 0.
 */
package beldatro.android.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import beldatro.android.map.overlay.Overlay;
import beldatro.android.network.DownloadManager;
import beldatro.android.network.MapManager;
import beldatro.android.network.coordconvert.CoordConversion;
import beldatro.android.network.coordconvert.CoordConversionFactory;
import beldatro.android.network.coordconvert.DPoint;
import beldatro.android.network.xml.TileMapResourceInfo;
import beldatro.android.utils.CommonUtils;
import beldatro.android.utils.Projection;

/**
 * Positions live in two units: map coordinates (currentMapCenter and the Bounds fields) and screen
 * pixels. UnitsPerPixel converts between them for the current zoom level and resolution. Tile
 * indices are map distances divided by resizedMapSize * UnitsPerPixel, counted rightward from the
 * left edge and downward from the top edge of maxMapBoundary.
 */
public class KMap extends View {

	/**
	 * Programmatic constructor; it uses the "auth_common" auth type and starts initialization at
	 * once.
	 */
	public KMap(Context context, String appID, String userKey) {
		super(context);
		mContext = context;
		init(appID, userKey, "auth_common");
	}

	/**
	 * Layout constructor: it reads the userKey and appID attributes by case-insensitive name. When
	 * attr is null, init is not called, so no initialization thread starts and the paint,
	 * animations and gesture detector stay null.
	 */
	public KMap(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		if (attr != null) {
			String userKey = null;
			String appID = null;
			String authType = null;
			final int cnt = attr.getAttributeCount();
			for (int i = 0; i < cnt; i++) {
				if (attr.getAttributeName(i).equalsIgnoreCase("userKey")) {
					userKey = attr.getAttributeValue(i);
				}
				if (attr.getAttributeName(i).equalsIgnoreCase("appID")) {
					appID = attr.getAttributeValue(i);
				}
				// Evaluated after every attribute, so the final value is "auth_common" once an
				// appID attribute has been seen anywhere in the list and "auth_inner" otherwise;
				// with zero attributes the loop does not run and authType stays null.
				if (appID != null && appID.length() >= 0) {
					authType = "auth_common";
				} else {
					authType = "auth_inner";
				}
			}
			init(appID, userKey, authType);
		}
	}

	/**
	 * Same attribute scan as the two-argument layout constructor, with a default style passed on
	 * to View.
	 */
	public KMap(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mContext = context;
		if (attr != null) {
			String userKey = null;
			String appID = null;
			String authType = null;
			final int cnt = attr.getAttributeCount();
			for (int i = 0; i < cnt; i++) {
				if (attr.getAttributeName(i).equalsIgnoreCase("userKey")) {
					userKey = attr.getAttributeValue(i);
				}
				if (attr.getAttributeName(i).equalsIgnoreCase("appID")) {
					appID = attr.getAttributeValue(i);
				}
				if (appID != null && appID.length() >= 0) {
					authType = "auth_common";
				} else {
					authType = "auth_inner";
				}
			}
			init(appID, userKey, authType);
		}
	}

	/**
	 * Besides the View cache, this stops location and sensor updates, empties the map manager's
	 * tile memory and cancels running downloads. The managers stay referenced, so later draws keep
	 * using them; only userLocation is dropped.
	 */
	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();

		if (userLocation != null) {
			userLocation.clearData();
			userLocation = null;
		}
		
		if(mapManagerBase != null) {
			mapManagerBase.clearAllMap();
		}
		
		if (downloadManager != null) {
			downloadManager.cancel();
		}
	}

	/**
	 * Releases map resources before the object is reclaimed; mapFinalize checks each reference for
	 * null, so it also works on a view that never finished initializing.
	 */
	@Override
	protected void finalize() throws Throwable {
		mapFinalize();
		super.finalize();
	}

	/**
	 * Downloads are cancelled before the manager references are nulled, and the userLocation
	 * listeners are unregistered before that reference is dropped. mapsize returns to its 256
	 * default.
	 */
	private void mapFinalize() {
		if (downloadManager != null)
			downloadManager.cancel();
		
		// Only a thread reporting RUNNABLE is interrupted; one that is blocked, waiting or already
		// finished is left alone.
		if (initializeThread != null) {
			if (initializeThread.getState() == Thread.State.RUNNABLE)
				initializeThread.interrupt();
		}

		tileInfoRoadMap = null;
		tileInfoSatelliteMap = null;
		tileInfoHybridMap = null;
		tileInfoTrafficMap = null;
		tileInfoElectionMap = null;
		mapsize = 256;
		downloadManager = null;
		mapManagerBase = null;
		mGestureDetector = null;

		if (commonUtils != null)
			commonUtils.clearData();

		commonUtils = null;

		if (userLocation != null) {
			userLocation.clearData();
			userLocation = null;
		}		
	}
	
	/**
	 * Packs the credentials into the map the InitializeThread receives and starts it. The Handler
	 * is tied to the looper of the constructing thread, so message 0 (an InitializeDataSet) and
	 * message 1 (toast text) are handled later on that thread, after the paint, animations and
	 * gesture detector below exist, when the view is built on the UI thread.
	 */
	private void init(String appID, String userKey, String authType) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("appID", appID);
		attributes.put("userKey", userKey);
		attributes.put("authType", authType);

		initializeThread = new InitializeThread(getContext(), attributes,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 0:
							setInitializeValues((InitializeDataSet) msg.obj);
							break;
						case 1:
							Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
									.show();
							break;
						}
					}
				});
		initializeThread.start();
		
		// Resting paint state: bitmap filtering on, dithering off. Animations and drags switch to
		// dithering without filtering and restore this state when they end.
		defaultPaint = new Paint();
		defaultPaint.setDither(false);
		defaultPaint.setFilterBitmap(true);
		flingAnimation = new FlingAnimation();
		moveAnimation = new MoveAnimation();
		zoomAnimation = new ZoomAnimation();
		angleController = new MapCoreAngleController();
		mGestureDetector = new GestureDetector(mContext, new KMapGestureListener());
	}

	/**
	 * Runs on the handler thread once the InitializeThread reports. On failure the listener is
	 * told with isInitialized still false and nothing else changes, so the public setters keep
	 * working in their pre-initialization mode.
	 */
	private void setInitializeValues(InitializeDataSet initializeDataSet) { // 초기화 결과 적용
		if (!initializeDataSet.isSuccess()) {
			if (mapEventListener != null) {
				mapEventListener.onMapInitializing(isInitialized);
			}
			return;
		}

		commonUtils = initializeDataSet.getCommonData();
		tileInfoRoadMap = initializeDataSet.getBaseMapTileResourceInfo(ROAD_MAP);
		tileInfoSatelliteMap = initializeDataSet.getBaseMapTileResourceInfo(SATELLITE_MAP);
		tileInfoHybridMap = initializeDataSet.getBaseMapTileResourceInfo(HYBRID_MAP);
		tileInfoTrafficMap = initializeDataSet.getExtensionMapTileResourceInfo(TRAFFIC_MAP);
		tileInfoElectionMap = initializeDataSet.getExtensionMapTileResourceInfo(ELECTION_MAP);

		// Created only once, with ROAD_MAP; the actual current type is applied further down
		// through setMapType.
		if (mapManagerBase == null) {
			mapManagerBase = new MapManager(mContext, commonUtils, ROAD_MAP,
					currentZoomlevel, isSDCardCache, isLocalCache, mapsize);
		}

		// Replays cache clears requested through clearCache or clearAllCache before the map
		// manager existed.
		checkSumClear(cacheClearType);

		// currentMapType may already have been changed by setSatellite or setHybrid before
		// initialization; any value other than road or satellite selects hybrid.
		if (currentMapType == ROAD_MAP) {
			currentBaseTileInfo = tileInfoRoadMap;
		} else if (currentMapType == SATELLITE_MAP) {
			currentBaseTileInfo = tileInfoSatelliteMap;
		} else {
			currentBaseTileInfo = tileInfoHybridMap;
		}

		// 초기화 전에 요청된 오버레이맵 적용
		if (isExtensionMap) {
			// The flags are reset first so setTraffic or setElection does not return on its
			// equality check; with isExtensionMap false, setExtensionLayer then turns the layer
			// on. Its makeMapTiles call returns early because isInitialized is still false at this
			// point.
			isExtensionMap = false;
			if (currentExtensionType == TRAFFIC_MAP) {
				currentExtensionType = -1;
				isTraffic = false;
				setTraffic(true);
			} else if (currentExtensionType == ELECTION_MAP) {
				currentExtensionType = -1;
				isElection = false;
				setElection(true);
			}
		}

		// Without base tile info the map stays uninitialized: a toast is queued when no listener
		// is set, otherwise the listener gets onMapInitializing(false).
		if (currentBaseTileInfo == null) {
			if (mapEventListener == null) {
				mHandler.sendMessage(mHandler.obtainMessage(1, "Network Fail... "));
			} else {
				mapEventListener.onMapInitializing(isInitialized);
			}
			return;
		}

		// Tile width arrives as a string in the resource info. Example: width "256" with
		// NORMAL_BIC_FONT (multiplier 2) gives resizedMapSize 512, the on-screen size of one tile.
		mapsize = Integer.parseInt(currentBaseTileInfo.getWidth());
		resizedMapSize = mapsize * mapSizeMultiplire;

		// Kept from the first successful initialization; later results do not replace it.
		if (maxMapBoundary == null) {
			maxMapBoundary = new Bounds(
					Float.parseFloat(currentBaseTileInfo.getMinX()),
					Float.parseFloat(currentBaseTileInfo.getMinY()),
					Float.parseFloat(currentBaseTileInfo.getMaxX()),
					Float.parseFloat(currentBaseTileInfo.getMaxY()));
		}

		// A zoom level set before initialization is clamped into this map's range here.
		// unitPerPixelMultiplier is 0.5 for NORMAL_BIC_FONT and HD_RESOLUTION, so those modes show
		// half as many map units per pixel as the resource info lists.
		currentZoomlevel = checkZoomLevel(currentZoomlevel);
		UnitsPerPixel = currentBaseTileInfo.getUnitPerPixel(currentZoomlevel)
				* unitPerPixelMultiplier;

		// Tile counts across the whole map. Example: an extent 1,000,000 units wide, 256-pixel
		// tiles and 8 units per pixel give 1,000,000 / 256 / 8 ≈ 488.3, so column indices up to
		// 488 are drawable.
		final double max_X = (maxMapBoundary.getRight() - maxMapBoundary.getLeft())
				/ resizedMapSize / UnitsPerPixel;
		final double max_Y = (maxMapBoundary.getTop() - maxMapBoundary.getBottom())
				/ resizedMapSize / UnitsPerPixel;
		maxMapTileIndex = new Pixel(max_X, max_Y);

		// Last tile versions seen, kept in private preferences; versionCheck compares them with
		// the current resource info and clears outdated local tiles.
		preferences = mContext.getSharedPreferences("initInfo", Context.MODE_PRIVATE);
		String road_map_ver = preferences.getString("ROAD_MAP_Ver", "");
		String satellite_map_ver = preferences.getString("SATELLITE_MAP_Ver", "");
		String hybrid_map_ver = preferences.getString("HYBRID_MAP_Ver", "");

		if (mapManagerBase != null) {
			versionCheck(road_map_ver, satellite_map_ver, hybrid_map_ver);
		}

		// The download manager starts with the same type, resolution and level as the map manager,
		// so tile requests and cache lookups agree.
		downloadManager = new DownloadManager(mHandler, mContext,
				tileInfoRoadMap, tileInfoSatelliteMap, tileInfoHybridMap,
				mapManagerBase);
		downloadManager.setMapType(currentMapType);
		downloadManager.setMapResolution(currentResolution);
		downloadManager.levelChange(currentZoomlevel);

		mapManagerBase.setMapType(currentMapType);
		mapManagerBase.levelChange(currentZoomlevel);
		mapManagerBase.setMapResolution(currentResolution);

		// 센터좌표가 맵 범위를 벗어나면 기본 센터좌표 사용
		if (currentMapCenter == null) {
			currentMapCenter = defaultMapCenter;
		}
		// A center restored before initialization, or the built-in default, is replaced by
		// defaultMapCenter whenever it lies outside the map extent on any side.
		if (maxMapBoundary.getTop() < currentMapCenter.getY()) {
			currentMapCenter = defaultMapCenter;
		}
		if (maxMapBoundary.getBottom() > currentMapCenter.getY()) {
			currentMapCenter = defaultMapCenter;
		}
		if (maxMapBoundary.getRight() < currentMapCenter.getX()) {
			currentMapCenter = defaultMapCenter;
		}
		if (maxMapBoundary.getLeft() > currentMapCenter.getX()) {
			currentMapCenter = defaultMapCenter;
		}

		// A square viewSize pixels wide around the center, in map units. viewSize is set in
		// onSizeChanged and is 0 if the view has not been measured yet, in which case the square
		// collapses to the center point.
		currentMapBoundary = new Bounds(
				(float) (currentMapCenter.getX() - viewSize / 2.0 * UnitsPerPixel),
				(float) (currentMapCenter.getY() - viewSize / 2.0 * UnitsPerPixel),
				(float) (currentMapCenter.getX() + viewSize / 2.0 * UnitsPerPixel),
				(float) (currentMapCenter.getY() + viewSize / 2.0 * UnitsPerPixel));

		// Must be set before makeMapTiles, which returns immediately while the map is
		// uninitialized.
		isInitialized = true;

		if (mapEventListener != null) {
			mapEventListener.onMapInitializing(isInitialized);
		}

		// The next draw sends onBoundsChange once, after the first tiles are painted.
		if (mapEventListener != null && currentMapBoundary != null) {
			isBoundChanged = true;
		}

		// Builds the tile grid and starts downloads, then queues redraw message 0, which refreshes
		// only when no gesture or animation is running.
		makeMapTiles();
		mHandler.sendMessage(mHandler.obtainMessage(0, "map Resource down"));
	}

	/**
	 * Decodes the bit mask by subtraction from the highest bit down. Example: 5 clears HYBRID_MAP
	 * (4), skips SATELLITE_MAP because only 1 is left, then clears ROAD_MAP (1). Only the
	 * parameter copy is decremented; the field keeps its bits.
	 */
	private void checkSumClear(int cacheClearType) { // 초기화 전에 요청된 캐시 삭제 적용
		if (cacheClearType >= 4) {
			cacheClearType -= 4;
			clearCache(HYBRID_MAP);
		}
		if (cacheClearType >= 2) {
			cacheClearType -= 2;
			clearCache(SATELLITE_MAP);
		}
		if (cacheClearType >= 1) {
			cacheClearType--;
			clearCache(ROAD_MAP);
		}
	}

	/**
	 * Compares stored versions with the resource info, clears the local tiles of each changed map
	 * type and returns a mask with 1 for road, 2 for satellite and 4 for hybrid. Preferences are
	 * committed only when at least one version changed. All three base tile infos must be non-null
	 * when this runs.
	 */
	private int versionCheck(String roadMapVer, String satelliteMapVer,
			String hybridMapVer) { // 맵 버전이 바뀌면 로컬 캐시 삭제
		int checkSum = 0;
		SharedPreferences.Editor edit = preferences.edit();

		if (roadMapVer == null
				|| !roadMapVer.equals(tileInfoRoadMap.getVersion())) {
			mapManagerBase.clearLocalData(ROAD_MAP);
			checkSum++;
			edit.putString("ROAD_MAP_Ver", tileInfoRoadMap.getVersion());
		}

		if (satelliteMapVer == null
				|| !satelliteMapVer.equals(tileInfoSatelliteMap.getVersion())) {
			mapManagerBase.clearLocalData(SATELLITE_MAP);
			checkSum += 2;
			edit.putString("SATELLITE_MAP_Ver", tileInfoSatelliteMap.getVersion());
		}

		if (hybridMapVer == null
				|| !hybridMapVer.equals(tileInfoHybridMap.getVersion())) {
			mapManagerBase.clearLocalData(HYBRID_MAP);
			checkSum += 4;
			edit.putString("HYBRID_MAP_Ver", tileInfoHybridMap.getVersion());
		}

		if (checkSum > 0) {
			edit.commit();
		}
		return checkSum;
	}
	
	/**
	 * Codes 0 to 2 select the base layer and 3 to 4 an overlay layer; these ints go straight to
	 * the resource info lookups, both managers and clearCache. Codes 1000 to 1002 are the
	 * resolution modes handled by setMapResolution.
	 */
	public static final int ROAD_MAP = 0;
    public static final int SATELLITE_MAP = 1;
    public static final int HYBRID_MAP = 2;
    public static final int TRAFFIC_MAP = 3;
    public static final int ELECTION_MAP = 4;
	public static final int NORMAL_SMALL_FONT = 1000;
	public static final int NORMAL_BIC_FONT = 1001;
	public static final int HD_RESOLUTION = 1002;

	private Context mContext; // Context

	/**
	 * Supplies the placeholder bitmaps drawBaseTile uses; it is assigned from the initialization
	 * result and is null before then.
	 */
	public CommonUtils commonUtils;

	private TileMapResourceInfo tileInfoRoadMap; // 도로맵 정보
	private TileMapResourceInfo tileInfoSatelliteMap; // 위성맵 정보
	private TileMapResourceInfo tileInfoHybridMap; // 하이브리드맵 정보
	private TileMapResourceInfo tileInfoTrafficMap; // 교통맵 정보
	private TileMapResourceInfo tileInfoElectionMap; // 선거맵 정보
	private TileMapResourceInfo currentBaseTileInfo; // 현재 맵 정보
	private TileMapResourceInfo currentExtensionTileInfo; // 현재 오버레이맵 정보

	private int currentMapType = ROAD_MAP; // 현재 맵타입
	/**
	 * Holds -1 when no overlay layer is shown; the TRAFFIC_MAP default has no effect while
	 * isExtensionMap is false.
	 */
	private int currentExtensionType = TRAFFIC_MAP; // 현재 오버레이맵 타입
	private boolean isTraffic = false; // 교통정보 사용여부
	private boolean isElection = false; // 선거정보 사용여부
	/**
	 * True for the traffic layer and false for the election layer; handed to the download manager
	 * with the overlay tile data.
	 */
	private boolean isExtensionMapUpper = false; // 오버레이맵 기준보다 상단에 그릴지 아닌지 설정
	private boolean isExtensionMap = false; // 오버레이맵 설정 사용여부
	/**
	 * Resolution table: NORMAL_SMALL_FONT uses 1.0 and 1, NORMAL_BIC_FONT 0.5 and 2, HD_RESOLUTION
	 * 0.5 and 1. resizedMapSize is mapsize multiplied by mapSizeMultiplire.
	 */
	private float unitPerPixelMultiplier = 1.0f; // 해상도별 unitperpixel변환값
	private int mapSizeMultiplire = 1; // 해상도별 맵사이즈 변환값
	private int resizedMapSize = 256; // 해상도별 변환된 맵사이즈
	private int currentResolution = NORMAL_SMALL_FONT; // 해상도별 변환 형식
	private int mapsize = 256;// tileinfo에서 mapsize 적용값
	private MapCoreAngleController angleController; // 회전값 컨트롤러

	private int currentZoomlevel = 10; // 현재 zoomlevel
	/**
	 * Placeholder until initialization; afterwards the resource info value for currentZoomlevel
	 * times unitPerPixelMultiplier.
	 */
	private float UnitsPerPixel = 8.0f; // 현재 zoomlevel에 따른 unitsperpixel
	/**
	 * 1.0 at rest; pinch gestures keep it between 0.5 and 2.0, and drawZoomAction scales the
	 * canvas by it.
	 */
	private float scalePoint = 1.0f; // 줌 애니메이션 스케일 변화값
	/**
	 * 0 means no pinch distance has been recorded yet in the current gesture.
	 */
	private double preDistance = 0; // 멀티터치 이전 터치 좌표 거리
	private boolean isZoomAnimation = false; // 줌 애니메이션 진행여부
	/**
	 * Filled when setZoomToExtent is called before initialization and applied by the next draw.
	 */
	private Bounds savedExtentBounds; // 범위설정 전 캐시되는 바운드 정보
	/**
	 * Screen pixel to keep in place while zooming; set by double taps and consumed by
	 * setZoomLevel.
	 */
	private Pixel zoomActionPoint; // 줌 scale적용 시 이전 좌표점

	private Coord currentMapCenter = new Coord(957097.7f, 1943966f); // 현재 맵 센터좌표
	private Coord defaultMapCenter = new Coord(957097.7f, 1943966f); // 초기화 이후
																		// 기본
																		// 센터좌표

	private Bounds maxMapBoundary; // 맵 바운드 범위를 저장한다.
	private boolean isSDCardCache = true; // sdcard mode 
	private boolean isLocalCache = true; // local caching 유무
	/**
	 * Fractional tile counts; drawBaseTile compares integer tile indices against their integer
	 * parts.
	 */
	private Pixel maxMapTileIndex; // 맵타일의 최대 개수 (가로x세로)

	/**
	 * Pixel shift of the origin tile's top-left corner, computed in getBaseTiles; the X value is
	 * stored negated.
	 */
	private Pixel mapOffset; // 맵이 그려지는 최종오프셋값
	/**
	 * Indexed [column][row], each entry an absolute tile index. originPoint, centerPoint and
	 * boundPoint below hold fractional tile positions and are shifted in place by changeMapCenter.
	 */
	private Pixel[][] baseMapTiles = null; // 그리기에 필요한 기본타일좌표들
	private Pixel baseOriTile = null; // 그리기에 필요한 기본타일 바운드 좌상단 좌표
	private Pixel baseBndTile = null; // 그리기에 필요한 기본타일 바운드 우하단 좌표
	private Pixel[][] extensionTiles = null; // 그리기에 필요한 오버레이타일 좌표들
	private Pixel extensionOriTile = null; // 그리기에 필요한 오버레이타일 바운드 좌상단 좌표
	private Pixel extensionBndTile = null; // 그리기에 필요한 오버레이타일 바운드 우하단 좌표
	private Pixel originPoint = null; // 현재 화면기준 좌상단 타일좌표
	private Pixel centerPoint = null; // 현재 화면기준 중앙점 타일좌표
	private Pixel boundPoint = null; // 현재 화면기준 우하단 타일좌표

	/**
	 * Diagonal of a square on the longer side, so the tile grid still covers the view when the
	 * canvas is rotated. Example: 1080 x 1920 gives 1920 * 1.41421356 ≈ 2715.
	 */
	private int viewSize; // 뷰사이즈의 대각선 길이
	private boolean isMoving = false; // 이동애니메이션 진행여부
	private boolean isFling = false; // 플링애니메이션 진행여부
	/**
	 * True only during draw, so setMapCenter reached from inside draw through setZoomToExtent
	 * leaves the cached tile points alone.
	 */
	private boolean isDrawing = false; // draw 동작 확인 여부
	private boolean isMultiTouch = false; // 멀티터치 시작 확인용
	/**
	 * Set when a second finger lands and cleared only by the next ACTION_DOWN, so the finger left
	 * after a pinch cannot drag, tap, long-press, double-tap or fling.
	 */
	private boolean isMultiTouchUp; // 멀티터치 종료 확인용
	private boolean isDrag = false; // 지도 이동 여부
	private boolean isDown = false; // 터치 다운 여부
	private boolean isLongTouch = false; // 단일 롱터치 동작 여부
	private boolean isGestureDoubleTouch; // gesture 더블터치 동작 여부
	private boolean isGestureLongTouch; // gesture 롱터치 동작 여부;
	private boolean isGestureFling; // gesture fling 동작 여부

	private Pixel pointClick; // 터치다운 시 좌표값
	private Pixel pointDrag; // 지도이동을 위한 드래그 중 좌표값
	private Pixel pointPreClick; // 지도이동을 위한 드래그에서 전좌표값

	private boolean isInitialized = false; // 지도 초기화 유무

	private Bounds currentMapBoundary; // 현재 바운드 범위를 저장한다.
	private Bounds moveMapBoundary; // 이동중인 바운드 범위를 저장한다.
	/**
	 * Set wherever the visible bounds change; draw reports currentMapBoundary to the listener and
	 * clears it.
	 */
	private boolean isBoundChanged = false; // 바운드 조회 이벤트 전송 여부 확인동작이 필요할 때
											// true
	
	// manager
	private DownloadManager downloadManager;
	private MapManager mapManagerBase;
	/**
	 * Bit mask of map caches to clear once the map manager exists: 1 road, 2 satellite, 4 hybrid,
	 * 7 all three.
	 */
	private int cacheClearType = 0;
	
	// draw
	private ZoomAnimation zoomAnimation;
	private MoveAnimation moveAnimation;
	private FlingAnimation flingAnimation;
	private InitializeThread initializeThread;
	private Paint defaultPaint;
	private SharedPreferences preferences;
	private GestureDetector mGestureDetector = null; // Gesture Detector

	// overlay
	private Projection projection = new ProjectionImplement(); // 좌표변환 중개 객체
	/**
	 * Drawn in list order so later overlays paint on top; touch callbacks walk it from the end.
	 */
	private ArrayList<Overlay> overlays = new ArrayList<Overlay>(); // 오버레이 객체
																	// 리스트
	private MapEventListener mapEventListener; // 맵 이벤트 리스너

	// overlay sub
	private UserLocation userLocation; // 사용자 위치 표시 객체
	private MeasurableObject measurableObject; // 측정 객체
	
	private MeasurableObjectLayer measurableObjectLayer = null; // 측정 객체 레이어
	private boolean isMeasuring = false; // 측정 객체 상태
	private int measureType = 0; // 생성 객체 유형

	// handler
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 0 redraw, skipped while any gesture, animation or draw is running; 1
			// toast text in obj; 2 double tap and 3 long press with the MotionEvent in obj; 4
			// fling with velocities in arg1 and arg2; 101 zoom to the Bounds in obj.
			switch (msg.what) {
			case 0:
				// redraw
				if (!isMoving && !isFling && !isDrag && !isZoomAnimation
						&& !isMultiTouch && !isDrawing)
					refreshMap();
				break;
			case 1:
				// toast message
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				// double touch
				touchEventDoubleTouch((MotionEvent) msg.obj);
				break;
			case 3:
				// long touch
				touchEventLongTouch((MotionEvent) msg.obj);
				break;
			case 4:
				// fling
				touchEventFling(msg.arg1, msg.arg2);
				break;
			case 101:
				// set zoom to extent
				setZoomToExtent((Bounds) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) { // view
																		// change
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: 1080 x 1920 gives viewSize 2715; refreshSize then rebuilds the grid, which
		// makeMapTiles skips before initialization.
		viewSize = (int) (Math.max(w, h) * 1.41421356f);

		if (w != oldw || h != oldh) {
			refreshSize();
		}
	}

	/**
	 * Painting order: grey background, optional zoom scale, rotated base and overlay tiles, then
	 * overlays, measurement shapes and the user marker, then the pending bounds event. Before
	 * initialization downloadManager is null, so only the background is painted and invalidate
	 * keeps requesting another frame.
	 */
	@Override
	public void draw(Canvas canvas) { // map draw

		canvas.drawColor(0xffcccccc);

		if (downloadManager == null) {
			invalidate();
			return;
		}
		
		isDrawing = true;	

		// An extent requested before initialization is applied on the first draw after it, once
		// tile info and bounds exist.
		if (savedExtentBounds != null) {
			setZoomToExtent(savedExtentBounds);
			savedExtentBounds = null;
		}

		// 줌변경일때 캔버스 변환동작
		if (isZoomAnimation || isMultiTouch) {
			// Applied before canvas.save, so the scale survives the restore below and overlays are
			// scaled along with the tiles during the animation.
			drawZoomAction(canvas);
		}		
	
		canvas.save();

		// Only the tiles are rotated on the canvas; the measurement shapes and user marker get
		// rotated positions from the projection instead.
		if (angleController.isRotate()) {
			canvas.rotate(-angleController.getAngle(), getWidth() / 2,
					getHeight() / 2);
		}

		// Whole pixels; the fraction of the offset is dropped.
		int offsetX = mapOffset.getX().intValue();
		int offsetY = mapOffset.getY().intValue();

		drawBaseTile(canvas, offsetX, offsetY); // base tile

		if (isExtensionMap) {
			drawExtensionTile(canvas, offsetX, offsetY); // extension tile
		}

		canvas.restore();

		for (int i = 0; i < overlays.size(); i++) {
			Overlay overlay = overlays.get(i);
			if (overlay != null && canvas != null) {
				overlay.draw(canvas, this);
			}
		}

		if (measurableObjectLayer != null) { // overlay object
			measurableObjectLayer.draw(canvas, this);
		}

		if (measurableObject != null) {
			measurableObject.draw(canvas, this);
		}
		
		if (userLocation != null) {
			userLocation.draw(canvas, this);
		}

		// Fired after painting so the listener sees bounds that match the frame just drawn.
		if (isBoundChanged) {
			if (mapEventListener != null) {
				mapEventListener.onBoundsChange(currentMapBoundary);
			}
			isBoundChanged = false;
		}
		
		isDrawing = false;

	}

	/**
	 * Scales around the double-tap point when one is set, otherwise around the view center.
	 */
	private void drawZoomAction(Canvas canvas) { // draw zoom
		if (zoomActionPoint != null) {
			canvas.scale(scalePoint, scalePoint,
					zoomActionPoint.getX().floatValue(), zoomActionPoint.getY()
							.floatValue());
		} else {
			canvas.scale(scalePoint, scalePoint, getWidth() / 2.0f,
					getHeight() / 2.0f);
		}
	}

	/**
	 * Draws the grid plus a one-tile margin on every side, columns left to right and rows bottom
	 * to top. Column i shows tile start.x - 1 + i at x = (i - 1) * resizedMapSize. Example: a
	 * 3-column grid starting at column 10 with 256-pixel tiles draws columns 9 to 13 at x = -256,
	 * 0, 256, 512 and 768 before the translation.
	 */
	private void drawBaseTile(Canvas canvas, int offsetX, int offsetY) { // draw
																			// base
																			// tile
		canvas.save();
		canvas.translate(-offsetX, offsetY);

		Bitmap img = null;
		Bitmap null_img = commonUtils.getNullImage(currentMapType,
				currentZoomlevel);
		Pixel start = baseMapTiles[0][0];
		for (int i = 0; i < baseMapTiles.length + 2; i++) {
			for (int j = baseMapTiles[0].length - 1 + 2; j >= 0; j--) {

				img = null;
				if (baseMapTiles != null) {
					// Indices below 0 or above maxMapTileIndex are not requested from the map
					// manager, leaving img null.
					if (maxMapTileIndex.getX().intValue() >= start.getX()
							.intValue()
							- 1 + i
							&& start.getX().intValue() - 1 + i >= 0
							&& maxMapTileIndex.getY().intValue() >= start
									.getY().intValue()
									- 1 + j
							&& start.getY().intValue() - 1 + j >= 0)
						img = mapManagerBase.getMap(
								start.getX().intValue() - 1 + i, start.getY()
										.intValue()
										- 1 + j);

					// NULL_IMAGE_DUMMY is matched by reference and swapped for the placeholder for
					// the current map type and zoom level.
					if (img == commonUtils.NULL_IMAGE_DUMMY) {
						img = null_img;
					}

					// A recycled bitmap cannot be drawn, so it is handled like a missing tile.
					if (img != null) {
						if (img.isRecycled()) {
							img = null;
						}
					}
				}

				// During a zoom animation or pinch, missing tiles stay unpainted so the grey
				// background shows instead of DEFAULT_IMAGE.
				if (img == null && !isZoomAnimation && !isMultiTouch) {
					img = commonUtils.DEFAULT_IMAGE;
				}

				if (img != null) {
					// Source is the full mapsize tile and the destination resizedMapSize, so
					// NORMAL_BIC_FONT draws each tile at twice its pixel size.
					canvas.drawBitmap(img,
							new Rect(0, 0, mapsize, mapsize),
							new Rect((i - 1) * resizedMapSize, (j - 1)
									* resizedMapSize, i * resizedMapSize, j
									* resizedMapSize), defaultPaint);
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Overlay tiles share the base grid's offset. In HD_RESOLUTION one overlay tile spans two base
	 * columns and two base rows, so the grid shifts back 256 pixels on an axis whose starting base
	 * index is odd. Example: base start column 11 is odd; overlay column 5 covers base columns 10
	 * and 11 and is drawn one base tile further left. Outside NORMAL_SMALL_FONT the destination
	 * size is twice mapsize.
	 */
	private void drawExtensionTile(Canvas canvas, int offsetX, int offsetY) { // draw
																				// extension
																				// tile

		Bitmap extension_img = null;

		Pixel start = baseMapTiles[0][0];

		int hdX = 0;
		int hdY = 0;

		if (currentResolution == HD_RESOLUTION) {
			if (start.getX().intValue() % 2 == 1)
				hdX = 256;
			if (start.getY().intValue() % 2 == 1)
				hdY = 256;
		}

		int mapSize = 0;
		if (currentResolution != NORMAL_SMALL_FONT) {
			mapSize = mapsize * 2;
		} else {
			mapSize = mapsize;
		}

		// Overlay indices come from extensionTiles, which is the base grid itself except in
		// HD_RESOLUTION.
		start = extensionTiles[0][0];
		canvas.save();
		canvas.translate(-offsetX - hdX, offsetY - hdY);

		for (int i = 0; i < extensionTiles.length + 2; i++) {
			for (int j = extensionTiles[0].length - 1 + 2; j >= 0; j--) {

				extension_img = null;
				if (extensionTiles != null) {
					extension_img = mapManagerBase.getExtensionMap(
							start.getX().intValue() - 1 + i, start.getY()
									.intValue()
									- 1 + j);

					if (extension_img != null) {
						canvas.drawBitmap(extension_img,
								new Rect(0, 0, mapsize, mapsize), new Rect(
										(i - 1) * mapSize, (j - 1) * mapSize,
										i * mapSize, j * mapSize), defaultPaint);
					}
				}

			}
		}
		canvas.restore();
	}

	/**
	 * Copies the values into the existing Coord rather than keeping the caller's object. Outside
	 * draw, the cached bounds and tile points are cleared so makeMapTiles rebuilds them from the
	 * new center; before initialization makeMapTiles returns early and setInitializeValues later
	 * checks the stored center against the map extent.
	 */
	public void setMapCenter(Coord centerCoord) { // set map center

		if (currentMapCenter == null) {
			currentMapCenter = new Coord(centerCoord.getX(),
					centerCoord.getY());
		} else {
			currentMapCenter.setCoord(centerCoord.getX(), centerCoord.getY());
		}

		if (!isDrawing) {
			currentMapBoundary = null;
			boundPoint = null;
			originPoint = null;
			centerPoint = null;
			makeMapTiles();
		}

		// While dragging, touch moves trigger their own redraws, so no message is queued.
		if (!isDrag) {
			mHandler.sendMessage(mHandler.obtainMessage(0, "setMapCenter"));
		}
	}

	/**
	 * Returns a copy, so changing the result does not move the map.
	 */
	public Coord getMapCenter() { // get map center
		if (currentMapCenter == null)
			return null;
		return new Coord(currentMapCenter.getX(), currentMapCenter.getY());
	}

	public Bounds getMapBounds() { // get map bounds
		if (currentMapBoundary == null)
			return null;
		// Bounds takes left, bottom, right, top in that order.
		return new Bounds(currentMapBoundary.getLeft(),
				currentMapBoundary.getBottom(), currentMapBoundary.getRight(),
				currentMapBoundary.getTop());
	}

	public Bounds getEntireMapBounds() { // get entire map bounds

		if (maxMapBoundary == null)
			return null;

		return new Bounds(maxMapBoundary.getLeft(), maxMapBoundary.getBottom(),
				maxMapBoundary.getRight(), maxMapBoundary.getTop());
	}

	/**
	 * Finds the zoom level whose units per pixel lets the whole extent fit the view. The target is
	 * divided by unitPerPixelMultiplier because resource info values are unscaled. Levels are
	 * scanned upward and the level before the first finer one is returned. Example: levels 1 to 4
	 * at 16, 8, 4 and 2 units per pixel with target 3: level 4 is finer, so 3 is returned.
	 */
	public int getZoomToExtent(Bounds bounds) { // zoom to extent level
		if (bounds == null)
			return -1;
		float unitPerPixelTarget = Math.max(bounds.getWidth() / getWidth(),
				bounds.getHeight() / getHeight()) / unitPerPixelMultiplier;

		int maxZoomLevel = getMaxZoomLevel();
		int minZoomLevel = getMinZoomLevel();

		// minZoomLevel - 2 means no level was finer than the target and becomes the maximum level;
		// minZoomLevel - 1 arises when the first level is already finer and becomes the minimum.
		int returnZoomLevel = minZoomLevel - 2;

		for (int i = minZoomLevel; i <= maxZoomLevel; i++) {

			float unitPerPixelCheck = currentBaseTileInfo.getUnitPerPixel(i);

			if (unitPerPixelCheck < unitPerPixelTarget) {
				returnZoomLevel = i - 1;
				break;
			} else if (unitPerPixelCheck == unitPerPixelTarget) {
				returnZoomLevel = i;
				break;
			}
		}

		if (returnZoomLevel == minZoomLevel - 1) { // extent to min level
			returnZoomLevel = getMinZoomLevel();
		}

		if (returnZoomLevel == minZoomLevel - 2) { // extent to max level
			returnZoomLevel = getMaxZoomLevel();
		}

		return returnZoomLevel;
	}

	/**
	 * Zooms first and centers afterwards, since setZoomLevel may shift the center toward
	 * zoomActionPoint and run mapBoundCheck.
	 */
	public void setZoomToExtent(Bounds bounds) {
		if (bounds == null)
			return;
		if (!isInitialized) {
			savedExtentBounds = bounds;
			return;
		}
		int mapZoomlevel = getZoomToExtent(bounds);
		Coord center = new Coord(bounds.getCenter().getX().floatValue(),
				bounds.getCenter().getY().floatValue());

		if (getZoomLevel() != mapZoomlevel) {
			setZoomLevel(mapZoomlevel);
		}

		setMapCenter(center);
	}

	/**
	 * 2.0 and -1.0 are the values ZoomAnimation.startZoom recognizes as a full one-level zoom in
	 * and zoom out.
	 */
	public void zoomIn() { // zoom +1 level
		zoomAction(2.0f);
	}

	public void zoomOut() { // zoom -1 level
		zoomAction(-1.0f);
	}

	public int getZoomLevel() {
		return currentZoomlevel;
	}

	/**
	 * Before initialization only the level is stored and setInitializeValues clamps it later; an
	 * unchanged level only refreshes. Inside the range, the center moves toward zoomActionPoint,
	 * both managers switch level, UnitsPerPixel and maxMapTileIndex are recomputed, the center is
	 * pulled back inside the map and the listener learns whether the level went up.
	 */
	public void setZoomLevel(int zoomlevel) {
		if (!isInitialized) {
			currentZoomlevel = zoomlevel;
			isZoomAnimation = false;
			return;
		}

		if (currentZoomlevel == zoomlevel) {
			refreshSize();
			return;
		}

		if (zoomlevel >= getMinZoomLevel() && zoomlevel <= getMaxZoomLevel()) {

			if (zoomActionPoint != null) {
				// Half the focus point's pixel offset from the view center, with Y flipped because
				// screen Y grows downward. Example: a tap 200 pixels right of center at 8 units
				// per pixel moves the center 800 units; at 4 units per pixel the tapped spot is
				// again 200 pixels from the new center.
				float changed_x = (zoomActionPoint.getX().floatValue() - getWidth() / 2) / 2f;
				float changed_y = (getHeight() / 2 - zoomActionPoint.getY().floatValue()) / 2f;

				if (angleController.isRotate()) {
					final Pixel convertedPixel = angleController
							.convertRotatedPixel(changed_x * 2f,
									changed_y * 2f, true);
					changed_x = convertedPixel.getX().floatValue() / 2f;
					changed_y = convertedPixel.getY().floatValue() / 2f;
					
				}

				// Cleared before the shift so a later zoom without a tap uses the view center.
				zoomActionPoint = null;
				changeMapCenter(changed_x * UnitsPerPixel, changed_y
						* UnitsPerPixel);
			}

			// Both managers switch before refreshSize builds the grid for the new level.
			downloadManager.levelChange(zoomlevel);
			mapManagerBase.levelChange(zoomlevel);

			boolean zoomIn = false;
			if (currentZoomlevel > zoomlevel) {
				zoomIn = false;
			} else {
				zoomIn = true;
			}

			currentZoomlevel = zoomlevel;

			// The switch below repeats the 0.5 multiplier for NORMAL_BIC_FONT and HD_RESOLUTION.
			UnitsPerPixel = currentBaseTileInfo
					.getUnitPerPixel(currentZoomlevel);

			// calc Resolution
			switch (currentResolution) {
			case NORMAL_BIC_FONT:
			case HD_RESOLUTION:
				UnitsPerPixel = UnitsPerPixel / 2.0f;
				break;
			}

			final double maxTileX = (maxMapBoundary.getRight() - maxMapBoundary.getLeft())
					/ resizedMapSize / UnitsPerPixel;
			final double maxTileY = (maxMapBoundary.getTop() - maxMapBoundary.getBottom())
					/ resizedMapSize / UnitsPerPixel;
			maxMapTileIndex = new Pixel(maxTileX, maxTileY);

			// A coarser level can make the view reach past an edge; mapBoundCheck moves the center
			// back.
			mapBoundCheck();

			if (mapEventListener != null) {
				mapEventListener.onChangeZoomLevel(zoomIn, currentZoomlevel);
			}

			if (isZoomAnimation) {
				isZoomAnimation = false;
			}
			refreshSize();

		} else { // 최대, 최소레벨 체크

			// Out-of-range request: animation state and focus are cleared, the current level is
			// redrawn and a toast is shown.
			if (isZoomAnimation) {
				isZoomAnimation = false;
			}

			if (zoomActionPoint != null) {
				zoomActionPoint = null;
			}

			refreshSize();
			Toast.makeText(mContext, "더이상 확대/축소 레벨이 없습니다.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Parsed from the base tile info, so the maximum can change with the map type; 0 before any
	 * base info is set.
	 */
	public int getMaxZoomLevel() {

		if (currentBaseTileInfo == null) {
			return 0;
		}
		return Integer.parseInt(currentBaseTileInfo.getNormalMaxLevel());
	}

	/**
	 * NORMAL_SMALL_FONT starts at level 1; NORMAL_BIC_FONT and HD_RESOLUTION allow level 0.
	 */
	private int getMinZoomLevel() {
		int minZoomLevel = 0;
		if (currentResolution == NORMAL_SMALL_FONT) {
			minZoomLevel = 1; // 일반해상도 minzoom =1
		}
		return minZoomLevel;
	}

	/**
	 * Clamps into the range with the same minimum rule as getMinZoomLevel. Example: level 0 in
	 * NORMAL_SMALL_FONT becomes 1.
	 */
	private int checkZoomLevel(int zoomLevel) {
		final int maxZoomLevel = getMaxZoomLevel();
		int minZoomLevel = 0;
		
		int currentZoomLevel = zoomLevel;
		
		if (currentResolution == NORMAL_SMALL_FONT) {
			minZoomLevel = 1; // 일반해상도 minzoom =1
		}

		if (minZoomLevel > currentZoomLevel) {
			currentZoomLevel = minZoomLevel;
		} else if (maxZoomLevel < currentZoomLevel) {
			currentZoomLevel = maxZoomLevel;
		}

		return currentZoomLevel;
	}

	/**
	 * A second request during an animation is dropped. Downloads are cancelled because the current
	 * level's tiles are about to be replaced.
	 */
	private void zoomAction(float zoomvalue) { // start zoom animation
		if (isZoomAnimation) // zoom 애니메이션 이벤트 중복 방지
			return;

		if (downloadManager != null)
			downloadManager.cancel();

		zoomAnimation.startZoom(zoomvalue);
	}

	/**
	 * Animates scalePoint over up to frameCount frames, then commits or reverts the zoom. Button
	 * zooms start from scalePoint 1.0; pinch releases start from the scale the pinch left, which
	 * startZoom does not reset.
	 */
	private class ZoomAnimation implements Runnable { // zoom animation runnable
		static final int ZOOM_TYPE_ZOOM_IN = 1;
		static final int ZOOM_TYPE_ZOOM_OUT = 2;
		static final int ZOOM_TYPE_ZOOM_IN_CANCEL = 3;
		static final int ZOOM_TYPE_ZOOM_IN_ACTION = 4;
		static final int ZOOM_TYPE_ZOOM_OUT_CANCEL = 5;
		static final int ZOOM_TYPE_ZOOM_OUT_ACTION = 6;

		boolean isMore = false;
		float animationStep = 0.0f;
		int frameCount = 8;
		int frameIndex = 0;
		int zoomAnimationType = 0;

		/**
		 * Example steps: a full zoom in adds 1/8 per frame and reaches 2.0 after 8 frames; a full
		 * zoom out subtracts 0.5/8 and reaches 0.5. A pinch released at 1.5 is a zoom-in action
		 * with step (2 - 1.5) / 7 ≈ 0.071; one released at 1.1 lies in (1, 1.2] and steps back
		 * toward 1.0.
		 */
		void startZoom(float zoomScale) {
			zoomAnimationType = 0;

			if (zoomScale == 2.0f) { // zoom in
				zoomAnimationType = ZOOM_TYPE_ZOOM_IN;
				animationStep = 1f / frameCount;
			} else if (zoomScale == -1.0f) { // zoom out
				zoomAnimationType = ZOOM_TYPE_ZOOM_OUT;
				animationStep = -(0.5f / frameCount);
			} else if (zoomScale > 1.0f && zoomScale <= 1.2f) { // zoom in cancel
				zoomAnimationType = ZOOM_TYPE_ZOOM_IN_CANCEL;
				animationStep = -(0.2f / (frameCount - 1));
			} else if (zoomScale > 1.19f) { // zoom in action
				zoomAnimationType = ZOOM_TYPE_ZOOM_IN_ACTION;
				animationStep = (2.0f - zoomScale) / (frameCount - 1);
			} else if (zoomScale < 1.0f && zoomScale >= 0.9f) { // zoom out
																// cancel
				zoomAnimationType = ZOOM_TYPE_ZOOM_OUT_CANCEL;
				animationStep = 0.1f / (frameCount - 1);
			} else if (zoomScale < 0.89f) { // zoom out action
				zoomAnimationType = ZOOM_TYPE_ZOOM_OUT_ACTION;
				animationStep = -((zoomScale - 0.5f) / (frameCount - 1));
			}

			// Removing a pending frame first keeps two runs of this Runnable from stepping at
			// once.
			KMap.this.removeCallbacks(this);
			frameIndex = 0;

			isMore = true;
			isZoomAnimation = true;
			// Faster paint mode while the canvas is rescaled every frame.
			defaultPaint.setFilterBitmap(false);
			defaultPaint.setDither(true);
			post(this);
		}

		/**
		 * Each frame adds the step, clamps the action and cancel types at their target scale and
		 * posts itself again. The frame after the last one or after a clamp restores the paint,
		 * resets scalePoint and either changes the level by one, which clears isZoomAnimation and
		 * refreshes, or, for a cancel, clears the flag and rebuilds the grid at the same level.
		 */
		public void run() {
			if (frameIndex >= frameCount) { // end both start / cancel
				if (isMore)
					isMore = false;
			}

			if (isMore) {
				scalePoint = scalePoint + animationStep;

				if (zoomAnimationType == ZOOM_TYPE_ZOOM_IN_CANCEL) {
					if (scalePoint < 1f) {
						scalePoint = 1f;
						isMore = false;
					}
				} else if (zoomAnimationType == ZOOM_TYPE_ZOOM_IN_ACTION) {
					if (scalePoint > 2f) {
						scalePoint = 2f;
						isMore = false;
					}
				} else if (zoomAnimationType == ZOOM_TYPE_ZOOM_OUT_CANCEL) {
					if (scalePoint > 1f) {
						scalePoint = 1f;
						isMore = false;
					}
				} else if (zoomAnimationType == ZOOM_TYPE_ZOOM_OUT_ACTION) {
					if (scalePoint < 0.5f) {
						scalePoint = 0.5f;
						isMore = false;
					}
				}

				frameIndex++;
				invalidate();
				post(this);
			} else {
				defaultPaint.setFilterBitmap(true);
				defaultPaint.setDither(false);
				if (isDrag)
					isDrag = false;			
				
				scalePoint = 1.0f;
				// scalePoint is reset before setZoomLevel so its refreshSize draws the new level
				// unscaled.
				if (zoomAnimationType == ZOOM_TYPE_ZOOM_IN
						|| zoomAnimationType == ZOOM_TYPE_ZOOM_IN_ACTION) {
					setZoomLevel(getZoomLevel() + 1);
				} else if (zoomAnimationType == ZOOM_TYPE_ZOOM_OUT_ACTION
						|| zoomAnimationType == ZOOM_TYPE_ZOOM_OUT) {
					setZoomLevel(getZoomLevel() - 1);
				} else {	
					isZoomAnimation = false;					
					makeMapTiles();
					refreshMap();
				}
			}
		}
	}

	/**
	 * Turns a screen delta, X rightward and Y upward, into a map delta that keeps moveMapBoundary
	 * inside maxMapBoundary. The delta is un-rotated, negated because dragging right moves the
	 * center left, clamped per axis, applied to moveMapBoundary and re-rotated; the result is
	 * {screenX, screenY, mapX, mapY}. Example: a 10-pixel drag right at 8 units per pixel gives
	 * map X -80; with the left edge only 50 units from the limit it becomes -50 and screen X 6.25.
	 */
	private float[] checkBoundary(float changeX, float changeY,
			Bounds moveMapBoundary) { // 이동량을 맵 바운더리 안으로 제한

		float moveCoordX = -1f;
		float moveCoordY = -1f;

		float rotatedX = -1f;
		float rotatedY = -1f;

		boolean doNotMoveX = false;
		boolean doNotMoveY = false;

		if (angleController.isRotate()) {
			final Pixel convertedPixel = angleController.convertRotatedPixel(
					changeX, changeY, true);
			rotatedX = convertedPixel.getX().floatValue();
			rotatedY = convertedPixel.getY().floatValue();
		} else {
			rotatedX = changeX;
			rotatedY = changeY;
		}

		moveCoordX = -rotatedX * UnitsPerPixel;
		moveCoordY = -rotatedY * UnitsPerPixel;

		// Without a drag rectangle the delta is returned unclamped and no rectangle is moved.
		if (moveMapBoundary == null) {
			return new float[] {changeX, changeY, moveCoordX, moveCoordY };
		}

		// 좌측 바운더리 체크
		if (moveMapBoundary.getLeft() + moveCoordX <= maxMapBoundary.getLeft()) {

			// A view already at or past the limit freezes that axis instead of pulling it back.
			if (moveMapBoundary.getLeft() <= maxMapBoundary.getLeft()) {
				doNotMoveX = true;
			} else {
				moveCoordX = maxMapBoundary.getLeft()
						- moveMapBoundary.getLeft();
				rotatedX = -(moveCoordX / UnitsPerPixel);
			}
		}

		// 우측 바운더리 체크
		if (moveMapBoundary.getRight() + moveCoordX >= maxMapBoundary.getRight()) {

			if (moveMapBoundary.getRight() >= maxMapBoundary.getRight()) {
				doNotMoveX = true;
			} else {
				moveCoordX = maxMapBoundary.getRight()
						- moveMapBoundary.getRight();
				rotatedX = -(moveCoordX / UnitsPerPixel);
			}
		}

		// 상측 바운더리 체크
		if (moveMapBoundary.getTop() + moveCoordY >= maxMapBoundary.getTop()) {
			if (moveMapBoundary.getTop() >= maxMapBoundary.getTop()) {
				doNotMoveY = true;
			} else {
				moveCoordY = maxMapBoundary.getTop()
						- moveMapBoundary.getTop();
				rotatedY = -(moveCoordY / UnitsPerPixel);
			}
		}

		// 하측 바운더리 체크
		if (moveMapBoundary.getBottom() + moveCoordY <= maxMapBoundary.getBottom()) {

			if (moveMapBoundary.getBottom() <= maxMapBoundary.getBottom()) {
				doNotMoveY = true;
			} else {
				moveCoordY = maxMapBoundary.getBottom()
						- moveMapBoundary.getBottom();
				rotatedY = -(moveCoordY / UnitsPerPixel);
			}
		}

		if (doNotMoveX) {
			changeX = 0f;
			rotatedX = 0f;
			moveCoordX = 0f;
		}
		if (doNotMoveY) {
			changeY = 0f;
			rotatedY = 0f;
			moveCoordY = 0f;
		}

		// The rectangle advances here, so successive calls during one drag or fling clamp against
		// where the view has already moved.
		moveMapBoundary.bottom += moveCoordY;
		moveMapBoundary.top += moveCoordY;
		moveMapBoundary.left += moveCoordX;
		moveMapBoundary.right += moveCoordX;

		if (angleController.isRotate()) {
			final Pixel convertedPixel = angleController.convertRotatedPixel(
					rotatedX, rotatedY, false);
			changeX = convertedPixel.getX().floatValue();
			changeY = convertedPixel.getY().floatValue();
		} else {
			changeX = rotatedX;
			changeY = rotatedY;
		}

		return new float[] {changeX, changeY, moveCoordX, moveCoordY };
	}

	/**
	 * Ignores input before initialization and during a zoom animation. The gesture detector sees
	 * each event first; when it reports the event handled, as onDoubleTap and onFling do, the
	 * switch is skipped, so a fling release does not reach touchEventUpSingle and touchEventFling
	 * resets isDrag itself.
	 */
	public boolean onTouchEvent(MotionEvent event) { // touch

		if (!isInitialized) {
			return true;
		}

		if (isZoomAnimation) // cancel multi touch event while zoom animation
			return true;

		final int action = event.getAction();
		// Second-pointer coordinates are read only when two or more pointers are down; otherwise
		// they stay 0.
		final int touchCount = event.getPointerCount();

		final float pointX1 = event.getX();
		final float pointY1 = event.getY();

		float pointX2 = 0;
		float pointY2 = 0;
		if (touchCount > 1) {
			pointX2 = event.getX(1);
			pointY2 = event.getY(1);
		}

		if (mGestureDetector == null) {
			return true;
		}

		if (currentMapCenter == null) {
			return true;
		}

		if (mGestureDetector.onTouchEvent(event)) {
			return false;
		}
		
		switch (action & MotionEvent.ACTION_MASK) {
		// A new touch sequence clears the gesture flags, including the one left by a previous
		// pinch.
		case MotionEvent.ACTION_DOWN:
			touchEventDown(pointX1, pointY1);
			isMultiTouchUp = false;
			isGestureDoubleTouch = false;
			isGestureLongTouch = false;
			isGestureFling = false;
			isDown = true;
			break;

		case MotionEvent.ACTION_UP:
			if(!isMultiTouchUp) {
				touchEventUpSingle(pointX1, pointY1);
			}
			break;

		// Moves arriving without a preceding ACTION_DOWN are ignored, since the three points come
		// from touchEventDown.
		case MotionEvent.ACTION_MOVE:
			if (pointClick == null || pointDrag == null
					|| pointPreClick == null) {
				return true;
			}

			if (isMultiTouch) {
				touchEventMoveMulti(pointX1, pointY1, pointX2, pointY2);
			} else {
				if (!isMultiTouchUp) {
					touchEventMoveSingle(pointX1, pointY1);
				}
			}

			refreshMap();

			break;

		// Dragging stops as soon as a second finger lands; from here on moves feed the pinch.
		case MotionEvent.ACTION_POINTER_DOWN:		
			isMultiTouch = true; // 멀티터치 시작
			isMultiTouchUp = true;
			isDrag = false; // 드래그 종료
			break;

		// Fires each time a pointer lifts while another stays down, so the zoom decision is taken
		// when the first extra finger lifts.
		case MotionEvent.ACTION_POINTER_UP: // 멀티터치 종료
			touchEventUpMulti();
			break;
		}
		return true;
	}

	// event

	private void touchEventDown(float pointX, float pointY) { // touch down event
		// Records the press three times: pointClick for tap detection, pointDrag for the move
		// threshold and pointPreClick for per-move deltas. moveMapBoundary is the real view
		// rectangle around the center, used to clamp the drag. Pending redraws, flings, downloads
		// and animations are stopped so the drag starts from a still map.
		pointClick = new Pixel(pointX, pointY);
		pointDrag = new Pixel(pointX, pointY);
		pointPreClick = new Pixel(pointX, pointY);

		moveMapBoundary = new Bounds(currentMapCenter.getX() - getWidth() / 2
				* UnitsPerPixel, currentMapCenter.getY() - getHeight() / 2
				* UnitsPerPixel, currentMapCenter.getX() + getWidth() / 2
				* UnitsPerPixel, currentMapCenter.getY() + getHeight() / 2
				* UnitsPerPixel);

		mHandler.removeMessages(0); // 지도 그리기 작업은 캔슬
		mHandler.removeMessages(4); // fling 작업 캔슬

		if (downloadManager != null)
			downloadManager.cancel(); // 다운로드 취소

		if (isFling) {
			mHandler.removeCallbacks(flingAnimation);
			flingAnimation.stop();
		}

		if (isMoving) {
			mHandler.removeCallbacks(moveAnimation);
			moveAnimation.stop();
		}

		isDown = true;

		defaultPaint.setDither(true);
		defaultPaint.setFilterBitmap(false);
	}

	/**
	 * Movements under 8 pixels from the last accepted position are ignored. The delta is taken
	 * from the previous raw position with Y flipped to point up, clamped by checkBoundary and
	 * applied to the center; makeMapTiles then rebuilds the grid without downloading because
	 * isDrag is set.
	 */
	private void touchEventMoveSingle(float pointX, float pointY) { // move
																	// single
																	// event

		if (Math.sqrt(Math.pow(pointDrag.getX().floatValue() - pointX, 2)
				+ Math.pow(Math.abs(pointDrag.getY().floatValue() - pointY), 2)) < 8) { // 8픽셀 미만 이동은 무시
			return;
		}

		if (!isDrag)
			isDrag = true;

		if (maxMapBoundary == null)
			return;

		float diffScreenPointX = pointX - pointPreClick.getX().floatValue();
		float diffScreenPointY = pointPreClick.getY().floatValue() - pointY;

		pointPreClick.x = pointX;
		pointPreClick.y = pointY;

		// boundary check
		final float[] checkedResult = checkBoundary(diffScreenPointX,
				diffScreenPointY, moveMapBoundary);

		diffScreenPointX = checkedResult[0];
		diffScreenPointY = checkedResult[1];
		final float diffCoordPointX = checkedResult[2];
		final float diffCoordPointY = checkedResult[3];

		// pointDrag advances only by the clamped delta, so against an edge it stops following the
		// finger.
		pointDrag.x = pointDrag.x.floatValue() + diffScreenPointX;
		pointDrag.y = pointDrag.y.floatValue() - diffScreenPointY;

		changeMapCenter(diffCoordPointX, diffCoordPointY);

		makeMapTiles();
	}

	private void touchEventMoveMulti(float pointX1, float pointY1,
			float pointX2, float pointY2) { // move multi event

		if (Math.sqrt(Math.pow(pointDrag.getX().floatValue() - pointX1, 2)
				+ Math.pow(Math.abs(pointDrag.getY().floatValue() - pointY1), 2)) < 8) { // 8픽셀 미만 이동은 무시
			return;
		}

		// 확대 축소
		double curDistance = Math.sqrt(Math.pow(pointX2 - pointX1, 2)
				+ Math.pow(pointY2 - pointY1, 2)); // 좌표간의 거리

		// The first accepted pinch move only records the distance. After that, each change over 10
		// pixels moves scalePoint by +0.15 (capped at 2) when spreading or -0.075 (floored at 0.5)
		// when pinching, and resets the reference. Example: 300 to 320 pixels raises the scale
		// from 1.0 to 1.15.
		if (preDistance == 0)
			preDistance = curDistance;

		if (Math.abs(preDistance - curDistance) > 10) {
			if (preDistance < curDistance) {
				scalePoint += 0.15f;
				scalePoint = Math.min(scalePoint, 2f);
			} else {
				scalePoint -= 0.075f;
				scalePoint = Math.max(scalePoint, 0.5f);
			}
			preDistance = curDistance;
		}

		// The listener gets both pointer positions on every move that passes the 8-pixel check.
		if (mapEventListener != null) { // 터치이벤트 체크
			final Pixel[] points = new Pixel[2];
			points[0] = new Pixel(pointX1, pointY1);
			points[1] = new Pixel(pointX2, pointY2);
			mapEventListener.onMultiTouch(points);
		}
	}

	/**
	 * A release within 8 pixels of the press counts as a tap unless a long press already fired.
	 * Overlays are asked from last to first and the loop does not stop at the first that responds;
	 * the listener's onTouch runs only if none returned non-null. Afterwards drag state is
	 * cleared, the paint restored and the grid rebuilt, now with a download because isDrag is
	 * false.
	 */
	private void touchEventUpSingle(float pointX, float pointY) { // touch up
																	// event
		if (pointClick == null || pointDrag == null || pointPreClick == null) {
			return;
		}

		preDistance = 0;

		if (Math.sqrt(Math.pow(pointClick.getX().floatValue() - pointX, 2)
				+ Math.pow(Math.abs(pointClick.getY().floatValue() - pointY), 2)) < 8) { // 같은
																			// 위치라면
																			// 터치로
																			// 처리
			if (!isLongTouch) {
				boolean overlayTouch = false;
				if (overlays != null) {
					for (int i = overlays.size() - 1; i >= 0; i--) {
						if (overlays.get(i).onTouchEvent(this,
								pointClick.getX().floatValue(), pointClick.getY().floatValue()) != null) {
							overlayTouch = true;
						}
					}
				}

				if (mapEventListener != null && !overlayTouch) {
					mapEventListener.onTouch(pointClick);
				}
			} else {
				isLongTouch = false;
			}

			// Runs after long presses too; a measurement object is created together with its first
			// point, so it holds at least one coordinate.
			if (isMeasuring) {
				if (measurableObject == null) {
					measurableObject = new MeasurableObject(measureType);
				}
				measurableObject.addPoint(pointClick);
			}
		} else {
			// A long press released after a drag is consumed too, so the next tap is reported.
			isLongTouch = false;
		}

		isDown = false;

		if (isDrag) {
			moveMapBoundary = null;

			if (mapEventListener != null) {
				isBoundChanged = true;
			}
			isDrag = false;
		}

		if (isFling) {
			isFling = false;
		}

		defaultPaint.setDither(false);
		defaultPaint.setFilterBitmap(true);

		makeMapTiles();

		pointClick = null;
		pointDrag = null;
		pointPreClick = null;

		// Skips queuing another redraw when one is already pending.
		if (!mHandler.hasMessages(0)) {
			mHandler.sendMessage(mHandler.obtainMessage(0, "action_up redraw"));
		}
	}

	/**
	 * scalePoint equal to exactly 2.0 or 0.5 means the pinch hit a cap, so the level changes at
	 * once. Other values besides 1.0 are animated to the nearest outcome by ZoomAnimation, and 1.0
	 * just rebuilds tiles and redraws. isMultiTouch is cleared before setZoomLevel so its
	 * makeMapTiles can request downloads.
	 */
	private void touchEventUpMulti() { // touch multi up event
		preDistance = 0;
		if (scalePoint == 2.0f) { // 줌레벨 +1 작업 실행
			scalePoint = 1.0f;
			isMultiTouch = false;
			setZoomLevel(currentZoomlevel + 1);
		} else if (scalePoint == 0.5f) { // 줌레벨 -1 작업 실행
			scalePoint = 1.0f;
			isMultiTouch = false;
			setZoomLevel(currentZoomlevel - 1);
		} else if (scalePoint != 1.0f) { // 줌레벨 새롭게 적용
			zoomAction(scalePoint); // 줌실행
			isMultiTouch = false;
		} else {
			isMultiTouch = false;
			makeMapTiles();

			if (!mHandler.hasMessages(0)) {
				mHandler.sendMessage(mHandler.obtainMessage(0,
						"action_up redraw"));
			}
		}
	}

	/**
	 * Flags the press so the following release is not reported as a tap. Overlays are asked from
	 * last to first and the first returning non-null takes it; otherwise the listener gets the
	 * pixel.
	 */
	private void touchEventLongTouch(MotionEvent event) { // long touch event
		isLongTouch = true;

		if (overlays != null) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onLongTouchEvent(this, event.getX(),
						event.getY()) != null) {
					return;
				}
			}
		}

		if (mapEventListener != null) {
			mapEventListener.onLongTouch(new Pixel(event.getX(), event.getY()));
		}
	}

	/**
	 * While measuring, a double tap finishes the shape: it is marked complete and moved into
	 * measurableObjectLayer, which the set*UIMode methods create when measuring is turned on.
	 * Otherwise the tap point becomes the zoom focus unless an overlay claims it, and the
	 * one-level zoom is posted, so setZoomLevel later keeps that spot under the finger.
	 */
	private void touchEventDoubleTouch(MotionEvent event) { // double touch

		if (isMeasuring) {
			isMeasuring = false;
			if (measurableObject != null) {
				measurableObject.setComplete(true);
				measurableObjectLayer.addItem(measurableObject);
				measurableObject = null;
			}

			if (!mHandler.hasMessages(0)) {
				mHandler.sendMessage(mHandler.obtainMessage(0,
						"action_up redraw"));
			}
			return;
		}

		zoomActionPoint = new Pixel(event.getX(), event.getY());

		if (overlays != null) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onDoubleTouchEvent(this, event.getX(),
						event.getY()) != null) {
					zoomActionPoint = null;
					return;
				}
			}
		}

		if (mapEventListener != null) {
			mapEventListener.onDoubleTouch(zoomActionPoint);
		}

		mHandler.post(new Runnable() { // 줌인 명령
					@Override
					public void run() {
						zoomAction(2.0f);
					}
				});
	}

	/**
	 * Turns detector callbacks into handler messages. The flags make long press, double tap and
	 * fling exclusive within one touch sequence; ACTION_DOWN resets them.
	 */
	private class KMapGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent e) {
			if (isGestureDoubleTouch || isGestureFling || isMultiTouch) {
				return;
			}
			if (isMultiTouchUp)
				return;

			isGestureLongTouch = true;
			mHandler.sendMessage(mHandler.obtainMessage(3, e));
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (isGestureLongTouch || isGestureFling || isMultiTouchUp) {
				return false;
			}

			isGestureDoubleTouch = true;
			mHandler.sendMessage(mHandler.obtainMessage(2, e));
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (isGestureLongTouch || isGestureLongTouch || isMultiTouchUp) {
				return false;
			}

			isGestureFling = true;
			mHandler.sendMessage(mHandler.obtainMessage(4, (int) velocityX,
					(int) velocityY));
			return true;
		}
	}

	/**
	 * touchEventDown removes queued fling messages and ACTION_DOWN resets the flag, so a fling
	 * from an earlier touch does not start here.
	 */
	private void touchEventFling(float velocityX, float velocityY) { // fling
																		// event
		if (!isGestureFling) {
			return;
		}

		if (isMultiTouch || isZoomAnimation) {
			return;
		}

		downloadManager.cancel();

		isDrag = false;
		flingAnimation.stop();
		flingAnimation.startUsingVelocity((int) velocityX, (int) velocityY);

	}

	/**
	 * Moves the center and the cached tile points by a map-unit delta without rebuilding them.
	 * Tile rows grow downward while map Y grows upward, hence the sign flip. Example: changeX 2048
	 * with 256-pixel tiles at 8 units per pixel moves the tile points one column right.
	 * moveMapBoundary is left to checkBoundary.
	 */
	private void changeMapCenter(float changeX, float changeY) {

		if (downloadManager != null) {
			downloadManager.cancel();
		}

		float tileNumX = changeX / resizedMapSize / UnitsPerPixel;
		float tileNumY = -(changeY / resizedMapSize / UnitsPerPixel);

		if (originPoint != null) {
			originPoint.add(tileNumX, tileNumY);
		}

		if (boundPoint != null) {
			boundPoint.add(tileNumX, tileNumY);
		}

		if (centerPoint != null) {
			centerPoint.add(tileNumX, tileNumY);
		}
		currentMapCenter.add(changeX, changeY);
		if (currentMapBoundary != null) {
			currentMapBoundary.left = currentMapBoundary.left + changeX;
			currentMapBoundary.right = currentMapBoundary.right + changeX;
			currentMapBoundary.top = currentMapBoundary.top + changeY;
			currentMapBoundary.bottom = currentMapBoundary.bottom + changeY;
		}
	}

	private void mapBoundCheck() {
		// Half the view in map units, from the real view size rather than viewSize. Each axis
		// corrects at most one side, the left or top side first, using the center captured before
		// any change.
		final float correctionX = getWidth() / 2 * UnitsPerPixel;
		final float correctionY = getHeight() / 2 * UnitsPerPixel;
		final float centerX = currentMapCenter.getX();
		final float centerY = currentMapCenter.getY();

		// 좌우 바운더리 체크
		if ((centerX - correctionX) < maxMapBoundary.getLeft()) {
			currentMapCenter.add(maxMapBoundary.getLeft()
					- (centerX - correctionX), 0);
		} else if ((centerX + correctionX) > maxMapBoundary.getRight()) {
			currentMapCenter.add(maxMapBoundary.getRight()
					- (centerX + correctionX), 0);
		}
		// 상하 바운더리 체크
		if ((centerY + correctionY) > maxMapBoundary.getTop()) {
			currentMapCenter.add(0, maxMapBoundary.getTop()
					- (centerY + correctionY));
		} else if ((centerY - correctionY) < maxMapBoundary.getBottom()) {
			currentMapCenter.add(0, maxMapBoundary.getBottom()
					- (centerY - correctionY));
		}
	}

	/**
	 * Before initialization the destination simply becomes the center and setInitializeValues
	 * checks it later. Afterwards the destination is clamped into the map extent and MoveAnimation
	 * covers the difference; queued redraws and downloads are cancelled first.
	 */
	public void AnimateTo(float destinationX, float destinationY) {
		
		if(maxMapBoundary == null) {
			currentMapCenter = new Coord(destinationX, destinationY);
			return;
		}

		// 좌 우 바운더리 체크		
		if (maxMapBoundary.getLeft() > destinationX) {
			destinationX = maxMapBoundary.getLeft();
		}
		if (maxMapBoundary.getRight() < destinationX) {
			destinationX = maxMapBoundary.getRight();
		}
		// 하 상 바운더리 체크
		if (maxMapBoundary.getBottom() > destinationY) {
			destinationY = maxMapBoundary.getBottom();
		}
		if (maxMapBoundary.getTop() < destinationY) {
			destinationY = maxMapBoundary.getTop();
		}

		final float animateX = destinationX - currentMapCenter.getX();
		final float animateY = destinationY - currentMapCenter.getY();

		if (mHandler != null) {
			mHandler.removeMessages(0);
		}

		if (downloadManager != null)
			downloadManager.cancel();

		if (moveAnimation != null) {
			moveAnimation.stop();
			moveAnimation.startUsingCoord(animateX, animateY);
		}
	}

	/**
	 * Glides the center by equal steps over frameCount frames. Example: a 3000-unit move takes 30
	 * frames of 100 units. The final frame clears isMoving before setMapCenter, so that call
	 * rebuilds the grid with downloads and queues a redraw.
	 */
	private class MoveAnimation implements Runnable { // 지정한 좌표로 부드럽게
														// 이동하는 명령
		boolean isMore = false;
		float deltaX = 0f;
		float deltaY = 0f;
		int frameCount = 30;
		int frameIndex = 0;

		void stop() {
			removeCallbacks(this);
			isMoving = false;
			defaultPaint.setFilterBitmap(true);
			defaultPaint.setDither(false);
		}

		/**
		 * A zero delta starts nothing.
		 */
		void startUsingCoord(float maxDeltaX, float maxDeltaY) {
			if (maxDeltaX == 0 && maxDeltaY == 0)
				return;

			frameIndex = 0;

			removeCallbacks(this);

			deltaX = maxDeltaX / frameCount;
			deltaY = maxDeltaY / frameCount;
			isMore = true;
			isMoving = true;
			defaultPaint.setFilterBitmap(false);
			defaultPaint.setDither(true);
			post(this);
		}

		public void run() {
			if (frameIndex == frameCount) {
				isMore = false;
			}

			if (isMore) {
				changeMapCenter(deltaX, deltaY);
				frameIndex++;
				makeMapTiles();
				invalidate();
				post(this);
			} else {
				isMoving = false;
				currentMapBoundary = null;
				setMapCenter(new Coord(currentMapCenter.getX(), currentMapCenter
						.getY()));
				deltaX = 0f;
				deltaY = 0f;

				defaultPaint.setFilterBitmap(true);
				defaultPaint.setDither(false);
			}

		}
	}

	/**
	 * Uses a Scroller inside a 0 to 100 box, so a fling moves at most 100 pixels per axis.
	 * Velocities are divided by 10, and a negative velocity starts at 100 so there is room to
	 * decrease. Each frame takes the scroller step, clamps it with checkBoundary against a fresh
	 * view rectangle and moves the center by the clamped map delta.
	 */
	private class FlingAnimation implements Runnable { // fling animation
														// runnable
		boolean isMore = false;
		int lastFlingX = 0;
		int lastFlingY = 0;
		int deltaX = 0;
		int deltaY = 0;
		Scroller scroller = new Scroller(mContext);

		void stop() { // stop fling animation
			removeCallbacks(this);
			scroller.forceFinished(true);
			isFling = false;
			defaultPaint.setFilterBitmap(true);
			defaultPaint.setDither(false);
		}

		void startUsingVelocity(int initialVelocityX, int initialVelocityY) { // start
																				// fling
																				// using
																				// fling
																				// event
			if (initialVelocityX == 0 && initialVelocityY == 0) {
				return;
			}
			removeCallbacks(this);

			moveMapBoundary = new Bounds(currentMapCenter.getX() - getWidth()
					/ 2 * UnitsPerPixel,
					currentMapCenter.getY() - getHeight() / 2 * UnitsPerPixel,
					currentMapCenter.getX() + getWidth() / 2 * UnitsPerPixel,
					currentMapCenter.getY() + getHeight() / 2 * UnitsPerPixel);

			int initialX = initialVelocityX < 0 ? 100 : 0;
			int initialY = initialVelocityY < 0 ? 100 : 0;

			lastFlingX = initialX;
			lastFlingY = initialY;
			scroller.fling(initialX, initialY, initialVelocityX / 10,
					initialVelocityY / 10, 0, 100, 0, 100);
			isFling = true;
			defaultPaint.setFilterBitmap(false);
			defaultPaint.setDither(true);
			post(this);
		}

		public void run() {
			isMore = scroller.computeScrollOffset();
			deltaX = lastFlingX - scroller.getCurrX();
			deltaY = lastFlingY - scroller.getCurrY();

			// Both deltas are previous minus current; X is negated to match checkBoundary's
			// rightward X, while Y passes as is because upward is positive there.
			final float[] value = checkBoundary(-deltaX, deltaY,
					moveMapBoundary);

			if (isMore) {
				changeMapCenter(value[2], value[3]);
				lastFlingX = scroller.getCurrX();
				lastFlingY = scroller.getCurrY();
				makeMapTiles();
				invalidate();
				isMore = false;
				post(this);

			} else {
				// On the last frame the cached bounds are dropped and setMapCenter rebuilds the
				// grid and requests downloads, since isFling is already false.
				isFling = false;
				currentMapBoundary = null;
				makeMapTiles();
				setMapCenter(new Coord(currentMapCenter.getX(), currentMapCenter
						.getY()));
				scroller.abortAnimation();
				scroller.forceFinished(true);
				deltaX = 0;
				deltaY = 0;

				defaultPaint.setFilterBitmap(true);
				defaultPaint.setDither(false);

			}
		}
	}

	private void refreshMap() {
		invalidate();
	}

	// setting
	public void refreshSize() {
		// Drops the cached bounds and tile points so getBaseTiles recomputes them from the current
		// center, zoom and view size.
		currentMapBoundary = null;
		originPoint = null;
		boundPoint = null;
		centerPoint = null;

		makeMapTiles();
		refreshMap();
	}

	/**
	 * During drags, pinches and animations the grid is rebuilt for drawing only; downloads wait
	 * until the motion ends.
	 */
	private void makeMapTiles() { // map tiles history

		if (!isInitialized)
			return;

		baseMapTiles = getBaseTiles(viewSize, viewSize);

		if (isExtensionMap) {
			extensionTiles = getExtensionTiles(baseMapTiles);
		}

		if (!isMoving && !isFling && !isDrag && !isZoomAnimation
				&& !isMultiTouch) {
			requestDownload();
		}
	}

	/**
	 * Cancels the running batch before handing over the new grid and its corner tiles, adds the
	 * overlay grid when a layer is on, starts the download and lets the map manager recycle
	 * memory.
	 */
	private void requestDownload() {

		downloadManager.cancel();

		mapManagerBase.setBoundsTile(baseOriTile, baseBndTile);
		downloadManager.setBaseMapData(baseMapTiles);

		if (isExtensionMap) {
			mapManagerBase.setExtensionBoundsTile(extensionOriTile,
					extensionBndTile);
			downloadManager.setExtensionMapData(extensionTiles,
					currentExtensionTileInfo, currentExtensionType,
					isExtensionMapUpper);
		}

		downloadManager.downloadStart();
		mapManagerBase.memoryRecycle();
	}

	/**
	 * Builds the visible tile grid. Example: a center 125,000 units right of the left edge at 8
	 * units per pixel with 256-pixel tiles sits at tile x ≈ 61.04.
	 */
	private Pixel[][] getBaseTiles(int width, int height) { // get base tile

		if (currentMapBoundary == null) {
			currentMapBoundary = new Bounds(currentMapCenter.getX() - width / 2
					* UnitsPerPixel, currentMapCenter.getY() - height / 2
					* UnitsPerPixel, currentMapCenter.getX() + width / 2
					* UnitsPerPixel, currentMapCenter.getY() + height / 2
					* UnitsPerPixel);

			if (mapEventListener != null) {
				isBoundChanged = true;
			}
		}

		// Positions are in fractional tiles, rightward from the left edge and downward from the
		// top edge of maxMapBoundary.
		if (originPoint == null) {
			originPoint = new Pixel((currentMapBoundary.getLeft() - maxMapBoundary
					.getLeft()) / resizedMapSize / UnitsPerPixel,
					(maxMapBoundary.getTop() - currentMapBoundary.getTop())
							/ resizedMapSize / UnitsPerPixel);
		}

		if (boundPoint == null) {
			boundPoint = new Pixel((currentMapBoundary.getRight() - maxMapBoundary
					.getLeft()) / resizedMapSize / UnitsPerPixel,
					(maxMapBoundary.getTop() - currentMapBoundary.getBottom())
							/ resizedMapSize / UnitsPerPixel);
		}

		if (centerPoint == null) {
			centerPoint = new Pixel((currentMapCenter.getX() - maxMapBoundary
					.getLeft()) / resizedMapSize / UnitsPerPixel,

			(maxMapBoundary.getTop() - currentMapCenter.getY())
					/ resizedMapSize / UnitsPerPixel);
		}

		// Positive values are floored and others truncated toward zero. Example: 3.7 gives 3 and
		// -0.4 gives 0.
		int originTileX = originPoint.getX().doubleValue() > 0 ? (int) Math
				.floor(originPoint.getX().doubleValue())
				: (int) originPoint.getX().doubleValue();
		int originTileY = originPoint.getY().doubleValue() > 0 ? (int) Math
				.floor(originPoint.getY().doubleValue())
				: (int) originPoint.getY().doubleValue();
		int boundTileX = boundPoint.getX().doubleValue() > 0 ? (int) Math
				.floor(boundPoint.getX().doubleValue()) : (int) boundPoint
				.getX().doubleValue();
		int boundTileY = boundPoint.getY().doubleValue() > 0 ? (int) Math
				.floor(boundPoint.getY().doubleValue()) : (int) boundPoint
				.getY().doubleValue();

		int centerTileX = centerPoint.getX().doubleValue() > 0 ? (int) Math
				.floor(centerPoint.getX().doubleValue()) : (int) centerPoint
				.getX().doubleValue();
		int centerTileY = centerPoint.getY().doubleValue() > 0 ? (int) Math
				.floor(centerPoint.getY().doubleValue()) : (int) centerPoint
				.getY().doubleValue();

		// Pixel offset of the origin tile: half the view, minus the center's fraction within its
		// tile, minus the whole tiles between origin and center. Example: width 1080, center
		// 488.28, origin 483 and 256-pixel tiles give -(540 - 71.68 - 1280), stored as 811, so
		// drawBaseTile shifts the grid 811 pixels left.
		mapOffset = new Pixel(
				(int) -(getWidth()
						/ 2
						- (centerPoint.getX().doubleValue() - ((int) centerPoint
								.getX().doubleValue())) * resizedMapSize
						- resizedMapSize * (centerTileX - originTileX)),
				(int) (getHeight()
						/ 2
						- (centerPoint.getY().doubleValue() - ((int) centerPoint
								.getY().doubleValue())) * resizedMapSize - resizedMapSize
						* (centerTileY - originTileY)));

		baseOriTile = new Pixel(originTileX, originTileY);
		baseBndTile = new Pixel(boundTileX, boundTileY);
		// One entry per column and row from origin to bound inclusive.
		Pixel[][] tileinfo = new Pixel[boundTileX - originTileX + 1][boundTileY
				- originTileY + 1];

		for (int i = 0; i < tileinfo.length; i++) {
			for (int j = 0; j < tileinfo[i].length; j++) {
				tileinfo[i][j] = new Pixel(originTileX + i, originTileY + j);
			}
		}
		return tileinfo;
	}

	/**
	 * Outside HD_RESOLUTION overlays reuse the base grid. In HD one overlay tile spans two base
	 * tiles, so indices are halved with integer division truncating toward zero. Example: base
	 * start 11 with 6 columns gives end 17 and overlay columns 5 to 8.
	 */
	private Pixel[][] getExtensionTiles(Pixel[][] baseTiles) { // get extension

		if (currentResolution != HD_RESOLUTION) {
			extensionOriTile = baseOriTile;
			extensionBndTile = baseBndTile;
			return baseTiles;
		}

		Pixel startPixel = baseTiles[0][0];
		int startX = startPixel.getX().intValue();
		int startY = startPixel.getY().intValue();
		int endX = startX + baseTiles.length;
		int endY = startY + baseTiles[0].length;

		startX = startX / 2;
		startY = startY / 2;

		endX = endX / 2;
		endY = endY / 2;

		extensionOriTile = new Pixel(startX, startY);
		extensionBndTile = new Pixel(endX, endY);

		Pixel[][] returnValues = new Pixel[endX - startX + 1][endY - startY + 1];

		for (int i = 0; i < returnValues.length; i++) {
			for (int j = returnValues[0].length - 1; j >= 0; j--) {
				returnValues[i][j] = new Pixel(startX + i, startY + j);
			}
		}
		return returnValues;
	}

	/**
	 * Before initialization only the multipliers are stored and setInitializeValues applies them.
	 * Afterwards UnitsPerPixel, the multipliers and resizedMapSize change together, the level is
	 * re-clamped because the minimum level depends on resolution, the center is pulled inside the
	 * map, both managers switch and the grid is rebuilt.
	 */
	public void setMapResolution(int resolutionType) { // set map resolution
		if (currentResolution == resolutionType)
			return;

		currentResolution = resolutionType;
		if (!isInitialized) {
			switch (resolutionType) {
			case NORMAL_SMALL_FONT:
				unitPerPixelMultiplier = 1.0f;
				mapSizeMultiplire = 1;
				break;

			case NORMAL_BIC_FONT:
				unitPerPixelMultiplier = 0.5f;
				mapSizeMultiplire = 2;
				break;
			case HD_RESOLUTION:
				unitPerPixelMultiplier = 0.5f;
				mapSizeMultiplire = 1;
				break;
			}
			return;
		}

		switch (resolutionType) {
		case NORMAL_SMALL_FONT: // 일반해상도
			UnitsPerPixel = currentBaseTileInfo
					.getUnitPerPixel(currentZoomlevel);
			mapSizeMultiplire = 1;
			unitPerPixelMultiplier = 1.0f;
			break;

		case NORMAL_BIC_FONT: // 일반해상도
			UnitsPerPixel = currentBaseTileInfo
					.getUnitPerPixel(currentZoomlevel) / 2.0f;
			mapSizeMultiplire = 2;
			unitPerPixelMultiplier = 0.5f;
			break;

		case HD_RESOLUTION: // HD해상도
			UnitsPerPixel = currentBaseTileInfo
					.getUnitPerPixel(currentZoomlevel) / 2.0f;
			mapSizeMultiplire = 1;
			unitPerPixelMultiplier = 0.5f;
			break;
		}

		resizedMapSize = mapsize * mapSizeMultiplire;

		// When the clamped level equals the current one, setZoomLevel only refreshes; otherwise it
		// recomputes UnitsPerPixel for the new level.
		setZoomLevel(checkZoomLevel(currentZoomlevel));

		mapBoundCheck();

		downloadManager.cancel();

		mapManagerBase.setMapResolution(currentResolution);
		downloadManager.setMapResolution(currentResolution);

		final double max_X = (maxMapBoundary.getRight() - maxMapBoundary
				.getLeft())
				/ (mapsize * mapSizeMultiplire) / UnitsPerPixel;
		final double max_Y = (maxMapBoundary.getTop() - maxMapBoundary
				.getBottom())
				/ (mapsize * mapSizeMultiplire) / UnitsPerPixel;
		maxMapTileIndex = new Pixel(max_X, max_Y);

		refreshSize();

	}

	public int getMapResolution() {
		return currentResolution;
	}

	/**
	 * Switches the base layer between satellite and road; from hybrid, true selects satellite and
	 * false road. The new type is stored even before initialization and picked up by
	 * setInitializeValues. Base tiles in memory are dropped and the level re-clamped, since each
	 * map type has its own maximum level.
	 */
	public void setSatellite(boolean on) { // setting satellite map layer on /
											// off

		if (on && currentMapType == SATELLITE_MAP)
			return;

		if (!on && currentMapType == ROAD_MAP)
			return;

		if (on) {
			currentMapType = SATELLITE_MAP;
		} else {
			currentMapType = ROAD_MAP;
		}

		if (!isInitialized)
			return;

		if (downloadManager == null)
			return;

		downloadManager.cancel();

		downloadManager.levelChange(currentZoomlevel);
		mapManagerBase.setMapType(currentMapType);

		if (on) {
			if (tileInfoSatelliteMap == null)
				return;

			currentBaseTileInfo = tileInfoSatelliteMap;
		} else {
			if (tileInfoRoadMap == null)
				return;

			currentBaseTileInfo = tileInfoRoadMap;
		}
		
		mapManagerBase.clearBaseMap();
		downloadManager.setMapType(currentMapType);
		setZoomLevel(checkZoomLevel(currentZoomlevel));
	}

	/**
	 * True for hybrid as well as satellite.
	 */
	public boolean isSatellite() { // get satellite map layer
		if (currentMapType == ROAD_MAP) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Turning hybrid off switches to satellite, not road; the road map stays as it is.
	 */
	public void setHybrid(boolean on) { // set hybrid map layer on /off
		// Already in the requested state, or asked to turn off while not hybrid, returns without
		// change.
		if (on && currentMapType == HYBRID_MAP)
			return;

		if (!on && currentMapType != HYBRID_MAP)
			return;

		if (on) {
			currentMapType = HYBRID_MAP;
		} else {
			currentMapType = SATELLITE_MAP;
		}

		if (!isInitialized)
			return;

		if (downloadManager == null)
			return;
		downloadManager.cancel();
		downloadManager.levelChange(currentZoomlevel);

		mapManagerBase.setMapType(currentMapType);

		if (on) {
			if (tileInfoHybridMap == null)
				return;

			currentBaseTileInfo = tileInfoHybridMap;
			mapManagerBase.clearBaseMap();
		} else {
			if (tileInfoSatelliteMap == null)
				return;

			currentBaseTileInfo = tileInfoSatelliteMap;
			mapManagerBase.clearBaseMap();
		}
		downloadManager.setMapType(currentMapType);
		setZoomLevel(checkZoomLevel(currentZoomlevel));
	}

	public boolean isHybrid() { // get hybrid map layer
		if (currentMapType == HYBRID_MAP) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Before the map manager exists the request is only recorded for setInitializeValues to
	 * replay. Afterwards setExtensionLayer toggles: traffic as the current layer turns off,
	 * otherwise traffic replaces election or turns on.
	 */
	public void setTraffic(boolean on) { // set traffic info layer on / off
		if (isTraffic == on)
			return;

		isTraffic = on;
		isExtensionMapUpper = on;

		if (mapManagerBase == null) {
			isExtensionMap = on;
			currentExtensionType = TRAFFIC_MAP;
			return;
		}

		if (on)
			isElection = false;
		currentExtensionTileInfo = tileInfoTrafficMap;
		mapManagerBase.setExtensionMapType(TRAFFIC_MAP);
		setExtensionLayer(TRAFFIC_MAP);
	}

	public boolean isTraffic() { // get traffic info layer
		return isTraffic;
	}

	/**
	 * Drops cached overlay tiles and requests them again; does nothing unless traffic is the
	 * current overlay type.
	 */
	public void refreshTrafficMap() { // refresh traffic map layer
		if (mapManagerBase == null) {
			return;
		}

		if (currentExtensionType != TRAFFIC_MAP) {
			return;
		}

		mapManagerBase.clearExtensionMap();
		makeMapTiles();
		refreshMap();
	}

	/**
	 * setTraffic(false) first removes a traffic layer if one is shown, so
	 * setExtensionLayer(ELECTION_MAP) then turns election on; called with false, it toggles an
	 * active election layer off.
	 */
	public void setElection(boolean on) { // set election info layer on / off
		if (isElection == on)
			return;

		isElection = on;
		isExtensionMapUpper = false;

		if (mapManagerBase == null) {
			isExtensionMap = on;
			currentExtensionType = ELECTION_MAP;
			return;
		}

		setTraffic(false);
		currentExtensionTileInfo = tileInfoElectionMap;
		mapManagerBase.setExtensionMapType(ELECTION_MAP);
		setExtensionLayer(ELECTION_MAP);
	}

	public boolean isElection() { // get election info layer
		return isElection;
	}

	/**
	 * Toggle rule: an active overlay of this type is removed (type -1), an active overlay of
	 * another type is replaced, and cached overlay tiles are cleared in both cases. With no
	 * overlay active, this type is turned on.
	 */
	private void setExtensionLayer(int type) { // set extension map layer
		if (downloadManager != null)
			downloadManager.cancel();

		if (isExtensionMap) {
			if (currentExtensionType == type) {
				currentExtensionType = -1;
				isExtensionMap = false;
			} else {
				currentExtensionType = type;
			}

			mapManagerBase.clearExtensionMap();
		} else {
			isExtensionMap = true;
			currentExtensionType = type;
		}
		makeMapTiles();

		if (isInitialized)
			refreshMap();
	}

	public float getAngle() {
		return angleController.getAngle();
	}

	/**
	 * Ignored while dragging; the new angle reaches the screen on the next redraw.
	 */
	public void setAngle(float angle) {
		if (isDrag) {
			return;
		}

		angleController.setAngle(angle);

		if (!isMoving && !isFling && !isDrag && !isZoomAnimation
				&& !isMultiTouch && !isDrawing) {
			refreshMap();
		}
	}

	/**
	 * Returns the live list, so overlays added to it are drawn; removeAllOverlays replaces the
	 * list, so a reference taken earlier no longer affects the map.
	 */
	public List<Overlay> getOverlays() { // get overlays
		return overlays;
	}

	public void removeAllOverlays() {
		overlays = new ArrayList<Overlay>();
		if (measurableObjectLayer != null) {
			measurableObjectLayer.removeAll();
		}
		refreshMap();
	}

	/**
	 * Pixel distance times the current units per pixel. Example: (0,0) to (30,40) at 8 units per
	 * pixel gives 50 * 8 = 400. Null inputs give -1.
	 */
	public double getDistance(Pixel point1, Pixel point2) {
		if (point1 == null || point2 == null)
			return -1;

		return Math.sqrt(Math.pow(point2.getX().doubleValue() - point1.getX().doubleValue(), 2)
				+ Math.pow(point2.getY().doubleValue() - point1.getY().doubleValue(), 2))
				* UnitsPerPixel;
	}

	/*
	 * 다각형 면적 계산: 마지막 점은 항상 처음 점과 동일 (a,b) -> (c,d) -> (e,f) -> (a,b)
	 * area = ((c-a)(b+d) + (e-c)(d+f) + (a-e)(f+b)) / 2
	 */
	
	public double getSize(ArrayList<Coord> coordsList) {

		// Fewer than three points or a null list give -1. Example: square (0,0), (10,0), (10,10),
		// (0,10) sums 0, 0, -200 and 0, halves it and returns 100.
		if (coordsList == null)
			return -1;
		
		if(coordsList.size() < 3)			
			return -1;

		final Coord[] coordArray = new Coord[coordsList.size() + 1];
		for (int i = 0; i < coordsList.size(); i++) {
			coordArray[i] = coordsList.get(i);
		}
		coordArray[coordsList.size()] = coordsList.get(0);

		double area = 0f;
		for (int i = 0; i < coordArray.length - 1; i++) {
			area = area
					+ ((coordArray[i + 1].getX() - coordArray[i].getX()) * (coordArray[i + 1]
							.getY() + coordArray[i].getY()));
		}
		area = area / 2d;
		return Math.abs(area);
	}

	// measure UI mode on/off
	public void setDistanceUIMode(boolean on) {
		// setting variable
		measureType = MeasurableObject.MEASURE_TYPE_DISTANCE;
		// Turning distance mode off removes each completed distance shape from the layer, walking
		// backwards so removals skip nothing; area shapes stay. In both directions the unfinished
		// shape is dropped.
		isMeasuring = on;

		if (measurableObjectLayer == null) {
			measurableObjectLayer = new MeasurableObjectLayer();
		}

		if (!on) {			
			for (int i = measurableObjectLayer.list.size() - 1; i >= 0; i--) {
				MeasurableObject obj = measurableObjectLayer.getObject(i);
				if (obj.measureType == MeasurableObject.MEASURE_TYPE_DISTANCE) {
					measurableObjectLayer.list.remove(obj);
				}
			}					
		}

		measurableObject = null;

		refreshMap();
	}

	public void setSizeUIMode(boolean on) {
		// setting variable
		measureType = MeasurableObject.MEASURE_TYPE_AREA;
		// Same as setDistanceUIMode, for area shapes.
		isMeasuring = on;

		if (measurableObjectLayer == null) {
			measurableObjectLayer = new MeasurableObjectLayer();
		}

		if (!on) {
			for (int i = measurableObjectLayer.list.size() - 1; i >= 0; i--) {
				MeasurableObject obj = measurableObjectLayer.getObject(i);
				if (obj.measureType == MeasurableObject.MEASURE_TYPE_AREA) {
					measurableObjectLayer.list.remove(obj);
				}
			}				
		}

		measurableObject = null;

		refreshMap();
	}

	
	/**
	 * TYPE_BASE only draws the marker, TYPE_NORTH_UP_TRACE also recenters on each update with
	 * angle 0, and TYPE_COMPASS_TRACE recenters and rotates the map by compass azimuth.
	 */
	public enum UserLocationType {
		TYPE_BASE, TYPE_NORTH_UP_TRACE, TYPE_COMPASS_TRACE
	};


	/**
	 * Holds points as map coordinates and caches a pixel Path. The Path is rebuilt when zoom,
	 * resolution or angle change and otherwise shifted by the first point's pixel movement, which
	 * follows panning.
	 */
	private class MeasurableObject extends Overlay {

		static final int MEASURE_TYPE_DISTANCE = 0;
		static final int MEASURE_TYPE_AREA = 1;

		/**
		 * Group separators and up to two decimals.
		 */
		NumberFormat resultFormat = new DecimalFormat("#,###.##");

		int strokeWidth = 3;
		int strokeColor;
		int measureType;

		boolean isComplete = false;
		ArrayList<String> measureValueArray = new ArrayList<String>();

		Path overlayPath;
		ArrayList<Coord> pathCoordList = new ArrayList<Coord>();

		Paint defaultPaint;

		Pixel startOffset;
		int currentZoomlevel = -1;
		int currentResolution = -1;
		float currentAngle = 0f;

		Coord previousCoord = null;
		double totalMeasureValue = 0;

		MeasurableObject(int UImode) {
			measureType = UImode;
			
			if(UImode == MEASURE_TYPE_DISTANCE) {
				strokeColor = 0xffff0000;
			} else {
				strokeColor = 0xff0000ff;
			}						

			overlayPath = new Path();
			defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}

		@Override
		public Overlay onTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public Overlay onLongTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public Overlay onDoubleTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public void setVisible(boolean on) {
			isVisible = on;
		}

		/**
		 * pathCoordList has at least one entry because objects are created together with their
		 * first point.
		 */
		@Override
		public void draw(Canvas canvas, KMap kMap) {
			if (!isVisible)
				return;

			defaultPaint.setColor(strokeColor);
			defaultPaint.setStrokeWidth(strokeWidth);

			drawCheck(kMap.getZoomLevel(), kMap.getMapResolution(),
					kMap.getAngle());
			if (startOffset == null) {
				startOffset = kMap.getProjection().toPixel(pathCoordList.get(0));
			}
			drawCheckOffset(kMap.getProjection());

			// close() changes the stored path, so a completed area shape stays closed on later
			// draws.
			if (measureType == MeasurableObject.MEASURE_TYPE_AREA
					&& isComplete) {
				overlayPath.close();

				defaultPaint.setStyle(Paint.Style.FILL);
				defaultPaint.setAlpha(64);

				canvas.drawPath(overlayPath, defaultPaint);
			}

			defaultPaint.setStyle(Paint.Style.STROKE);
			defaultPaint.setAlpha(128);
			canvas.drawPath(overlayPath, defaultPaint);

			drawCirclePoint(canvas, kMap.getProjection());
			if (measureType == MeasurableObject.MEASURE_TYPE_DISTANCE) {
				drawDistanceMeasureValue(canvas, kMap.getProjection());
			} else if (measureType == MeasurableObject.MEASURE_TYPE_AREA & isComplete) {
				drawAreaMeasureValue(canvas, kMap.getProjection());
			}
		}

		/**
		 * Rebuilds from coordinates: moveTo the first point, then lineTo every point including the
		 * first again. startOffset is reset so drawCheckOffset starts from a zero shift.
		 */
		private void drawCheck(int currentZoomlevel, int currentResolution,
				float currentAngle) { // check poly line value

			if (this.currentZoomlevel == currentZoomlevel
					&& this.currentResolution == currentResolution
					&& this.currentAngle == currentAngle) {
				return;
			}

			overlayPath = new Path();

			Pixel toPixelPoint = projection.toPixel(pathCoordList.get(0));

			overlayPath.moveTo(toPixelPoint.getX().intValue(), toPixelPoint
					.getY().intValue());
			for (int i = 0; i < pathCoordList.size(); i++) {
				toPixelPoint = projection.toPixel(pathCoordList.get(i));
				overlayPath.lineTo(toPixelPoint.getX().intValue(), toPixelPoint
						.getY().intValue());
			}

			this.currentZoomlevel = currentZoomlevel;
			this.currentResolution = currentResolution;
			this.currentAngle = currentAngle;
			startOffset = null;
		}

		/**
		 * Example: the first point drawn at (100,200) last frame and at (130,180) now shifts the
		 * path by (30,-20).
		 */
		private void drawCheckOffset(Projection projection) {
			Pixel tempOffset = projection.toPixel(pathCoordList.get(0));
			overlayPath.offset(tempOffset.getX().floatValue() - startOffset.getX().floatValue(),
					tempOffset.getY().floatValue() - startOffset.getY().floatValue());

			startOffset = tempOffset;
		}

		private void drawCirclePoint(Canvas canvas, Projection projection) { // draw
																			// poly
																			// point
																			// with
																			// circle
			for (int i = 0; i < pathCoordList.size(); i++) {
				final Pixel point = projection.toPixel(pathCoordList.get(i));
				defaultPaint.setAlpha(255);
				defaultPaint.setColor(0xffffffff);
				defaultPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(point.getX().intValue(),
						point.getY().intValue(), 5, defaultPaint);

				defaultPaint.setColor(strokeColor);
				defaultPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(point.getX().intValue(),
						point.getY().intValue(), 5, defaultPaint);
			}
		}

		/**
		 * The first point carries the fixed start label; point i shows measureValueArray[i-1], the
		 * length of the segment ending there, or the total once setComplete has replaced the last
		 * entry. Each label sits on a white box 5 pixels wider than the text on both sides.
		 */
		private void drawDistanceMeasureValue(Canvas canvas,
				Projection projection) { // draw measure value
			Pixel positionPoint;
			String value;

			for (int i = 0; i < pathCoordList.size(); i++) {
				positionPoint = projection.toPixel(pathCoordList.get(i));
				positionPoint.add(10f, 5f);

				value = "시작";
				if (i > 0)
					value = measureValueArray.get(i - 1);

				final int valueRectWidth = (int) Math.ceil(defaultPaint
						.measureText(value));
				final int valueRectHeight = (int) Math.ceil(defaultPaint
						.getTextSize());

				defaultPaint.setAlpha(255);
				defaultPaint.setColor(0xffffffff);
				defaultPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(positionPoint.getX().floatValue() - 5, positionPoint.getY().floatValue(),
						positionPoint.getX().floatValue() + valueRectWidth + 5,
						positionPoint.getY().floatValue() + valueRectHeight + 5,
						defaultPaint);

				defaultPaint.setColor(0xff444444);
				defaultPaint.setStrokeWidth(1);
				defaultPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(positionPoint.getX().floatValue() - 5, positionPoint.getY().floatValue(),
						positionPoint.getX().floatValue() + valueRectWidth + 5,
						positionPoint.getY().floatValue() + valueRectHeight + 5,
						defaultPaint);

				defaultPaint.setColor(0xff000000);
				defaultPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(value, positionPoint.getX().floatValue(),
						positionPoint.getY().floatValue() + valueRectHeight + 1, defaultPaint);
				value = null;
			}
		}

		/**
		 * Label at the last point. Totals over 1,000,000 are shown in km2. Example: 2,500,000
		 * becomes 2.5 km2.
		 */
		private void drawAreaMeasureValue(Canvas canvas, Projection projection) {
			Pixel point = projection.toPixel(pathCoordList
					.get(pathCoordList.size() - 1));
			point.add(10f, 5f);
			double tempValue = totalMeasureValue;
			
			String value = null;			

			if (this.totalMeasureValue > 1000000) {
				tempValue = tempValue / 1000000;
				value = "총면적 : " + resultFormat.format(tempValue) + "km2";
			} else {
				value = "총면적 : " + resultFormat.format(tempValue) + "m2";
			}

			int valueRectWidth = (int) Math
					.ceil(defaultPaint.measureText(value));
			int valueRectHeight = (int) Math.ceil(defaultPaint.getTextSize());

			defaultPaint.setAlpha(255);
			defaultPaint.setColor(0xffffffff);
			defaultPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(point.getX().floatValue() - 5, point.getY().floatValue(), point.getX().floatValue()
					+ valueRectWidth + 5, point.getY().floatValue() + valueRectHeight + 5,
					defaultPaint);

			defaultPaint.setColor(0xff444444);
			defaultPaint.setStyle(Paint.Style.STROKE);
			defaultPaint.setStrokeWidth(1);
			canvas.drawRect(point.getX().floatValue() - 5, point.getY().floatValue(), point.getX().floatValue()
					+ valueRectWidth + 5, point.getY().floatValue() + valueRectHeight + 5,
					defaultPaint);

			defaultPaint.setColor(0xff000000);
			defaultPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(value, point.getX().floatValue(), point.getY().floatValue() + valueRectHeight + 1,
					defaultPaint);
			value = null;
		}

		/**
		 * Converts the tapped pixel with the current projection, so later view changes redraw it
		 * at the same map spot; the Path is extended in pixels directly. Running lengths are kept
		 * only in distance mode; area is computed once in setComplete.
		 */
		void addPoint(Pixel point) { // add point

			final Coord toCoordPoint = getProjection().toCoord(point);
			pathCoordList.add(toCoordPoint);

			if (pathCoordList.size() == 1) {
				overlayPath.moveTo(point.getX().intValue(), point.getY()
						.intValue());
				startOffset = point;
			} else {
				overlayPath.lineTo(point.getX().intValue(), point.getY()
						.intValue());
			}

			if (measureType == MEASURE_TYPE_DISTANCE) {
				setMeasureValue(toCoordPoint);
			}

		}

		/**
		 * Straight-line length in map units between consecutive points, added to the total.
		 * Example: 1500 is shown as 1.5 with the km unit.
		 */
		private void setMeasureValue(Coord coord) {
			if (previousCoord == null) {
				previousCoord = coord;
			} else {
				final double distance = Math.sqrt(Math.pow(coord.getX()
						- previousCoord.getX(), 2)
						+ Math.pow(coord.getY() - previousCoord.getY(), 2));

				String meter = "m";
				totalMeasureValue = totalMeasureValue + distance;
				double tempValue = distance;

				if (tempValue > 1000) {
					tempValue = tempValue / 1000.0;
					meter = "km";
				}

				measureValueArray.add(resultFormat.format(tempValue) + meter);
				previousCoord = coord;
			}
		}

		/**
		 * In distance mode the last segment label is replaced by the total label. Example:
		 * segments 800 and 700 give labels 800m and a total of 1.5km. In area mode the total
		 * becomes the polygon area from getSize.
		 */
		void setComplete(boolean complete) {
			isComplete = complete;
			if (measureType == MEASURE_TYPE_DISTANCE) {
				String meter = "m";
				double lastMeasureValue = totalMeasureValue;
				if (lastMeasureValue > 1000) {
					lastMeasureValue = lastMeasureValue / 1000;
					meter = "km";
				}
				// A double tap right after the first point leaves no segment to replace.
				if (!measureValueArray.isEmpty()) {
					measureValueArray.remove(measureValueArray.size() - 1);
				}
				measureValueArray.add("총거리 : "
						+ resultFormat.format(lastMeasureValue) + meter);
			} else if (measureType == MEASURE_TYPE_AREA) {
				totalMeasureValue = getSize(pathCoordList);
			}
		}
	}

	/**
	 * Completed shapes in insertion order; it draws them and ignores touches.
	 */
	private class MeasurableObjectLayer extends Overlay {
		Vector<MeasurableObject> list = new Vector<MeasurableObject>();

		public MeasurableObject getObject(int index) {
			return list.get(index);
		}

		@Override
		public void draw(Canvas canvas, KMap kMap) {
			for (int i = 0; i < list.size(); i++) {
				MeasurableObject obj = getObject(i);
				obj.draw(canvas, kMap);
			}
		}

		@Override
		public Overlay onTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public Overlay onLongTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public Overlay onDoubleTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public void setVisible(boolean on) {

		}

		/**
		 * Swapping in a new Vector empties the layer without touching shapes held elsewhere.
		 */
		public void removeAll() {
			list = new Vector<MeasurableObject>();
		}

		public void addItem(MeasurableObject obj) {
			list.add(obj);
		}
	}
	
	/**
	 * The constructor registers location updates right away, so a previous instance's listeners
	 * are released first.
	 */
	public void showUserLocation(Drawable baseIcon, Drawable directionIcon) {
		if (userLocation != null) {
			userLocation.clearData();
			userLocation = null;
		}
		userLocation = new UserLocation(baseIcon, directionIcon, mContext);
		refreshMap();
	}

	public Coord getUserLocation() {
		if (userLocation != null) {
			return userLocation.getLocation();
		}
		return null;
	}

	public void stopUserLocation() {
		userLocation.clearData();
		userLocation = null;
		refreshMap();
	}

	/**
	 * Does nothing when the location display is off.
	 */
	public void setUserLocation(UserLocationType locationType) {
		if (userLocation != null)
			userLocation.setLocationType(locationType);
	}

	public UserLocationType getUserLocationType() {
		if (userLocation == null)
			return null;

		return userLocation.getLocationType();
	}

	public boolean isUserLocationEnabled() {
		if (userLocation == null)
			return false;

		return true;
	}

	public void setUserLocationBaseIcon(Drawable baseIcon) {
		if (userLocation != null) {
			userLocation.setBaseIcon(baseIcon);
			refreshMap();
		} else {
			return;
		}
	}

	public void setUserLocationDirectionIcon(Drawable directionIcon) {
		if (userLocation != null) {
			userLocation.setDirectionIcon(directionIcon);
			refreshMap();
		} else {
			return;
		}

	}

	/**
	 * Shows the device position on the map. GPS updates take priority; network updates are used
	 * only while GPS is flagged as not receiving. In compass mode accelerometer and magnetometer
	 * readings set the map angle.
	 */
	private class UserLocation extends Overlay {
		/**
		 * 6000 ms without a GPS update marks GPS stale; updates are requested at most every 2000
		 * ms and 5 m.
		 */
		private static final long LM_SIGNAL_CHECK_INTERVAL = 6000;
		private static final long LM_REQUEST_INTERVAL = 2000;
		private static final float LM_MIN_DISTANCE = 5;

		/**
		 * Starts in north-up tracing with the compass off.
		 */
		UserLocationType locationType = UserLocationType.TYPE_NORTH_UP_TRACE;

		Drawable baseIcon;
		Drawable directionIcon;
		Coord userLocation;
		float accuracy;

		Paint circlePaint;

		boolean isTraceCompass = false;
		boolean isGpsReceiving = false;

		long lastReceivedTime = 0;

		LocationManager locationManager;
		SensorManager sensorManager;
		float[] accelData;
		float[] magData;
		float[] rotationData = new float[9];
		float[] resultData = new float[3];
		int testIndex = 0;
		float testAngle = 0;
		private Sensor magSensor;
		private Sensor accelSensor;

		LocationListener gpsListener = new LocationListener() {
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onLocationChanged(Location location) {
				lastReceivedTime = System.currentTimeMillis();
				
				if (!isGpsReceiving)
					isGpsReceiving = true;

				// Fixes are converted from WGS84 to UTM-K before use.
				userLocation = getProjection().transCoordination(
						Projection.WGS84,
						Projection.UTMK,
						new Coord((float) location.getLongitude(),
								(float) location.getLatitude()));
				accuracy = location.getAccuracy();
				// Tracing modes recenter the map on each update; TYPE_BASE only queues a redraw.
				if (locationType != UserLocationType.TYPE_BASE) {
					setMapCenter(userLocation);
				} else {
					mHandler.sendEmptyMessage(0);
				}
			}
		};

		LocationListener networkListener = new LocationListener() {
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onLocationChanged(Location location) {
				// Checks GPS staleness first, so a network update can take over once GPS has been
				// silent for 6 seconds.
				checkGPSSignal();
				if (!isGpsReceiving) {
					userLocation = getProjection().transCoordination(
							Projection.WGS84,
							Projection.UTMK,
							new Coord((float) location.getLongitude(),
									(float) location.getLatitude()));
					accuracy = location.getAccuracy();
					if (locationType != UserLocationType.TYPE_BASE) {
						setMapCenter(userLocation);
					} else {
						mHandler.sendEmptyMessage(0);
					}
				}
			}
		};

		GnssStatus.Callback gpsStatusListener = new GnssStatus.Callback() {
			public void onFirstFix(int ttffMillis) {
				isGpsReceiving = true;
			}

			public void onSatelliteStatusChanged(GnssStatus status) {
				checkGPSSignal();
			}
		};

		boolean isCompass = false;
		/**
		 * Copies each accelerometer and magnetometer reading; once both exist isCompass is set
		 * and, in compass mode, calcAngle uses the pair and clears it. While isCompass stays set,
		 * readings are dropped.
		 */
		SensorEventListener sensorListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				if (isCompass)
					return;

				switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					accelData = new float[event.values.length];
					System.arraycopy(event.values, 0, accelData, 0,
							accelData.length);
					if (magData != null) {
						isCompass = true;
					}
					break;

				case Sensor.TYPE_MAGNETIC_FIELD:
					magData = new float[event.values.length];
					System.arraycopy(event.values, 0, magData, 0,
							magData.length);
					if (accelData != null) {
						isCompass = true;
					}
					break;

				case Sensor.TYPE_ORIENTATION: // 방위 센서
					if (locationType == UserLocationType.TYPE_COMPASS_TRACE) {
						setAngle(event.values[0]);
					}
				}
				if (isCompass && locationType == UserLocationType.TYPE_COMPASS_TRACE) {
					calcAngle();
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		/**
		 * Azimuth from the rotation matrix, in degrees from 0 to 360. Example: -90 becomes 270.
		 * The map angle is set on every fifth computation, using that reading.
		 */
		void calcAngle() {
			SensorManager.getRotationMatrix(rotationData, null, accelData,
					magData);
			SensorManager.getOrientation(rotationData, resultData);

			resultData[0] = (float) Math.toDegrees(resultData[0]);
			if (resultData[0] < 0) {
				resultData[0] = resultData[0] + 360;
			}

			if (testIndex == 4) {
				testAngle = testAngle / 4;
				setAngle(resultData[0]);
				testIndex = 0;
			} else {
				testAngle = testAngle + resultData[0];
				testIndex++;
			}

			isCompass = false;
		}

		/**
		 * Example: last GPS update at t and a check at t + 7000 ms clears the flag and restamps
		 * the time.
		 */
		private void checkGPSSignal() {
			if (isGpsReceiving) {
				if (lastReceivedTime + LM_SIGNAL_CHECK_INTERVAL < System
						.currentTimeMillis()) {
					isGpsReceiving = false;
					lastReceivedTime = System.currentTimeMillis();
				}
			} else {
				return;
			}
		}

		/**
		 * GPS, network and GNSS status listeners are registered here; the sensor listener is
		 * registered only by requestCompass.
		 */
		UserLocation(Drawable baseIcon, Drawable directionIcon, Context context) {
			this.baseIcon = baseIcon;
			this.directionIcon = directionIcon;
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, LM_REQUEST_INTERVAL,
					LM_MIN_DISTANCE, gpsListener);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, LM_REQUEST_INTERVAL,
					LM_MIN_DISTANCE, networkListener);
			locationManager.registerGnssStatusCallback(gpsStatusListener);

			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
			magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setColor(Color.parseColor("#1A68C9"));

			lastReceivedTime = System.currentTimeMillis();
		}

		Coord getLocation() {
			return userLocation;
		}

		UserLocationType getLocationType() {
			return locationType;
		}

		void setBaseIcon(Drawable baseIcon) {
			this.baseIcon = baseIcon;
		}

		void setDirectionIcon(Drawable directionIcon) {
			this.directionIcon = directionIcon;
		}

		/**
		 * Unregisters the listeners registered in the constructor and requestCompass.
		 */
		void clearData() {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
			locationManager.unregisterGnssStatusCallback(gpsStatusListener);
			sensorManager.unregisterListener(sensorListener);
			lastReceivedTime = 0;
		}

		/**
		 * TYPE_BASE and TYPE_NORTH_UP_TRACE stop the compass, north-up also resets the angle to 0,
		 * and TYPE_COMPASS_TRACE starts it. A known position recenters the map.
		 */
		public void setLocationType(UserLocationType locationType) {
			if (this.locationType == locationType)
				return;

			this.locationType = locationType;

			switch (locationType) {
			case TYPE_BASE:
				requestCompass(false);
				break;
			case TYPE_NORTH_UP_TRACE:
				requestCompass(false);
				setAngle(0);
				break;
			case TYPE_COMPASS_TRACE:
				requestCompass(true);
				break;
			}

			if (userLocation != null) {
				setMapCenter(userLocation);
			}
		}

		public void requestCompass(boolean on) {
			if (isTraceCompass == on)
				return;
			isTraceCompass = on;
			// Cleared so the listener accepts readings again after the switch.
			isCompass = false;
			if (on) {
				sensorManager.registerListener(sensorListener, accelSensor,
						SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(sensorListener, magSensor,
						SensorManager.SENSOR_DELAY_GAME);
				if (userLocation != null)
					setMapCenter(userLocation);
			} else {
				sensorManager.unregisterListener(sensorListener);
			}
		}

		/**
		 * Draws after the tile restore, so positions come rotated from the projection. The
		 * accuracy circle radius is accuracy / UnitsPerPixel pixels; example: 40 at 2 units per
		 * pixel gives 20. The direction icon stands above the position, bottom-centered, and the
		 * base icon is centered on it.
		 */
		@Override
		public void draw(Canvas canvas, KMap kMap) {
			if (userLocation == null)
				return;

			final Pixel toPixel = kMap.getProjection().toPixel(userLocation);
			final int width = baseIcon.getIntrinsicWidth();
			final int height = baseIcon.getIntrinsicHeight();
			final float radiusMap = accuracy / UnitsPerPixel;

			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setAlpha(40);
			canvas.drawCircle(toPixel.getX().intValue(), toPixel.getY()
					.intValue(), radiusMap, circlePaint);

			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStrokeWidth(2);
			circlePaint.setAlpha(130);
			canvas.drawCircle(toPixel.getX().intValue(), toPixel.getY()
					.intValue(), radiusMap, circlePaint);

			if (isTraceCompass) {
				final int directionWidth = directionIcon
						.getIntrinsicWidth();
				final int directionHeight = directionIcon
						.getIntrinsicHeight();

				directionIcon.setBounds(toPixel.getX().intValue()
						- directionWidth / 2, toPixel.getY().intValue()
						- directionHeight,
						toPixel.getX().intValue() + directionWidth
								/ 2, toPixel.getY().intValue());
				directionIcon.draw(canvas);
			}

			baseIcon.setBounds(toPixel.getX().intValue() - width / 2,
					toPixel.getY().intValue() - height / 2,
					toPixel.getX().intValue() + width
							/ 2,
					toPixel.getY().intValue() + height
							/ 2);
			baseIcon.draw(canvas);
		}

		@Override
		public Overlay onTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public Overlay onDoubleTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public Overlay onLongTouchEvent(KMap kMap, float x, float y) {
			return null;
		}

		@Override
		public void setVisible(boolean on) {
			isVisible = on;
		}
	}

	public Projection getProjection() { // get converter projection
		return projection;
	}

	/**
	 * Converts between screen pixels and map coordinates around the view center, with Y flipped
	 * and the map rotation applied.
	 */
	private class ProjectionImplement implements Projection { // 좌표변환 클래스

		/**
		 * Example: in a 1080-wide view at 8 units per pixel, pixel x 640 is 100 pixels right of
		 * center and maps to center X + 800. toPixel undoes the steps in reverse order.
		 */
		@Override
		public Coord toCoord(Pixel pixel) {
			float x = pixel.getX().floatValue() - getWidth() / 2;
			float y = pixel.getY().floatValue() - getHeight() / 2;

			if (angleController.isRotate()) {
				final Pixel convertedPixel = angleController
						.convertRotatedPixel(x, y, false);
				x = convertedPixel.getX().floatValue();
				y = convertedPixel.getY().floatValue();
			}

			x = (x * UnitsPerPixel) + currentMapCenter.getX();
			y = currentMapCenter.getY() - (y * UnitsPerPixel);

			return new Coord(x, y);
		}

		@Override
		public Pixel toPixel(Coord coord_xy) {

			float x = (coord_xy.getX() - currentMapCenter.getX())
					/ UnitsPerPixel;
			float y = (currentMapCenter.getY() - coord_xy.getY())
					/ UnitsPerPixel;

			if (angleController.isRotate()) {
				final Pixel convertedPixel = angleController
						.convertRotatedPixel(x, y, true);
				x = convertedPixel.getX().floatValue();
				y = convertedPixel.getY().floatValue();
			}

			x = x + getWidth() / 2;
			y = y + getHeight() / 2;

			return new Pixel(x, y);
		}

		/**
		 * Builds a converter from the two definition strings on each call. Any exception is
		 * printed and the result is (0, 0).
		 */
		@Override
		public Coord transCoordination(int coordType, int convertType,
				Coord coord_xy) {
			float resultCoordX = 0;
			float resultCoordY = 0;

			try {
				CoordConversion convert = CoordConversionFactory
						.createCoordConversion(getCoordString(coordType),
								getCoordString(convertType));

				DPoint srcPoint = new DPoint();
				srcPoint.x = coord_xy.getX();
				srcPoint.y = coord_xy.getY();

				DPoint dstPoint = convert.Conv(srcPoint);
				resultCoordX = (float) dstPoint.x;
				resultCoordY = (float) dstPoint.y;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return new Coord(resultCoordX, resultCoordY);
		}

		/**
		 * Maps Projection constants to the definition strings the conversion factory accepts;
		 * unrecognized types fall to the last branch.
		 */
		private String getCoordString(int coordType) {
			String strcoordType = null;
			if (coordType == TM_E) {
				strcoordType = "EPSG:2096";
			} else if (coordType == TM_M) {
				strcoordType = "EPSG:2097";
			} else if (coordType == TM_W) {
				strcoordType = "EPSG:2098";
			} else if (coordType == KATEC) { // Bessel 타원체 TM
				strcoordType = "+proj=tmerc +lat_0=38 +lon_0=128 +k=0.9999 +x_0=400000 +y_0=600000 +ellps=bessel +units=m +no_defs";
			} else if (coordType == UTM_Zone51) {
				strcoordType = "EPSG:3092";
			} else if (coordType == UTM_Zone52) {
				strcoordType = "EPSG:3093";
			} else if (coordType == UTMK) {
				strcoordType = "UTMK";
			} else if (coordType == WGS84) {
				strcoordType = "EPSG:4326";
			} else if (coordType == Bessel) {
				strcoordType = "EPSG:61626405";
			} else {
				strcoordType = "";
			}

			return strcoordType;
		}
	}

	/**
	 * Only one listener is kept; passing null disables callbacks.
	 */
	public void dispatchMapEvent(MapEventListener listener) { // set map event
																// listener
		mapEventListener = listener;
	}
	
	/**
	 * Low free space on the chosen storage can switch local caching off, and nothing here turns it
	 * back on. Before the map manager exists, both flags are read when setInitializeValues builds
	 * it.
	 */
	public void setCacheLocation(boolean sdcardOn) {
		isSDCardCache = sdcardOn;
		
		checkMemorySize();
		
		if(mapManagerBase != null) {
			mapManagerBase.setSaveExternalStorage(isSDCardCache);
			mapManagerBase.setLocalCaching(isLocalCache);
		}		
	}	
	
	/**
	 * Without a map manager the type is recorded in the cacheClearType bit mask and replayed by
	 * checkSumClear.
	 */
	public void clearCache(int mapType) {
		if(mapManagerBase != null) {
			mapManagerBase.clearLocalData(mapType);
		} else {
			// 초기화 전이면 삭제할 맵 타입을 비트값으로 저장
			switch(mapType) {
			case ROAD_MAP : cacheClearType |= 1;
				break;
			case SATELLITE_MAP : cacheClearType |= 2;
				break;
			case HYBRID_MAP : cacheClearType |= 4;
				break;				
			}
		}		
	}
	
	public void clearAllCache() {
		if(mapManagerBase != null) {
			mapManagerBase.clearLocalDataAll();
		} else {
			cacheClearType = 7;
		}		
	}

	/**
	 * Local caching is disabled only when free space is both under 10 percent and under 24 MiB.
	 * Example: 5 GB free of 64 GB is 7.8 percent but above 24 MiB, so caching stays on.
	 */
	private void checkMemorySize() {

		long total = 0;
		long available = 0;
		
		if (isSDCardCache) {
			total = CommonUtils.getTotalExternalMemorySize();
			available = CommonUtils.getAvailableExternalMemorySize();
		} else {
			total = CommonUtils.getTotalInternalMemorySize();
			available = CommonUtils.getAvailableInternalMemorySize();
		}

		double percent = (double) available / total;
		final long defaultMemorySize = 24 * 1024 * 1024;
		if (percent < 0.1 && available < defaultMemorySize) {			
			isLocalCache = false;
		}
	}
}
