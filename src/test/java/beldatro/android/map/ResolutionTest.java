/*
 * Checks the two resolution modes on a started map. HD_RESOLUTION must draw tiles from the HD
 * profile at 2 m a pixel. NORMAL_BIC_FONT must draw the normal tiles at double size, which also
 * gives 2 m a pixel. Each phase waits for a tile colour before measuring distance.
 */
package beldatro.android.map;

import static beldatro.android.map.MapTestSupport.inTile;
import static beldatro.android.map.MapTestSupport.tileColor;
import static beldatro.android.map.MapTestSupport.waitForColor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import beldatro.android.map.MapTestSupport.Events;

/** J9 resolution modes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResolutionTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void hdFetchesTheHdProfileAndBigFontDrawsTilesTwiceTheirSize() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, new Events());
		Coord center = map.getMapCenter();

		map.setMapResolution(KMap.HD_RESOLUTION);
		assertEquals(KMap.HD_RESOLUTION, map.getMapResolution());
		// True as tileColor's second argument asks for the HD profile's colour, so the wait only
		// ends once HD tiles are drawn.
		waitForColor(map, center, tileColor(1, true, 10, center.getX(), center.getY()));
		// getDistance across one pixel gives metres per pixel: 2 in HD.
		assertEquals(2, map.getDistance(new Pixel(0, 0), new Pixel(1, 0)), 0);

		// At 2 m a pixel the tile's left edge lies 154 px left of the centre; 60% across it lies
		// 307 px right of its edge, still in the same tile when tiles are drawn at 512 px.
		map.setMapResolution(KMap.NORMAL_BIC_FONT);
		map.setMapCenter(inTile(10, center, 0.3, 0.5));
		Coord farSide = inTile(10, center, 0.6, 0.5);
		// The far side must still show the normal (non-HD) tile colour of the same tile, which
		// only holds if tiles are drawn 512 px wide.
		waitForColor(map, farSide, tileColor(1, false, 10, farSide.getX(), farSide.getY()));
		assertEquals(2, map.getDistance(new Pixel(0, 0), new Pixel(1, 0)), 0);
	}
}
