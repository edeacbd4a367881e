/*
 * Opens each of the three boards from a fresh launch and drives its colour, share and back
 * controls as a user would, then checks the pixels drawn, the MediaStore rows written, the
 * activities started and the dialogs shown. The ad gate is read through Start.lastAdTime,
 * Start.adShowCount and Start.adsEnabled, which are static and outlive a test, so each test that
 * counts on them sets them first. Ad tries are counted from the log messages a failed load writes.
 */
package bradezo.snowman.dress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Colour, share, leaving and the ad gate on each of the three boards.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ColourShareLeaveTest {

    /**
     * The name pattern labels each run with its board's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> boards() {
        return Arrays.asList(new Object[][] {
                {"snowman", R.id.snowman_button, R.id.hat},
                {"santa", R.id.santa_button, R.id.boroda},
                {"tree", R.id.tree_button, R.id.tree1}});
    }

    private final int sceneButton, partButton;
    private Board board;

    /**
     * The name column only labels the run.
     */
    public ColourShareLeaveTest(String name, int sceneButton, int partButton) {
        this.sceneButton = sceneButton;
        this.partButton = partButton;
    }

    @Before
    public void openBoard() throws Exception {
        board = new Board(sceneButton);
    }

    /**
     * Opens the colour picker from backColor and touches the top-right corner of its
     * saturation and brightness square, a full red from the board's black.
     */
    private AlertDialog pickRed() {
        board.activity.findViewById(R.id.backColor).performClick();
        // Idling the main looper lets the dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth() - 1, 0, 0));
        // The picker is returned still open, so the caller chooses OK or Cancel.
        return picker;
    }

    @Test
    public void colourOkRepaintsAndCancelLeaves() {
        // Pixel (1, 1) is board background on all three boards.
        assertEquals(Color.BLACK, board.frame().getPixel(1, 1));

        pickRed().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, board.frame().getPixel(1, 1));

        pickRed().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int colour = board.frame().getPixel(1, 1);
        // The result is checked within bounds, not against an exact red.
        assertTrue(Color.red(colour) > 240 && Color.green(colour) < 16 && Color.blue(colour) < 16);
    }

    @Test
    public void shareWritesTheBoardAsJpegAndOpensTheChooserOncePerSecond() throws Exception {
        // Reset, since another test may have left a recent ad time or a lower count.
        Start.lastAdTime = 0;
        Start.adShowCount = 3;
        // One item on the board; an empty board shares nothing.
        board.pick(partButton, 0);
        // Waits out the one-second guard so the first tap counts; the second tap comes within that
        // second.
        Board.waitASecond();
        board.activity.findViewById(R.id.share).performClick();
        board.activity.findViewById(R.id.share).performClick();

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(board.activity.getContentResolver()).getInsertStatements();
        // One row for the two taps shows the second was ignored.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("ChristmasTree\\d+\\.jpg"));
        assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        Intent chooser = shadowOf(board.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is read back through the content resolver from the URI the send intent
        // carries.
        Bitmap picture = BitmapFactory.decodeStream(board.activity.getContentResolver().openInputStream(image));
        assertEquals(board.view.getWidth(), picture.getWidth());
        assertEquals(board.view.getHeight(), picture.getHeight());
        assertEquals(Color.BLACK, picture.getPixel(1, 1));
        // No second chooser was started by the second tap.
        assertNull(shadowOf(board.activity).getNextStartedActivity());

        // Back from the chooser, the ad gate counts down.
        shadowOf(board.activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(2, Start.adShowCount);
    }

    @Test
    public void shareOfAnEmptyBoardWritesNothing() {
        // The wait keeps the tap from being dropped by the guard, so no row means the empty board
        // was refused.
        Board.waitASecond();
        board.activity.findViewById(R.id.share).performClick();
        assertTrue(shadowOf(board.activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    private AlertDialog pressBack() {
        // onKeyDown is called directly; the latest dialog is then the leave question.
        board.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backAsksNoKeepsTheBoardYesFinishesIt() throws InterruptedException {
        // The gate runs when the board is left, so its state is reset first.
        Start.lastAdTime = 0;
        Start.adShowCount = 3;
        pressBack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(board.activity.isFinishing());
        assertEquals(Color.BLACK, board.frame().getPixel(1, 1));

        // java.util.Timer names its threads Timer-0, Timer-1 and so on; this snapshot is taken
        // before leaving.
        Set<Thread> timers = timerThreads();
        pressBack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.activity.isFinishing());
        // The board's timer thread ends.
        for (int i = 0; i < 20 && timerThreads().containsAll(timers); i++)
            Thread.sleep(50);
        assertFalse(timerThreads().containsAll(timers));
        // The ad gate counted down, and the released view draws no more.
        assertEquals(2, Start.adShowCount);
        // Zero is a fully transparent pixel: the frame got no background.
        assertEquals(0, board.frame().getPixel(1, 1));
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                timers.add(thread);
        return timers;
    }

    private int adTries() {
        int tries = 0;
        // Each try that does not load logs this message under the ADMOB:: tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADMOB::"))
            if (item.msg.equals("Interstitial Ad did not load"))
                tries++;
        return tries;
    }

    /**
     * The gate runs when a result with request code 1 comes back.
     */
    private void adGate() {
        // callOnActivityResult delivers the result straight to the activity, with no activity
        // started first.
        shadowOf(board.activity).callOnActivityResult(1, Activity.RESULT_OK, null);
    }

    @Test
    public void theAdGateCountsDownWaitsTwoMinutesAndADay() {
        Start.lastAdTime = 0;
        Start.adShowCount = 3;
        // Two calls take the count from 3 to 1 with no try.
        adGate();
        adGate();
        assertEquals(1, Start.adShowCount);
        assertEquals(0, adTries());
        // The third call tries an ad and sets the count back to 3.
        adGate();
        assertEquals(3, Start.adShowCount);
        assertEquals(1, adTries());

        // Two minutes after the last try, the next call tries again before the countdown ends.
        adGate();
        assertEquals(1, adTries());
        // The shadow clock moves two minutes on, past the wait since the last try.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        adGate();
        assertEquals(2, adTries());
        assertEquals(3, Start.adShowCount);

        // Within a day of Start.lastAdTime the gate stays shut.
        Start.lastAdTime = System.currentTimeMillis();
        adGate();
        adGate();
        adGate();
        assertFalse(Start.adsEnabled);
        assertEquals(3, Start.adShowCount);
        assertEquals(2, adTries());
    }
}
