package beldatro.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;

/**
* Label 클래스는 지도상 좌표 위에 이름 등의 text를 출력하기 위한 부분이므로 범용적으로 사용될 수 있다.
*/
public class Label extends Overlay{
	protected String title; 
	protected Coord coord; 
	protected Pixel toPixelPoint;
	protected int textColor=Color.DKGRAY;
	protected int textSize=20;
	private int measuredTextWidth=0;
	protected Bounds labelCoordBounds;
	protected Bounds labelScreenBounds=new Bounds(0,0,0,0);
	
	protected Pixel labelOffset =new Pixel(0,0);
	private Paint paint;
	private int currentZoomLevel=0;

	
	/**
	* Label 생성자 
	*
	*/
	public Label(String title, Coord coord){
		// Field initializers have already run here, so the defaults 20 and DKGRAY are passed on.
		initialize(title, coord, this.textSize, this.textColor);
	}
	
	/**
	* Label 생성자 
	*
	*/
	public Label(String title, Coord coord, int textSize, int textColor){
		initialize(title, coord, textSize, textColor);
	}
	
	private void initialize(String title, Coord coord, int textSize, int textColor){
		this.title = title; 
		this.textSize = textSize;
		this.textColor = textColor;
		
		this.coord = new Coord(coord.getX(),coord.getY());
		
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
		paint.setColor(this.textColor);
		paint.setTextSize(this.textSize);
		this.measuredTextWidth= Math.round(paint.measureText(title));
		
		this.currentOverlayType=Overlay.OVERLAY_TYPE_LABEL;
	}

	/**
	* 지도 위에 문자를 랜더하는 함수
	* 지도 영역의 bounds에 해당 레이블이 들어오는지를 판단하기 위해 계산이 필요함.
	*/
	@Override
	public void draw(Canvas canvas, KMap kMap) {
		if(!isVisible) return;
		//Label의 좌표 Bounds 계산은 Zoom변화시에만 이루어진다.
		if(currentZoomLevel != kMap.getZoomLevel()){
			currentZoomLevel = kMap.getZoomLevel();
			// The screen box of the last draw belongs to the old zoom, so the coordinate bounds
			// are made again from this draw's box below.
			this.labelCoordBounds = null;
		}
		
		// With no coordinate bounds, as on the first draw, after a zoom change or after
		// setTextSize, the label is drawn without culling.
		if(this.labelCoordBounds!=null){
			Bounds mapMBR = kMap.getMapBounds();
			if(mapMBR.isIntersect(this.labelCoordBounds)!=true 
					&& mapMBR.isContain(this.labelCoordBounds)!=true){
				// Not drawn, so the box of an earlier draw no longer takes touches: no x is between
				// NaN edges.
				this.labelScreenBounds.left=this.labelScreenBounds.right=Float.NaN;
				return;	   	
			}
		}
		
		//label 좌표계산...
		this.toPixelPoint = kMap.getProjection().toPixel(this.coord);
		int pixelX=this.toPixelPoint.getX().intValue()+labelOffset.getX().intValue();
	    int pixelY=this.toPixelPoint.getY().intValue()+labelOffset.getY().intValue();
	    //label draw...
	    canvas.drawText(this.title,pixelX-(this.measuredTextWidth/2),pixelY, this.paint);
	    // The touch box has 9 pixels of padding on each side and reaches textSize above the
	    // baseline. A 60-pixel-wide title at x 200 gives left 161 and right 239.
	    this.labelScreenBounds.left=pixelX-(this.measuredTextWidth/2 +9);
	    this.labelScreenBounds.top=pixelY-this.textSize;
	    this.labelScreenBounds.right=pixelX+(this.measuredTextWidth/2+9);
	    this.labelScreenBounds.bottom=pixelY;
	   
		if(this.labelCoordBounds==null){
			//draw시 Screen Bounds를 Coordinate Bounds로 변환계산해준다.
			Coord leftTop = kMap.getProjection().toCoord(new Pixel(labelScreenBounds.left,labelScreenBounds.top));
			Coord rightBottom = kMap.getProjection().toCoord(new Pixel(labelScreenBounds.right,labelScreenBounds.bottom));
			this.labelCoordBounds = new Bounds( 
					   leftTop.getX(), 
					   rightBottom.getY(), 
					   rightBottom.getX(), 
					   leftTop.getY()
					   );
		}
	}
	
	public String getTitle(){
		return this.title;
	}
	public void setTextColor(int color){
		this.textColor = color;
		paint.setColor(this.textColor);
	}
	public void setTextSize(int size){
		this.textSize = size;
		paint.setTextSize(this.textSize);
		this.measuredTextWidth= Math.round(paint.measureText(title));
		// The label is drawn without culling until the next draw rebuilds the coordinate bounds.
		if(this.labelCoordBounds!=null) this.labelCoordBounds=null;
	}
	
	// Point is LabelText CenterPoint
	public Coord getPoint(){
		// Returns the internal instance, so changes to it move the label.
		return this.coord;
	}
	
	/**
	 * Label Offset값 설정
	 *  <br/>parameter offSet Label 위치 조정을 위한 Offset값
	 */
	public void setLabelOffset(Pixel offSet){
		if(offSet==null) return;
		this.labelOffset.x=offSet.getX().intValue();
		this.labelOffset.y=offSet.getY().intValue();
	}
	
	/**
	 * Touch Event시 호출된다.
	 * <br/> 선택된 객체가 있다면 return
	 */
	public Overlay onTouchEvent(KMap mapView, float touchX, float touchY) {	
		this.isFocus = isSelect(mapView, touchX, touchY);
		if(this.isFocus == true) {
			/* Touch point에 의해 정해진 좌표가  Label영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Label영역 밖이면 null 반환한다.*/
			return null;
		}
	}
	
	/**
	 * DoubleTouch Event시 호출된다.
	 * <br/> 선택된 객체가 있다면 return
	 */
	public Overlay onDoubleTouchEvent(KMap mapView,float touchX, float touchY) {
		this.isFocus = isSelect(mapView, touchX, touchY);
		if(this.isFocus == true) {
			/* Touch point에 의해 정해진 좌표가  Label영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onDoubleTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Label영역 밖이면 null 반환한다.*/
			return null;
		}
	}
	/**
	 * LongTouch Event시 호출된다.
	 * <br/> 선택된 객체가 있다면 return
	 */
	public Overlay onLongTouchEvent(KMap mapView,float touchX, float touchY) {
		this.isFocus = isSelect(mapView, touchX, touchY);
		if(this.isFocus == true) {
			/* Touch point에 의해 정해진 좌표가  Label영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onLongTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Label영역 밖이면 null 반환한다.*/
			return null;
		}
	}
	
	/**
	 * Touch point에 의해 정해진 좌표가 Label에 해당하는지 알아내는 함수.
	 * @param mapView
	 * @param touchX
	 * @param touchY
	 * @return
	 */
	boolean isSelect(KMap mapView, float touchX, float touchY){
		if(isVisible==false)return false;
		
		// The margin is 5 pixels around the box from the last draw. A culled label has no box.
		if(    touchX > this.labelScreenBounds.left-5f
			&& touchX < this.labelScreenBounds.right+5f
			&& touchY > this.labelScreenBounds.top-5f
			&& touchY < this.labelScreenBounds.bottom+5f){		
			return true;
		}else{
			return false;
		}
	}
	
	

}
