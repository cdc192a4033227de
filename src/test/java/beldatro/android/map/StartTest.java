/*
 * Covers map start-up. A map made in code and one inflated from compiled layout XML are both
 * refused, with a toast and, for the layout map, an initializing event of false. A map behind the
 * check reports one successful initialization, takes its bounds and levels from the server's
 * descriptions, and draws its tiles. A tile-map description cut off partway must parse to null.
 * Events records the map's callbacks so each test can assert on them after waiting.
 */
package beldatro.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import beldatro.android.map.MapTestSupport.Events;
import beldatro.android.network.xml.TileMapResourceParser;
import mapserver.MapServer;

/** J1 start and authorize, J2 initialize behind the check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Collects the map's listener callbacks; JUnit makes a new instance per test, so lists start
	 * empty in each test.
	 */
	private final Events events = new Events();

	@Test
	public void mapMadeInCodeIsRefusedByTheAuthorizationServer() throws Exception {
		MapTestSupport.refusedMap(activity, events);
		// The toast is compared as literal text, so any change to the message breaks this test.
		assertEquals("인증에 실패하였습니다. UserKey를 확인해 주세요", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapFromLayoutAttributesIsRefused() throws Exception {
		MapTestSupport.useStandIn();
		// <beldatro.android.map.KMap userKey=""/>, compiled by aapt as an app's layout is.
		byte[] layout = StartTest.class.getResourceAsStream("kmap_layout.axml").readAllBytes();
		// XmlBlock turns the compiled layout bytes into a parser, the same kind an inflater hands
		// to a view constructor.
		XmlResourceParser parser = new XmlBlock(layout).newParser();
		// The parser is advanced to the first start tag so its attributes belong to the KMap
		// element when the constructor reads them.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		KMap map = new KMap(activity, parser);
		map.dispatchMapEvent(events);
		// Initialization finishes asynchronously, so the test waits until the first initializing
		// callback has arrived.
		MapTestSupport.waitFor(() -> !events.initializing.isEmpty());
		assertEquals(Boolean.FALSE, events.initializing.get(0));
		assertEquals("UserKey를 입력해 주세요", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void behindTheCheckTheDescriptionsSetTheMapAndItsTilesAreDrawn() throws Exception {
		KMap map = MapTestSupport.startBehindCheck(activity, events);
		assertEquals(1, events.initializing.size());
		assertTrue(events.initializing.get(0));
		// The right edge of the entire bounds and the maximum level must match the values
		// MapServer describes.
		assertEquals(MapServer.MAX_X, map.getEntireMapBounds().getRight(), 1);
		assertEquals(MapServer.MAX_LEVEL, map.getMaxZoomLevel());
		assertEquals(10, map.getZoomLevel());

		Coord center = map.getMapCenter();
		MapTestSupport.waitForColor(map, center, MapTestSupport.tileColor(1, false, 10, center.getX(), center.getY()));
	}

	@Test
	public void aDescriptionCutOffPartwayIsNoDescription() throws Exception {
		MapTestSupport.useStandIn();
		HttpServer cutOff = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cutOff.createContext("/", exchange -> {
			// The body stops in the middle of an attribute name, so the XML is malformed.
			byte[] body = "<?xml version=\"1.0\"?><TileMap version=\"1\"><BoundingBox minx=\"1\" miny=\"2\" maxx=\"3\" ma".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		cutOff.start();
		// The cut-off server's port goes into http.proxyPort, which the null result relies on to
		// reach it.
		System.setProperty("http.proxyPort", String.valueOf(cutOff.getAddress().getPort()));
		try {
			assertNull(new TileMapResourceParser(0).getXMLData());
		} finally {
			cutOff.stop(0);
			// System properties outlive the test, so the setup from the start of the test is run
			// again after the server stops.
			MapTestSupport.useStandIn();
		}
	}
}
