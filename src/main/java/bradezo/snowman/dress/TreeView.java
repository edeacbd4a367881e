/*
 * Canvas view that holds a list of DecorSprite stickers and lets the user select, drag, resize,
 * rotate, flip, raise and delete them by touch. onSizeChanged creates one offscreen bitmap, and
 * onDraw fills it with MainTree.brushColor, paints the sprites in list order, and copies it to the
 * screen. resetItems clears the sprites and derives usableHeight and bottomRowY from MainTree
 * metrics; until it runs, bottomRowY is 0. A touch-down either picks the topmost sprite under the
 * finger or runs a toolbar action on the selected one. Move events then drag or resize according
 * to mode, and up or pointer-up ends the gesture.
 */
package bradezo.snowman.dress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Objects;

public class TreeView extends View {    

	/**
	 * A second pointer switches the mode to zoom, which ACTION_MOVE does not handle, so the sprite
	 * stays put until that pointer lifts.
	 */
	public enum TouchMode{
		drag, 
		zoom, 
		resize,
		none;
	}
	
    /**
     * Rebuilt from the selected sprite on each frame drawn by drawSelectionFrame; hitTestToolbar
     * reads the last frame to place the resize handle.
     */
    RectF selectionRect = new RectF();
    /**
     * Finger position relative to the sprite's top-left at touch-down, so a drag keeps the sprite
     * in the same place under the finger.
     */
    int grabOffsetX, grabOffsetY;
    int itemStartX, itemStartY;
    private float lastTouchX, lastTouchY;
    int viewWidth;
    public int usableHeight;
    /**
     * Top of the icon row, equal to usableHeight - iconSize; set by resetItems.
     */
    float bottomRowY;
    float savedBottom, savedRight;
    
    /**
     * The sprite that move events act on; null between gestures.
     */
    DecorSprite draggedItem;

	/**
	 * Static, so every TreeView shares it and releaseBitmap frees it for all of them.
	 */
	static Bitmap offscreenBitmap;
    
	private Canvas drawCanvas;
	
    /**
     * Draw order: the last element is painted on top, and selectItemAt scans from the end so the
     * topmost sprite wins.
     */
    ArrayList items = new ArrayList();
	
	DecorSprite selectedItem = null;
	
	Paint paint = new Paint();
	    
	TouchMode mode = TouchMode.none;
	
	long touchDownTime;
	
	float pinchDistance;
	
	/**
	 * Makes onSizeChanged create the bitmap only once; later size changes keep the first bitmap.
	 */
	boolean initialized = false;
	
	int secondX, secondY;
	
