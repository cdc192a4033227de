/*
 * Checks the map's Projection in two ways: conversion between WGS84, UTMK and TM_M, and the pixel
 * mapping of a turned map. Conversion needs no authorization, so the first test uses a refused
 * map's projection. The second test starts a map behind the check and waits for its centre tile.
 * It then sets an angle and compares the projection, the rendered tiles, the inverse mapping and a
 * drag against a Matrix rotation about the view centre.
 */
package beldatro.android.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import beldatro.android.map.MapTestSupport.Events;
import beldatro.android.utils.Projection;

/** J14 coordinates, J10 rotation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectionTest {
	/**
	 * A fresh Activity is built for each test so the map has a live context to attach to.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void transCoordinationConvertsBetweenSystems() throws Exception {
		Projection projection = MapTestSupport.refusedMap(activity, new Events()).getProjection();
		Coord utmk = projection.transCoordination(Projection.WGS84, Projection.UTMK, new Coord(126.978f, 37.5665f));
		// The delta of 3 allows a few metres of float rounding in the conversion.
		assertEquals(953901, utmk.getX(), 3);
		assertEquals(1952032, utmk.getY(), 3);

		// Converting back must return the start point within 1e-4 degrees, so both directions of
		// the transform agree.
		Coord wgs84 = projection.transCoordination(Projection.UTMK, Projection.WGS84, utmk);
		assertEquals(126.978, wgs84.getX(), 1e-4);
		assertEquals(37.5665, wgs84.getY(), 1e-4);

		// TM central belt (origin 127E 38N at 200000, 500000), Bessel.
		Coord tm = projection.transCoordination(Projection.UTMK, Projection.TM_M, utmk);
		// The 500 m tolerance leaves room for the change of ellipsoid named in the comment above.
		assertEquals(198000, tm.getX(), 500);
		assertEquals(452000, tm.getY(), 500);
	}

	@Test
	public void tilesAndProjectionTurnTogetherAboutTheViewCentre() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, new Events());
		Coord center = map.getMapCenter();
		Coord coord = new Coord(center.getX() + 200, center.getY() + 100);
		// Waiting for the centre tile's colour ensures the map is initialized and laid out before
		// any pixel is read from the projection.
		MapTestSupport.waitForColor(map, center, MapTestSupport.tileColor(1, false, 10, center.getX(), center.getY()));
		Pixel unrotated = map.getProjection().toPixel(coord);

		map.setAngle(30);
		assertEquals(30, map.getAngle(), 0);
		Pixel rotated = map.getProjection().toPixel(coord);
		float[] expected = { unrotated.getX().floatValue(), unrotated.getY().floatValue() };
		Matrix matrix = new Matrix();
		// The expected pixel is the unrotated one turned by -30 degrees about the view centre,
		// which is the direction the test requires for an angle of 30.
		matrix.setRotate(-30, map.getWidth() / 2, map.getHeight() / 2);
		matrix.mapPoints(expected);
		assertEquals(expected[0], rotated.getX().floatValue(), 0.5);
		assertEquals(expected[1], rotated.getY().floatValue(), 0.5);

		Bitmap drawn = MapTestSupport.render(map);
		// The rendered colour at the turned pixel is the tile colour of the coordinate there, so
		// the tiles turn together with the projection.
		assertEquals(MapTestSupport.tileColor(1, false, 10, coord.getX(), coord.getY()), MapTestSupport.pixel(drawn, rotated));

		// The inverse mapping of the turned pixel must return the coordinate within 1 m.
		Coord back = map.getProjection().toCoord(rotated);
		assertEquals(coord.getX(), back.getX(), 1);
		assertEquals(coord.getY(), back.getY(), 1);

		// A drag on the turned map keeps the grabbed coordinate under the finger.
		Coord grabbed = map.getProjection().toCoord(new Pixel(200, 200));
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] xs = { 200, 170, 140, 140 };
		for (int i = 0; i < actions.length; i++) {
			// Here y is 200 - (200 - x) / 2, so the finger goes (200,200), (170,185), (140,170)
			// with events 500 ms apart; the slow pace keeps the drag from flinging.
			map.onTouchEvent(MotionEvent.obtain(0, i * 500, actions[i], xs[i], 200 - (200 - xs[i]) / 2, 0));
		}
		MapTestSupport.idle();
		Pixel underFinger = map.getProjection().toPixel(grabbed);
		// The grabbed coordinate must end under the finger's last point (140, 170) even though the
		// map is turned.
		assertEquals(140, underFinger.getX().floatValue(), 1);
		assertEquals(170, underFinger.getY().floatValue(), 1);
	}
}
