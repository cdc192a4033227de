/*
 * Builds a tile path of the form profile/level/row/column.extension for DownloadManager. A flag or
 * a string chooses whether the l, r and c prefix letters are upper or lower case.
 */
package beldatro.android.network;

class MapUrlMaker 
{
	
	/**
	 * 지도 이미지 타일 URL을 제작 하는 메소드
	 */
	static StringBuilder makeMapUrl(String mapProfile, String currentZoomlevel, 
			String coordX, String coordY, String imageExtension, boolean isUpper) 
	{
		
		String rowPrefix = null;
		String columnPrefix = null;
		String levelPrefix = null;
		
		if(isUpper) {
			rowPrefix = "R";
			columnPrefix = "C";
			levelPrefix = "L";
		} else {
			rowPrefix = "r";
			columnPrefix = "c";
			levelPrefix = "l";
		}
	
		// For profile P, level "07", X "000000ff", Y "0000000a", image type png and lowercase, the
		// result is P/l07/r0000000a/c000000ff.png; the row comes from Y and the column from X.
		StringBuilder url = new StringBuilder();
		url.append(mapProfile);					// profile
		url.append("/");
		url.append(levelPrefix);				// l
		url.append(currentZoomlevel);			// 00
		url.append("/");
		url.append(rowPrefix);					// row
		url.append(coordY);				// ffffffff
		url.append("/");
		url.append(columnPrefix);				// col
		url.append(coordX);				// ffffffff
		url.append(".");
		url.append(imageExtension);			// imageType
		
		return url;
	}
	
	/**
	 * 지도 이미지 타일 URL을 제작 하는 메소드
	 * <pre>
	 * isUpper가 "uppercase"이면 대문자 접두어를 사용함
	 * </pre>
	 */
	static StringBuilder makeMapUrl(String mapProfile, String currentZoomlevel, 
			String coordX, String coordY, String imageExtension, String isUpper) 
	{
		// Only the text "uppercase", in any letter case, selects uppercase; null or any other text
		// gives lowercase.
		if("uppercase".equalsIgnoreCase(isUpper)) {
			return makeMapUrl(
				mapProfile,
				currentZoomlevel, 
				coordX, 
				coordY, 
				imageExtension, 
				true);
		} else {
			return makeMapUrl(
				mapProfile,
				currentZoomlevel, 
				coordX, 
				coordY, 
				imageExtension, 
				false);
		}
	}
}