	public TreeView( Context context, AttributeSet attrs ){
		
        super( context, attrs );
        
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

	/**
	 * If shareButtonHolder.get() returns null, requireNonNull throws, and onDraw's catch turns
	 * that into a GC followed by another invalidate.
	 */
	private void measureTopButton(){	    
		Button topButton = (Button) MainTree.shareButtonHolder.get();
		Objects.requireNonNull(topButton);
		measureButton(topButton);
	}
	    
    /**
     * Recomputes selectionRect from the sprite bounds. It places the resize icon a quarter icon up
     * and left of the top-right corner. The five action icons go at x = 0, 1, 2, 3 and 4 times
     * iconSize on bottomRowY.
     */
    private void drawSelectionFrame(Canvas canv, DecorSprite item){
    	
    	paint.setColor(Color.RED);  
    	paint.setStrokeWidth(3);
    	paint.setAntiAlias(true); 
    	
    	selectionRect.left = item.getX();
    	selectionRect.top =item.getY();
    	selectionRect.right = selectionRect.left + item.getWidth();
    	selectionRect.bottom = selectionRect.top + item.getHeight();
    	
    	//left, top
    	canv.drawLine(selectionRect.left, selectionRect.top, selectionRect.right, selectionRect.top, paint);
    	//left, bottom
    	canv.drawLine(selectionRect.left, selectionRect.bottom, selectionRect.right, selectionRect.bottom, paint);
    	//top, left
    	canv.drawLine(selectionRect.left, selectionRect.top, selectionRect.left, selectionRect.bottom, paint);
    	//top, right
    	canv.drawLine(selectionRect.right, selectionRect.top, selectionRect.right, selectionRect.bottom, paint);
    	
    	//resize
    	canv.drawBitmap(MainTree.resizeIcon, selectionRect.right - MainTree.iconSize / 4.0f, selectionRect.top - MainTree.iconSize / 4.0f, null);
    	//rotate left
    	canv.drawBitmap(MainTree.rotateLeftIcon, 0, bottomRowY, null);
    	//rotate right
    	canv.drawBitmap(MainTree.rotateRightIcon, MainTree.iconSize, bottomRowY, null);
    	//front
    	canv.drawBitmap(MainTree.bringToFrontIcon, MainTree.iconSize * 2, bottomRowY, null);
    	//flip
    	canv.drawBitmap(MainTree.flipIcon, MainTree.iconSize * 3, bottomRowY, null);
    	//delete
    	canv.drawBitmap(MainTree.trashIcon, MainTree.iconSize * 4, bottomRowY, null);
    	
    	
    }
    
	/**
	 * Runs the action at once and returns a code: 4 resize, 5 rotate, 6 flip, 3 raise or delete,
	 * -1 no hit. The bottom-row x ranges all start at 0 and are tested in order, so the first
	 * range that fits decides. With iconSize 100, x = 150 fails x < 100 but passes x < 200, which
	 * means rotate clockwise.
	 */
	private int hitTestToolbar(int x, int y){
		
		int actionId = -1;

		// The resize handle spans half an icon on each side of the frame's top-right corner.
		if (x >= selectionRect.right - MainTree.iconSize / 2.0f && x <= selectionRect.right + MainTree.iconSize / 2.0f){ 
			 if (y >= selectionRect.top - MainTree.iconSize / 2.0f && y < selectionRect.top + MainTree.iconSize / 2.0f){ 
				 mode = TouchMode.resize;
				 actionId = 4;
				 invalidate();
				 return actionId;
			 }
		
		}
		if (x >= 0 && x < MainTree.iconSize){
			if (y >= bottomRowY && y < bottomRowY + MainTree.iconSize){ 
		    	rotateSelected(false);
				actionId = 5;
				invalidate();
				return actionId;
			}
		    	
			}
		if (x >= 0 && x < MainTree.iconSize * 2){
			if (y >= bottomRowY && y < bottomRowY + MainTree.iconSize){
		    	rotateSelected(true);
				actionId = 5;
				invalidate();
				return actionId;
			}
		}
		if (x >= 0 && x < MainTree.iconSize * 3){
			if (y >= bottomRowY && y < bottomRowY + MainTree.iconSize){
		    	// Removing and re-adding moves the sprite to the end of the list, so it is drawn
		    	// last, on top.
		    	items.remove(selectedItem);
		    	items.add(selectedItem);
		    	actionId = 3;
				invalidate();
				return actionId;
			}
		}
		if (x >= 0 && x < MainTree.iconSize * 4){
			if (y >= bottomRowY && y < bottomRowY + MainTree.iconSize){
		    	selectedItem.mirror();
				actionId = 6;
				invalidate();
				return actionId;
			}
		}		    	
		if (x >= 0 && x < MainTree.iconSize * 5){
			if (y >= bottomRowY && y < bottomRowY + MainTree.iconSize){
			   	// The deleted sprite's bitmap is recycled and the selection is cleared, so no
			   	// later frame draws it.
			   	items.remove(selectedItem);
			   	selectedItem.recycle();
			   	selectedItem = null;
			   	actionId = 3;
				invalidate();
				return actionId;
			}    			
		}
		
		return actionId;
	}
	
	/**
	 * Euclidean distance between the first two pointers; the event must carry at least two.
	 */
	private float pointerDistance(MotionEvent event){
		
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		
		return (float) Math.sqrt(x * x + y * y);
	}
	
	
	private void saveTouch(float x, float y){
		
	    lastTouchX = x;
	    lastTouchY = y;
	}
	
	  /**
	   * A touch inside the current selection grabs it again. Otherwise the toolbar is tested:
	   * resize (4) makes the selection the drag target, and rotate or flip (5 or 6) end the call.
	   * Raise, delete and misses fall through to a top-down scan in which the first sprite hit
	   * becomes selected and dragged. Bounds are strict, so a touch exactly on an edge does not
	   * hit.
	   */
	  void selectItemAt(int x, int y){
		  
		if (selectedItem != null && selectedItem.isSelected()) {
			 if (x > selectedItem.getX() && x < selectedItem.getX() + selectedItem.getWidth()){
				if (y > selectedItem.getY() && y < selectedItem.getY() + selectedItem.getHeight()){
                    draggedItem = selectedItem;
					itemStartX = selectedItem.getX();
           	        itemStartY = selectedItem.getY();
				    grabOffsetX = x - itemStartX;
				    grabOffsetY = y - itemStartY;
             	    savedBottom = selectionRect.bottom;
             	    savedRight = selectionRect.right;
             	    selectedItem.setSelected(true);
                    return; 
				}     		 
			}
			 int actionId = hitTestToolbar(x, y);
			 if (actionId == 4){
				draggedItem = selectedItem;
				return;
			 }  
			 if (actionId == 6 || actionId == 5){
				return;
			 } 
		}

		for (int i = items.size() - 1; i >= 0; i--) {
			DecorSprite item = (DecorSprite)items.get(i);
			
			if (item != null) {  
				if (x > item.getX() && x < item.getX() + item.getWidth()
						&& y > item.getY() && y < item.getY() + item.getHeight()){
						draggedItem = item;
				  		itemStartX = item.getX();
             	 		itemStartY = item.getY();
						grabOffsetX = x - itemStartX;
          		    	grabOffsetY = y - itemStartY;
						if (selectedItem != null)
             		 		selectedItem.setSelected(false);
						// The next addSticker tags its new sprite with this part.
						Start.currentPart = item.getPart();
						item.setSelected(true);
          		    	selectedItem = item;
             	    	savedBottom = selectionRect.bottom;
             	    	savedRight = selectionRect.right;
                        return; 
				}
				// A selected sprite that was not hit is deselected when the toolbar test misses
				// (-1).
				if (item.isSelected()){
					int actionId = hitTestToolbar(x, y);
        	   		if (actionId == 4){
        	   			draggedItem = item;
        	   		}  
        	   		if (actionId == -1){
						item.setSelected(false);	
					} 
				}
			}     	  			
		}
	}
	
	/**
	 * Decodes Start.previews.get(num) and shrinks it to half the screen width if it is wider,
	 * keeping the aspect ratio. On a 1080-wide screen, an 800x400 sticker has ratio 2.0 and
	 * becomes 540x270. On OutOfMemoryError the method returns before adding, so items is left
	 * unchanged.
	 */
	public void addSticker(int num){
		
		try{
			
			DecorSprite newItem;
			
			Bitmap sticker = BitmapFactory.decodeResource(getResources(), (int)Start.previews.get(num));
			sticker = Bitmap.createBitmap(sticker);
			
			//get sticker aspect ratio
			float ratio = (float)sticker.getWidth() / sticker.getHeight();

			int maxStickerWidth = MainTree.displayMetrics.widthPixels / 2;
			
			//if sticker width bigger screen width / 2
			if (sticker.getWidth() > maxStickerWidth){
				//set new width to screen width / 2
				int newWidth = maxStickerWidth;
				//set new height
				int newHeight = (int)(newWidth / ratio);
				Bitmap scaled = Bitmap.createScaledBitmap(sticker, newWidth, newHeight, true);
				sticker.recycle();
				sticker = scaled;
			}
			
			Point startPoint = new Point();
        	// Centres a square of maxStickerWidth. With viewWidth 1080 and usableHeight 1500, the
        	// start point is x = 540 - 270 = 270 and y = 750 - 270 = 480.
        	startPoint.x = viewWidth / 2 - maxStickerWidth / 2;        	   
        	startPoint.y = usableHeight / 2 - maxStickerWidth / 2;
			if (selectedItem != null){
				selectedItem.setSelected(false);
			}
			
			newItem = new DecorSprite(sticker, startPoint, Start.currentPart);
			selectedItem = newItem;
			items.add(newItem);
			
			invalidate();
			
		}
		catch(OutOfMemoryError e){
			System.gc();
			return;
		}
		
	}
	
	void measureButton(Button button){
		
		RectF buttonRect = new RectF();
		buttonRect.top = button.getTop() + 2;
		buttonRect.left = button.getLeft() + 2;
		buttonRect.bottom = button.getTop() + button.getHeight() - 2;
		buttonRect.right = button.getLeft() + button.getWidth() - 2;
		
		
	}	
	
	/**
	 * usableHeight = screen height - toolbarOffset - scrollViewHeight; for example 1920 - 100 -
	 * 300 = 1520, and bottomRowY is that minus iconSize.
	 */
	public void resetItems(){
		
		try{
			items.clear();
			selectedItem = null;
			System.gc();
			usableHeight = MainTree.displayMetrics.heightPixels - MainTree.toolbarOffset - MainTree.scrollViewHeight;
			viewWidth = MainTree.displayMetrics.widthPixels;	
			bottomRowY = usableHeight - MainTree.iconSize;
		
		}
		catch(OutOfMemoryError e){
			System.gc();
		}
		
	}
	
	/**
	 * Acts only on the first selected sprite in list order: +10 when clockwise is true and -10
	 * otherwise.
	 */
	public void rotateSelected(boolean clockwise){
		
		for(int i = 0; i < items.size(); ++i){
			DecorSprite item = (DecorSprite) items.get(i);
			if (item.isSelected()){
				if (clockwise){
					item.rotate(10);			
				}
				else{
					item.rotate(-10);
				}					
				break;
			}				
		}
		
	}
	
	public void deleteSelected(){
		
		for(int i = 0; i < items.size(); ++i){
			DecorSprite item = (DecorSprite) items.get(i);
			if (item.isSelected()){
				item.recycle();
				break;
			}				
		}
		
	}
	
	/**
	 * Draws into the offscreen canvas and then copies it to canv. A sprite whose top is below the
	 * usable height is removed during the loop, and i-- keeps the next sprite from being skipped.
	 * With a usable height of 1520, a sprite dragged to y = 1530 disappears.
	 */
	void drawItems(Canvas canv, boolean forceDraw){
		
		drawCanvas.drawColor(MainTree.brushColor);

		for(int i = 0; i < items.size(); ++i){
			
			DecorSprite item = (DecorSprite) items.get(i);		
			if (item.getY() > MainTree.displayMetrics.heightPixels - MainTree.toolbarOffset - MainTree.scrollViewHeight){
				items.remove(i);
				i--;
				continue;
			}

			drawCanvas.drawBitmap(item.getBitmap(), item.getX(), item.getY(), null);	 
			
			if (item.isSelected() && forceDraw){		
				drawSelectionFrame(drawCanvas, item);
			}	
		}
		canv.drawBitmap(offscreenBitmap, 0, 0, null);	
	}
	
	 public void releaseBitmap(){
		 
		 drawCanvas = null;
		 selectionRect = null;
		 
		 if (offscreenBitmap != null){
			 offscreenBitmap.recycle();
			 offscreenBitmap = null;
		 }
		 
	 }
	 
	 @Override
	 protected void onSizeChanged (int w, int h, int oldw, int oldh){
		 super.onSizeChanged(w, h, oldw, oldh);
		 if(!initialized){
			try{
				System.gc();
	    	 	offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); 
	    	 	drawCanvas = new Canvas(offscreenBitmap);
	    	 	Paint p = new Paint();
	         	p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	         	drawCanvas.drawRect(0, 0, w, h, p);
	         	initialized = true;
			}
			catch(OutOfMemoryError e){
				MainTree.exitState = 2;
			} 
		 }
	 }
	 
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	try{ 
    		measureTopButton();
	    	drawItems(canvas, true);
        }
        catch(Exception e){
        	System.gc();
        	invalidate();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		
		int x = (int)event.getX();
		int y = (int)event.getY();

		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				touchDownTime = System.currentTimeMillis();				
				selectItemAt(x, y);
				saveTouch(x,y);
			break;
			case MotionEvent.ACTION_MOVE:
				if (draggedItem != null){
					if (mode == TouchMode.none || mode == TouchMode.drag){
						mode = TouchMode.drag;
						draggedItem.setX(x - grabOffsetX);
						draggedItem.setY(y - grabOffsetY);	
						
				    }	
					else if (mode == TouchMode.resize){
						selectionRect.left = draggedItem.getX();
				        selectionRect.top =draggedItem.getY();
				        selectionRect.right = selectionRect.left + draggedItem.getWidth();
				        selectionRect.bottom = selectionRect.top + draggedItem.getHeight();
						selectionRect.top += y - lastTouchY;
        	    	    selectionRect.right += x - lastTouchX;
          	    	    lastTouchY = y;
          	    	    lastTouchX = x;
          	    	    
          	    	    draggedItem.setY((int)selectionRect.top);
          	    	    //resize image
          	    	    draggedItem.setSize((int)(selectionRect.bottom - selectionRect.top), (int)(selectionRect.right - selectionRect.left));
					}	
				}
			break;
			case MotionEvent.ACTION_UP:
				if (draggedItem != null){
					mode = TouchMode.none;
					draggedItem = null;
				}				
				break;							
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    	// The pinch distance and second pointer position are recorded on entering zoom.
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    		if (draggedItem != null){
	    			mode = TouchMode.zoom;
	    			pinchDistance = pointerDistance(event);
	    			secondX = (int)event.getX(1);
	    			secondY = (int)event.getY(1); 
	    		}
	    		break;
	    		
	    	// Width and height are reset to the bitmap's own size, and the drag ends.
	    	case MotionEvent.ACTION_POINTER_UP:
	    		try{
	    			if (draggedItem != null){
	    				mode = TouchMode.drag;
	    				draggedItem.setWidth(draggedItem.getBitmap().getWidth());
	    				draggedItem.setHeight(draggedItem.getBitmap().getHeight());
	    				draggedItem = null;
	    			}
	    		}
	    		catch(NullPointerException e){
	    			e.printStackTrace();
	    		}
	    		break;
	    }	
		
		// Redraws after every event; returning true keeps this view receiving the rest of the
		// gesture.
		invalidate();
		return true;
	}
	
}
