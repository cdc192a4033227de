/*
 * Checks the user-location feature with Robolectric's location and sensor shadows. start() grants
 * location permissions, enables the GPS and network providers and registers an accelerometer and a
 * magnetometer before the map starts. fix() feeds one GPS fix after moving the clock ahead. The
 * tests follow the map's centre, drawn icon, angle and registered listeners through the trace
 * modes, stopUserLocation and destroyDrawingCache.
 */
package beldatro.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import beldatro.android.map.MapTestSupport.Events;

/** J13 user location, J16 release. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserLocationTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Shadows of the activity's own managers, so the locations and sensor events fed here reach
	 * the listeners the map registers.
	 */
	private final ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	private final ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	/**
	 * Sensors are made through ShadowSensor because Sensor has no public constructor.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	private KMap start() throws Exception {
		// Permissions and providers are set up before the map starts, so showUserLocation can
		// register for updates.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);
		return MapTestSupport.startBehindCheck(activity, new Events());
	}

	private void fix(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(40);
		// Fixes come more than the 2 s update interval apart.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		// The fix time and elapsed realtime are read after the clock moves, so each fix is newer
		// than the last.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations.simulateLocation(location);
		MapTestSupport.idle();
	}

	private BitmapDrawable icon(int color) {
		// A solid 16 by 16 bitmap, so any pixel under the drawn icon carries exactly this colour.
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return new BitmapDrawable(activity.getResources(), bitmap);
	}

	@Test
	public void fixesAreShownInUtmkAndTraceModesFollowThem() throws Exception {
		KMap map = start();
		map.showUserLocation(icon(Color.BLUE), icon(Color.RED));
		assertTrue(map.isUserLocationEnabled());
		// Right after showUserLocation the type is north-up trace.
		assertEquals(KMap.UserLocationType.TYPE_NORTH_UP_TRACE, map.getUserLocationType());
		// Reports a first GNSS fix with a time to first fix of 1000 ms.
		locations.simulateGnssStatusFirstFix(1000);

		fix(126.978, 37.5665);
		Coord user = map.getUserLocation();
		// The fix is converted to UTMK and gives the same values as the WGS84 conversion in the
		// projection test.
		assertEquals(953901, user.getX(), 3);
		assertEquals(1952032, user.getY(), 3);
		// In trace mode the map centres on the new fix.
		assertEquals(user.getX(), map.getMapCenter().getX(), 0.5);
		assertEquals(user.getY(), map.getMapCenter().getY(), 0.5);
		Pixel drawnAt = map.getProjection().toPixel(user);
		// The blue icon is drawn at the user's pixel; the expected colour goes through to565 to
		// match the rendered bitmap's pixel format.
		assertEquals(MapTestSupport.to565(Color.BLUE), MapTestSupport.pixel(MapTestSupport.render(map), drawnAt));

		map.setUserLocation(KMap.UserLocationType.TYPE_BASE);
		fix(127.0, 37.5);
		// In TYPE_BASE the centre stays at the first fix while the user location moves more than
		// 1000 m east.
		assertEquals(user.getX(), map.getMapCenter().getX(), 0.5);
		assertTrue(map.getUserLocation().getX() > user.getX() + 1000);

		// Lying flat with magnetic north along the device's x axis: azimuth -90, turned to 270.
		map.setUserLocation(KMap.UserLocationType.TYPE_COMPASS_TRACE);
		assertFalse(sensors.getListeners().isEmpty());
		for (int i = 0; i < 6; i++) {
			// Gravity lies along z and the field along +x, so the device lies flat; six identical
			// pairs are sent before the angle is read.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 20, 0, -40 }).build());
		}
		// An azimuth of -90 is shown as 270, turned into the range 0 to 360.
		assertEquals(270, map.getAngle(), 1);
		assertEquals(map.getUserLocation().getX(), map.getMapCenter().getX(), 0.5);

		map.stopUserLocation();
		assertNull(map.getUserLocation());
		// stopUserLocation clears the location and removes both the location and the sensor
		// listeners.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void destroyDrawingCacheReleasesLocationTilesAndDownloads() throws Exception {
		KMap map = start();
		map.showUserLocation(icon(Color.BLUE), icon(Color.RED));
		Coord center = map.getMapCenter();
		MapTestSupport.waitForColor(map, center, MapTestSupport.tileColor(1, false, 10, center.getX(), center.getY()));

		Coord elsewhere = new Coord(900000, 1900000);
		map.setMapCenter(elsewhere);
		// The centre is moved before destroyDrawingCache, so tiles for the new area are still due
		// when it is called; the call also turns off user location.
		map.destroyDrawingCache();
		assertFalse(map.isUserLocationEnabled());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		// After a second of real time the new centre still shows DEFAULT_IMAGE's colour, so no
		// tile was drawn for it after the release.
		Thread.sleep(1000);
		MapTestSupport.idle();
		int loading = MapTestSupport.to565(map.commonUtils.DEFAULT_IMAGE.getPixel(0, 0));
		assertEquals(loading, MapTestSupport.pixel(MapTestSupport.render(map), map.getProjection().toPixel(elsewhere)));
	}
}
