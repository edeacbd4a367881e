/*
 * Provides a view where the user places costume and face sprites on a picture, selects one, and
 * drags, resizes, rotates, mirrors, reorders or deletes it. clearItems sets the drawing area and
 * panel row that addItem and drawSelection rely on. addItem loads a bitmap for Start.currentPart
 * and appends a DecorSprite. onTouchEvent routes touches through selectAt and hitTestButtons,
 * which change the selected sprite, the active sprite and the touch mode. onDraw paints the
 * sprites into an off-screen bitmap made in onSizeChanged, then copies it to the screen. The
 * shared rect holds the last selection frame drawn and is read by hit testing and resizing.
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

public class SantaView extends View {
	/**
	 * Holds a context per thread; the constructor stores it for the thread that builds the view.
	 */
	public static final ThreadLocal<Context> contextHolder = new ThreadLocal<Context>();
	/**
	 * Frame of the selected sprite as last drawn by drawSelection; hitTestButtons tests the resize
	 * handle against it and the resize gesture rewrites it, so it stays all zero until the first
	 * draw with a selection.
	 */
	RectF rect = new RectF();
	/**
	 * Draw order: later entries are painted on top and are hit-tested first.
	 */
	ArrayList<DecorSprite> items = new ArrayList<DecorSprite>();
	DecorSprite selectedItem;
	private Canvas c;
	float zoomDistance;
	int zoomX, zoomY;
	int dragOffsetX, dragOffsetY;
	public int viewHeight;
	int viewWidth;
	float lastRight, lastBottom;
	/**
	 * Sprite being moved or resized by the current gesture; null between gestures.
	 */
	DecorSprite activeItem = null;
	int itemLeft, itemTop;
	/**
	 * Top edge of the bottom icon row, one icon height above viewHeight.
	 */
	float panelTop;
	Paint paint = new Paint();
	TouchMode touchMode = TouchMode.none;
	private float touchDownX, touchDownY;
	long touchStartTime;
	boolean inited = false;
	/**
	 * Static off-screen buffer shared by all instances; freed by releaseBitmap.
	 */
	static Bitmap altContent;

	public void setContext(Context context) {

		contextHolder.set(context);

	}

	public SantaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public enum TouchMode {
		drag, zoom, resize, none
	};

	/**
	 * Returns without change while no button is registered. Otherwise empties the scene and
	 * recomputes the drawing area: a 1920-pixel-high screen with offsetY 100 and baseSize 200
	 * gives viewHeight 1620, and with iconSize 120 the panel row starts at 1500.
	 */
	public void clearItems() {
		try {
			if (MainSanta.buttonHolder.get() == null)
				return;
			items.clear();
			selectedItem = null;
			System.gc();

			viewHeight = MainSanta.displayMetrics.heightPixels
					- MainSanta.offsetY - MainSanta.baseSize;
			viewWidth = MainSanta.displayMetrics.widthPixels;
			panelTop = viewHeight - MainSanta.iconSize;
		} catch (OutOfMemoryError o) {
			System.gc();

		}
	}

	public void releaseBitmap() {
		c = null;
		rect = null;
		if (altContent != null) {
			altContent.recycle();
			altContent = null;
		}

	}

	/**
	 * An index past the end of the current part's list loads nothing and leaves the scene
	 * unchanged; running out of memory is also absorbed.
	 */
	public void addItem(int idx) {

		Bitmap b = null;
		try {

			switch (Start.currentPart) {
			case santa:
				if (idx < Start.santas.size())
					b = Bitmap.createBitmap(BitmapFactory.decodeResource(
							getResources(), (Integer) Start.santas.get(idx)));
				break;
			case eyes:
				if (idx < Start.eyes.size())
					b = Bitmap.createBitmap(BitmapFactory.decodeResource(
							getResources(), (Integer) Start.eyes.get(idx)));
				break;
			case shapka:
				if (idx < Start.caps.size())
					b = Bitmap.createBitmap(BitmapFactory.decodeResource(
							getResources(), (Integer) Start.caps.get(idx)));
				break;
			case lips:
				if (idx < Start.lips.size())
					b = Bitmap.createBitmap(BitmapFactory.decodeResource(
							getResources(), (Integer) Start.lips.get(idx)));
				break;
			case nos_santa:
				if (idx < Start.santaNoses.size())
					b = Bitmap.createBitmap(BitmapFactory.decodeResource(
							getResources(), (Integer) Start.santaNoses.get(idx)));
				break;
			case boroda:
				if (idx < Start.beards.size())
					b = Bitmap.createBitmap(BitmapFactory.decodeResource(
							getResources(), (Integer) Start.beards.get(idx)));
				break;

			}
			if (b != null) {
				// Scaling keeps the aspect ratio: on a 1080-pixel-wide screen a Santa is capped at
				// 540 wide, so an 800x1000 bitmap (ratio 0.8) becomes 540x675 and is placed at
				// viewWidth/2 - 270, viewHeight/2 - 337.
				float ratio = ((float) b.getWidth() / b.getHeight());
				Point p;
				if (Start.currentPart == Start.ClothingPart.santa) {
					int maxWidth = MainSanta.displayMetrics.widthPixels / 2;
					if (b.getWidth() > maxWidth) {
						Bitmap scaled = Bitmap.createScaledBitmap(b, maxWidth, (int) (maxWidth / ratio), true);
						// The unscaled copy is recycled at once to free its memory.
						b.recycle();
						b = scaled;
					}
					p = new Point();
					p.x = viewWidth / 2 - maxWidth / 2;
					p.y = (int) (viewHeight / 2 - (maxWidth / ratio) / 2);

				} else {
					// Other parts are capped at an eighth of the screen width and centered as if
					// square.
					int maxWidth = MainSanta.displayMetrics.widthPixels / 8;
					if (b.getWidth() > maxWidth) {
						Bitmap scaled = Bitmap.createScaledBitmap(b, maxWidth, (int) (maxWidth / ratio), true);
						b.recycle();
						b = scaled;
					}
					p = new Point();
					p.x = viewWidth / 2 - maxWidth / 2;
					p.y = viewHeight / 2 - maxWidth / 2;
				}
				// Only the new sprite stays selected.
				if (selectedItem != null) {
					selectedItem.setSelected(false);
				}
				selectedItem = new DecorSprite(b, p, Start.currentPart);
				items.add(selectedItem);
				invalidate();
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	/**
	 * Requires the buffer canvas from onSizeChanged. Fills the buffer with the paint color, draws
	 * sprites in list order, and adds the selection frame and panel only when sel is true; the
	 * finished buffer is then copied to the given canvas.
	 */
	public void drawItems(Canvas canvas, boolean sel) {
		c.drawColor(MainSanta.paintColor);

		for (int i = 0; i < items.size(); i++) {
			DecorSprite item = items.get(i);
			// A sprite whose top lies below the same bottom limit clearItems uses is dropped from
			// the scene; stepping i back keeps the following sprite from being skipped.
			if(item.getY()>MainSanta.displayMetrics.heightPixels-MainSanta.offsetY-MainSanta.baseSize){
				items.remove(i);
				i--;
				continue;
			}
			c.drawBitmap(item.getBitmap(), item.getX(), item.getY(), null);
			if (item.isSelected() && sel) {
				drawSelection(c, item);
			}
		}

		canvas.drawBitmap(altContent, 0, 0, null);

	}

	/**
	 * Gives priority to the sprite already selected: a tap inside it, on its resize handle or on a
	 * rotate or mirror button keeps it selected. Otherwise sprites are tested from the top of the
	 * draw order down, and the first hit becomes selected and active and sets Start.currentPart to
	 * its part. Bounds are strict, so a tap exactly on an edge misses.
	 */
	void selectAt(int x, int y) {
		if ((selectedItem != null) && selectedItem.isSelected()) {
			if ((x > selectedItem.getX())
					&& (x < selectedItem.getX() + selectedItem.getWidth())
					&& (y > selectedItem.getY())
					&& (y < selectedItem.getY() + selectedItem.getHeight())) {
				activeItem = selectedItem;
				itemLeft = selectedItem.getX();
				// The offset from the sprite's corner to the finger keeps the sprite from jumping
				// under the finger during a drag.
				dragOffsetX = x - itemLeft;
				itemTop = selectedItem.getY();

				dragOffsetY = y - itemTop;
				lastBottom = rect.bottom;
				lastRight = rect.right;
				selectedItem.setSelected(true);
				return;
			}
			// The resize handle sets resize mode and keeps the selection; a mirror (6) or rotate
			// (5) tap just returns. Other results fall through to a fresh hit test.
			int res = hitTestButtons(x, y);
			if (res == 4) {
				activeItem = selectedItem;
				return;
			}
			if (res == 6 || res == 5) {
				return;
			}

		}

		for (int i = items.size() - 1; i >= 0; i--) {
			DecorSprite item = items.get(i);
			if (item == null)
				continue;
			if ((x > item.getX()) && (x < item.getX() + item.getWidth())
					&& (y > item.getY()) && (y < item.getY() + item.getHeight())) {
				activeItem = item;
				itemLeft = item.getX();
				itemTop = item.getY();
				dragOffsetX = x - itemLeft;
				dragOffsetY = y - itemTop;
				if (selectedItem != null) {
					selectedItem.setSelected(false);
				}
				Start.currentPart = item.getPart();
				item.setSelected(true);
				selectedItem = item;
				lastBottom = rect.bottom;
				lastRight = rect.right;
				return;
			} else if (item.isSelected()) {
				int res = hitTestButtons(x, y);
				if (res == 4) {
					activeItem = item;

				}
				if (res == -1) {
					item.setSelected(false);

				}
			}
		}
	}

	/**
	 * Acts on the first selected sprite found; does nothing when none is selected.
	 */
	public void mirrorSelected() {
		DecorSprite item;
		for (int i = 0; i < items.size(); i++) {

			item = items.get(i);
			if (item.isSelected()) {
				item.mirror();
				return;
			}
		}
	}

	/**
	 * true turns by +10 and false by -10, on the first selected sprite only.
	 */
	public void rotateSelected(boolean direction) {
		DecorSprite item;
		for (int i = 0; i < items.size(); i++) {

			item = items.get(i);
			if (item.isSelected()) {
				if (direction) {
					item.rotate(10);
				} else {
					item.rotate(-10);
				}
				return;
			}
		}
	}

	/**
	 * Rewrites the shared rect as a side effect, then draws the red frame, the resize icon at the
	 * frame's top-right corner and five icons left to right along the panel row.
	 */
	private void drawSelection(Canvas c, DecorSprite item) {
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		rect.left = item.getX();
		rect.top = item.getY();
		rect.right = rect.left + item.getWidth();
		rect.bottom = rect.top + item.getHeight();
		c.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
		c.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
		c.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
		c.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
		c.drawBitmap(MainSanta.resizeIcon, rect.right - MainSanta.iconSize / 4.0f,
				rect.top - MainSanta.iconSize / 4.0f, null);
		c.drawBitmap(MainSanta.rotateLeftIcon, 0, panelTop, null);
		c.drawBitmap(MainSanta.rotateRightIcon, MainSanta.iconSize, panelTop, null);
		c.drawBitmap(MainSanta.frontIcon, MainSanta.iconSize * 2, panelTop, null);
		c.drawBitmap(MainSanta.flipIcon, MainSanta.iconSize * 3, panelTop, null);
		c.drawBitmap(MainSanta.trashIcon, MainSanta.iconSize * 4, panelTop, null);

	}

	// Returns 4 for the resize handle, 3, 5 or 6 for a panel button, -1 if nothing was hit.
	private int hitTestButtons(int x, int y) {

		// The resize handle is an iconSize square centered on the frame's top-right corner. The
		// panel tests use growing widths but run in order, so each matches one icon slot: with
		// iconSize 100 and panelTop 900, a tap at (150, 950) fails x < 100, passes x < 200 and
		// rotates right.
		if ((x >= rect.right - MainSanta.iconSize / 2.0f && x <= rect.right + MainSanta.iconSize / 2.0f)
				&& y >= rect.top - MainSanta.iconSize / 2.0f && y < rect.top + MainSanta.iconSize / 2.0f) {
			touchMode = TouchMode.resize;
			invalidate();
			return 4;
		} else if ((x >= 0 && x < MainSanta.iconSize)
				&& y >= panelTop && y < panelTop + MainSanta.iconSize) {
			rotateSelected(false);
			invalidate();
			return 5;

		} else if ((x >= 0 && x < MainSanta.iconSize*2)
				&& y >= panelTop && y < panelTop + MainSanta.iconSize) {
			rotateSelected(true);
			invalidate();
			return 5;

		} else if ((x >= 0 && x < MainSanta.iconSize*3)
				&& y >= panelTop && y < panelTop + MainSanta.iconSize) {

			// Moving the sprite to the end of the list brings it to the front.
			items.remove(selectedItem);
			items.add(selectedItem);
			invalidate();
			return 3;

		} else if ((x >= 0 && x < MainSanta.iconSize*4)
				&& y >= panelTop && y < panelTop + MainSanta.iconSize) {
			mirrorSelected();
			invalidate();
			return 6;

		} else if ((x >= 0 && x < MainSanta.iconSize*5)
				&& y >= panelTop && y < panelTop + MainSanta.iconSize) {

			// Trash removes the sprite, frees its bitmap and leaves nothing selected.
			items.remove(selectedItem);
			selectedItem.recycle();
			selectedItem = null;
			invalidate();
			return 3;

		}

		return -1;
	}

	/**
	 * Needs at least two pointers in the event.
	 */
	private float pointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void setTouchDown(float x, float y) {
		this.touchDownX = x;
		this.touchDownY = y;
	}

	void measureButton(Button btn) {
		RectF rect = new RectF();
		rect.top = btn.getTop() + 2;
		rect.left = btn.getLeft() + 2;
		rect.bottom = btn.getTop() + btn.getHeight() - 2;
		rect.right = btn.getLeft() + btn.getWidth() - 2;

	}

	/**
	 * Throws when no button is registered; onDraw catches this and schedules another draw.
	 */
	private void updateButtonBounds() {
		Button button = (Button) MainSanta.buttonHolder.get();
		Objects.requireNonNull(button);
		measureButton(button);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception while drawing frees memory and requests a redraw instead of propagating.
		try {
			updateButtonBounds();
			drawItems(canvas, true);
		} catch (Exception e) {
			System.gc();
			this.invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The buffer is made once, at the first size; later size changes keep it.
		if (!inited) {
			try {
				System.gc();
				altContent = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				c = new Canvas(altContent);
				Paint clearPaint = new Paint();
				clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				// CLEAR mode makes the whole buffer transparent.
				c.drawRect(0, 0, w, h, clearPaint);
				inited = true;
			} catch (OutOfMemoryError e) {
				// Out of memory records exit state 2 and leaves inited false, so the next size
				// change tries again.
				MainSanta.exitState=2;
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN: {

			touchStartTime = System.currentTimeMillis();
			selectAt(x, y);
			setTouchDown(x, y);
			break;
		}
		case MotionEvent.ACTION_MOVE: {

			if (activeItem != null) {

				// A move starts a drag unless a resize or zoom is under way.
				if ((touchMode == TouchMode.none)
						|| (touchMode == TouchMode.drag)) {
					touchMode = TouchMode.drag;
					activeItem.setX(x - dragOffsetX);
					activeItem.setY(y - dragOffsetY);
				} else if (touchMode == TouchMode.resize) {

					rect.left = activeItem.getX();
					rect.top = activeItem.getY();

					rect.right = rect.left + activeItem.getWidth();
					rect.bottom = rect.top + activeItem.getHeight();
					// Resizing moves the top and right edges by the finger's travel since the last
					// event while bottom and left stay put: a sprite at (100, 200) sized 50x60
					// moved +10 in x and -5 in y gets top 195 and right 160, and setSize receives
					// height 65 then width 60.
					rect.top += (y - touchDownY);
					rect.right += (x - touchDownX);
					// Advancing the touch-down point makes each event apply only its new movement.
					touchDownY = y;
					touchDownX = x;

					activeItem.setY((int) rect.top);
					activeItem.setSize((int) (rect.bottom - rect.top), (int) (rect.right - rect.left));

				}

			}

			break;
		}
		case MotionEvent.ACTION_UP: {

			if (activeItem != null) {

				touchMode = TouchMode.none;

				activeItem = null;
			}

			break;
		}
		}

		// The masked action picks out second-finger events, which the first switch does not
		// handle.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN: {
			if (activeItem != null) {
				// A second finger on an active sprite switches to zoom, recording the finger
				// spacing and the second finger's position.
				touchMode = TouchMode.zoom;
				zoomDistance = pointerDistance(ev);
				zoomX = (int) ev.getX(1);
				zoomY = (int) ev.getY(1);

			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			try {
				if (activeItem != null) {
					touchMode = TouchMode.drag;
					// Lifting a finger restores the sprite's size to its bitmap's size and ends
					// the gesture.
					activeItem.setWidth(activeItem.getBitmap().getWidth());
					activeItem.setHeight(activeItem.getBitmap().getHeight());
					activeItem = null;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			break;
		}
		}

		// Every event triggers a redraw and is reported as consumed.
		this.invalidate();
		return true;
	}
}
