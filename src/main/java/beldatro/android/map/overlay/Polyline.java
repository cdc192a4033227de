/*
 * Draws a line through a series of map coordinates as an overlay and reports touches on it. The
 * constructor splits the coordinates into chunks of at most 150 points, each with its own
 * coordinate bounds. draw turns those chunks into pixel paths only when zoom level, angle or
 * resolution changes; otherwise it shifts the canvas by how far the first coordinate moved in
 * pixels. It then draws only the chunks whose bounds meet the map bounds. The touch handlers use
 * the same chunk bounds to pick candidate chunks, then measure the pixel distance from the touch
 * to each segment.
 */
package beldatro.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;
import beldatro.android.utils.Projection;

/**
 * @brief  선을 표시하기 위한 객체입니다.
 */
public class Polyline extends Overlay{
	/**
	 * Values for setLineType: DASH_LINE applies the dash effect, and any other value clears it.
	 */
	public static final int SOLID_LINE = 0;
	public static final int DASH_LINE = 1;
	
	private Coord[] coordArray;
	private int lineType = SOLID_LINE;
	/**
	 * coordArrayList and boundsList run in parallel, so index i of each describes the same chunk.
	 */
	private ArrayList<Coord[]> coordArrayList;
	private ArrayList<Bounds> boundsList;
	
	private int strokeWidth;
	private int strokeColor;
	private int strokeOpacity = 255;
	
	private Pixel startPoint = new Pixel(0,0);
	private Coord startCoord = null;
	/**
	 * The zoom level, resolution and angle the cached paths were built for; -1 marks that no path
	 * has been built yet.
	 */
	private int currentZoomlevel = -1;
	private int currentResolution = -1;
	private float currentAngle = 0;
	/**
	 * Pixel translation added up since the paths were last built, applied to the canvas so panning
	 * needs no rebuild.
	 */
	private float moveX, moveY;
	
	/**
	 * Every pixel projected in the last build, in chunk order; a point shared by two chunks
	 * appears twice.
	 */
	private ArrayList<Pixel> toPixelList;
	private final int clipPointCount = 150;
	
	private Bounds polylineBounds = null;
	private Paint paint;
	/**
	 * Indexed like boundsList and replaced on each rebuild; it holds no paths until the first
	 * draw.
	 */
	private Path[] splitedPathArray;
	private ArrayList<Integer> drawPathList;
	/**
	 * Draws 10 pixels of line, then a 10 pixel gap.
	 */
	private DashPathEffect dashEffect = new DashPathEffect(new float[]{10,10}, 0);
	
	/**
	 * Needs at least one coordinate: with an empty array, initialize throws
	 * ArrayIndexOutOfBoundsException when it reads element 0.
	 */
	public Polyline(Coord[] lineCoord, int strokeWidth, int strokeColor) {
		if(lineCoord == null){
			throw new NullPointerException();
		}
		
		initialize(lineCoord, null, strokeWidth, strokeColor);
	}
	
	/**
	 * A null bounds is computed from the coordinates. A given bounds is only returned by getBound;
	 * chunk bounds are always computed.
	 */
	public Polyline(ArrayList<Coord> lineCoordList, Bounds bounds, int strokeWidth, int strokeColor) {
		if(lineCoordList == null){
			throw new NullPointerException();
		}
		
		coordArray = new Coord[lineCoordList.size()];
		coordArray = lineCoordList.toArray(coordArray);
		
		initialize(coordArray, bounds, strokeWidth, strokeColor);
	}
	
