/*
 * Holds the tile map properties read from XML, all kept as raw strings, plus a list of
 * units-per-pixel values indexed by zoom level. Only the tile set values are ever parsed, and only
 * when getUnitPerPixel asks for one; every other value reaches callers as the text that was
 * stored. The parser can fill the tile sets in any order, because setTileSet grows the list as
 * needed.
 */
package beldatro.android.network.xml;

import java.util.ArrayList;

/**
 * TileMapResourceParser 가 Xml 에서 읽은 타일맵 속성값을 저장하는 Class
 */
public class TileMapResourceInfo {

	private String version;	// 버전
	private String minX;	// 최소 X
	private String minY;	// 최소 Y
	private String maxX;	// 최대 X
	private String maxY;	// 최대 Y
	private String originX;	// 원점 X
	private String originY;	// 원점 Y
	private String width;	// 타일 너비
	private String height;	// 타일 높이
	private String normalImageType;	// 일반 이미지 확장자
	private String normalMinLevel;	// 일반 최소 레벨
	private String normalMaxLevel;	// 일반 최대 레벨
	private String normalProfile;	// 일반 프로파일
	private String hdProfile;	// HD 프로파일
	private String hdImageType;	// HD 이미지 확장자
	private String hdMinLevel;	// HD 최소 레벨
	private String hdMaxLevel;	// HD 최대 레벨
	private String hdCaseType;	// HD URL 대소문자 유형

	/**
	 * 레벨별 units-per-pixel (0 레벨부터 차례로)
	 */
	private ArrayList<String> tileSets = new ArrayList<String>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMinX() {
		return minX;
	}

	public void setMinX(String minX) {
		this.minX = minX;
	}

	public String getMinY() {
		return minY;
	}

	public void setMinY(String minY) {
		this.minY = minY;
	}

	public String getMaxX() {
		return maxX;
	}

	public void setMaxX(String maxX) {
		this.maxX = maxX;
	}

	public String getMaxY() {
		return maxY;
	}

	public void setMaxY(String maxY) {
		this.maxY = maxY;
	}

	public void setOriginX(String originX) {
		this.originX = originX;
	}

	public void setOriginY(String originY) {
		this.originY = originY;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getNormalImageType() {
		return normalImageType;
	}

	public void setNormalImageType(String normalImageType) {
		this.normalImageType = normalImageType;
	}

	public void setNormalMinLevel(String normalMinLevel) {
		this.normalMinLevel = normalMinLevel;
	}

	public String getNormalMaxLevel() {
		return normalMaxLevel;
	}

	public void setNormalMaxLevel(String normalMaxLevel) {
		this.normalMaxLevel = normalMaxLevel;
	}

	public String getNormalProfile() {
		return normalProfile;
	}

	public void setNormalProfile(String normalProfile) {
		this.normalProfile = normalProfile;
	}

	public String getHdProfile() {
		return hdProfile;
	}

	public void setHdProfile(String hdProfile) {
		this.hdProfile = hdProfile;
	}

	public String getHdImageType() {
		return hdImageType;
	}

	public void setHdImageType(String hdImageType) {
		this.hdImageType = hdImageType;
	}

	public void setHdMinLevel(String hdMinLevel) {
		this.hdMinLevel = hdMinLevel;
	}

	public void setHdMaxLevel(String hdMaxLevel) {
		this.hdMaxLevel = hdMaxLevel;
	}

	public String getHdCaseType() {
		return hdCaseType;
	}

	public void setHdCaseType(String hdCaseType) {
		this.hdCaseType = hdCaseType;
	}

	/**
	 * index 번째 TileSet 의 units-per-pixel 값을 저장한다.
	 */
	public void setTileSet(int index, String unitsPerPixel) {
		// Pads the list with nulls so any index can be set in any order. For example, setting
		// index 3 on an empty list adds four nulls (size 1 to 4) and then replaces index 3.
		while (tileSets.size() <= index) {
			tileSets.add(null);
		}
		tileSets.set(index, unitsPerPixel);
	}

	/**
	 * 해당 레벨의 units-per-pixel 값을 반환한다.
	 */
	public float getUnitPerPixel(int level) {
		// The stored string is parsed on every call. A level past the end of the list throws
		// IndexOutOfBoundsException, a padded null slot makes parseFloat throw
		// NullPointerException, and non-numeric text throws NumberFormatException.
		return Float.parseFloat(tileSets.get(level));
	}
}
