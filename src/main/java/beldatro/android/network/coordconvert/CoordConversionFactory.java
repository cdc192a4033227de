/*
 * Turns coordinate system names into CoordConversion objects. Each CoordinateReferenceSystem is
 * built once per name and then reused from a static concurrent cache shared by all callers. Names
 * starting with '+' are parsed as proj parameter strings, and two aliases are rewritten to EPSG
 * codes before lookup.
 */
package beldatro.android.network.coordconvert;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 좌표계 이름으로 CoordConversion 을 만드는 Class
 * <pre>
 * 이름은 EPSG 코드, +proj 파라미터 문자열, UTMK (EPSG:5179), EPSG:61626405 (EPSG:4162) 중 하나
 * </pre>
 */
public class CoordConversionFactory {
	private static final CRSFactory crsFactory = new CRSFactory();
	/**
	 * 좌표계는 이름별로 한 번만 만든다 (EPSG 이름은 만들 때마다 정의 파일 전체를 읽는다).
	 */
	private static final ConcurrentHashMap<String, CoordinateReferenceSystem> crsCache = new ConcurrentHashMap<String, CoordinateReferenceSystem>();

	public static CoordConversion createCoordConversion(String source, String target) {
		// computeIfAbsent keys on the name as passed, so "UTMK" and "EPSG:5179" get separate cache
		// entries that hold equal systems.
		return new CoordConversion(crsCache.computeIfAbsent(source, CoordConversionFactory::createCRS),
				crsCache.computeIfAbsent(target, CoordConversionFactory::createCRS));
	}

	private static CoordinateReferenceSystem createCRS(String name) {
		// This check runs before the alias checks, so a parameter string is never renamed. A null
		// name throws NullPointerException here.
		if (name.startsWith("+")) {
			return crsFactory.createFromParameters(null, name);
		}
		if (name.equals("UTMK")) {
			name = "EPSG:5179";
		} else if (name.equals("EPSG:61626405")) {
			name = "EPSG:4162";
		}
		return crsFactory.createFromName(name);
	}
}