	/**
	 * @brief  객체 초기화
	 * @param  lineCoord :  좌표 배열 | bounds : 선 영역 | strokeWidth :  선 굵기 | strokeColor :  선 색상
	 */
	private void initialize(Coord[] lineCoord, Bounds bounds, int strokeWidth, int strokeColor){
		coordArray = lineCoord;
		polylineBounds = bounds;
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
		
		// The result keeps the smallest and largest x and y over all coordinates.
		if(polylineBounds == null){
			float min_x = Float.MAX_VALUE;
			float max_x = Float.MIN_VALUE;
			float min_y = Float.MAX_VALUE;
			float max_y = Float.MIN_VALUE;
			
			if(coordArray != null){
				min_x = coordArray[0].getX();
				max_x = coordArray[0].getX();
				max_y = coordArray[0].getY();
				min_y = coordArray[0].getY();
				
				for(int i = 1; i < coordArray.length; i++){
					if(min_x > coordArray[i].getX()){
						min_x = coordArray[i].getX();
					}
					if(max_x < coordArray[i].getX()){
						max_x = coordArray[i].getX();
					}
					if(max_y < coordArray[i].getY()){
						max_y = coordArray[i].getY();
					}
					if(min_y > coordArray[i].getY()){
						min_y = coordArray[i].getY();
					}
				}	
			}
			
			polylineBounds = new Bounds(min_x, min_y, max_x, max_y);
		}
		
		coordArrayList = new ArrayList<Coord[]>();
		boundsList = new ArrayList<Bounds>();
		
		startCoord = coordArray[0];
		Coord saveLastCoord = coordArray[0];
		Coord[] clipCoordArray = new Coord[clipPointCount];
		int index = 0;
		Bounds bsub = null;
		
		// Each chunk holds up to 150 points, and each chunk after the first starts with the
		// previous chunk's last point, so the drawn pieces join. With 300 points, the chunks cover
		// points 0–149, 149–298 and 298–299.
		for(int i = 0; i < coordArray.length; i++){
			if(0 == index){
				clipCoordArray = new Coord[clipPointCount];
				bsub = new Bounds(saveLastCoord.getX(), saveLastCoord.getY(), saveLastCoord.getX(), saveLastCoord.getY());		
				clipCoordArray[index] = saveLastCoord;
				index++;
				// the new chunk starts with the previous chunk's last point; process the current point again
				if(i > 0){
					i--;
				}
			}else if(clipPointCount - 1 == index){
				clipCoordArray[index] = coordArray[i];
				saveLastCoord = coordArray[i];
			
				// top keeps the largest y and bottom the smallest, as in the whole-line bounds.
				if(bsub.left > coordArray[i].getX()){
					bsub.left = coordArray[i].getX();
				}
				if(bsub.right < coordArray[i].getX()){
					bsub.right = coordArray[i].getX();
				}
				if(bsub.top < coordArray[i].getY()){
					bsub.top = coordArray[i].getY();
				}
				if(bsub.bottom > coordArray[i].getY()){
					bsub.bottom = coordArray[i].getY();
				}
				
				coordArrayList.add(clipCoordArray);
				boundsList.add(bsub);
				
				clipCoordArray = null;
				bsub = null;
				index = 0;
			}else{
				if(bsub.left > coordArray[i].getX()){
					bsub.left = coordArray[i].getX();
				}
				if(bsub.right < coordArray[i].getX()){
					bsub.right = coordArray[i].getX();
				}
				if(bsub.top < coordArray[i].getY()){
					bsub.top = coordArray[i].getY();
				}
				if(bsub.bottom > coordArray[i].getY()){
					bsub.bottom = coordArray[i].getY();
				}
		
				clipCoordArray[index] = coordArray[i];
				index++;
			}
		}
		
		// clipCoordArray is null only when the last chunk was filled exactly and already added;
		// otherwise the partly filled chunk is cut down to its index points.
		if(clipCoordArray != null){
			Coord[] trimSize = new Coord[index];
			System.arraycopy(clipCoordArray, 0, trimSize, 0, index);
			coordArrayList.add(trimSize);
		}
		
		if(bsub != null){
			boundsList.add(bsub);
		}
		
		saveLastCoord = null;
		clipCoordArray = null;
		bsub = null;
		
		coordArrayList.trimToSize();
		boundsList.trimToSize();
		
		// drawPathList is cleared and refilled on each draw.
		splitedPathArray = new Path[boundsList.size()];
		drawPathList = new ArrayList<Integer>(boundsList.size());
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		// Alpha is set after the color, because Paint.setColor also replaces the alpha.
		paint.setAlpha(strokeOpacity);
		
		
		currentOverlayType = Overlay.OVERLAY_TYPE_POLYLINE;
	}
	
