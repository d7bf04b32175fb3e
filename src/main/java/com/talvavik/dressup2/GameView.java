/*
 * A custom View that runs a three-stage dress-up editor: stage 0 picks face parts, stage 1 picks
 * clothing pieces, and stage 2 pans and zooms the finished figure over a chosen background and
 * saves it as a PNG. Every picture is parsed from an SVG asset by OpenPicture and cached by path
 * in DrawShapesMap, so ScaleScene can reset all cached shapes from the screen factors computed in
 * onSizeChanged. Touches go through onTouchEvent, which tests buttons with Btn_action, changes
 * game_state or the selections, then rescales or moves shapes and invalidates. New pictures load
 * on background threads that lock the view, as ScaleScene and onDraw do, while show_loading blocks
 * touches until SetLoading(false) is posted. loaded_fg may be set only after the shapes and
 * buttons are assigned, because onDraw and onTouchEvent use them without null checks.
 */
package com.talvavik.dressup2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GameView extends View implements GestureDetector.OnGestureListener  
{
	/**
	 * Folder name under svg/ for the scene's assets, set by SelectScene; SaveImage also uses it as
	 * the file name prefix.
	 */
	String sc_name=null;
	
	DrawShape 	mainShape;
	DrawShape 	bodyShape;
	DrawShape 	faceShape;
	DrawShape 	noseShape;
	DrawShape 	lastShape;

	DrawShape  Btn_next;
	DrawShape  Btn_prev;
	DrawShape  Btn_done;
	DrawShape  Btn_plus;
	DrawShape  Btn_minus;
	DrawShape  Btn_save;

	DrawShape 	menuShape;
	
	DrawShape  	Btn_shape_next;
	DrawShape  	Btn_shape_prev;

	DrawShape  	Btn_bg_next;
	DrawShape  	Btn_bg_prev;

	/**
	 * These values size faceMax, faceSelected, wareMax and wareSelected in the constructor (8
	 * each), so later assignments do not change the array lengths.
	 */
	int MAX_FACE_SIZE=8;
	int MAX_WARE_SIZE=8;
	
	/**
	 * One shape per face part type, indexed by selectedFaceType; index i matches Btn_face index i
	 * in onTouchEvent.
	 */
	ArrayList<DrawShape> 	Face = new ArrayList<DrawShape>();
	/**
	 * One shape per clothing slot; slot 1 and slots 2 and 3 are kept mutually exclusive by the
	 * touch and select code.
	 */
	ArrayList<DrawShape> 	Ware = new ArrayList<DrawShape>();

	ArrayList<DrawShape> 	Btn_face = new ArrayList<DrawShape>();
	ArrayList<DrawShape> 	Btn_ware = new ArrayList<DrawShape>();

	/**
	 * The shape drawn as a preview inside menuShape; it is also the shape the prev and next
	 * buttons cycle.
	 */
	DrawShape 				selectedShape=null;

	/**
	 * Ratios of the view size to a 1280x800 layout; scFace is the extra magnification used for
	 * face parts in stage 0.
	 */
	float scW=1.0f;
	float scH=1.0f;
	float scFace=3;
	
	/**
	 * Cache keyed by asset path; each shape is shared, so scaling or moving it anywhere affects
	 * every list that holds it.
	 */
	HashMap<String,DrawShape> DrawShapesMap = new HashMap<String,DrawShape>();

	int mWidth;
	int mHeight;

	/**
	 * Zero-based index of the stage 2 background; the file loaded is bg(bg_selected+1).svg.
	 */
	int bg_selected=0;
	int bg_max=0;

	int selectedFaceType=0;
	int selectedWareType=0;
	
	boolean loaded_fg=false;
	int game_state=0;	//0-face 1-ware 2-move

	/**
	 * Pan offset and zoom for stage 2; MoveAndScale moves shapes to the negated offset.
	 */
	float img_X=0;
	float img_Y=0;
	float img_Scale=1;
	boolean show_loading=false;

	Context mContext;
	private GestureDetector mGestureDetector;
	
	DrawShape defaultWareUP,defaultWareDOWN;
	
	/**
	 * faceMax and wareMax hold the number of variants per slot; the selected arrays hold
	 * zero-based variant indexes, which become file suffixes after adding 1.
	 */
	int faceMax[];
	int faceSelected[];
	int wareMax[];
	int wareSelected[];

	private static SharedPreferences 	mPreferences;
	public static Vibrator vibe;
	public SoundPool soundPool;

	ProgressBar pbLoading;

    /**
     * New Java int arrays start at zero, so faceMax entries 6 and 7 and wareMax entries 5 to 7
     * remain 0.
     */
    public GameView(Context context) 
    {
        super(context);
        mContext=context;

		mGestureDetector = new GestureDetector(this);

		faceMax     = new int[MAX_FACE_SIZE];
		faceSelected= new int[MAX_FACE_SIZE];
		faceMax[0]=10;
		faceMax[1]=5;
		faceMax[2]=10;
		faceMax[3]=5;
		faceMax[4]=10;
		faceMax[5]=10;
		
		//init state
		faceSelected[0]=0;
		faceSelected[1]=0;
		faceSelected[2]=0;
		faceSelected[3]=0;
		faceSelected[4]=0;
		faceSelected[5]=0;

		wareMax     = new int[MAX_WARE_SIZE];
		wareSelected= new int[MAX_WARE_SIZE];
		wareMax[0]=10;
		wareMax[1]=20;
		wareMax[2]=20;
		wareMax[3]=20;
		wareMax[4]=10;

		wareSelected[0]=0;
		wareSelected[1]=0;
		wareSelected[2]=0;
		wareSelected[3]=0;

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		((Activity)mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// Btn_action plays sound id 1, so this load is expected to be the pool's first.
		soundPool.load(mContext, R.raw.puk, 1);
    }

    /**
     * Fixes the scene folder and resets the background to the first of 15.
     */
    void SelectScene(String name)
    {
		sc_name="sc01";
		bg_selected=0;
		bg_max=15;
		
		MAX_FACE_SIZE=6;
		MAX_WARE_SIZE=5;
    }
    
	/**
	 * The background depends on the stage, so stage 1 loads fon2.svg and stage 2 with bg_selected
	 * 4 loads bg5.svg. Synchronized because loader threads and onDraw touch the same shapes.
	 */
	synchronized void ScaleScene()
	{
		if(game_state<2) mainShape  = OpenPicture("svg/"+sc_name+"/fon"+(game_state+1)+".svg"); 
		else mainShape  = OpenPicture("svg/"+sc_name+"/bg"+(bg_selected+1)+".svg");

		// Covers every cached shape, including ones not shown now, and resets each to base scale
		// at the origin.
		for(String s:DrawShapesMap.keySet())
		{
			DrawShape dr=DrawShapesMap.get(s);
			dr.Scale(scW,scH);
			dr.MoveTo(0,0);
		}
		
		
		if(game_state==0)
		{
			faceShape.Scale(scW*scFace,scH*scFace);
			bodyShape.Scale(scW*scFace,scH*scFace);
			
			for(int i=0;i<Face.size();i++) Face.get(i).Scale(scW*scFace,scH*scFace);
			
			//center by body
			PointF pt = faceShape.getCenter(true);

			// The face center is placed at x = 315*scW and the vertical middle; for example a
			// 1280x800 view with the face center at (100,200) gives an offset of (215,200).
			pt.x=(int)(315*scW)-pt.x;
			pt.y=mHeight/2-pt.y;

			faceShape.MoveTo(pt.x,pt.y);
			noseShape.MoveTo(pt.x,pt.y);
			bodyShape.MoveTo(pt.x,pt.y);
			for(int i=0;i<Face.size();i++) Face.get(i).Move(pt.x,pt.y);

			// The stage's selected slot shape becomes the menu preview.
			selectedShape   = Face.get(selectedFaceType);
		}
		else
		{
			faceShape.Scale(scW,scH);
			noseShape.Scale(scW,scH);
			bodyShape.Scale(scW,scH);
			
			for(int i=0;i<Face.size();i++) Face.get(i).Scale(scW,scH);
			
			faceShape.MoveTo(0,0);
			noseShape.MoveTo(0,0);
			bodyShape.MoveTo(0,0);

			for(int i=0;i<Face.size();i++) Face.get(i).MoveTo(0,0);

			selectedShape   = Ware.get(selectedWareType);
		}
		
		//center 
		if(game_state==2) MoveAndScale(img_X,img_Y,img_Scale);
	}

	/**
	 * Scales the shape so its longer side is 60% of the rectangle's longer side; a 200x100 shape
	 * in a 150x300 menu gets menu_size 180, so its current scale is multiplied by 0.9.
	 */
	private void AdjustScaleToFit(DrawShape dr,RectF rectF)
	{
		RectF rc = dr.getBounds();
		float dr_size=Math.max(rc.right-rc.left,rc.bottom-rc.top);
		float menu_size=Math.max((rectF.right-rectF.left),(rectF.bottom-rectF.top))*0.6f;

		dr.Scale(dr.ScaleW*menu_size/dr_size,dr.ScaleH*menu_size/dr_size);
	}
    
    /**
     * A 1920x1200 view gives scW = scH = 1.5; pan and zoom reset because the old offsets were in
     * the old pixel scale.
     */
    @Override
    protected void onSizeChanged(int width, int height, int old_width, int old_height) 
    {
    	mWidth=width;
    	mHeight=height;
    	
    	scW=mWidth/1280.0f;	//spec width
    	scH=mHeight/800.0f;	//spec height

    	img_Scale=1.0f;
    	img_X=0;
    	img_Y=0;
    	
    	// Before loading finishes only the factors are stored; ScaleScene uses them later.
    	if(loaded_fg) ScaleScene();
    }

	/**
	 * Draws back to front: background, body, face, clothing (stages 1 and 2), face parts above the
	 * clothing, then the stage's buttons and the menu.
	 */
	@Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(loaded_fg==false) return;
 
		mainShape.Draw(canvas);
        bodyShape.Draw(canvas);
        faceShape.Draw(canvas);

        if(game_state >0 )
        for(int i=0;i<Ware.size();i++) Ware.get(i).Draw(canvas);

        for(int i=0;i<Face.size();i++) Face.get(i).Draw(canvas);

        if(game_state==0)
        for(int i=0;i<Btn_face.size();i++) Btn_face.get(i).Draw(canvas);

        if(game_state==1) 
        for(int i=0;i<Btn_ware.size();i++) Btn_ware.get(i).Draw(canvas);

    	if(game_state!=2)
    	{
    		menuShape.Draw(canvas);
    		if(selectedShape!=null)
    		{
    			// The preview shape is shared with the figure, so its scale is saved and restored
    			// after the preview draw; otherwise the figure would be drawn at menu size on the
    			// next frame.
    			float sc_oldW=selectedShape.ScaleW;
    			float sc_oldH=selectedShape.ScaleH;

    			AdjustScaleToFit(selectedShape,menuShape.getBounds());

    			PointF pt = menuShape.getCenter(true);
    			PointF pt2 = selectedShape.getCenter(true);
    			// Offsets the shape by the gap between the two centers, so its center lands on the
    			// menu's center.
    			selectedShape.DrawAt(canvas,pt.x-pt2.x+(int)selectedShape.Xpos,pt.y-pt2.y+(int)selectedShape.Ypos);
    			selectedShape.Scale(sc_oldW,sc_oldH);
    		}
    		
    		Btn_shape_prev.Draw(canvas);
    		Btn_shape_next.Draw(canvas);
    	}

		Btn_prev.Draw(canvas);
		Btn_next.Draw(canvas);

    	if(game_state==2)
    	{
			Btn_bg_next.Draw(canvas);
			Btn_bg_prev.Draw(canvas);

			Btn_plus.Draw(canvas);
			Btn_minus.Draw(canvas);

			Btn_done.Draw(canvas);
    	}
    	Btn_done.Draw(canvas);
    }

   	public DrawShape OpenPicture(String fname)
	{
		return OpenPictureLong(fname);
	}

   	/**
   	 * On a cache miss the SVG is parsed into a new shape, its region is set and the shape is
   	 * stored; later calls with the same path return that same object.
   	 */
   	public DrawShape OpenPictureLong(String fname)
	{
		DrawShape dr=DrawShapesMap.get(fname);
		
		if(dr==null)
		{
			dr = new DrawShape(mContext);
			dr.name=fname;

			new SVGParser(mContext.getAssets(),dr.name,dr.shape);
			dr.SetRegion(0);
			DrawShapesMap.put(dr.name,dr);
		}
		return dr;
	}

	/**
	 * Sizes are relative to the base screen factors, so zoom 1.1 with scW 1.5 scales by 1.65; a
	 * positive x moves shapes left.
	 */
	void MoveAndScale(float x,float y,float sc)
	{
		if(game_state!=2) return;
		
		bodyShape.Scale(scW*sc,scH*sc);
		faceShape.Scale(scW*sc,scH*sc);
		noseShape.Scale(scW*sc,scH*sc);

		for(int i=0;i<Ware.size();i++) Ware.get(i).Scale(scW*sc,scH*sc);
		for(int i=0;i<Face.size();i++) Face.get(i).Scale(scW*sc,scH*sc);

		bodyShape.MoveTo(-x,-y);
		faceShape.MoveTo(-x,-y);
		noseShape.MoveTo(-x,-y);

		for(int i=0;i<Ware.size();i++) Ware.get(i).MoveTo(-x,-y);
		for(int i=0;i<Face.size();i++) Face.get(i).MoveTo(-x,-y);
	}

    /**
     * A press inside a visible shape records the pointer id in pressed and redraws its bounds; an
     * event by that pointer outside clears it. The release does not need a matching press, and it
     * plays the sound and vibrates according to the preferences, both true by default.
     */
    boolean Btn_action(DrawShape dr,int x,int y,int id,int action)
    {
    	if(!dr.visible) return false;

    	if(dr.isContainsPoint(x, y)) 
    	{
    		// Only a release inside the shape counts as a click.
    		if(action==MotionEvent.ACTION_POINTER_UP || action==MotionEvent.ACTION_UP)
    		{
    			dr.pressed=-1;
    			if (mPreferences.getBoolean("play_snd", true)) soundPool.play(1, 1, 1, 0, 0, 1);
    			if (mPreferences.getBoolean("vibrate", true)) vibe.vibrate(10);
				return true;
    		}
    		
    		if(action==MotionEvent.ACTION_POINTER_DOWN || action==MotionEvent.ACTION_DOWN)
    		{
        		dr.pressed=id;
        		invalidate(dr.getBoundsRect());
        	}
    	}
    	else
    	{
    		if(dr.pressed==id) 
    		{
        		dr.pressed=-1;
        		invalidate(dr.getBoundsRect());
    		}
    	}
		return false;
    }

	/**
	 * Uses the pointer that changed, at index 0 for moves; navigation buttons are checked first,
	 * then stage-specific ones. It always returns true, so the view keeps getting the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
      	if(loaded_fg==false) return true;
      	if(show_loading==true) return true;

      	int action=event.getActionMasked();
      	int idx = event.getActionIndex();
      	int id=event.getPointerId(idx);

		int curX = (int) event.getX(idx);
		int curY = (int) event.getY(idx);

		if(Btn_action(Btn_prev,curX,curY,id,action))
		{
			// The ad layout is hidden only in stage 2 and shown again on leaving it.
			if(MainActivity.adRL.getVisibility()!=View.VISIBLE) MainActivity.adRL.setVisibility(View.VISIBLE); 
			game_state--;
			Btn_next.visible=true;
			Btn_done.visible=false;

			// Stage 0 uses the bust.svg body asset and the later stages use telo.svg.
			if(game_state==0) 
			{
				Btn_prev.visible=false;
				bodyShape  = OpenPicture("svg/"+sc_name+"/bust.svg"); // init bodyShape
			}
			
			ScaleScene();
			MoveAndScale(0,0,1);	//restore
			invalidate();
			return true;
		}
		else
		if(Btn_action(Btn_next,curX,curY,id,action))
		{
			Btn_prev.visible=true;
			game_state++;

			bodyShape = OpenPicture("svg/"+sc_name+"/telo.svg"); // init bodyShape
			
			ScaleScene();
			if(game_state==2) 
			{
				Btn_next.visible=false;
				Btn_done.visible=true;
				MoveAndScale(img_X,img_Y,img_Scale);
				MainActivity.adRL.setVisibility(View.INVISIBLE); 
			}
			
			invalidate();
			return true;
		}

		if(game_state==2)
		{
			if(Btn_action(Btn_done,curX,curY,id,action))
			{
				SaveImage();
				invalidate();
				return true;
			}
			if(Btn_action(Btn_bg_prev,curX,curY,id,action))
			{
				bg_selected--;
				Btn_bg_next.visible=true;

				// The prev button hides at the first background and next at the last; with bg_max
				// 15, next hides when bg_selected reaches 14.
				if(bg_selected<=0)
				{
					Btn_bg_prev.visible=false;
				}

				// Scene reloading runs off the UI thread while the loading flag, set before it starts,
				// blocks touches; SetLoading(false) redraws when it finishes.
				show_loading=true;
				new Thread(new Runnable()
		        {
					@Override
					public void run()  
		            {
		                 SetLoading(true);
		                 ScaleScene();
		                 SetLoading(false);
		            }            
		          }).start();
				invalidate();
				return true;
			}
			if(Btn_action(Btn_bg_next,curX,curY,id,action))
			{
				bg_selected++;
				Btn_bg_prev.visible=true;

				if(bg_selected>=bg_max-1)
				{
					Btn_bg_next.visible=false;
				}
				
				show_loading=true;
				new Thread(new Runnable()
		        {
					@Override
					public void run()  
		            {
		                 SetLoading(true);
		                 ScaleScene();
		                 SetLoading(false);
		            }            
		          }).start();
				invalidate();
				return true;
			}


			// Both zoom buttons are tested on every event so each tracks its own press state.
			int perform_scale=-1;
			if(Btn_action(Btn_plus,curX,curY,id,action)) perform_scale=0;
			if(Btn_action(Btn_minus,curX,curY,id,action)) perform_scale=1;
			if(perform_scale!=-1)
			{
				float sc_by=1.1f;
				
				PointF ptc = bodyShape.getCenter(true);
				PointF pt = bodyShape.getCenter(false);
				
				if( perform_scale == 0 )
				{
					// Each tap changes zoom by 1.1: 1 becomes 1.1, or about 0.909 for minus. The
					// new offset is the scaled body center minus its other center.
					img_Scale*=sc_by;
					pt.x*=sc_by;
					pt.y*=sc_by;
				}
				else
				{
					img_Scale/=sc_by;
					pt.x/=sc_by;
					pt.y/=sc_by;
				}
				
				img_X = pt.x - ptc.x;
				img_Y = pt.y - ptc.y;

				// Clamps with the face center at its current placement: a center at x = -30 lowers
				// img_X by 30, so the figure moves 30 px right.
				pt = faceShape.getCenter(true);
				if(pt.x<0) img_X+=pt.x;
				if(pt.x>mWidth) img_X+=pt.x-mWidth;
				if(pt.y<0) img_Y+=pt.y;
				if(pt.y>mHeight) img_Y+=pt.y-mHeight;
				
				MoveAndScale(img_X,img_Y,img_Scale);
				invalidate();
				return true;
			}
			
			// drag to move the picture
            mGestureDetector.onTouchEvent(event);
		}
		else
		{
			// Stages 0 and 1 share the menu arrows that cycle variants.
			if(Btn_action(Btn_shape_next,curX,curY,id,action)) 
    		{
				Btn_Shape_Select(true,1);
				return true;
    		}
			if(Btn_action(Btn_shape_prev,curX,curY,id,action)) 
    		{
				Btn_Shape_Select(true,-1);
				return true;
    		}
		}

		if(game_state==0 )
		{
			for(int i=0;i<Btn_face.size();i++)
			{
				DrawShape dr=Btn_face.get(i);
	    		if(Btn_action(dr,curX,curY,id,action)) 
	    		{
					// Tapping button i shows face part i and makes it the preview.
					Face.get(i).visible=true;

					if(Face.size()>i) 
					{
						selectedFaceType=i;
						selectedShape = Face.get(selectedFaceType);
					}
					invalidate();
					return true;
	    		}
			}
		}


		if( game_state==0)
		{
			// Face parts 3 and 4 can be tapped on the figure to hide them.
			DrawShape drf=Face.get(3);
    		if(Btn_action(drf,curX,curY,id,action)) 
    		{
				drf.visible=false;
				invalidate();
				return true;
    		}

			drf=Face.get(4);
    		if(Btn_action(drf,curX,curY,id,action)) 
    		{
				drf.visible=false;
				invalidate();
				return true;
    		}
		}


		if( game_state==1)
		{
			for(int i=0;i<Btn_ware.size();i++)
			{
				DrawShape dr=	Btn_ware.get(i);
				if(Btn_action(dr,curX,curY,id,action)) 
				{
					Ware.get(i).visible=true;

					// Choosing slot 1 hides slots 2 and 3, and choosing 2 or 3 shows both and
					// hides 1.
					if(i==1) 
					{
						Ware.get(2).visible=false;
						Ware.get(3).visible=false;
					}
					if(i==2 || i==3) 
					{
						Ware.get(1).visible=false;
						Ware.get(2).visible=true;
						Ware.get(3).visible=true;
					}
					
					selectedWareType=i;

					selectedShape = Ware.get(selectedWareType);
					invalidate();
					return true;
				}
			}

			// Tapping a shown piece hides it; tapping slot 1 puts both default pieces visible into
			// slots 2 and 3. The replaced variants leave the list but stay in the cache.
			for(int i=0;i<Ware.size();i++)
			{
				DrawShape dr=Ware.get(i);
				if(Btn_action(dr,curX,curY,id,action)) 
				{
					dr.visible=false;
					if(i==1 || i==2) 
					{
						defaultWareDOWN.visible=true;
						Ware.set(2,defaultWareDOWN);
					}
					if(i==1 || i==3) 
					{
						defaultWareUP.visible=true;
						Ware.set(3,defaultWareUP);
					}
					invalidate();
					return true;
				}
			}
		}

    	return true;
    }

	@Override
	public boolean onDown(MotionEvent e) 
	{
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	/**
	 * distanceX is the previous minus the current position, so a 20 px drag right gives -20, and
	 * MoveTo(-img_X) moves the figure 20 px right. The clamp changes img_X after the move, so it
	 * takes effect on the next scroll.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, 
			float distanceY) {		
		if(game_state==2)
		{
			img_X+=distanceX;
			img_Y+=distanceY;

			MoveAndScale(img_X,img_Y,img_Scale);
			
			PointF pt = faceShape.getCenter(true);
			if(pt.x<0) img_X+=pt.x;
			if(pt.x>mWidth) img_X+=pt.x-mWidth;
			if(pt.y<0) img_Y+=pt.y;
			if(pt.y>mHeight) img_Y+=pt.y-mHeight;
		}
		invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		return false;
	}

	/**
	 * The variant index steps only when the preview is the slot's own visible shape; otherwise the
	 * current variant is reloaded. It wraps both ways: with faceMax 5, index 4 plus 1 becomes 0
	 * and 0 minus 1 becomes 4.
	 */
	void Btn_Shape_Select(boolean set_fg,int inc)
	{
		if(game_state==0)
		{
			if(Face.get(selectedFaceType).equals(selectedShape))
				if(Face.get(selectedFaceType).visible) 
					faceSelected[selectedFaceType]+=inc;

			if(faceSelected[selectedFaceType]<0) 			faceSelected[selectedFaceType]=faceMax[selectedFaceType]-1;
			if(faceSelected[selectedFaceType]>=faceMax[selectedFaceType]) faceSelected[selectedFaceType]=0;

			show_loading=true;
			new Thread(new Runnable()
	        {
				@Override
				public void run()  
	            {
	                 SetLoading(true);
	                 synchronized(GameView.this)
	                 {
	         		// Type 2 at variant 0 loads f3_1.svg; the lock keeps onDraw and ScaleScene
	         		// from running during the swap. With set_fg false only the preview changes.
	         		DrawShape dr = OpenPicture("svg/"+sc_name+"/f"+(selectedFaceType+1)+"_"+(faceSelected[selectedFaceType]+1)+".svg");
	    			dr.Scale(scW*scFace,scH*scFace);
	    			dr.visible=true;
	    			// Aligns the new part with the face, which ScaleScene placed in stage 0.
	    			dr.MoveTo(faceShape.Xpos,faceShape.Ypos);
	    			if(set_fg==true) Face.set(selectedFaceType,dr);
	    			selectedShape = dr;
	                 }
	                 SetLoading(false);
	            }            
	          }).start();
		}

		if( game_state==1)
		{
			if(Ware.get(selectedWareType).equals(selectedShape))
				if(Ware.get(selectedWareType).visible) 
					wareSelected[selectedWareType]+=inc;

			if(wareSelected[selectedWareType]<0) 			wareSelected[selectedWareType]=wareMax[selectedWareType]-1;
			if(wareSelected[selectedWareType]>=wareMax[selectedWareType]) wareSelected[selectedWareType]=0;

			if(selectedWareType==1) 
			{
				Ware.get(1).visible=true;
				Ware.get(2).visible=false;
				Ware.get(3).visible=false;
			}
			if(selectedWareType==2 || selectedWareType==3) 
			{
				Ware.get(1).visible=false;
				Ware.get(2).visible=true;
				Ware.get(3).visible=true;
			}

			show_loading=true;
	        new Thread(new Runnable()
	        {
				@Override
				public void run()  
	            {
	                 SetLoading(true);
	                 synchronized(GameView.this)
	                 {
	     			DrawShape dr = OpenPicture("svg/"+sc_name+"/w"+(selectedWareType+1)+"_"+(wareSelected[selectedWareType]+1)+".svg");
	     			dr.Scale(scW,scH);
	     			dr.visible=true;
	    			if(set_fg==true) Ware.set(selectedWareType,dr);
	    			selectedShape = dr;
	                 }
	                 SetLoading(false);
	            }            
	          }).start();
		}
  				
    	// Runs before the loader finishes; SetLoading(false) redraws once the new shape is in
    	// place.
    	invalidate();
	}

	/**
	 * Renders only the figure and background, not buttons or the menu, into a bitmap the size of
	 * the view. Any failure is printed and shown as a toast.
	 */
	public void SaveImage( ) 
	{
		try 
		{
			Bitmap mBmp = Bitmap.createBitmap(mWidth, mHeight,Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(mBmp);

			mainShape.Draw(canvas);
			bodyShape.Draw(canvas);
			faceShape.Draw(canvas);

			for(int i=0;i<Ware.size();i++) Ware.get(i).Draw(canvas);
			for(int i=0;i<Face.size();i++) Face.get(i).Draw(canvas);

			long time = System.currentTimeMillis();
			File subdir;
			String newfile = Environment.getExternalStorageDirectory()+File.separator+util.SAVED_FOLDER;

			subdir = new File(newfile);
			subdir.mkdir();
			// The name is the scene plus the low 32 bits of the millisecond clock in hex, for
			// example sc01_1a2b3c4d.png.
			newfile += File.separator+sc_name+"_"+Integer.toHexString((int) time)+".png";

			FileOutputStream fos = new FileOutputStream(newfile);
			try
			{
				mBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();
			}
			finally
			{
				fos.close();
			}
			mBmp.recycle();
			Toast.makeText(mContext, newfile, Toast.LENGTH_SHORT).show();

		}
		catch (Exception e) 
		{
			e.printStackTrace();		
			Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Must be set before any loader runs, because SetLoading only clears show_loading through this
	 * bar.
	 */
	public void SetLoadingBar(ProgressBar progressBar)
	{
		pbLoading=progressBar;
	}
	
	/**
	 * Posts to the bar's thread, so loader threads can call it; hiding the bar also redraws the
	 * view.
	 */
	void SetLoading(final boolean loading)
	{
	  if(pbLoading==null) return;
	  pbLoading.post(new Runnable() {  
	    @Override  
	    public void run() { 
	      // show_loading is changed only on the UI thread (here through post, and before a loader
	      // starts), the same thread that reads it in onTouchEvent.
	      show_loading=loading;
	      
	      if(loading)
	      {
	        pbLoading.setIndeterminate(true);
	        pbLoading.setVisibility(View.VISIBLE);
	      }
	      else 
	      {
	        pbLoading.setIndeterminate(false);
	        pbLoading.setVisibility(View.INVISIBLE);
	        
	        invalidate();
	      }
	    }  
	  });  
	}
}
