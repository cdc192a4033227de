/*
 * Drives KMap with synthetic MotionEvents to check tap, long press, double-tap zoom, drag within
 * the extent, fling and pinch zoom. touch() stamps every event as an offset from the down time of
 * the latest ACTION_DOWN. pinch() builds two-pointer events that share that down time, so every
 * gesture must begin with touch(ACTION_DOWN). After each gesture the looper is idled so delayed
 * gesture callbacks and animations finish before the assertions.
 */
package beldatro.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import beldatro.android.map.MapTestSupport.Events;
import mapserver.MapServer;

/** J8 touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Events events = new Events();
	/**
	 * Set only on ACTION_DOWN and shared by touch and pinch, so every event of a gesture carries
	 * the same down time.
	 */
	private long downTime;

	private void touch(KMap map, int action, long at, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			// Taken from the uptime clock so that later offsets are measured from the real start
			// of the gesture.
			downTime = android.os.SystemClock.uptimeMillis();
		}
		map.onTouchEvent(MotionEvent.obtain(downTime, downTime + at, action, x, y, 0));
	}

	private void pinch(KMap map, int action, long at, float x1, float x2, float y) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x1 : x2;
			coords[i].y = y;
		}
		// Two pointers with no meta or button state, precision 1 by 1, device 0, no edge flags,
		// source 0 and flags 0.
		map.onTouchEvent(MotionEvent.obtain(downTime, downTime + at, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void tapLongPressAndDoubleTapReachTheListenerAndDoubleTapZoomsAboutThePoint() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, events);

		touch(map, MotionEvent.ACTION_DOWN, 0, 100, 120);
		// An up 50 ms after the down counts as a single tap; idling lets the delayed single-tap
		// callback fire.
		touch(map, MotionEvent.ACTION_UP, 50, 100, 120);
		MapTestSupport.idle();
		assertEquals(1, events.touches.size());
		assertEquals(100, events.touches.get(0).getX().intValue());
		assertEquals(120, events.touches.get(0).getY().intValue());

		touch(map, MotionEvent.ACTION_DOWN, 0, 60, 80);
		// The clock moves 1 s while the finger is held, so the long-press timeout runs out before
		// the up.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		MapTestSupport.idle();
		touch(map, MotionEvent.ACTION_UP, 1000, 60, 80);
		MapTestSupport.idle();
		assertEquals(1, events.longTouches.size());
		assertEquals(60, events.longTouches.get(0).getX().intValue());
		// The touch count staying at 1 shows that the long press was not also reported as a tap.
		assertEquals(1, events.touches.size());

		Coord tapped = map.getProjection().toCoord(new Pixel(200, 150));
		touch(map, MotionEvent.ACTION_DOWN, 0, 200, 150);
		touch(map, MotionEvent.ACTION_UP, 40, 200, 150);
		// The second down comes 80 ms after the first up, inside the double-tap window.
		touch(map, MotionEvent.ACTION_DOWN, 120, 200, 150);
		touch(map, MotionEvent.ACTION_UP, 160, 200, 150);
		MapTestSupport.idle();
		assertEquals(1, events.doubleTouches.size());
		// A double tap zooms one level, from 10 to 11, and keeps the tapped coordinate within 2 px
		// of the tapped pixel.
		assertEquals(11, map.getZoomLevel());
		Pixel stays = map.getProjection().toPixel(tapped);
		assertEquals(200, stays.getX().floatValue(), 2);
		assertEquals(150, stays.getY().floatValue(), 2);
	}

	@Test
	public void dragMovesTheMapWithTheFingerInsideTheExtentAndFlingGoesOn() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, events);
		Coord grabbed = map.getProjection().toCoord(new Pixel(200, 200));
		touch(map, MotionEvent.ACTION_DOWN, 0, 200, 200);
		// Moves 500 ms apart keep the finger slow, so the up ends the drag without a fling.
		touch(map, MotionEvent.ACTION_MOVE, 500, 150, 180);
		touch(map, MotionEvent.ACTION_MOVE, 1000, 100, 160);
		touch(map, MotionEvent.ACTION_UP, 1500, 100, 160);
		MapTestSupport.idle();
		Pixel underFinger = map.getProjection().toPixel(grabbed);
		// The grabbed coordinate must follow the finger to (100, 160).
		assertEquals(100, underFinger.getX().floatValue(), 1);
		assertEquals(160, underFinger.getY().floatValue(), 1);

		// Near the left edge a drag to the right stops where the view meets the edge.
		float edgeCenter = (float) MapServer.MIN_X + map.getWidth() / 2 * 4;
		// The centre starts 100 m (25 px at 4 m a pixel) east of edgeCenter, so a 200 px drag to
		// the right would pass the edge and is stopped there.
		map.setMapCenter(new Coord(edgeCenter + 100, 1943966));
		MapTestSupport.idle();
		touch(map, MotionEvent.ACTION_DOWN, 0, 50, 200);
		touch(map, MotionEvent.ACTION_MOVE, 500, 150, 200);
		touch(map, MotionEvent.ACTION_MOVE, 1000, 250, 200);
		touch(map, MotionEvent.ACTION_UP, 1500, 250, 200);
		MapTestSupport.idle();
		assertEquals(edgeCenter, map.getMapCenter().getX(), 1);

		// A quick swipe to the left flings the map on to the east.
		float before = map.getMapCenter().getX();
		touch(map, MotionEvent.ACTION_DOWN, 0, 250, 200);
		// Moves only 10 ms apart give a high release velocity, so the up starts a fling.
		touch(map, MotionEvent.ACTION_MOVE, 10, 200, 200);
		touch(map, MotionEvent.ACTION_MOVE, 20, 150, 200);
		touch(map, MotionEvent.ACTION_UP, 30, 100, 200);
		MapTestSupport.idle();
		// The two moves pan 100 px (400 m); the fling carries the map further.
		assertTrue(map.getMapCenter().getX() > before + 100 * 4 + 100);
	}

	@Test
	public void pinchZoomsIn() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, events);
		touch(map, MotionEvent.ACTION_DOWN, 0, 140, 200);
		pinch(map, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 140, 180, 200);
		for (int i = 1; i <= 10; i++) {
			// Each step spreads the fingers by 20 px, from 40 px apart to 240 px after ten steps.
			pinch(map, MotionEvent.ACTION_MOVE, 10 + i * 20, 140 - i * 10, 180 + i * 10, 200);
		}
		pinch(map, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 40, 280, 200);
		touch(map, MotionEvent.ACTION_UP, 310, 40, 200);
		MapTestSupport.idle();
		assertTrue(events.multiTouches > 0);
		// The pinch must reach the multi-touch listener and leave the map one level closer, at 11.
		assertEquals(11, map.getZoomLevel());
	}
}
