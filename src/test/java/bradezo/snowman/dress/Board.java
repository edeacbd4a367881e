package bradezo.snowman.dress;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

/**
 * One of the three boards, opened from Start as a user does, and touched as the app is.
 */
class Board {
    final Activity activity;
    final View view;
    final int iconSize = 64;

    Board(int sceneButton) throws Exception {
        Activity start = StartTest.launch();
        activity = open(start, sceneButton);
        view = activity.findViewById(R.id.puzzle);
    }

    static void waitASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Taps the button and builds the activity it started, or returns null if it started none.
     */
    static Activity open(Activity from, int button) throws Exception {
        waitASecond();
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : StartTest.show(intent);
    }

    /**
     * Taps the part button, and on the snowman and Santa boards preview i of the chooser it opens;
     * then the board draws.
     */
    void pick(int partButton, int preview) throws Exception {
        Activity chooser = open(activity, partButton);
        if (chooser != null) {
            ViewGroup scroll = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
            ((ViewGroup) scroll.getChildAt(0)).getChildAt(preview).performClick();
            assertTrue(chooser.isFinishing());
        }
        frame();
    }

    List items() {
        if (view instanceof PuzzleView)
            return ((PuzzleView) view).items;
        if (view instanceof SantaView)
            return ((SantaView) view).items;
        return ((TreeView) view).items;
    }

    DecorSprite item(int i) {
        return (DecorSprite) items().get(i);
    }

    /**
     * Draws the board as the screen does and returns the frame.
     */
    Bitmap frame() {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    /**
     * Each event makes the board redraw, as it does on screen.
     */
    void touch(int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        frame();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void drag(int fromX, int fromY, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Taps slot 1 to 5 of the shelf row at the bottom of the play area.
     */
    void shelf(int slot) {
        tap(iconSize * slot - iconSize / 2, view.getHeight() - iconSize / 2);
    }
}
