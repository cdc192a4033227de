/*
 * Wraps one proj4j transform between a fixed source and target coordinate system and maps each
 * DPoint to a new DPoint in the target system. Instances come from CoordConversionFactory, because
 * the constructor is package-private.
 */
package beldatro.android.network.coordconvert;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * 두 좌표계 사이의 좌표변환 (proj4j 에 위임)
 */
public class CoordConversion {
	private final BasicCoordinateTransform transform;

	CoordConversion(CoordinateReferenceSystem source, CoordinateReferenceSystem target) {
		transform = new BasicCoordinateTransform(source, target);
	}

	/**
	 * 좌표를 변환한다.
	 *
	 * @param point 원본 좌표계의 좌표 (경위도는 x : 경도, y : 위도)
	 * @return 대상 좌표계의 좌표
	 */
	public DPoint Conv(DPoint point) {
		// Builds fresh ProjCoordinate objects for the input and output on each call and copies
		// only x and y back, so the passed DPoint is never modified.
		ProjCoordinate result = transform.transform(new ProjCoordinate(point.x, point.y), new ProjCoordinate());
		DPoint returnPoint = new DPoint();
		returnPoint.x = result.x;
		returnPoint.y = result.y;
		return returnPoint;
	}
}
