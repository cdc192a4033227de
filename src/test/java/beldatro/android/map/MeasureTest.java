/*
 * Checks distance and area measuring driven by taps. The labels the map draws are captured by a
 * Canvas that records drawText calls instead of painting, then compared with the expected Korean
 * text in draw order. The second test calls getDistance and getSize directly with known pixels and
 * coordinates, including the -1 answers for a missing point or too few points.
 */
package beldatro.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import beldatro.android.map.MapTestSupport.Events;

/** J12 measuring. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** The texts the map draws. */
	private static List<String> labels(KMap map) {
		final List<String> texts = new ArrayList<String>();
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// Only drawText(String, float, float, Paint) is overridden, so text drawn through other
		// overloads is not recorded.
		map.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/** Taps at each point, then double taps on the last one. */
	private static void measure(KMap map, float... points) {
		// points holds x, y pairs and needs at least one pair. The last pair is tapped and then
		// double-tapped.
		for (int i = 0; i < points.length; i += 2) {
			MapTestSupport.tap(map, points[i], points[i + 1]);
		}
		MapTestSupport.doubleTap(map, points[points.length - 2], points[points.length - 1]);
	}

	@Test
	public void tapsMeasureDistancesAndAreasUntilADoubleTap() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, new Events());
		// 4 m a pixel: 100 px is 400 m, 300 px is 1.2 km.
		map.setDistanceUIMode(true);
		// Three points give two legs, and the total label adds them: 400 m plus 1.2 km is 1.6 km.
		measure(map, 60, 100, 160, 100, 160, 400);
		assertEquals(Arrays.asList("시작", "400m", "1.2km", "총거리 : 1.6km"), labels(map));
		// The double tap that ends measuring must not zoom the map, so the level stays 10.
		assertEquals(10, map.getZoomLevel());

		// A double tap at once completes a measurement of its first point alone.
		map.setDistanceUIMode(false);
		map.setDistanceUIMode(true);
		MapTestSupport.doubleTap(map, 60, 100);
		assertEquals(Arrays.asList("시작"), labels(map));

		map.setSizeUIMode(true);
		// Legs of 100 px at 4 m a pixel form a right triangle of 400 m by 400 m, and half of 400 ×
		// 400 is 80,000 m2.
		measure(map, 60, 100, 160, 100, 160, 200);
		assertTrue(labels(map).contains("총면적 : 80,000m2"));

		// 16 m a pixel: a right triangle with 150 px legs is 2.88 km2.
		map.setZoomLevel(8);
		map.setSizeUIMode(true);
		// 150 px at 16 m a pixel is 2,400 m, and half of 2,400 squared is 2,880,000 m2, which is
		// shown as 2.88km2.
		measure(map, 20, 20, 170, 20, 170, 170);
		assertTrue(labels(map).contains("총면적 : 2.88km2"));

		map.setDistanceUIMode(false);
		List<String> left = labels(map);
		assertFalse(left.contains("시작"));
		// Turning distance mode off removes the distance labels but keeps the two drawn for the
		// area.
		assertEquals(2, left.size());
		map.setSizeUIMode(false);
		assertTrue(labels(map).isEmpty());
	}

	@Test
	public void distanceAndSizeOfKnownInput() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, new Events());
		// (30, 40) is 50 px from the origin, so 200 means 4 m a pixel at the starting level.
		assertEquals(200, map.getDistance(new Pixel(0, 0), new Pixel(30, 40)), 1e-6);
		// A null point gives -1 instead of throwing.
		assertEquals(-1, map.getDistance(null, new Pixel(1, 1)), 0);

		ArrayList<Coord> square = new ArrayList<Coord>(Arrays.asList(new Coord(0, 0), new Coord(0, 100),
				new Coord(100, 100), new Coord(100, 0)));
		// The square is given in coordinate units, not pixels, so its area is 100 × 100. Two
		// points enclose no area and give -1.
		assertEquals(10000, map.getSize(square), 1e-6);
		assertEquals(-1, map.getSize(new ArrayList<Coord>(square.subList(0, 2))), 0);
	}
}
