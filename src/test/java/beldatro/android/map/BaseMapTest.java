/*
 * Checks three things: tiles from MapServer land on the screen pixels their coordinates project
 * to, satellite and hybrid switch the drawn layers, and the traffic and election overlays replace
 * each other. Every test starts a map behind the authorization check and compares rendered pixels,
 * reduced to RGB_565 precision, with the colour MapServer gives each tile. Because downloads run
 * on other threads, every expectation is polled.
 */
package beldatro.android.map;

import static beldatro.android.map.MapTestSupport.inTile;
import static beldatro.android.map.MapTestSupport.tileColor;
import static beldatro.android.map.MapTestSupport.to565;
import static beldatro.android.map.MapTestSupport.waitForColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import beldatro.android.map.MapTestSupport.Events;
import mapserver.MapServer;

/** J3 base map, J4 map types, J5 extension layers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseMapTest {
	/**
	 * Masked with to565 so these compare equal to pixels read through MapTestSupport.pixel.
	 * Indexes 3 and 4 match the extension layer types that behindCheck sets up.
	 */
	private static final int TRAFFIC = to565(MapServer.MARK_COLOR[3]);
	private static final int ELECTION = to565(MapServer.MARK_COLOR[4]);

	/**
	 * A new activity is built for each test instance, so every test hosts its map in a fresh
	 * window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void tilesAreDrawnWhereTheirCoordinatesFallAndAMissingTileShowsTheNullImage() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, new Events());
		Coord center = map.getMapCenter();
		// Each point's expected colour is derived from its own tile, so a tile drawn in the wrong
		// place fails the check.
		Coord[] coords = { center, new Coord(center.getX() - 400, center.getY() + 400),
				new Coord(center.getX() + 400, center.getY() - 600) };
		for (Coord coord : coords) {
			waitForColor(map, coord, tileColor(1, false, 10, coord.getX(), coord.getY()));
		}

		// Past the extent's right edge the stand-in has no tile.
		map.setMapCenter(new Coord((float) MapServer.MAX_X - 100, center.getY()));
		// The map centre sits 100 m inside MAX_X, which keeps this point, 400 m to its right and
		// outside MapServer's extent, on screen.
		Coord beyond = new Coord((float) MapServer.MAX_X + 300, center.getY());
		// Expects the top-left pixel of the null image for map type 0, the image drawn where the
		// server has no tile.
		waitForColor(map, beyond, to565(map.commonUtils.getNullImage(0, 10).getPixel(0, 0)));
	}

	@Test
	public void satelliteAndHybridDrawTheirLayers() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, new Events());
		// Uses the tile centre for the mark, where hybrid draws MARK_COLOR[2]. The corner at 0.1
		// of the tile still shows the satellite base beneath it.
		Coord mark = inTile(10, map.getMapCenter(), 0.5, 0.5);
		Coord corner = inTile(10, map.getMapCenter(), 0.1, 0.1);

		map.setSatellite(true);
		assertTrue(map.isSatellite());
		waitForColor(map, mark, tileColor(2, false, 10, mark.getX(), mark.getY()));

		map.setHybrid(true);
		assertTrue(map.isHybrid());
		// Hybrid draws over the satellite tiles, so the mark shows the hybrid colour while the
		// corner keeps the layer 2 base colour.
		waitForColor(map, mark, to565(MapServer.MARK_COLOR[2]));
		waitForColor(map, corner, tileColor(2, false, 10, corner.getX(), corner.getY()));

		map.setSatellite(false);
		assertFalse(map.isSatellite());
		// With satellite off, the mark shows the road tile of layer 1 again, with no hybrid colour
		// left.
		waitForColor(map, mark, tileColor(1, false, 10, mark.getX(), mark.getY()));
	}

	@Test
	public void trafficAndElectionExcludeEachOther() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, new Events());
		Coord mark = inTile(10, map.getMapCenter(), 0.5, 0.5);
		int base = tileColor(1, false, 10, mark.getX(), mark.getY());
		waitForColor(map, mark, base);

		map.setTraffic(true);
		assertTrue(map.isTraffic());
		waitForColor(map, mark, TRAFFIC);

		map.setElection(true);
		// Enabling election turns traffic off, and later enabling traffic turns election off. The
		// overlay colour at the mark follows each switch.
		assertTrue(map.isElection());
		assertFalse(map.isTraffic());
		waitForColor(map, mark, ELECTION);

		map.setTraffic(true);
		assertTrue(map.isTraffic());
		assertFalse(map.isElection());
		waitForColor(map, mark, TRAFFIC);

		// Refreshed with the servers out of reach the layer is empty; back in reach it is fetched again.
		System.setProperty("http.proxyPort", "1");
		// Proxy port 1 makes every request fail to connect, so the refresh cannot download
		// anything. The sleep gives the download threads time to fail before the looper runs and
		// the pixel is read.
		try {
			map.refreshTrafficMap();
			Thread.sleep(200);
			MapTestSupport.idle();
			assertEquals(base, MapTestSupport.pixel(MapTestSupport.render(map), map.getProjection().toPixel(mark)));
		} finally {
			// Restores MapServer's proxy port even if the assert fails, so the following fetch and
			// later tests reach the server.
			MapTestSupport.useStandIn();
		}
		map.refreshTrafficMap();
		waitForColor(map, mark, TRAFFIC);

		map.setTraffic(false);
		assertFalse(map.isTraffic());
		waitForColor(map, mark, base);
	}

	@Test
	public void trafficAskedBeforeInitializationIsShownAfterIt() throws Exception {
		// refusedMap leaves the map uninitialized, so setTraffic is asked before any tile resource
		// data exists.
		KMap map = MapTestSupport.refusedMap(activity, new Events());
		map.setTraffic(true);
		MapTestSupport.setInitializeValues(map, MapTestSupport.behindCheck(activity));
		assertTrue(map.isTraffic());
		// The traffic choice made before initialization survives it and is drawn at the tile
		// centre.
		waitForColor(map, inTile(10, map.getMapCenter(), 0.5, 0.5), TRAFFIC);
	}
}
