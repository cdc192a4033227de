/*
 * Checks the on-disk tile cache under the app's files directory. Downloaded tiles go to
 * localdata/<type>/normal/<level>/<column>_<row>, are read back when the server is unreachable,
 * and are deleted by clearCache, clearAllCache, a stored version change or the saving-size trim.
 * Marker files are planted directly through FileIO as tile 0_0 of level 10, which no download near
 * the centre writes, so their presence shows only whether a clear ran.
 */
package beldatro.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import beldatro.android.map.MapTestSupport.Events;
import beldatro.android.network.MapManager;
import beldatro.android.utils.CommonUtils;
import beldatro.android.utils.FileIO;

/** J15 tile cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private File folder(String type) {
		return new File(activity.getFilesDir(), "localdata/" + type + "/normal/10");
	}

	/** Tile 0_0 of level 10 lies far from the shown tiles: no download writes it. */
	private boolean isCached(String type) {
		return new File(folder(type), "0_0").exists();
	}

	private void cacheFile(String type) {
		// Writes a one-byte file into the type's level-10 folder under the name 0_0, the same file
		// isCached looks for.
		FileIO.fileSave(folder(type).getParent() + "/", "10", "0_0", new byte[] { 1 });
	}

	/** A map caching on internal storage, started behind the check. */
	private KMap internalMap(Consumer<KMap> beforeInitialization) throws Exception {
		// The callback runs while the map is still uninitialized, so anything it asks for, such as
		// clears, is applied only when setInitializeValues starts the map.
		KMap map = MapTestSupport.refusedMap(activity, new Events());
		map.setCacheLocation(false);
		beforeInitialization.accept(map);
		MapTestSupport.setInitializeValues(map, MapTestSupport.behindCheck(activity));
		return map;
	}

	@Test
	public void tilesAreCachedReadBackAndCleared() throws Exception {
		KMap map = internalMap(started -> { });
		Coord center = map.getMapCenter();
		int color = MapTestSupport.tileColor(1, false, 10, center.getX(), center.getY());
		MapTestSupport.waitForColor(map, center, color);
		int[] tile = MapTestSupport.tileOf(10, center);
		// The cache file is named column_row, using the same grid MapTestSupport.tileOf computes
		// from MapServer's extent.
		File cached = new File(folder("ROAD"), tile[0] + "_" + tile[1]);
		MapTestSupport.waitFor(cached::exists);

		// With the tiles out of memory and the servers out of reach, they come from the cache.
		map.destroyDrawingCache();
		// Port 1 blocks downloads, so the expected colour can only come from the cached file.
		System.setProperty("http.proxyPort", "1");
		try {
			map.setMapCenter(center);
			MapTestSupport.waitForColor(map, center, color);
		} finally {
			MapTestSupport.useStandIn();
		}

		cacheFile("ROAD");
		// Type 0 clears the ROAD folder.
		map.clearCache(0);
		assertFalse(isCached("ROAD"));
		cacheFile("ROAD");
		cacheFile("SATELLITE");
		map.clearAllCache();
		assertFalse(isCached("ROAD"));
		assertFalse(isCached("SATELLITE"));
	}

	@Test
	public void clearsAskedBeforeInitializationAndChangedVersionsClearTheirType() throws Exception {
		internalMap(started -> { });
		cacheFile("ROAD");
		cacheFile("SATELLITE");
		cacheFile("HYBRID");

		// The versions are those stored by the first map: only the asked type is cleared.
		internalMap(map -> {
			// The same clear is asked twice before initialization; only ROAD is removed and
			// SATELLITE stays.
			map.clearCache(0);
			map.clearCache(0);
		});
		assertFalse(isCached("ROAD"));
		assertTrue(isCached("SATELLITE"));

		// Overwriting the stored satellite version in the "initInfo" preferences makes the next
		// start see a changed version and clear SATELLITE alone.
		activity.getSharedPreferences("initInfo", 0).edit().putString("SATELLITE_MAP_Ver", "old").commit();
		internalMap(started -> { });
		assertFalse(isCached("SATELLITE"));
		assertTrue(isCached("HYBRID"));

		internalMap(map -> map.clearAllCache());
		assertFalse(isCached("HYBRID"));
	}

	@Test
	public void savingSizeTrimsTheCacheFarthestFromTheShownTiles() throws Exception {
		CommonUtils commonUtils = new CommonUtils();
		// MapManager is used directly, so the trim runs without any KMap or drawing.
		MapManager manager = new MapManager(activity, commonUtils, 0, 10, false, true, 256);
		File road = folder("ROAD");
		// Thirty 50 KB files in row 5, columns 0 to 29, make 1500 KB in all.
		for (int x = 0; x < 30; x++) {
			FileIO.fileSave(road.getParent() + "/", "10", x + "_5", new byte[50 * 1024]);
		}
		// Another level's folder, listed after the shown level's, goes first.
		FileIO.fileSave(road.getParent() + "/", "11", "0_0", new byte[50 * 1024]);
		// The shown tiles span columns 20 to 24 and rows 3 to 7, so 22_5 lies inside them and 0_5
		// is the farthest away.
		manager.setBoundsTile(new Pixel(20, 3), new Pixel(24, 7));
		// The assertions measure this size of 1 against 1024 × 1024 bytes. Sixty percent of that
		// is 629,145.6 bytes: twelve 50 KB files are 614,400 bytes, while thirteen would be
		// 665,600.
		manager.setSavingSize(1);
		// The trim finishes later, so the folder size is polled with waitFor instead of checked at
		// once.
		manager.memoryRecycle();

		long limit = 1024 * 1024;
		MapTestSupport.waitFor(() -> FileIO.checkFolderSize(road.getPath()) < limit * 0.6);
		assertFalse(new File(road.getParent(), "11").exists());
		assertTrue(new File(road, "22_5").exists());
		assertFalse(new File(road, "0_5").exists());
		// The columns farthest left go first, until twelve 50 KB files (under 60% of 1 MB) stay.
		assertEquals(12, road.list().length);
	}
}
