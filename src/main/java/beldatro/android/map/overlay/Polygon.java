package beldatro.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;

/**
 * A class for drawing polygon on map.
 * <pre>
 * An example of displaying a polygon on the map
 * class MyMap_PolygonTest extends Activity {
 *      
 *      KMap kMap;
 *      
 *      public void onCreate(Bundle savedInstanceState) {
 *      	
 *      	super.onCreate(savedInstanceState);
 *      	setContentView(R.layout.polygontest);
 *
 *      	kMap = (KMap) findViewById(R.id.mapview1);
 *      	kMap.setMapCenter(new Coord(408000,32000));
 *      	kMap.setZoomLevel(13);
 *      	
 *			Coord[] polygonCoord = new Coord[4];
 *			polygonCoord[0] = new Coord(406062,32724);
 *			polygonCoord[1] = new Coord(411048,30768);
 *			polygonCoord[2] = new Coord(413800,31542);
 *			polygonCoord[3] = new Coord(411263,34966);
 *			
 *			//make polygon
 *			int strokeColor = Color.BLACK;
 *			int fillColor = Color.RED;
 *			int strokeWidth = 2;
 *			Polygon polygon = new Polygon(polygonCoord,strokeColor,fillColor,strokeWidth);
 *			
 *			//if you want to change polygon's fillcolor,
 *			polygon.setFillColor(Color.BLUE);
 *			
 *			//add a polygon to the overlay of map
 *			kMap.getOverlays().add(polygon);
 *			
 *			//if you want to remove a polygon from the overlay of map,
 *			kMap.getOverlays().remove(polygon);
 *
 *      }
 *       ...
 * }
 * </pre>
 * @see Overlay
 */
public class Polygon extends Overlay {

	/**
	 * Map coordinates; vertex 0 anchors the translation of the cached path.
	 */
	private Coord[] coordArray;
	private Pixel[] toPixelArray;
	private Path path;
	private Paint strokePaint, fillPaint;
	private int strokeColor;
	private int strokeWidth;
	private int fillColor;
	private int strokeOpacity = 255;
	private int fillOpacity   = 255;
	
	private Pixel startPixel;
	private Bounds polygonBounds = null; 	
	/**
	 * The -1 values force makePath on the first draw, which sets path and startPixel before draw
	 * reads them.
	 */
	private int currentZoomlevel = -1;
	private float currentAngle = 0;
	private int currentResolution = -1;	
	
	/**
	 * Pixel offset applied to the cached path since it was last built.
	 */
	private float moveX, moveY;
	
