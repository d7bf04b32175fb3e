/*
 * Draws a list of drawElement paths as one shape on an Android Canvas, at a stored position and
 * scale. It also keeps a Region for hit testing, built from the scaled bounds of those paths.
 * Scale and ScaleBy rebuild that region, while MoveTo and Move only change Xpos/Ypos. For that
 * reason isContainsPoint subtracts the position before testing.
 */
package com.talvavik.dressup2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

public class DrawShape {  
	ArrayList<drawElement> shape;
	float Xpos;
	float Ypos;
	float ScaleH;
	float ScaleW;
	String name = null;
	/**
	 * -1 means not pressed; any other value makes Draw offset the shape by 3dp.
	 */
	int  pressed = -1;
	boolean visible = true;
	boolean isButton = false;
	int Alpha = 255;
	Paint   mPaint;
	Matrix  mx;
	Region  rg;
	
	public DrawShape(Context context){
		clear();
	}
	
    public void DrawAt(Canvas canvas,float Xpos, float Ypos) { 
        canvas.save();
        canvas.translate(Xpos, Ypos);
 		// Translating before scaling keeps the given position in unscaled canvas pixels. The
 		// stored Xpos/Ypos are ignored here.
 		canvas.scale(ScaleW,ScaleH);      		
        for (int i = 0 ; i < shape.size(); i++) {
        	drawElement el = shape.get(i);
        	el.draw(canvas);
        } 
        canvas.restore();
    } 
    
 	void Draw(Canvas canvas) { 
 		if(visible){
 	    	canvas.save();
 	    	// save/restore around the translate and scale leaves the caller's canvas transform
 	    	// unchanged after drawing.
 	    	if(pressed != -1){
 	    		// pressed shapes are drawn slightly offset
 	    		float val = util.convertDpToPixel(3.0f);

 	    		canvas.translate(Xpos+val, Ypos+val);
 		 		canvas.scale(ScaleW,ScaleH);
 	    	}
 	    	else{
	    		canvas.translate(Xpos, Ypos);
	 			canvas.scale(ScaleW,ScaleH);  
 	    	}
	        for (int i = 0 ; i < shape.size(); i++) {
	        	drawElement el = shape.get(i);
	        	el.draw(canvas);
	        } 
	        canvas.restore();
 		}
    }  
 	
 	void MoveTo(float x,float y){
 		Xpos = x;
 		Ypos = y;
 	}
 	
 	void Move(float x,float y){
 		Xpos += x;
 		Ypos += y;
 	}
 	void Scale(float x,float y){
 		ScaleW = x;
 		ScaleH = y;
 		SetRegion(0);
 	}
 	/**
 	 * Type 0 multiplies both scales and any other type divides them; for example, ScaleW 2 with
 	 * val 2 and type 1 gives 1.
 	 */
 	void ScaleBy(float val,int type){
 		if(type==0){
 			ScaleW *= val;
 			ScaleH *= val;
 		}
 		else{
 			ScaleW /= val;
 			ScaleH /= val;
 			
 		}
 		SetRegion(0);
 	}
 	public void clear(){
 		Xpos =0;
 		Ypos =0;
 		ScaleW =1;
 		ScaleH =1;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mx = new Matrix();
 		shape = new ArrayList<drawElement>();
     	shape.clear();
     	// A new Region is empty, so isContainsPoint returns false until Scale, ScaleBy or
     	// SetRegion runs.
     	rg = new Region();
 	}
 	
	void SetRegion(int layerNr){
		RectF rc = getBounds();
		// Float bounds are truncated to ints, so a right edge of 10.7 becomes 10.
		rg.set((int)rc.left,(int)rc.top, (int)rc.right,(int)rc.bottom);
	}
	
	boolean isContainsPoint(float X,float Y){
		return(rg.contains((int)(X-Xpos),(int)(Y-Ypos)));
	}

	public Rect getBoundsRect() {
		RectF rcf = getBounds();
		Rect rc = new Rect((int)rcf.left, (int)rcf.top, (int)rcf.right, (int)rcf.bottom);
		return rc;
	}
	
	// Union of all element bounds, scaled but not offset by the position
	public RectF getBounds() {
		float val;
		RectF rcf = new RectF();
		// The rectangle starts inverted so the first element sets both edges. With no elements it
		// is returned still inverted, only scaled.
		RectF rc = new RectF(10000,10000,-10000,-10000);
        for (int i = 0 ; i < shape.size(); i++) {
        	drawElement el = shape.get(i);
        	el.path.computeBounds(rcf, true);
        	val = rcf.left;
        	if(val < rc.left) rc.left = val;
        	if(val > rc.right) rc.right = val;
        	val = rcf.right;
        	if(val < rc.left) rc.left = val;
        	if(val > rc.right) rc.right = val;
        	val = rcf.top;
        	if(val < rc.top) rc.top = val;
        	if(val > rc.bottom) rc.bottom = val;
        	val = rcf.bottom;
        	if(val < rc.top) rc.top = val;
        	if(val > rc.bottom) rc.bottom = val;
        }
        
       rc.left = rc.left*ScaleW ;
       rc.right = rc.right*ScaleW ;
       rc.top = rc.top*ScaleH ;
       rc.bottom = rc.bottom*ScaleH;
       
        return rc;
    }  
    
	public PointF getCenter(boolean offset) {
		PointF pt = new PointF();
		RectF rc = getBounds();
		if(offset){
			// With offset, the center includes the position: bounds 0 to 20 with Xpos 5 give x =
			// 15.
			pt.x = rc.left +(rc.right-rc.left)/2 + Xpos;
			pt.y = rc.top  +(rc.bottom-rc.top)/2 + Ypos;
		}
		else{
			pt.x = rc.left +(rc.right-rc.left)/2 ;
			pt.y = rc.top  +(rc.bottom-rc.top)/2 ;
		}
		return pt;
    }  
	
	
	public void setCenter(Point pt) {
		PointF pos = getCenter(true);
		// Moves by the difference between the target and the current center; for example, center
		// 15 and pt.x 40 moves by 25.
		Move(pt.x-pos.x,pt.y-pos.y);		
	}


}