	@Override
	public void draw(Canvas canvas, KMap map) {
		if(!isVisible){
			return;
		}
		
		Bounds mapBounds = map.getMapBounds();
		// Any change in zoom, angle or resolution moves points relative to each other, so all
		// chunk paths are projected again and the pan offset restarts at zero.
		if(this.currentZoomlevel != map.getZoomLevel() || this.currentAngle != map.getAngle() || this.currentResolution != map.getMapResolution()){
			splitedPathArray = new Path[boundsList.size()];
			moveX = 0;
			moveY = 0;
			
			makeSplitedPath(map);
			currentZoomlevel = map.getZoomLevel();
			currentAngle = map.getAngle();
			currentResolution = map.getMapResolution();
			
			// The first coordinate's pixel becomes the reference for measuring later pans.
			startPoint = map.getProjection().toPixel(startCoord);
		}else{
			// When only panning, the paths are moved instead of rebuilt. If the start pixel goes
			// from (100,200) to (130,190), moveX grows by 30 and moveY shrinks by 10; each
			// difference is taken on truncated ints.
			Pixel offset = map.getProjection().toPixel(startCoord);
			moveX += offset.getX().intValue() - startPoint.getX().intValue();
			moveY += offset.getY().intValue() - startPoint.getY().intValue();
			startPoint = offset;
		}
		
		drawPathList.clear();
		Bounds bounds = null;
		int size = boundsList.size();
		for(int i = 0; i < size; i++){
			bounds = boundsList.get(i);
			// Only chunks whose coordinate bounds lie inside or cross the visible map bounds are
			// drawn.
			if(mapBounds.isContain(bounds) || mapBounds.isIntersect(bounds)){
				drawPathList.add(i);
			}
		}
		
		Path drawPath = null;
		
		// save and restore keep the translation from reaching later drawing on the same canvas.
		canvas.save();
		canvas.translate(moveX, moveY);
		
		int drawPathSize = drawPathList.size();
		for(int i = 0; i < drawPathSize; i++){
			drawPath = splitedPathArray[drawPathList.get(i)];
			canvas.drawPath(drawPath, paint);
		}

		canvas.restore();
	}
	
	/**
	 * @brief  path 생성
	 */
	private void makeSplitedPath(KMap map){
		// Projects each chunk with the map's current projection. It starts the path at the first
		// point and joins the rest with straight lines, keeping one path per chunk index.
		this.toPixelList = new ArrayList<Pixel>();
		Projection proj = map.getProjection();
		Path path = null;
		Coord[] coordsArray;
		Pixel p;
		
		int size = boundsList.size();
		for(int i = 0; i < size; i++){
			coordsArray = coordArrayList.get(i);
			
			path = new Path();
			p = proj.toPixel(coordsArray[0]);
			toPixelList.add(p);
			
			// Pixel positions are truncated to whole pixels before they go into the path.
			path.moveTo(p.getX().intValue(), p.getY().intValue());
			
			for(int j = 1; j < coordsArray.length; j++){
				p = proj.toPixel(coordsArray[j]);
				
				toPixelList.add(p);
				path.lineTo(p.getX().intValue(), p.getY().intValue());
			}
			
			splitedPathArray[i] = path;
		}
		
		toPixelList.trimToSize();
	}
	
	/**
	 * @brief  선의 좌표 겟 메서드
	 * @return Coord[] : 좌표 객체 배열
	 */
	public Coord[] getCoordArray(){
		return coordArray;
	}
	
