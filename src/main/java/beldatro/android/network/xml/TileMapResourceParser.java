package beldatro.android.network.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import beldatro.android.map.KMap;

/**
 * Tile 이미지에 대한 태그정보를 Xml 에서 추출하는 Class
 */
public class TileMapResourceParser {

	/**
	 * 타일맵 속성값을 갖고 있는 xml 경로
	 */

	String mapResourceURL = "";

	/**
	 * Only xmlType 0 to 4 selects a resource. Any other value leaves mapResourceURL empty, so new
	 * URL fails in getXMLData and it returns null.
	 */
	public TileMapResourceParser(int xmlType) {
		switch (xmlType) {
			case KMap.ROAD_MAP:
				mapResourceURL = "http://tileserver.example/TileResource/BaseMap/256/tilemapresource_hd.xml";
				break;
			case KMap.SATELLITE_MAP:
				mapResourceURL = "http://tileserver.example/TileResource/ServiceAir/256/tilemapresource_hd.xml";
				break;
			case KMap.HYBRID_MAP:
				mapResourceURL = "http://tileserver.example/TileResource/HybridMap/256/tilemapresource_hd.xml";
				break;
			case KMap.TRAFFIC_MAP:
				mapResourceURL = "http://tileserver.example/TileResource/Traffic/tilemapresource.xml";
				break;
			case KMap.ELECTION_MAP:
				mapResourceURL = "http://tileserver.example/TileResource/ElectionMap/256/tilemapresource.xml";
				break;
			default:
				break;
		}
	}

	/**
	 * 태그 정보를 갖고 있는 Xml을 Url 로 접속, Class 에 태그정보를 set 후 반환하는 method
	 */
	public TileMapResourceInfo getXMLData() {
		// #################Xml을 읽어 들이기 위한 설정 시작 #################
		// Xml 읽기 위한 URL 설정
		try {
			URL url = new URL(mapResourceURL);
			// 접속
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setDoInput(true); // 서버에서 내용 읽기를 허용
			http.setRequestMethod("GET");
			// 연결 Timeout 값 설정
			http.setConnectTimeout(20000);
			// 읽기 Timeout 값 설정
			http.setReadTimeout(30000);
			// 설정한 값으로 접속
			http.connect();
			// #################Xml을 읽어 들이기 위한 설정 끝 #################

			TileMapResourceInfo tileMapResourceInfo = new TileMapResourceInfo();
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				// The response bytes are decoded as euc-kr.
				xpp.setInput(new BufferedInputStream(http.getInputStream()),
					"euc-kr");
				int eventType = xpp.getEventType();

				/**
				 * 문서 끝까지 반복 : 태그정보 중 읽은 태그에 해당하는 속성 정보를 매칭하여 set 함
				 */
				int idx = 0;
				// Elements not matched below are skipped; only start tags are read.
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if(xpp.getName().equals("TileMap")) {
								tileMapResourceInfo.setVersion(xpp.getAttributeValue(null,"version"));
							} else if(xpp.getName().equals("BoundingBox")) {
								// Attributes are read by position, so the XML must list them in
								// min X, min Y, max X, max Y order. Too few attributes throws
								// IndexOutOfBoundsException, which the inner catches do not
								// handle, so the outer catch returns null.
								tileMapResourceInfo.setMinX(xpp.getAttributeValue(0));
								tileMapResourceInfo.setMinY(xpp.getAttributeValue(1));
								tileMapResourceInfo.setMaxX(xpp.getAttributeValue(2));
								tileMapResourceInfo.setMaxY(xpp.getAttributeValue(3));
							} else if(xpp.getName().equals("Origin")) {
								// These are also read by position: X first, then Y.
								tileMapResourceInfo.setOriginX(xpp.getAttributeValue(0));
								tileMapResourceInfo.setOriginY(xpp.getAttributeValue(1));
							} else if(xpp.getName().equals("TileFormat")) {
								tileMapResourceInfo.setWidth(xpp.getAttributeValue(null,"width"));
								tileMapResourceInfo.setHeight(xpp.getAttributeValue(null,"height"));
								tileMapResourceInfo.setNormalImageType(xpp.getAttributeValue(null,"extension"));
								tileMapResourceInfo.setNormalMinLevel(xpp.getAttributeValue(null,"minlevel"));
								tileMapResourceInfo.setNormalMaxLevel(xpp.getAttributeValue(null,"maxlevel"));
							} else if(xpp.getName().equals("TileSets")) {
								tileMapResourceInfo.setNormalProfile(xpp.getAttributeValue(null,"profile"));
							} else if(xpp.getName().equals("TileSet")) {
								// idx numbers TileSet elements 0, 1, 2 and so on, in document
								// order.
								tileMapResourceInfo.setTileSet(idx, xpp.getAttributeValue(null, "units-per-pixel"));
								idx++;
							} else if(xpp.getName().equals("HDResolution")) {
								tileMapResourceInfo.setHdProfile(xpp.getAttributeValue(null, "profile"));
								tileMapResourceInfo.setHdImageType(xpp.getAttributeValue(null,"extension"));
								tileMapResourceInfo.setHdMinLevel(xpp.getAttributeValue(null,"minlevel"));
								tileMapResourceInfo.setHdMaxLevel(xpp.getAttributeValue(null,"maxlevel"));
								tileMapResourceInfo.setHdCaseType(xpp.getAttributeValue(null,"caseType"));
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = xpp.next();
				}

			} catch (XmlPullParserException e) {
				// A document cut off or malformed partway fails the whole read, as a failed connection does.
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				http.disconnect();
			}
			return tileMapResourceInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
