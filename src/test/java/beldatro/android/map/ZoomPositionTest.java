/*
 * Checks zooming and positioning on a started map at level 10. It covers zoomIn and zoomOut with
 * their events and tiles, the refusal of a level past MAX_LEVEL, and zoom to an extent. It also
 * checks that a zoom asked before initialization is applied once the values arrive. setMapCenter
 * must place the target at the view centre, and AnimateTo must stop at the entire map bounds.
 */
package beldatro.android.map;

import static beldatro.android.map.MapTestSupport.tileColor;
import static beldatro.android.map.MapTestSupport.waitForColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import beldatro.android.map.MapTestSupport.Events;
import mapserver.MapServer;

/** J6 zoom, J7 position. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomPositionTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Events events = new Events();

	@Test
	public void zoomChangesTheLevelAndDrawsItsTiles() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, events);
		Coord center = map.getMapCenter();

		map.zoomIn();
		MapTestSupport.idle();
		assertEquals(11, map.getZoomLevel());
		// The zoom event reports the new level.
		assertEquals(11, (int) events.zoomLevels.get(0));
		waitForColor(map, center, tileColor(1, false, 11, center.getX(), center.getY()));

		map.zoomOut();
		MapTestSupport.idle();
		assertEquals(10, map.getZoomLevel());

		map.setZoomLevel(MapServer.MAX_LEVEL + 1);
		// A level past MAX_LEVEL leaves the level at 10 and shows a toast instead.
		assertEquals(10, map.getZoomLevel());
		assertEquals("더이상 확대/축소 레벨이 없습니다.", ShadowToast.getTextOfLatestToast());

		// 1.5 metres a pixel: level 12 (1 m) is too fine, level 11 (2 m) holds it.
		float width = map.getWidth() * 1.5f;
		float height = map.getHeight() * 1.5f;
		Bounds extent = new Bounds(center.getX(), center.getY(), center.getX() + width, center.getY() + height);
		// The extent is 1.5 view-sizes in metres, so it needs 1.5 m a pixel; the coarser level 11
		// is chosen so the whole extent fits.
		assertEquals(11, map.getZoomToExtent(extent));
		map.setZoomToExtent(extent);
		assertEquals(11, map.getZoomLevel());
		// setZoomToExtent also centres on the extent, at centre.x + width / 2.
		assertEquals(center.getX() + width / 2, map.getMapCenter().getX(), 1);
	}

	@Test
	public void zoomAskedBeforeInitializationIsAppliedAfterIt() throws Exception {
		KMap map = MapTestSupport.refusedMap(activity, events);
		// The refused map takes zoomIn before initialization; once setInitializeValues supplies
		// the checked values, the level becomes 11 and level 11 tiles are drawn.
		map.zoomIn();
		MapTestSupport.idle();
		MapTestSupport.setInitializeValues(map, MapTestSupport.behindCheck(activity));
		assertEquals(11, map.getZoomLevel());
		Coord center = map.getMapCenter();
		waitForColor(map, center, tileColor(1, false, 11, center.getX(), center.getY()));
	}

	@Test
	public void theMapShowsTheCentreItIsGivenAndAnimatesInsideTheExtent() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, events);
		Coord target = new Coord(900000, 1900000);
		// Cleared so that the next assertion only sees bounds events caused by this move.
		events.bounds.clear();
		map.setMapCenter(target);
		assertEquals(target.getX(), map.getMapCenter().getX(), 0);
		waitForColor(map, target, tileColor(1, false, 10, target.getX(), target.getY()));
		Pixel drawnAt = map.getProjection().toPixel(target);
		// The target is drawn at the view centre, compared with integer halves of the view size.
		assertEquals(map.getWidth() / 2, drawnAt.getX().intValue());
		assertEquals(map.getHeight() / 2, drawnAt.getY().intValue());

		Bounds bounds = map.getMapBounds();
		assertEquals(target.getX(), bounds.getCenter().getX().floatValue(), 1);
		assertEquals(target.getY(), bounds.getCenter().getY().floatValue(), 1);
		assertFalse(events.bounds.isEmpty());
		// The visible bounds are centred on the target and lie inside the entire map bounds.
		assertTrue(map.getEntireMapBounds().isContain(bounds));

		// Animating to 50 km past MAX_X ends clamped at MAX_X, while the in-range y is kept.
		map.AnimateTo((float) MapServer.MAX_X + 50000, 1950000);
		MapTestSupport.idle();
		assertEquals(MapServer.MAX_X, map.getMapCenter().getX(), 2);
		assertEquals(1950000, map.getMapCenter().getY(), 2);
	}
}
