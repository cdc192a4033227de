/*
 * Shows a map that fills the activity, carrying one titled marker, and records the result of map
 * initialization so a caller can poll it. The activity registers itself as the map's event
 * listener before adding the marker and setting the map as its content.
 */
package beldatro.android.example;

import android.app.Activity;
import android.os.Bundle;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.MapEventListener;
import beldatro.android.map.Pixel;
import beldatro.android.map.overlay.Marker;

/**
 * The host app's part: a KMap with an appID and a userKey, a listener, a marker, as the content.
 */
public class ExampleActivity extends Activity implements MapEventListener {
	KMap kMap;
	/**
	 * A boxed Boolean, so null means initialization has not reported yet. ExampleMain polls this
	 * field until it is set.
	 */
	Boolean initializeResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		kMap = new KMap(this, "example-app", "example-user-key");
		kMap.dispatchMapEvent(this);
		Marker marker = new Marker(new Coord(957097.7f, 1943966f));
		marker.setTitle("서울");
		kMap.getOverlays().add(marker);
		setContentView(kMap);
	}

	public boolean onMapInitializing(boolean result) {
		initializeResult = result;
		return true;
	}

	/**
	 * The remaining events do nothing and return false.
	 */
	public boolean onTouch(Pixel point) { return false; }
	public boolean onDoubleTouch(Pixel point) { return false; }
	public boolean onMultiTouch(Pixel[] pointList) { return false; }
	public boolean onLongTouch(Pixel point) { return false; }
	public boolean onChangeZoomLevel(boolean isZoomIn, int zoomlevel) { return false; }
	public boolean onBoundsChange(Bounds bounds) { return false; }
}