	/**
     * Construct the Polygon with the list of Coords.
     * @param coordArray The array of Coord that describe the Polygon
     * @param strokeColor The strokeColor of the border stroke.
     * <ul>
     * <li>The color values have the following meanings:</li>
        <li>#FFFFFF – pure white</li>
        <li>#000000 – pure black</li>
        <li>#FF0000 – pure red</li>
        <li>#00FF00 – pure green</li>
        <li>#0000FF – pure blue</li>
     * </ul>
     * @param fillColor The fillColor of the border stroke.
     * @param strokeWidth The width of the border stroke.
     */
    public Polygon(Coord[] coordArray,int strokeColor,int fillColor,int strokeWidth){
        // A null array leaves coords, bounds and paints unset.
        if (coordArray == null)
            return;
		this.coordArray = coordArray;
		
		// Needs at least two coords, since makeBounds reads coordArray[1].
		makeBounds();
		
		toPixelArray = new Pixel[coordArray.length];
						
		fillPaint = new Paint(Paint.DITHER_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setAlpha(fillOpacity);
		
		strokePaint = new Paint(Paint.DITHER_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setAlpha(strokeOpacity);
		
		currentOverlayType =Overlay.OVERLAY_TYPE_POLYGON;
	}
		
	private void makeBounds(){
		float minx,miny,maxx,maxy;
		minx = coordArray[0].getX();
		miny = coordArray[0].getY();
		maxx = maxy = 0;		
		
		// Min and max are seeded from the first two coords, then the rest are scanned. Example:
		// (3,5),(1,8),(4,2) gives bounds (1,2,4,8).
		if(minx < coordArray[1].getX()){ 
			maxx = coordArray[1].getX(); 
		}else{
			maxx = minx; 
			minx = coordArray[1].getX(); 
		}
		
		if(miny < coordArray[1].getY()){
			maxy = coordArray[1].getY();
		}else{
			maxy = miny;
			miny = coordArray[1].getY();
		}
		
		for(int i=2; i<coordArray.length; i++){
			if(coordArray[i].getX() < minx){
				minx = coordArray[i].getX();
			}else if(coordArray[i].getX() > maxx)
				maxx = coordArray[i].getX();
			
			if(coordArray[i].getY() < miny){
				miny = coordArray[i].getY();
			}else if(coordArray[i].getY() > maxy)
				maxy = coordArray[i].getY();
		}
		
		polygonBounds = new Bounds(minx,miny,maxx,maxy);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public void draw(Canvas canvas,KMap mapView) {		
		if(!isVisible)
			return ;    
		
		if(polygonBounds != null){		
			Bounds mapbounds = mapView.getMapBounds();
			// Skipped only when the map view neither overlaps nor contains the polygon bounds.
			if(mapbounds.isIntersect(getBound()) == false && mapbounds.isContain(getBound()) == false  ) 
				return ;
		}		
		// The path is rebuilt only when zoom, angle or resolution changes; a pan just moves it by
		// translation.
		if(currentZoomlevel != mapView.getZoomLevel() || currentAngle != mapView.getAngle() || currentResolution != mapView.getMapResolution() ){
			makePath(mapView);
			// A fresh path is already in current pixels, so the offset restarts at zero.
			moveX = moveY = 0;
			currentZoomlevel = mapView.getZoomLevel();	
			currentAngle = mapView.getAngle();
			currentResolution = mapView.getMapResolution();
		}	

		// the cached path is shifted by how far the first vertex has moved since it was built
		Pixel currentPixel = mapView.getProjection().toPixel(coordArray[0]);		
		// Example: path built with vertex 0 at (100,50); after a pan it projects to (130,40), so
		// moveX is 30 and moveY is -10. Later pans add their own deltas.
		moveX = moveX + currentPixel.getX().intValue() - startPixel.getX().intValue();
		moveY = moveY + currentPixel.getY().intValue() - startPixel.getY().intValue();
		
		startPixel = currentPixel;	
				
		canvas.save();
		canvas.translate(moveX, moveY);
		canvas.drawPath(path,fillPaint);
		canvas.drawPath(path,strokePaint);
		canvas.restore();	
	}	
	
	private void makePath(KMap mapView){
		path = new Path();
		
		Pixel point =  mapView.getProjection().toPixel(coordArray[0]); 
		int px = point.getX().intValue();
		int py = point.getY().intValue();
		path.moveTo(px, py); 
		// isSelect takes the edge count from this array's length, which equals coordArray.length.
		toPixelArray[0] = point;
		startPixel = point;

		for(int i=1; i<coordArray.length; i++){
			point =  mapView.getProjection().toPixel(coordArray[i]);
			px = point.getX().intValue();
			py = point.getY().intValue();			
			path.lineTo(px, py);
			toPixelArray[i] = point;
		}		
		// Closing adds the edge from the last vertex back to vertex 0.
		path.close();		
	}	
	
	/**
     * Return the Polygon's Coord array.
     */
	public Coord[] getCoordArray(){
		 return coordArray;
	}
		
	/**
     * Sets the fillColor of Polygon
     */
	public void setFillColor(int color){
		this.fillColor = color;
		fillPaint.setColor(color);
	}
	/**
     * Sets the alpha value (0-255) of the Polygon fill color.
     */
	public void setFillOpacity(int opacity){
		this.fillOpacity = opacity;
		fillPaint.setAlpha(opacity);
	}
	/**
     * Sets the strokeColor of Polygon
     */
	public void setStrokeColor(int color){
		this.strokeColor = color;
		strokePaint.setColor(color);
	}
	/**
     * Sets the width of the stroke, in pixel.
     */
	public void setStrokeWidth(int width){
		this.strokeWidth = width;
		strokePaint.setStrokeWidth(width);
	}
	/**
     * Sets the alpha value (0-255) of the stroke color.
     */
	public void setStokeOpacity(int opacity){
		this.strokeOpacity = opacity;
		strokePaint.setAlpha(opacity);
	}
	
	/**
     * Return the bounds of the polygon
     */
	public Bounds getBound(){
		// Fewer than three coords give no bounds, even though makeBounds ran.
		if(coordArray == null || coordArray.length <3)
			return null;
		return polygonBounds;
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Overlay onTouchEvent(KMap mapview,float x, float y) {
		isFocus = isSelect(mapview,x,y);
		if(isFocus){
			 if(listener !=null)
				listener.onTouch(this, x, y);
			 return this;
		}
		return null;
	}
	
	@Override
	public Overlay onDoubleTouchEvent(KMap mapview,float x, float y) {
		isFocus = isSelect(mapview,x,y);
		if(isFocus){
			 if(listener !=null)
				listener.onDoubleTouch(this, x, y);
			 return this;
		}
		return null;	
	}
	
	@Override
	public Overlay onLongTouchEvent(KMap mapview,float x, float y) {
		isFocus = isSelect(mapview,x,y);
		if(isFocus){
			 if(listener !=null)
				listener.onLongTouch(this, x, y);
			 return this;
		}
		return null;	
	}
	
	// point-in-polygon test: counts crossings of a horizontal ray with the polygon edges,
	// correcting for vertices that lie exactly on the ray
	private boolean isSelect(KMap mapview,float x, float y){
		if(!isVisible)
			return false;
		
		boolean returnvalue = false;
		// The test runs in map coordinates, not pixels.
		Coord getpoint = mapview.getProjection().toCoord(new Pixel(x, y));
		float start = Float.MAX_VALUE;
		float end = Float.MIN_VALUE;
		for(int i=0 ; i<coordArray.length ; i++){
			if(coordArray[i].getX()<start){
				start = coordArray[i].getX();
			}
			if(coordArray[i].getX()>end){
				end = coordArray[i].getX();
			}
		}
		// The ray runs twice the x extent from the touch point, so from anywhere within the extent
		// it passes the right edge. Example: x from 10 to 40 gives 60, so a ray from x 10 reaches
		// 70.
		float mbrwidth = ((end-start)*2);
		
		int hit = 0;
		int Minus = 0;
		int i = 0;
		ArrayList<Float> SameXPos = new ArrayList<Float>();
		// Edges run from i to i+1; the closing edge from the last vertex to vertex 0 is tested
		// after the loop, where i is length - 1.
		for(i=0; i<toPixelArray.length-1; i++){
			int result = I_IsIntersectPoint(coordArray[i], coordArray[i+1], getpoint,mbrwidth);
			// A ray through a vertex hits both adjacent edges, since endpoints count. A vertex
			// whose neighbours lie on opposite sides of the ray goes into SameXPos, and the next
			// edge starting there lowers Minus by one.
			if(result == 1){
				hit++;
				if(coordArray[i+1].getY() == getpoint.getY()){
					// For the second-to-last edge, the vertex after i+1 wraps to vertex 0.
					if(i==coordArray.length-2){
						if(coordArray[i].getY() < getpoint.getY() && coordArray[0].getY() > getpoint.getY()){
							SameXPos.add(coordArray[i+1].getX());
						}else if(coordArray[i].getY() > getpoint.getY() && coordArray[0].getY() < getpoint.getY()){
							SameXPos.add(coordArray[i+1].getX());
						}
					}else{
						if(coordArray[i].getY() < getpoint.getY() && coordArray[i+2].getY() > getpoint.getY()){
							SameXPos.add(coordArray[i+1].getX());
						}else if(coordArray[i].getY() > getpoint.getY() && coordArray[i+2].getY() < getpoint.getY()){
							SameXPos.add(coordArray[i+1].getX());
						}
					}
				}else if(coordArray[i].getY() == getpoint.getY()){
					if(SameXPos.contains(coordArray[i].getX())){
						Minus--;
					}else{
						// Vertex 0 is recorded without the side check; the closing edge checks its
						// neighbours.
						if(i==0){
							SameXPos.add(coordArray[0].getX());
						}
					}
				}
			}
		}
		int result = I_IsIntersectPoint(coordArray[i], coordArray[0], getpoint,mbrwidth);
		if(result == 1){
			hit++;
			if(coordArray[0].getY() == getpoint.getY()){
				// The closing edge ends at vertex 0, so one correction applies if the last vertex
				// and vertex 1 lie on opposite sides.
				if(coordArray[i].getY() < getpoint.getY() && coordArray[1].getY() > getpoint.getY()
						&&SameXPos.contains(coordArray[0].getX())){
					Minus--;
				}else if(coordArray[i].getY() > getpoint.getY() && coordArray[1].getY() < getpoint.getY()
						&&SameXPos.contains(coordArray[0].getX())){
					Minus--;
				}
			}else{
				if(coordArray[i].getY() == getpoint.getY()){
					if(SameXPos.contains(coordArray[i].getX())){
						Minus--;
					}
				}
			}
		}
		
		// Minus is zero or negative, so each pass-through vertex adds one hit, turning its pair of
		// edge hits odd. A vertex the ray only touches keeps two hits.
		hit = hit - Minus;

		// Even-odd rule: an odd count means the touch is inside.
		if(hit%2 != 0){
			returnvalue = true;
		}
		return returnvalue;
	}
	
	// returns 1 if segment AP1-AP2 intersects the horizontal segment starting at BP1 with length mbrwidth
	private int I_IsIntersectPoint(Coord AP1,Coord AP2,Coord BP1,float mbrwidth){
		double t, s;
		double under, _t, _s;
		Coord BP2 = new Coord(BP1.getX()+mbrwidth, BP1.getY());
		// With a horizontal ray this is -mbrwidth times the edge's y change, so horizontal edges
		// and zero-width polygons never count.
		under = (BP2.getY()-BP1.getY())*(AP2.getX()-AP1.getX())-(BP2.getX()-BP1.getX())*(AP2.getY()-AP1.getY());

		if((under==0)){
			return 0;
		}
		_t = (BP2.getX()-BP1.getX())*(AP1.getY()-BP1.getY()) - (BP2.getY()-BP1.getY())*(AP1.getX()-BP1.getX());
		_s = (AP2.getX()-AP1.getX())*(AP1.getY()-BP1.getY()) - (AP2.getY()-AP1.getY())*(AP1.getX()-BP1.getX());
		t = _t/under;
		s = _s/under;
		// t runs along the edge and s along the ray; both ends are inclusive, so meeting an
		// endpoint counts.
		if((t<0.0)||(t>1.0)||(s<0.0)||(s>1.0)){
			return 0;
		}
		// A crossing at the edge's start that is also the touch point is not counted.
		if((_t==0)&&(_s==0)){
			return 0;
		}	
		return 1;
	}	
	
}
