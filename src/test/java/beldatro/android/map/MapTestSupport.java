/*
 * Shared helpers for the map tests. They route the JVM's HTTP traffic to one local MapServer, make
 * a map that the server first refuses and then hand it the data a successful authorization would
 * build, and drive Robolectric's main looper with an advancing clock. They also synthesize taps,
 * render the map to a bitmap, and compute which tile and colour MapServer gives for a coordinate.
 * Tests usually call refusedMap or startBehindCheck first, then waitFor or waitForColor while
 * downloads finish on their own threads.
 */
package beldatro.android.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import beldatro.android.network.xml.TileMapResourceParser;
import beldatro.android.utils.CommonUtils;
import mapserver.MapServer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Shared start of the job tests: the stand-in map servers reached as the JVM's HTTP proxy, and a
 * map that begins behind the authorization, as InitializeThread's handler does after a
 * successful check.
 */
public class MapTestSupport {
	/**
	 * Static, so one server is shared by every test class in the same JVM.
	 */
	private static MapServer mapServer;

	/**
	 * synchronized, so concurrent callers cannot start two servers. Calling it again also restores
	 * proxyPort after a test has set it to 1.
	 */
	public static synchronized void useStandIn() throws Exception {
		if (mapServer == null) {
			mapServer = MapServer.start(0);
		}
		// Only the http.* proxy properties are set, so plain-HTTP URL connections go through
		// MapServer.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mapServer.getPort()));
	}

	/** Records what the map reports. */
	public static class Events implements MapEventListener {
		public final List<Boolean> initializing = new ArrayList<Boolean>();
		public final List<Integer> zoomLevels = new ArrayList<Integer>();
		public final List<Bounds> bounds = new ArrayList<Bounds>();
		public final List<Pixel> touches = new ArrayList<Pixel>();
		public final List<Pixel> longTouches = new ArrayList<Pixel>();
		public final List<Pixel> doubleTouches = new ArrayList<Pixel>();
		/**
		 * Counted rather than stored, because tests only check how many multi-touches arrived.
		 */
		public int multiTouches;

		public boolean onMapInitializing(boolean result) { initializing.add(result); return true; }
		public boolean onChangeZoomLevel(boolean zoomIn, int level) { zoomLevels.add(level); return true; }
		public boolean onBoundsChange(Bounds mapBounds) { bounds.add(mapBounds); return true; }
		public boolean onTouch(Pixel point) { touches.add(point); return true; }
		public boolean onLongTouch(Pixel point) { longTouches.add(point); return true; }
		public boolean onDoubleTouch(Pixel point) { doubleTouches.add(point); return true; }
		public boolean onMultiTouch(Pixel[] points) { multiTouches++; return true; }
	}

	/** A map made in code, laid out, refused by the stand-in and then started behind the check. */
	public static KMap startBehindCheck(Activity activity, Events events) throws Exception {
		KMap map = refusedMap(activity, events);
		setInitializeValues(map, behindCheck(activity));
		return map;
	}

	/** A map made in code and laid out, once the stand-in has refused its key. */
	public static KMap refusedMap(Activity activity, Events events) throws Exception {
		// The proxy is set first, so the key check the map makes once attached goes to MapServer,
		// which refuses it.
		useStandIn();
		KMap map = new KMap(activity, "app", "key");
		map.dispatchMapEvent(events);
		activity.setContentView(map);
		idle();
		// Waits for the refusal report, then clears it so tests see only later initialization
		// events.
		waitFor(() -> !events.initializing.isEmpty());
		events.initializing.clear();
		return map;
	}

	/** The data set InitializeThread builds after a successful authorization. */
	static InitializeDataSet behindCheck(Activity activity) {
		InitializeDataSet dataSet = new InitializeDataSet();
		CommonUtils commonUtils = new CommonUtils();
		dataSet.setCommonData(commonUtils);
		// Fails at once if any bundled image is missing, instead of drawing with null images
		// later.
		assertTrue(commonUtils.getBaseResource(activity));
		// Types 0 to 2 go in as base layers and 3 and 4 as extension layers. Each parser reads the
		// XML for its own type.
		for (int type = 0; type < 3; type++) {
			dataSet.setBaseTileResourceInfo(type, new TileMapResourceParser(type).getXMLData());
		}
		for (int type = 3; type < 5; type++) {
			dataSet.setExtensionTileResourceInfo(type, new TileMapResourceParser(type).getXMLData());
		}
		return dataSet;
	}

	/** Hands the data set to the map as the init handler's message 0 does. */
	static void setInitializeValues(KMap map, InitializeDataSet dataSet) throws Exception {
		// setInitializeValues is not public, so reflection with setAccessible calls it on the test
		// thread instead of through the init handler.
		Method method = KMap.class.getDeclaredMethod("setInitializeValues", InitializeDataSet.class);
		method.setAccessible(true);
		method.invoke(map, dataSet);
		// Runs whatever the call posted to the main looper.
		idle();
	}

