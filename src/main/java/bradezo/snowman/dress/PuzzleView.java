/*
 * Shows a snowman dressing board where the child adds clothing and face stickers, then drags,
 * resizes, rotates, mirrors, reorders or deletes them. addPart loads a picture for the chosen part
 * and appends a DecorSprite to items. onTouchEvent routes each gesture through selectAt and
 * hitTestControls, which pick the current sticker and run the shelf commands. onDraw repaints
 * every sticker into the shared offscreen buffer in list order, so later items appear on top, and
 * then copies that buffer to the screen. onSizeChanged must allocate the buffer before the first
 * draw, and resetLayout sets the view size and shelf row.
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

public class PuzzleView extends View 
{		
    /**
     * Filled with the view's context in the constructor, and read per thread, so only the thread
     * that built the view sees the value.
     */
    public static final ThreadLocal contextHolder = new ThreadLocal();
    
    /**
     * Height and width of the play area, set by resetLayout and used to centre newly added
     * stickers.
     */
    public int viewHeight;	
    int viewWidth;				
    /**
     * Top-left of the grabbed sticker when the touch began, plus the finger's offset inside it, so
     * a drag keeps the same grip point.
     */
    int selectedTop;	
    int selectedLeft;
    int offsetX;													
    int offsetY;
    /**
     * Second-finger position and finger spacing, recorded when another pointer touches down.
     */
    int zoomX;													
    int zoomY;								
    float zoomDistance;								
    /**
     * Copies of the selection frame's right and bottom edges, taken when a sticker is grabbed.
     */
    float savedRight;
    float savedBottom;
    /**
     * Time of the latest ACTION_DOWN.
     */
    long touchTime;
    TouchMode mode;
    public enum TouchMode { drag, zoom, resize, none }
    /**
     * Reused by drawSelection for the frame, by hitTestControls for the resize handle, and by the
     * resize gesture, so it always holds the most recently drawn or resized sticker's bounds.
     */
    RectF selectionRect;							
    /**
     * Top of the command icon row, one icon height above the bottom of the play area.
     */
    float shelfY;					
    /**
     * Static, so one offscreen bitmap is shared by every instance; bufferCanvas draws into it.
     */
    static Bitmap buffer; 				
    private Canvas bufferCanvas; 				
    Paint paint;
    /**
     * Stickers in paint order: index 0 is drawn first and ends up at the back.
     */
    ArrayList items;
    /**
     * current is the sticker that owns the frame and shelf commands; active is the one the ongoing
     * gesture moves or resizes, and it is cleared when the finger lifts.
     */
    DecorSprite current;
    DecorSprite active;
    boolean initialized;
        
    public PuzzleView(Context context,AttributeSet attrs) 
    {          
        super(context,attrs);
        paint = new Paint();
        selectionRect = new RectF();            
        items = new ArrayList();
        active = null;
        mode = TouchMode.none;	
        initialized = false;
        setContext(context);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }
    
    /**
     * Main.buttonHolder must hold a Button; if it is empty, requireNonNull throws, and onDraw's
     * catch then just asks for another redraw.
     */
    private void layoutFromButton()
    {
        Button button = (Button)Main.buttonHolder.get();
        Objects.requireNonNull(button);
        computeButtonBounds(button);
    }
        
    /**
     * Draws a three-pixel red box around the sticker, the resize icon over its top-right corner
     * (shifted up and left by a quarter icon), and the five command icons side by side on the
     * shelf row starting at x 0.
     */
    private void drawSelection(Canvas canvas,DecorSprite item)
    {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);	
        paint.setAntiAlias(true);
        
        selectionRect.left = item.getX();
        selectionRect.top = item.getY();
        selectionRect.right = selectionRect.left + item.getWidth();
        selectionRect.bottom = selectionRect.top + item.getHeight();
            
        canvas.drawLine(selectionRect.left,selectionRect.top,selectionRect.right, selectionRect.top,paint);
        canvas.drawLine(selectionRect.left,selectionRect.bottom,selectionRect.right, selectionRect.bottom,paint);
        canvas.drawLine(selectionRect.left,selectionRect.top,selectionRect.left, selectionRect.bottom,paint);
        canvas.drawLine(selectionRect.right,selectionRect.top,selectionRect.right, selectionRect.bottom,paint);
        
        canvas.drawBitmap(Main.resizeIcon,selectionRect.right - Main.iconSize/4.0f,selectionRect.top - Main.iconSize/4.0f,null);
        canvas.drawBitmap(Main.rotateLeftIcon,0,shelfY,null);
        canvas.drawBitmap(Main.rotateRightIcon,Main.iconSize,shelfY,null);
        canvas.drawBitmap(Main.frontIcon,Main.iconSize*2,shelfY,null);
        canvas.drawBitmap(Main.flipIcon,Main.iconSize*3,shelfY,null);
        canvas.drawBitmap(Main.trashIcon,Main.iconSize*4,shelfY,null);
    }
    
    /**
     * Checks the resize handle first, then the shelf icons. Each shelf test starts at x 0, but an
     * earlier match returns, so the tests act as the bands [0,s), [s,2s) … [4s,5s) for icon size
     * s. Those bands are rotate left, rotate right, bring to front, mirror and delete, matching
     * drawSelection's layout. Returns 4 for resize, 5 for rotate, 3 for front or delete, 6 for
     * mirror, and -1 for no match.
     */
    private int hitTestControls(int x,int y)
    {
        // The handle zone is an icon-sized square centred on the frame's top-right corner; with
        // s=64 and the corner at (300,100) it covers x 268–332 and y 68–131.
        if (x >= selectionRect.right - Main.iconSize/2.0f && x <= selectionRect.right + Main.iconSize/2.0f && 
            y >= selectionRect.top - Main.iconSize/2.0f && y < selectionRect.top + Main.iconSize/2.0f)
        {
            mode = TouchMode.resize;
            invalidate(); 	
            return 4;	
        }
    
        if (x >= 0 && x < Main.iconSize && y >= shelfY && y < shelfY + Main.iconSize)
        {
            rotateSelected(false);
            invalidate();
            return 5;
        }
        
        if (x >= 0 && x < Main.iconSize*2 && y >= shelfY && y < shelfY + Main.iconSize)
        {
            rotateSelected(true);
            invalidate();
            return 5;
        }
        
        if (x >= 0 && x < Main.iconSize*3 && y >= shelfY && y < shelfY + Main.iconSize)
        {
            // Removing the sticker and adding it back puts it last in the list, so it is painted
            // last and sits on top.
            items.remove(current);
            items.add(current);
            invalidate();
            return 3;			
        }
        
        if (x >= 0 && x < Main.iconSize*4 && y >= shelfY && y < shelfY + Main.iconSize)
        {
            mirrorSelected();
            invalidate();
            return 6;			
        }
          
        if (x >= 0 && x < Main.iconSize*5 && y >= shelfY && y < shelfY + Main.iconSize)
        {
            // Delete drops the sticker from the list, recycles it and clears current, so nothing
            // is selected afterwards.
            items.remove(current);
            current.recycle();
            current = null;
            invalidate();
            return 3;
        }
            
        return -1;				
    }
    
    /**
     * Distance between the first two pointers, such as 5 for (0,0) and (3,4); the event must carry
     * at least two pointers.
     */
    private float pointerSpacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float)Math.sqrt(x * x + y * y);
    }
    
    /**
     * Finger position at the previous step; the resize gesture moves the frame by the change since
     * then.
     */
    private float lastX,lastY;
    
    private void setLastTouch(float x,float y)
    {
        lastX = x;
        lastY = y;
    }
    
    /**
     * Does nothing until Main.buttonHolder has a button. Otherwise it empties the board and sizes
     * the play area as the screen height minus Main.yOffset and Main.scrollHeight, with the icon
     * row at its bottom. An OutOfMemoryError only triggers a garbage collection.
     */
    public void resetLayout()
    {
        try
        {        
            if (Main.buttonHolder.get() == null)
                return;
            
            items.clear();
            current = null;
            System.gc();
            viewHeight = Main.displayMetrics.heightPixels - Main.yOffset - Main.scrollHeight;
            viewWidth = Main.displayMetrics.widthPixels;
            shelfY = viewHeight - Main.iconSize;
        }
        catch (OutOfMemoryError er)
        {
            System.gc(); 
        }          
    }
    
    /**
     * Recycles the shared buffer and drops the canvas and selection rect; drawing needs both again
     * afterwards.
     */
    public void release()
    {
        bufferCanvas = null;
        selectionRect = null;
        if (buffer != null)
        {
            buffer.recycle();
            buffer = null;
        }
    }
    
    /**
     * Loads the picture at index from the list for Start.currentPart. An index past the end of
     * that list, or a part with no case here, leaves bitmap null and adds nothing.
     */
    public void addPart(int index)
    {
        try
        {
            Bitmap bitmap = null;
            Point position;
        
            switch (Start.currentPart)
            {
                case nos:
                    if (index < Start.noses.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.noses.get(index)));
                    
                    break;
                
                case eyes:
                    if (index < Start.eyes.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.eyes.get(index)));
                    
                    break;
                
                case lips:
                    if (index < Start.lips.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.lips.get(index)));
                    
                    break;
                
                case body:
                    if (index < Start.bodies.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.bodies.get(index)));
                    
                    break;
                
                case pugovica:
                    if (index < Start.buttons.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.buttons.get(index)));
                    
                    break;
                
                case hand:
                    if (index < Start.hands.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.hands.get(index)));
                    
                    break;
                
                case hat:
                    if (index < Start.hats.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.hats.get(index)));
                    
                    break;
                                
                case sharf:
                    if (index < Start.scarves.size())
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),(Integer)Start.scarves.get(index)));
                    
                    break;
            }
        	    
            if (bitmap != null)
            {
                // Width over height; dividing the capped width by this keeps the proportions.
                float aspect = ((float)bitmap.getWidth()/bitmap.getHeight());
            
                if (Start.currentPart == Start.ClothingPart.body)
                {
                    // A body is capped at half the screen width, so on a 720-pixel screen an
                    // 800×400 picture (aspect 2) becomes 360×180.
                    int half = Main.displayMetrics.widthPixels/2;
                
                    if (bitmap.getWidth() > half)
                    {
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,half,(int)(half/aspect),true);
                        bitmap.recycle();
                        bitmap = scaled;
                    }
                
                    position = new Point();
                    // Centres the body by the capped width and the matching height, not by the
                    // bitmap's actual size.
                    position.x = viewWidth/2 - half/2;
                    position.y = (int)(viewHeight/2 - (half/aspect)/2);
                }
                else
                {
                    // Every other part is capped at an eighth of the screen width and centred as a
                    // square of that side.
                    int eighth = Main.displayMetrics.widthPixels/8;
                
                    if (bitmap.getWidth() > eighth)
                    {
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,eighth,(int)(eighth/aspect),true);
                        bitmap.recycle();
                        bitmap = scaled;
                    }
                
                    position = new Point();
                    position.x = viewWidth/2 - eighth/2;
                    position.y = viewHeight/2 - eighth/2;              
                }
                
                // Only one sticker carries the selection frame, so the previous one is deselected
                // before the new sticker becomes current.
                if (current != null)
                    current.setSelected(false);
          
                current = new DecorSprite(bitmap,position,Start.currentPart);
                items.add(current);
            	
                invalidate();        
            }
        }
        catch (OutOfMemoryError er)
        {
            System.gc();
        }
    }
    
    @SuppressWarnings("unchecked")
    public void drawItems(Canvas canvas,boolean drawFrame)
    {
        // Fills the buffer with the background colour first, so each frame is rebuilt from scratch
        // and moved stickers leave no trail.
        bufferCanvas.drawColor(Main.paintColor); 
  
        DecorSprite sticker;
        
        for (int i=0;i<items.size();i++)
        {
            sticker = (DecorSprite)items.get(i);
            // A sticker whose top edge has been dragged below the play area (the same height
            // resetLayout uses) is taken off the board rather than drawn.
            if (sticker.getY() > Main.displayMetrics.heightPixels - Main.yOffset - Main.scrollHeight)
            {
                items.remove(i);
                i--;
                continue;
            }
            
            bufferCanvas.drawBitmap(sticker.getBitmap(),sticker.getX(),sticker.getY(),null);
            // The frame is drawn right after its own sticker, so stickers later in the list can
            // cover it.
            if (sticker.isSelected() && drawFrame)
                drawSelection(bufferCanvas,sticker);
        }
                
        // The buffer is always composed in full before it is copied to the screen in one call.
        canvas.drawBitmap(buffer,0,0,null);	     		
    }

    @SuppressWarnings("unchecked")
    void selectAt(int x,int y)
    {
        int hitResult;
        DecorSprite temp;
        
        if (current != null && current.isSelected())
        {
            temp = current;
            if (x > temp.getX() && x < temp.getX() + temp.getWidth() && y > temp.getY() && y < temp.getY() + temp.getHeight())
            {
                active = temp; 
                selectedLeft = temp.getX();
                selectedTop = temp.getY();
                offsetX = x - selectedLeft;
                offsetY = y - selectedTop; 
                // Keeps the frame edges from the last draw of this sticker.
                savedBottom = selectionRect.bottom;
                savedRight = selectionRect.right;
                current.setSelected(true);
                return;
            }
            
            hitResult = hitTestControls(x,y);
            if (hitResult == 4)
            {
                active = temp;
                return;
            }
            
            if (hitResult == 6 || hitResult == 5)
                return;
        }        
        
        // Searches from the end of the list, so the topmost painted sticker wins where stickers
        // overlap.
        for (int i=items.size()-1;i>=0;i--)
        {
            temp = (DecorSprite)items.get(i);		
            if (temp == null)
                continue;

            if (x > temp.getX() && x < temp.getX() + temp.getWidth() && y > temp.getY() && y < temp.getY() + temp.getHeight())
            {
                active = temp; 
                selectedLeft = temp.getX();
                selectedTop = temp.getY();
                offsetX = x - selectedLeft;
                offsetY = y - selectedTop; 
                if (current != null)
                    current.setSelected(false);
                
                // Picking a sticker also switches the current clothing part to that sticker's
                // kind.
                Start.currentPart = temp.getPart();
                temp.setSelected(true);
                current = temp;
                savedBottom = selectionRect.bottom;
                savedRight = selectionRect.right;				
                return;	
            }
            
            // A miss on the selected sticker still goes through the controls; only a touch that
            // hits none of them clears its selection.
            if (temp.isSelected())
            {
                hitResult = hitTestControls(x,y);
                if (hitResult == 4)
                    active = temp;
                
                if (hitResult == -1)
                    temp.setSelected(false);
            }
        }
    }
    
    /**
     * Mirrors only the first selected sticker in list order.
     */
    public void mirrorSelected()
    {
        DecorSprite temp;
            
        for (int i=0;i<items.size();i++)
        {
            temp = (DecorSprite)items.get(i); 
            if (temp.isSelected())
            {
                temp.mirror();
                break;
            }
        }
    }
    
    /**
     * Turns the first selected sticker by 10 (right) or -10 (left) through DecorSprite.rotate.
     */
    public void rotateSelected(boolean rotateRight)
    {
        DecorSprite temp;
            
        for (int i=0;i<items.size();i++)
        {
            temp = (DecorSprite)items.get(i); 
            if (temp.isSelected())
            {
                if (rotateRight)
                    temp.rotate(10);
                else
                    temp.rotate(-10);
                
                break;
            }
        }
    }
    
    /**
     * Builds the button's bounds inset by 2 pixels on each side.
     */
    void computeButtonBounds(Button button)
    {
        RectF rectangle = new RectF();
        rectangle.top = button.getTop() + 2;
        rectangle.left = button.getLeft() + 2;
        rectangle.bottom = (button.getTop() + button.getHeight()) - 2;
        rectangle.right = (button.getLeft() + button.getWidth()) - 2;
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {     
        try
        {
            layoutFromButton();
            drawItems(canvas,true);
        }
        catch (Exception er)
        {
            System.gc();
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged (int w,int h,int oldw,int oldh)
    {
        super.onSizeChanged(w,h,oldw,oldh); 
        // The buffer is made once, at the first size change, and later changes keep it.
        if (initialized)
            return;
        
        try
        {
            System.gc();
            buffer = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
                    
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // CLEAR mode wipes every pixel of the new bitmap to fully transparent.
            bufferCanvas.drawRect(0,0,w,h,paint); 
            initialized = true;
        }
        catch (OutOfMemoryError er)
        {
            // If the buffer cannot be allocated, only Main.exitState is set and the view stays
            // uninitialised.
            Main.exitState = 2;        
        }
    }

    @SuppressWarnings("static-access")
    @Override
    public boolean onTouchEvent(MotionEvent event)  
    {	
        int x,y;
        float deltaX,deltaY;
            
        int action = event.getAction();
        x =(int) event.getX();
        y =(int) event.getY(); 
        
        // Masking out the pointer-index bits lets secondary finger events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:   
                touchTime = System.currentTimeMillis();
                selectAt(x,y);
                // Starts the resize deltas from the touch-down point.
                setLastTouch(x,y);
                break;	
                
            case MotionEvent.ACTION_MOVE:
                if (active != null)
                {
                    // With no other mode, moving the finger drags the grabbed sticker and keeps
                    // the grip offset from selectAt.
                    if (mode == TouchMode.drag || mode == TouchMode.none)
                    {
                        mode = TouchMode.drag;
                        active.setX(x - offsetX);
                        active.setY(y - offsetY);
                    }	
                    else if (mode == TouchMode.resize)
                    {
                        selectionRect.left = active.getX();
                        selectionRect.top = active.getY();
                        selectionRect.right = selectionRect.left + active.getWidth();
                        selectionRect.bottom = selectionRect.top + active.getHeight();

                        deltaX = x - lastX;
                        deltaY = y - lastY;
                            
                        selectionRect.top += deltaY;
                        selectionRect.right += deltaX;
                        lastY = y;
                        lastX = x;
                        
                        active.setY((int)(selectionRect.top));
                        active.setSize((int)(selectionRect.bottom - selectionRect.top),(int)(selectionRect.right - selectionRect.left));
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (active != null)
                {
                    mode = TouchMode.none;
                    active = null;
                }
                break;
                
            case MotionEvent.ACTION_POINTER_UP:
                try
                {
                    if (active != null)
                    {
                        mode = TouchMode.drag;
                        // When a second finger lifts, the grabbed sticker's width and height are
                        // reset to its bitmap's size and the gesture goes back to dragging; a
                        // NullPointerException on the way is only printed.
                        active.setWidth(active.getBitmap().getWidth());
                        active.setHeight(active.getBitmap().getHeight());
                        active = null;
                    }
                }
                catch (NullPointerException er)
                {
                    er.printStackTrace();
                }
                break;
                    
            case MotionEvent.ACTION_POINTER_DOWN:
                if (active != null)
                {
                    // A second finger on a grabbed sticker switches to zoom and records the
                    // spacing and second-finger position.
                    mode = TouchMode.zoom;
                    zoomDistance = pointerSpacing(event);
                    zoomX = (int)event.getX(1);
                    zoomY = (int)event.getY(1); 
                }
                break;
        }
           
        // Every event triggers a redraw. Returning true claims the whole gesture, so the move and
        // up events keep coming here.
        invalidate(); 	
        return true;
    }
    
    public void setContext(Context context)
    {
        contextHolder.set(context);
    }
}
