package beldatro.android.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;

/**
 * Canvas상에 이미지(Bitmap data)를 그려주는 클래스
 */
public class Image extends Overlay{
	private Bitmap iconBitmap;
	private int iconWidthHalf;
	private int iconHeight;
	
	private Coord coord;
	private String title;
	private Paint paint;
	private int opacity=255;
	private Bounds imageBounds=new Bounds(0,0,0,0);
	private Pixel iconOffset = new Pixel(0,0);
	private Drawable iconDrawable;
	
	/**
	 * public Constructor
	 * <br/>paramter imageIcon 이미지 Drawable
	 * <br/>parameter coord 이미지의 bottom center위치 좌표
	 */
	public Image(Coord coord, Drawable imageIcon){
		if (imageIcon ==null){
			throw new NullPointerException("Image Icon is null");
		}
		if(coord==null){
			throw new NullPointerException("Image Coord is null");
		}
		// The coordinate is copied, so later changes to the caller's Coord do not move the image.
		// setPoint updates this copy in place.
		this.coord=new Coord(coord.getX(),coord.getY());
		this.iconDrawable=imageIcon;
		//Bitmap Set...
		int width=imageIcon.getIntrinsicWidth();
		int height=imageIcon.getIntrinsicHeight();
		// The drawable is rendered once into a bitmap at its intrinsic size. Later changes to the
		// drawable are not seen until setIcon or setIconSize renders again. A drawable with no
		// intrinsic size reports -1, which createBitmap rejects.
		this.iconBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		Canvas  bitmapCanvas = new Canvas(this.iconBitmap);
		imageIcon.setBounds(0,0,width, height);
		imageIcon.draw(bitmapCanvas);
		
		// Integer halving drops a pixel on odd widths. A 25-pixel icon gives 12, so the hit box
		// and getIconSize use 24.
		this.iconWidthHalf=width/2;
		this.iconHeight=height;
		paint=new Paint(Paint.DITHER_FLAG);
		paint.setAlpha(this.opacity);		
		this.currentOverlayType=Overlay.OVERLAY_TYPE_IMAGE;
	}
	
	/**
	 * Override method from class Overlay
	 */
	public void draw(Canvas canvas, KMap kMap) {
		if(!isVisible) return;
		Pixel tempPixel=kMap.getProjection().toPixel(this.coord);
		int pixelX=tempPixel.getX().intValue();
		int pixelY=tempPixel.getY().intValue();
		//OutRange Screen
		if(pixelX<0 || pixelX>canvas.getWidth() || pixelY<0 || pixelY>canvas.getHeight()) {
			// Not drawn, so the box of an earlier draw no longer takes touches: no x is between
			// NaN edges.
			this.imageBounds.left=this.imageBounds.right=Float.NaN;
			return;
		}
		
		pixelX=pixelX+this.iconOffset.getX().intValue();
		pixelY=pixelY+this.iconOffset.getY().intValue();
		
		// The coordinate is the bottom centre. Anchor (100,200) with a 24x30 icon gives left 88,
		// top 170, right 112, bottom 200.
		this.imageBounds.left=pixelX-this.iconWidthHalf;
		this.imageBounds.top=pixelY-this.iconHeight;
		this.imageBounds.right=pixelX+this.iconWidthHalf;
		this.imageBounds.bottom=pixelY;
		canvas.drawBitmap(this.iconBitmap, this.imageBounds.left, this.imageBounds.top, this.paint);
	}
	
	public Bitmap getIcon(){
		return this.iconBitmap;
	}
	/**
	 * 이미지의 Icon을 변경한다.
	 * @param imageIcon
	 */
	public void setIcon(Drawable imageIcon){
		// The new drawable is kept, so a later setIconSize scales it and not the one given at
		// construction.
		this.iconDrawable=imageIcon;
		int width=imageIcon.getIntrinsicWidth();
		int height=imageIcon.getIntrinsicHeight();
		this.iconBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		Canvas  bitmapCanvas = new Canvas(this.iconBitmap);
		imageIcon.setBounds(0,0,width, height);
		imageIcon.draw(bitmapCanvas);
		
		this.iconWidthHalf=width/2;
		this.iconHeight=height;
	}
	public Pixel getIconSize(){
		return new Pixel(this.iconWidthHalf*2, this.iconHeight);
	}
	public void setIconSize(Pixel iconSize)
	{
		if(iconDrawable==null) return;
		
		int width=iconSize.getX().intValue();
		int height=iconSize.getY().intValue();
		
		//Bitmap Set...
		this.iconBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		Canvas  bitmapCanvas = new Canvas(this.iconBitmap);
		iconDrawable.setBounds(0,0,width, height);
		iconDrawable.draw(bitmapCanvas);
		
		this.iconWidthHalf=width/2;
		this.iconHeight=height;
	}
	/**
	 * 이미지의 좌표..bottom center location
	 * @return coord
	 */
	public Coord getPoint() {
		return coord;
	}
	/**
	 * 이미지의 좌표를 설정한다.
	 * <br/> parameter coord 설정한 좌표..bottom center location
	 */
	public void setPoint(Coord coord) {
		// Values are copied into the existing Coord, so an instance returned earlier by getPoint
		// sees the move.
		if(this.coord ==null){
			this.coord = new Coord(coord.getX(),coord.getY());
		}else{
			this.coord.setCoord(coord.getX(),coord.getY());
		}
	}
	/**
	 * Image Title
	 * @return title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * Image title설정
	 * <br/> parameter title 설정 타이틀
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Image Opacity값
	 * <br/>return opacity
	 */
	public int getOpacity() {
		return opacity;
	}
	/**
	 *  Image Opacity값 설정
	 *  <br/>parameter opacity 이미지 투명도 값
	 */
	public void setOpacity(int opacity) {
		this.opacity = opacity;
		this.paint.setAlpha(opacity);
	}
	/**
	 * Image Offset값 설정
	 *  <br/>parameter offSet 이미지 위치 조정을 위한 Offset값
	 */
	public void setIconOffset(Pixel offSet){
		if(offSet==null) return;
		this.iconOffset.x=offSet.getX().intValue();
		this.iconOffset.y=offSet.getY().intValue();
	}
	
	/**
	 * Touch Event시 호출된다.
	 * <br/> 선택된 객체가 있다면 return
	 */
	public Overlay onTouchEvent(KMap mapView, float touchX, float touchY) {	
		this.isFocus = isSelect(mapView, touchX, touchY);
		if(this.isFocus == true) {
			/* Touch point에 의해 정해진 좌표가  Image영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Image영역 밖이면 null 반환한다.*/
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
			/* Touch point에 의해 정해진 좌표가  Image영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onDoubleTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Image영역 밖이면 null 반환한다.*/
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
			/* Touch point에 의해 정해진 좌표가  Image영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onLongTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Image영역 밖이면 null 반환한다.*/
			return null;
		}
	}
	
	/**
	 * Touch point에 의해 정해진 좌표가 현재 Image에 해당하는지 알아내는 함수.
	 * @param mapView
	 * @param touchX
	 * @param touchY
	 * @return
	 */
	boolean isSelect(KMap mapView, float touchX, float touchY){
		// Touches up to 10 pixels outside the last drawn box are accepted. Bounds (88,170,112,200)
		// accept x between 78 and 122, exclusive.
		if(isVisible==false)return false;
		//여유공간 test
		if(    touchX > this.imageBounds.left-10f
			&& touchX < this.imageBounds.right+10f
			&& touchY > this.imageBounds.top-10f
			&& touchY < this.imageBounds.bottom+10f){		
			return true;
		}else{
			return false;
		}
	}

}