	/**
	 * Runs the main looper a bounded number of tasks, advancing the clock between them, so that
	 * animations that re-post themselves come to their end.
	 */
	public static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Stops when nothing is queued (next task time zero) or after 600 tasks, which is 9.6 s of
		// fake clock at 16 ms each. The cap keeps an animation that keeps re-posting from looping
		// forever.
		for (int i = 0; i < 600 && !looper.getNextScheduledTaskTime().isZero(); i++) {
			// The clock advances before each task so that delayed posts come due.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			looper.runOneTask();
		}
	}

	/** Runs the main looper until the condition holds, with the downloads on their threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Uses a wall-clock deadline of 20 s, because downloads run on real threads outside the
		// looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping gives those threads time to post their results before idle runs them.
			Thread.sleep(20);
			idle();
		}
	}

	/** A tap: down and up at the pixel, then the looper runs. */
	public static void tap(KMap map, float x, float y) {
		// Down at event time 0 ms and up at 50 ms, at the same point, with downTime 0.
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A double tap: two taps 80 ms apart, then the looper runs. */
	public static void doubleTap(KMap map, float x, float y) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Events at 0, 80, 160 and 240 ms run down, up, down, up, all with downTime 0.
			map.onTouchEvent(MotionEvent.obtain(0, i * 80, actions[i], x, y, 0));
		}
		idle();
	}

	public static Bitmap render(KMap map) {
		// An ARGB_8888 bitmap the size of the laid-out view. draw paints it on the test thread
		// with whatever tiles are loaded at that moment.
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The stand-in's colour of the tile holding the coordinate at a level, as RGB_565 keeps it. */
	public static int tileColor(int layer, boolean hd, int level, float x, float y) {
		// HD tiles are looked up one level deeper, so level 10 HD uses the level 11 grid.
		// baseColor is passed tile[1], the row, before tile[0], the column.
		int[] tile = tileOf(hd ? level + 1 : level, new Coord(x, y));
		return to565(MapServer.baseColor(layer, hd, level, tile[1], tile[0]));
	}

	/** The width of a tile of the level's grid in metres. */
	public static double tileUnits(int level) {
		// Halves with each level: tile pixels times level-0 units per pixel, divided by 2^level,
		// so level 10 divides by 1024.
		return MapServer.TILE_SIZE * MapServer.LEVEL0_UNITS_PER_PIXEL / (1 << level);
	}

	/** Column and row of the level's grid tile that holds the coordinate. */
	public static int[] tileOf(int level, Coord coord) {
		double units = tileUnits(level);
		// Columns count right from MIN_X and rows count down from MAX_Y, so row 0 is at the top.
		// floor keeps points left of or above the origin negative, for example -0.5 gives -1 where
		// a plain cast would give 0.
		return new int[] { (int) Math.floor((coord.getX() - MapServer.MIN_X) / units),
				(int) Math.floor((MapServer.MAX_Y - coord.getY()) / units) };
	}

	/** The coordinate at a fraction of the level's grid tile that holds the coordinate. */
	public static Coord inTile(int level, Coord coord, double fractionX, double fractionY) {
		double units = tileUnits(level);
		int[] tile = tileOf(level, coord);
		// The inverse of tileOf. Fractions 0.5, 0.5 give the tile centre, and 0.1, 0.1 lies near
		// its top-left corner because rows grow downward.
		return new Coord((float) (MapServer.MIN_X + (tile[0] + fractionX) * units),
				(float) (MapServer.MAX_Y - (tile[1] + fractionY) * units));
	}

	public static int to565(int color) {
		// Keeps alpha and the top 5, 6 and 5 bits of red, green and blue. For example, 0xFF123456
		// becomes 0xFF103450.
		return color & 0xFFF8FCF8;
	}

	/** The pixel's colour with the bits RGB_565 drops cleared. */
	public static int pixel(Bitmap bitmap, Pixel point) {
		// The Float coordinates are truncated toward zero. A point off the bitmap makes getPixel
		// throw IllegalArgumentException.
		return to565(bitmap.getPixel(point.getX().intValue(), point.getY().intValue()));
	}

	/** Waits until the drawn map shows the colour at the coordinate's pixel. */
	public static void waitForColor(KMap map, Coord coord, int color) throws InterruptedException {
		// Renders again on every poll, so tiles that arrive between polls are picked up. The
		// coordinate is projected each time, so the check follows any pan or zoom.
		waitFor(() -> pixel(render(map), map.getProjection().toPixel(coord)) == color);
	}

}
