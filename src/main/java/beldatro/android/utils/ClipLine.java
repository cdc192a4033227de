package beldatro.android.utils;

import java.util.ArrayList;

import beldatro.android.map.Coord;

/**
 * 라인을 클리핑 하기 위한 class
 */
public final class ClipLine
{
	/**
	 * s is the point count, so the line has s - 1 segments. XY must hold s points before clip is
	 * called. A run never holds more than s points, so 2*s leaves room.
	 */
	public ClipLine(int s){
	    totalpoint = s-1;
	    tempXY = new Coord[2*s];
	    XY = new Coord[2*s];
	}
	
	/**
	 * 클리핑 처리를 하기위한 라인을 저장하기 위한 변수
	 */
	public Coord[] tempXY = null;
	
	/**
	 * 클리핑 처리를 하고나서 저장하기 위한 변수
	 */
	public Coord[] XY = null;
	
	/**
	 * 클리핑된 라인들을 저장하기 위한 Vector형 변수
	 */
	ArrayList vector = new ArrayList(10);
	
	/**
	 * 클리핑된 라인이 그려진 각각의 포인터를 저장하기 위한 변수
	 */
	int temppos = 0;
	
	/**
	 * 클리핑 영역격자의 최소 x 좌표
	 */
	int xmin = 0;
	
	/**
	 * 클리핑 영역격자의 최소 y 좌표
	 */
	int ymin = 0;
	
	/**
	 * 클리핑 영역격자의 최대 x 좌표
	 */
	int xmax = 0;
	
	/**
	 * 클리핑 영역격자의 최대 y 좌표
	 */
	int ymax = 0;
	
	//Point <- 그려야하는 포인트 개수 배열개수 주의
	
	/**
	 * 총 그려야하는 포인트 개수
	 */
	int totalpoint = 0;  // 총 그려야 하는 점 개수
	
	/**
	 * 라인의 시작 x 좌표
	 */
	int AX;
	
	/**
	 * 라인의 시작 y 좌표
	 */	
	int AY;
	
	/**
	 * 라인의 끝나는 x 좌표
	 */
	int BX;
	
	/**
	 * 라인의 끝나는 y 좌표
	 */	
	int BY;

	/**
	 * 클리핑 처리를 하기 위해 기준이 되는 격자를 셋팅하고 클리핑 처리를 수행하여 그려야 하는 부분만 리턴하는 메소드
	 * @param xmin 클리핑 영역격자의 최소 x 좌표
	 * @param ymin 클리핑 영역격자의 최소 y 좌표
	 * @param xmax 클리핑 영역격자의 최대 x 좌표
	 * @param ymax 클리핑 영역격자의 최대 y 좌표
	 * @return clip 된 라인을 각각 저장해 놓은 ArrayList를 리턴
	 */
    public ArrayList clip(int xmin,int ymin,int xmax,int ymax)
    {
        this.xmin=xmin;
        this.ymin=ymin;
        this.xmax=xmax;
        this.ymax=ymax;
        // Each call starts a new list and run, so the runs of an earlier call neither pile up nor
        // change under its caller.
        vector = new ArrayList(10);
        temppos = 0;
        // Segment i runs from XY[i] to XY[i+1]. inclip overwrites AX..BY with the clipped ends.
        for(int i=0;i<totalpoint;i++)//처음부터 끝까지 그려야 하는 점
        {
            // The coordinates are truncated to int, so the continuity test below compares whole
            // units.
            AX=(int)XY[i].getX();
            AY=(int)XY[i].getY();
            BX=(int)XY[i+1].getX();
            BY=(int)XY[i+1].getY();
            
                if(inclip())  
                {
                    if(temppos==0) 
                    {
                    if(tempXY[temppos] == null)
                	{
                    	tempXY[temppos] = new Coord(AX, AY);
                	}
	                else
	                {
	                	tempXY[temppos].setCoord(AX, AY);
	                }
                    temppos++;
                    if(tempXY[temppos] == null)
                	{
                    	tempXY[temppos] = new Coord(BX, BY);
                	}
	                else
	                {
	                	tempXY[temppos].setCoord(BX, BY);
	                }
                    temppos++;
                    }
                    else   
                    {
                        // A start that differs from the last stored point means the line left the
                        // area or was cut at its end. The run so far is stored as its own polyline
                        // and a new run begins.
                        if( (int)tempXY[temppos-1].getX() !=AX || (int)tempXY[temppos-1].getY()!=AY)
                        {
                        	// The points are copied because tempXY entries are reused through
                        	// setCoord. Storing them directly would let later segments overwrite
                        	// stored points.
                        	Coord[] addXY = new Coord[temppos];
                        	for(int j = 0; j < temppos; j++)
                        		addXY[j] = new Coord(tempXY[j].getX(), tempXY[j].getY());
                            vector.add(addXY);
                            temppos=0;
                        if(tempXY[temppos] == null)
                    	{
                        	tempXY[temppos] = new Coord(AX, AY);
                    	}
    	                else
    	                {
    	                	tempXY[temppos].setCoord(AX, AY);
    	                }
                        temppos++;
                        if(tempXY[temppos] == null)
                    	{
                        	tempXY[temppos] = new Coord(BX, BY);
                    	}
    	                else
    	                {
    	                	tempXY[temppos].setCoord(BX, BY);
    	                }
                        temppos++;
                        }
                        else
                        {
                        	// The run continues here: the start equals the last stored point, so
                        	// only the end is added.
                        	if(tempXY[temppos] == null)
                        	{
                        		tempXY[temppos] = new Coord(BX, BY);
                        	}
        	                else
        	                {
        	                	tempXY[temppos].setCoord(BX, BY);
        	                }
                        temppos++;
                        }
                    }                
                }
        }
        // Stores the last open run.
        if(temppos!=0)
        {
        	Coord[] temp_addXY = new Coord[temppos];
        	for(int j = 0; j < temppos; j++)
        		temp_addXY[j] = new Coord(tempXY[j].getX(), tempXY[j].getY());
            vector.add(temp_addXY);
        }
       return vector;
    }

    
    /**
     * Cohen-Sutherland 클리핑 알고리즘을 위한 변수 INSIDE 는 영역내에 있음을 의미
     */
    static final int INSIDE = 0;  
    
