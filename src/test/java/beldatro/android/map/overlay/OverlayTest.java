/*
 * Checks each overlay type on a started map at level 10, where one pixel is 4 m. at() turns a
 * pixel offset from the view centre into a coordinate, pixelOf() gives the screen pixel for the
 * same offset, and check() compares an overlay's rendered colour and makes sure only a tap on it
 * reaches the shared listener. The second test covers MarkersLayer, ImageLayer and LabelsLayer,
 * whose focus follows the tapped item, and the balloon a markers layer shows. touched and kinds
 * record what the listener heard; events records taps that reach the map.
 */
package beldatro.android.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.MapTestSupport;
import beldatro.android.map.MapTestSupport.Events;
import beldatro.android.map.Pixel;

/** J11 overlays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Events events = new Events();
	/**
	 * Overlays handed to onTouch, in the order of the taps.
	 */
	private final List<Overlay> touched = new ArrayList<Overlay>();
	/**
	 * The kind of each listener call, in order, for checking double and long touches.
	 */
	private final List<String> kinds = new ArrayList<String>();
	private final OverlayEventListener listener = new OverlayEventListener() {
		// ArrayList.add returns true, so every listener method reports the touch as handled.
		public boolean onTouch(Overlay view, float x, float y) { kinds.add("touch"); return touched.add(view); }
		public boolean onDoubleTouch(Overlay view, float x, float y) { return kinds.add("double"); }
		public boolean onLongTouch(Overlay view, float x, float y) { return kinds.add("long"); }
	};

	private KMap map;
	private Coord center;

	private void start() throws Exception {
		map = MapTestSupport.startBehindCheck(activity, events);
		center = map.getMapCenter();
	}

	/** A coordinate so many pixels right of and below the centre (4 m a pixel). */
	private Coord at(float right, float down) {
		// Down is subtracted because northing grows upward while screen y grows downward, e.g.
		// at(20, 40) is (cx + 80, cy - 160).
		return new Coord(center.getX() + right * 4, center.getY() - down * 4);
	}

	private Pixel pixelOf(float right, float down) {
		// Matches at(): pixelOf(20, 40) is the screen pixel of at(20, 40) while the map is centred
		// on center.
		return new Pixel(map.getWidth() / 2 + right, map.getHeight() / 2 + down);
	}

	private void tap(Pixel pixel) {
		MapTestSupport.tap(map, pixel.getX().floatValue(), pixel.getY().floatValue());
	}

	private void longPress(Pixel pixel) {
		// Between down and up the clock moves 1 s and the looper idles, so the long-press timeout
		// fires while the finger is down.
		long down = SystemClock.uptimeMillis();
		float x = pixel.getX().floatValue();
		float y = pixel.getY().floatValue();
		map.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		MapTestSupport.idle();
		map.onTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
		MapTestSupport.idle();
	}

	/** Black pixels in the 40 by 18 box where a label at at(0, 80 + down) is drawn. */
	private int inked(Bitmap drawn, int down) {
		int inked = 0;
		for (int x = -20; x < 20; x++) {
			// Rows 62 to 79 lie just above the anchor row 80 + down, and columns -20 to 19 lie
			// around the anchor's x.
			for (int y = 62 + down; y < 80 + down; y++) {
				if (MapTestSupport.pixel(drawn, pixelOf(x, y)) == MapTestSupport.to565(Color.BLACK)) {
					inked++;
				}
			}
		}
		return inked;
	}

	/** Moves the centre so many pixels right and down and draws the map there. */
	private void pan(float right, float down) {
		map.setMapCenter(at(right, down));
		MapTestSupport.idle();
		// Rendering after the move draws the overlays at the new centre before the taps that
		// follow.
		MapTestSupport.render(map);
	}

	/** Adds the overlay, checks its colour where it is drawn and that only a tap on it reaches it. */
	private void check(Overlay overlay, Pixel on, int color, Pixel beside) {
		// The listener is attached before the overlay is added and rendered.
		overlay.dispatchOverlayEvent(listener);
		map.getOverlays().add(overlay);
		Bitmap drawn = MapTestSupport.render(map);
		assertEquals(MapTestSupport.to565(color), MapTestSupport.pixel(drawn, on));

		touched.clear();
		tap(on);
		// A tap on the overlay must reach the listener exactly once and with this overlay; a tap
		// beside it must leave the count at 1.
		assertEquals(1, touched.size());
		assertSame(overlay, touched.get(0));
		tap(beside);
		assertEquals(1, touched.size());
		// Removed so the next check renders and taps only its own overlay.
		map.getOverlays().remove(overlay);
	}

	private BitmapDrawable square(int size, int color) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
		// A target density equal to the bitmap's keeps the drawable's intrinsic size at the
		// bitmap's size in pixels.
		drawable.setTargetDensity(bitmap.getDensity());
		return drawable;
	}

	@Test
	public void eachOverlayDrawsAtItsCoordinatesAndAnswersTapsOnIt() throws Exception {
		start();
		// A null icon takes the map's default one.
		Marker marker = new Marker(at(0, 0), null);
		// The default icon stands above its point, so the pixel 8 px above the coordinate shows
		// its red while 60 px to the right misses.
		check(marker, pixelOf(0, -8), Color.rgb(0xE0, 0x20, 0x20), pixelOf(60, -8));

		// A new icon stays when it is resized.
		Image image = new Image(at(20, 40), square(20, Color.GREEN));
		// The 20 px green icon is replaced with a 10 px red one and resized to 20 by 20; red 10 px
		// above the point shows the new icon kept its size change.
		image.setIcon(square(10, Color.RED));
		image.setIconSize(new Pixel(20, 20));
		check(image, pixelOf(20, 30), Color.RED, pixelOf(-40, 30));

		// A radius of 15 * 4 = 60 m is 15 px at 4 m a pixel, so the pixel 30 px below the centre
		// lies outside the circle.
		Circle circle = new Circle(at(-30, 30), Color.BLUE, 15 * 4);
		circle.setFillOpacity(255);
		check(circle, pixelOf(-30, 30), Color.BLUE, pixelOf(-30, 60));

		// Panned off the screen, they take no touch where they were drawn.
		map.getOverlays().add(image);
		map.getOverlays().add(circle);
		MapTestSupport.render(map);
		// Panning a full view width to the right moves both overlays off the screen.
		pan(map.getWidth(), 0);
		touched.clear();
		tap(pixelOf(20, 30));
		tap(pixelOf(-30, 30));
		assertTrue(touched.isEmpty());
		pan(0, 0);
		map.getOverlays().remove(image);
		map.getOverlays().remove(circle);

		Polygon polygon = new Polygon(new Coord[] { at(-50, -50), at(50, -50), at(50, 50), at(-50, 50) },
				Color.BLACK, Color.MAGENTA, 2);
		polygon.setFillOpacity(255);
		// The square is 100 px a side; (10, 10) lies inside the magenta fill and (80, 10) lies 30
		// px outside it.
		check(polygon, pixelOf(10, 10), Color.MAGENTA, pixelOf(80, 10));

		// A flat line: its coordinate bounds have no height.
		Polyline solid = new Polyline(new Coord[] { at(-60, 20), at(60, 20) }, 6, Color.CYAN);
		// A 6 px line along row 20 is hit there and missed 40 px away at row 60.
		check(solid, pixelOf(0, 20), Color.CYAN, pixelOf(0, 60));

		Polyline dash = new Polyline(new Coord[] { at(-60, -20), at(60, -20) }, 6, Color.YELLOW);
		dash.setLineType(Polyline.DASH_LINE);
		check(dash, pixelOf(-55, -20), Color.YELLOW, pixelOf(0, -60));
		map.getOverlays().add(dash);
		Bitmap dashed = MapTestSupport.render(map);
		int gaps = 0;
		for (int x = -55; x < 55; x++) {
			if (MapTestSupport.pixel(dashed, pixelOf(x, -20)) != MapTestSupport.to565(Color.YELLOW)) {
				gaps++;
			}
		}
		// Between 20 and 90 of the 110 sampled pixels differ from yellow, so the line has gaps yet
		// is still drawn.
		assertTrue(gaps > 20 && gaps < 90);

		Label label = new Label("서울시청", at(0, 80), 20, Color.BLACK);
		label.dispatchOverlayEvent(listener);
		map.getOverlays().add(label);
		// More than 10 black pixels in the box show the label text was drawn.
		assertTrue(inked(MapTestSupport.render(map), 0) > 10);
		// Panned so that the screen's first corner leaves the map bounds, it is still drawn.
		pan(0, 100);
		// After panning 100 px down, the label is drawn 100 px higher, so the box moves by -100.
		assertTrue(inked(MapTestSupport.render(map), -100) > 10);
		// Panned off the map bounds, it takes no touch where it was drawn last.
		pan(2 * map.getWidth(), 0);
		touched.clear();
		tap(pixelOf(0, 75 - 100));
		assertTrue(touched.isEmpty());
		pan(0, 0);
		// Back at the start, a tap 5 px above the anchor hits the label.
		tap(pixelOf(0, 75));
		assertSame(label, touched.get(0));

		label.setVisible(false);
		touched.clear();
		tap(pixelOf(0, 75));
		// A hidden label takes no touch.
		assertTrue(touched.isEmpty());
		// The six taps beside the overlays, the three where the panned ones were and the one on
		// the hidden label reach the map.
		assertEquals(10, events.touches.size());

		// A balloon is a dark box above its coordinate.
		Balloon balloon = new Balloon("안내", at(-80, -40));
		balloon.dispatchOverlayEvent(listener);
		map.getOverlays().add(balloon);
		// A dark red channel 25 px above the balloon's coordinate shows the box was drawn there.
		assertTrue(Color.red(MapTestSupport.render(map).getPixel(map.getWidth() / 2 - 80, map.getHeight() / 2 - 65)) < 0x60);
		touched.clear();
		tap(pixelOf(-80, -65));
		assertSame(balloon, touched.get(0));
		tap(pixelOf(-80, -20));
		// A tap 20 px below the coordinate misses the balloon, so the count stays at 1.
		assertEquals(1, touched.size());

		// A larger font widens the balloon.
		balloon.setFontSize(40);
		MapTestSupport.render(map);
		touched.clear();
		// The point 45 px right of and 25 px above the coordinate lies inside the balloon only
		// once the font is 40.
		tap(pixelOf(-80 + 45, -40 - 25));
		assertSame(balloon, touched.get(0));

		// Without the shared icon, a balloon with no icon of its own is not drawn.
		map.commonUtils.BALLOON_ICON = null;
		map.getOverlays().add(new Balloon("안내", at(80, -40)));
		// The render must complete with that undrawn balloon in the list.
		MapTestSupport.render(map);

		map.removeAllOverlays();
		// removeAllOverlays leaves the overlay list empty.
		assertTrue(map.getOverlays().isEmpty());
	}

	@Test
	public void layersAnswerForTheirItemsAndTheMarkersLayerShowsTheTappedTitleInABalloon() throws Exception {
		start();
		final Marker[] markers = { new Marker(at(-60, 0)), new Marker(at(60, 0)) };
		markers[0].setTitle("서쪽");
		markers[1].setTitle("동쪽");
		// The anonymous layer serves its items from the array through size and getMarker.
		MarkersLayer layer = new MarkersLayer() {
			protected int size() { return markers.length; }
			protected Marker getMarker(int index) { return markers[index]; }
		};
		layer.dispatchOverlayEvent(listener);
		map.getOverlays().add(layer);
		Bitmap before = MapTestSupport.render(map);

		tap(pixelOf(60, -8));
		// A tap 8 px above the east marker gives the listener the marker itself, not the layer,
		// and makes it the layer's focus.
		assertSame(markers[1], touched.get(0));
		assertSame(markers[1], layer.getFocus());
		// The layer consumes the tap, so the map's own listener hears nothing.
		assertTrue(events.touches.isEmpty());

		// The balloon, a dark box with the white title, stands above the marker.
		Bitmap after = MapTestSupport.render(map);
		Pixel inBalloon = pixelOf(60, -40);
		// The pixel 40 px above the marker changes once the balloon is shown.
		assertNotEquals(MapTestSupport.pixel(before, inBalloon), MapTestSupport.pixel(after, inBalloon));
		int white = 0;
		for (int x = 40; x < 80; x++) {
			for (int y = -55; y < -25; y++) {
				// Red and blue both above 200 mark whitish pixels of the title text.
				if (Color.red(after.getPixel(map.getWidth() / 2 + x, map.getHeight() / 2 + y)) > 200
						&& Color.blue(after.getPixel(map.getWidth() / 2 + x, map.getHeight() / 2 + y)) > 200) {
					white++;
				}
			}
		}
		assertTrue(white > 5);

		final Image[] images = { new Image(at(-60, 60), square(20, Color.GREEN)) };
		final Label[] labels = { new Label("라벨", at(60, 60), 20, Color.BLACK) };
		images[0].setTitle("공원");
		ImageLayer imageLayer = new ImageLayer() {
			protected int size() { return images.length; }
			protected Image getIcon(int index) { return images[index]; }
		};
		LabelsLayer labelsLayer = new LabelsLayer() {
			protected int size() { return labels.length; }
			protected Label getLabel(int index) { return labels[index]; }
		};
		imageLayer.dispatchOverlayEvent(listener);
		labelsLayer.dispatchOverlayEvent(listener);
		map.getOverlays().add(imageLayer);
		map.getOverlays().add(labelsLayer);
		MapTestSupport.render(map);
		touched.clear();
		tap(pixelOf(-60, 50));
		assertSame(images[0], imageLayer.getFocus());
		tap(pixelOf(60, 52));
		assertSame(labels[0], labelsLayer.getFocus());
		// The listener receives the items themselves, in tap order.
		assertEquals(Arrays.asList(images[0], labels[0]), touched);

		// With listeners of their own, a marker, an image and a label hear double and long touches
		// as such.
		markers[0].dispatchOverlayEvent(listener);
		images[0].dispatchOverlayEvent(listener);
		labels[0].dispatchOverlayEvent(listener);
		kinds.clear();
		for (Pixel pixel : new Pixel[] { pixelOf(-60, -8), pixelOf(-60, 50), pixelOf(60, 52) }) {
			MapTestSupport.doubleTap(map, pixel.getX().floatValue(), pixel.getY().floatValue());
			longPress(pixel);
		}
		assertEquals(Arrays.asList("touch", "double", "long", "touch", "double", "long", "touch", "double", "long"), kinds);

		// Hidden, the layer draws neither its markers nor the balloon.
		layer.setVisible(false);
		for (Pixel pixel : new Pixel[] { pixelOf(60, -8), inBalloon }) {
			Coord coord = map.getProjection().toCoord(pixel);
			// Waiting for the plain tile colour at the marker and balloon pixels shows nothing is
			// drawn over them once the layer is hidden.
			MapTestSupport.waitForColor(map, coord, MapTestSupport.tileColor(1, false, 10, coord.getX(), coord.getY()));
		}
	}
}
