package beldatro.android.utils;

import beldatro.android.map.Coord;
import beldatro.android.map.Pixel;

/**
 * 위경도 좌표와 화면좌표간의 변환을 위한 interface
 */
public interface Projection
{
	/**
	 * Bessel Projection에 대한 상수값
	 */
	int Bessel = 0;
	/**
	 * WGS84 Projection에 대한 상수값
	 */
	int WGS84 = 1;
	/**
	 * TM(Transverse Mercator) W Type Projection에 대한 상수값
	 */
	int TM_W = 3;
	/**
	 * TM(Transverse Mercator) M Type Projection에 대한 상수값
	 */
	int TM_M = 4;
	/**
	 * TM(Transverse Mercator) E Type Projection에 대한 상수값
	 */
	int TM_E = 5;
	/**
	 * Katec Projection에 대한 상수값
	 */
	int KATEC = 6;
	/**
	 * UTM Zone52 Projection에 대한 상수값
	 */
	int UTM_Zone52 = 7;
	/**
	 * UTM Zone51 Projection에 대한 상수값
	 */
	int UTM_Zone51 = 8;
	/**
	 * UTM-K Projection에 대한 상수값
	 */
	int UTMK = 9;

	/**
	 * 위경도 좌표를 화면좌표로 변환하는 interface 정의
	 * @param coord 변환하고자 하는 위경도 좌표
	 * @return 변환된 Pixel 위치의 화면좌표
	 */
	Pixel toPixel(Coord coord);

	/**
	 * 화면좌표를 위경도 좌표로 변환하는 interface 정의
	 * @param pixel 변환하고자 하는 Pixel 위치의 화면좌표
	 * @return 변환된 위경도 좌표 
	 */
	Coord toCoord(Pixel pixel);

	/**
	 * 위경도 좌표계를 다른 좌표계로 변환하는 interface 정의
	 * @param sourceProjection 변환대상 좌표계 상수값
	 * @param targetProjection 변환하고자하는 좌표계의 상수값
	 * @param coord 변환대상 위경도 좌표값
	 * @return 변환된 위경도 좌표 
	 */
	Coord transCoordination(int sourceProjection, int targetProjection,	Coord coord);

}
