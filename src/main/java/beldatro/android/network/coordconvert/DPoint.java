/*
 * Mutable double pair that CoordConversion.Conv reads and returns. A new one starts at (0, 0).
 */
package beldatro.android.network.coordconvert;

/**
 * 좌표변환에 사용하는 double 좌표
 */
public class DPoint {
	public double x;
	public double y;

	public DPoint() {
	}
}