    /**
     * Cohen-Sutherland 클리핑 알고리즘을 위한 변수 LEFT은 라인이 영역 좌측을 벗어난 경우 영역좌측 변과 교차
     */
    static final int LEFT = 8;
    
    /**
     * Cohen-Sutherland 클리핑 알고리즘을 위한 변수 RIGHT은 라인이 영역 우측을 벗어난 경우 영역우측 변과 교차
     */    
    static final int RIGHT = 4;
    
    /**
     * Cohen-Sutherland 클리핑 알고리즘을 위한 변수 UP은 라인이 영역 최소 y 변을 벗어난 경우 그 변과 교차
     */ 
    static final int UP = 2;
    
    /**
     * Cohen-Sutherland 클리핑 알고리즘을 위한 변수 DOWN은 라인이 영역 최대 y 변을 벗어난 경우 그 변과 교차
     */    
    static final int DOWN = 1;
 
    /**
     * Outcode bits combine. A point left of xmin and below ymin gets LEFT | UP = 8 | 2 = 10.
     */
    private int clipCode(int x,int y,int xmin,int ymin,int xmax,int ymax)
    {
        int value = INSIDE;           
        
        if (x < xmin) {            
        	value |= LEFT;        
        }
        if (x > xmax) {            
        	value |= RIGHT;        
        }        
        if (y < ymin) {            
        	value |= UP;        
        }
        if (y > ymax) {            
        	value |= DOWN;        
        }        
        return(value);    
    }  
    
    /**
     * Clips the segment held in AX..BY to the rectangle. It returns false when both ends share an
     * outside bit. Each pass moves one outside end onto a border and recomputes its code.
     */
    private boolean inclip()
    {
        int cP = clipCode(AX, AY, xmin, ymin, xmax, ymax);  
        int cQ = clipCode(BX, BY, xmin, ymin, xmax, ymax); 
        
        
        while ((cP | cQ) != (INSIDE)) 
        {            
        	if ((cP & cQ) != INSIDE) 
        	{      
                return(false);            
            } 
        	else 
        	{  
                int dx = BX - AX;          
                int dy = BY - AY;         
                if (cP != INSIDE) {      
                    if ((cP & LEFT) == LEFT) {     
                        // dx is nonzero here, because with equal x values both ends would share
                        // LEFT and be rejected above. The division truncates: A(-10,0), B(10,10)
                        // with xmin 0 gives AY = 0 + 10*10/20 = 5.
                        AY += (xmin - AX) * dy / dx;            
                        AX = xmin;                
                    } else if ((cP & RIGHT) == RIGHT) {            
                        AY += (xmax - AX) * dy / dx;            
                        AX = xmax;               
                    } else if ((cP & UP) == UP) {            
                        AX += (ymin - AY) * dx / dy;            
                        AY = ymin;              
                    } else if ((cP & DOWN) == DOWN) {            
                        AX += (ymax - AY) * dx / dy;           
                        AY = ymax;               
                    }              
                    cP = clipCode(AX, AY, xmin, ymin, xmax, ymax);   
                }           
                else {              
                    if ((cQ & LEFT) == LEFT) {           
                        BY += (xmin - BX) * dy / dx;            
                        BX = xmin;               
                    } else if ((cQ & RIGHT) == RIGHT) {         
                        BY += (xmax - BX) * dy / dx;            
                        BX = xmax;              
                    } else if ((cQ & UP) == UP) {      
                        BX += (ymin - BY) * dx / dy;            
                        BY = ymin;             
                    } else if ((cQ & DOWN) == DOWN) {            
                        BX += (ymax - BY) * dx / dy;            
                        BY = ymax;               
                    }          
                    cQ = clipCode(BX, BY, xmin, ymin, xmax, ymax);  
                } 
            } 
        }   
   
      return(true);  
       // true리턴이후 그 다음 포인트 선분 구하러 감
  }
}