	/**
	 * @brief  선타입을 설정하는 메서드
	 * @param  lineType : 선타입 | SOLID_LINE : 실선 | DASH_LINE : 점선
	 */
	public void setLineType(int lineType){
		this.lineType = lineType;
		if(lineType == DASH_LINE){
			paint.setPathEffect(dashEffect);
		}else{
			paint.setPathEffect(null);
		}
	}
	
	/**
	 * @brief  선적용 굵기를 설정하는 셋 메서드
	 * @param  strokeWidth : 선 굵기
	 */
	public void setStrokeWidth(int strokeWidth){
		this.strokeWidth = strokeWidth;
		paint.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * @brief  선 색상을 설정하는 셋 메서드
	 * @param  strokeColor : 선 색상
	 */
	public void setStrokeColor(int strokeColor){
		this.strokeColor = strokeColor;
		// setColor also takes the color's own alpha, so an opacity set earlier is lost unless
		// setStrokeOpacity is called again.
		paint.setColor(strokeColor);
	}
	
	/**
	 * @brief  선 투명도를 설정하는 셋 메서드
	 * @param  strokeOpacity : 선 투명도
	 */
	public void setStrokeOpacity(int strokeOpacity){
		this.strokeOpacity = strokeOpacity;
		paint.setAlpha(strokeOpacity);
	}
	
	/**
	 * @brief  선이 차지하는 Bounds 획득 메서드
	 * @return Bounds : 좌표계로 이루어진 Bounds 객체
	 */
	public Bounds getBound(){
		return polylineBounds;
	}

	@Override
	public Overlay onTouchEvent(KMap map, float x, float y) {
		// Focus is set on a hit and cleared on a miss. The listener runs only on a hit, and only a
		// hit returns this overlay.
		isFocus = isSelect(map, x, y);
		if(isFocus) {
			if (listener != null){
				listener.onTouch(this, x, y);
			}
			return this;
		}
		
		return null;
	}

	@Override
	public Overlay onDoubleTouchEvent(KMap map, float x, float y) {
		isFocus = isSelect(map, x, y);
		if(isFocus) {
			if (listener != null){
				listener.onDoubleTouch(this, x, y);
			}
			
			return this;
		}
		
		return null;
	}

	@Override
	public Overlay onLongTouchEvent(KMap map, float x, float y) {
		isFocus = isSelect(map, x, y);
		if(isFocus) {
			if (listener != null){
				listener.onLongTouch(this, x, y);
			}
			
			return this;
		}
		
		return null;
	}
	
	/**
	 * @brief  해당 포인트가 Polyline 선을 직접 터치했는지로 선택 가능 여부를 체크한다.
	 * @param  KMap : Map 객체 | x : X 좌표 | y : Y 좌표
	 * @return boolean : 선택여부
	 */
	private boolean isSelect(KMap map, float x, float y){
		if(!isVisible){
			return false;
		}
		
		Projection proj = map.getProjection();
		Pixel p = new Pixel(x, y);
		Coord c = proj.toCoord(p);
		
		Pixel p1;
		Pixel p2;
		float delta_y;
		float delta_x;
		float slope;
		ArrayList<Integer> checkIndexList = new ArrayList<Integer>();
		Bounds bounds = null;
		// The touch box gets the segment test's tolerance below, turned into map units.
		Coord edge = proj.toCoord(new Pixel(x + 15 + strokeWidth/2, y));
		// With strokeWidth 5, the pixel tolerance is 15 + 5/2 = 17 (integer division). Its length
		// in map units sets the half-width of the touch box.
		float tolerance = (float) Math.hypot(edge.getX() - c.getX(), edge.getY() - c.getY());
		Bounds toPixelBounds = new Bounds(c.getX() - tolerance, c.getY() - tolerance, c.getX() + tolerance, c.getY() + tolerance);
		
		int boundsSize = boundsList.size();
		// The touch is converted to a map coordinate. Only chunks whose coordinate bounds contain
		// or touch that touch box are tested segment by segment.
		for(int i = 0; i < boundsSize; i++){
			bounds = boundsList.get(i);
			if(bounds.isContain(toPixelBounds) || bounds.isIntersect(toPixelBounds)){	
				checkIndexList.add(i);
			}
		}
	
		Coord[] coordsArray = null;
		Pixel toPixel = null;
		ArrayList<Pixel> toPixelList = new ArrayList<Pixel>();
		float gap;
		int indexSize = checkIndexList.size();
		for(int i = 0; i < indexSize; i++){
			coordsArray = coordArrayList.get(checkIndexList.get(i));
			// Each chunk is tested on its own points, so no segment joins two chunks.
			toPixelList.clear();
			
			for(int j = 0; j < coordsArray.length; j++){
				// Points are projected again with the current projection, not read from the cached
				// paths, so hits follow the map even between rebuilds.
				toPixel = map.getProjection().toPixel(coordsArray[j]);	
				toPixelList.add(toPixel);
			}
			
			int toPixelSize = toPixelList.size();
			for (int k = 1; k < toPixelSize; k++) {
				p1 = toPixelList.get(k - 1);
				p2 = toPixelList.get(k);

				delta_y = p2.getY().floatValue() - p1.getY().floatValue();
				delta_x = p2.getX().floatValue() - p1.getX().floatValue();
				slope = delta_y / delta_x;
				
				gap = getDistance(p1, p2, x, y);
				// The same pixel tolerance as the touch box: a touch closer than it to any segment
				// selects the line, and the first such segment ends the search.
				if (Math.abs(gap) < 15 + strokeWidth/2) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * @brief  클릭 포인트와 해당 Polyline과의 거리를 구하기 위한 메소드
	 * @param  Pixel p1, p2 : 기준 좌표 | x, y : 클릭 좌표
	 * @return float : 점과 선사이의 거리
	 */
	private float getDistance(Pixel p1, Pixel p2, float x, float y){
		 // Returns the pixel distance from the touch to the nearest point of segment p1–p2. For p1
		 // (0,0), p2 (10,0) and touch (4,3): c1 is 40, c2 is 100 and b is 0.4, so the nearest
		 // point is (4,0) and the result is 3.
		 PointF v = new PointF(p2.getX().floatValue() - p1.getX().floatValue(), p2.getY().floatValue() - p1.getY().floatValue());
	     PointF w = new PointF(x - p1.getX().floatValue(), y - p1.getY().floatValue());
	     
	     float c1 = w.x * v.x + w.y * v.y;
	     // When the touch lies behind p1, p1 is nearest; a zero-length segment also ends here
	     // because c1 is 0, so c2 is never a zero divisor.
	     if (c1 <= 0){
	    	 float calcX = x - p1.getX().floatValue();
	    	 float calcY = y - p1.getY().floatValue();
	    	 return (float)Math.sqrt((Math.pow(calcX, 2)) + Math.pow(calcY, 2));
	     }
	    	 
	     
	     float c2 = v.x * v.x + v.y * v.y;
	     // When the projection passes p2, p2 is nearest; for touch (-3,4) on the example, c1 is
	     // -30, so the earlier branch returns 5.
	     if (c2 <= c1){
	    	 float calcX = x - p2.getX().floatValue();
	    	 float calcY = y - p2.getY().floatValue();
	    	 return (float)Math.sqrt((Math.pow(calcX, 2)) + Math.pow(calcY, 2));
	     }
	    	 
	     
	     // b lies strictly between 0 and 1 here and gives the projected point's fraction along the
	     // segment.
	     float b = c1 / c2;
	     PointF Pb = new PointF(p1.getX().floatValue() + v.x * b, p1.getY().floatValue() + v.y * b);
	     
	     float calcX = x - Pb.x;
    	 float calcY = y - Pb.y;
	     return (float)Math.sqrt((Math.pow(calcX, 2)) + Math.pow(calcY, 2));
	}
}
