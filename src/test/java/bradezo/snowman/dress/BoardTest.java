package bradezo.snowman.dress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/**
 * Choosing and editing on each of the three boards.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BoardTest {

    /**
     * The name pattern takes the first column, so each run is labelled snowman, santa or tree.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> boards() {
        return Arrays.asList(new Object[][] {
                // board, its Start button, a part button, the picture its second preview adds, cap divisor
                {"snowman", R.id.snowman_button, R.id.hat, "hat2", 8},
                {"santa", R.id.santa_button, R.id.boroda, "boroda2", 8},
                {"tree", R.id.tree_button, R.id.tree27, "p27", 2}});
    }

    private final int sceneButton, partButton, capDivisor;
    private final String picture;
    private Board board;

    /**
     * The name column only labels the run and is not kept.
     */
    public BoardTest(String name, int sceneButton, int partButton, String picture, int capDivisor) {
        this.sceneButton = sceneButton;
        this.partButton = partButton;
        this.picture = picture;
        this.capDivisor = capDivisor;
    }

    @Before
    public void openBoard() throws Exception {
        // Each test gets a fresh launch and board, so items from another test never carry over.
        board = new Board(sceneButton);
    }

    @Test
    public void aPickedPartLandsCentredAndSelected() throws Exception {
        // The lips check is left out on the tree board.
        if (!(board.view instanceof TreeView)) {
            // A part with no pictures opens no chooser.
            Start.lips.clear();
            assertNull(Board.open(board.activity, R.id.lips));
        }
        // Preview 1 is the second picture in each part's list, the one named in the table.
        board.pick(partButton, 1);

        assertEquals(1, board.items().size());
        DecorSprite item = board.item(0);
        Bitmap expected = BitmapFactory.decodeResource(board.activity.getResources(),
                board.activity.getResources().getIdentifier(picture, "drawable", board.activity.getPackageName()));
        // The size cap is the view's width over the divisor: a 480-pixel-wide view with divisor 8
        // gives 60, so a 100-pixel picture shows 60 wide and a 40-pixel one stays 40.
        int cap = board.view.getWidth() / capDivisor;
        assertEquals(Math.min(expected.getWidth(), cap), item.getWidth());
        // The expected corner subtracts half the cap, not half the item's own width, from the
        // view's centre.
        assertEquals(board.view.getWidth() / 2 - cap / 2, item.getX());
        assertEquals(board.view.getHeight() / 2 - cap / 2, item.getY());
        Bitmap shown = item.getBitmap();
        // Comparing only the centre pixel checks that the right picture was added without
        // depending on how it was scaled.
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
                shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertTrue(item.isSelected());
    }

    @Test
    public void dragKeepsTheGripATapElsewhereClearsAndBelowThePlayAreaLeaves() throws Exception {
        board.pick(partButton, 0);
        DecorSprite item = board.item(0);
        int x = item.getX(), y = item.getY();

        // The grip is 5 pixels inside the corner, and the move is +30 across and -20 down, so the
        // corner moves by exactly that and the grip stays 5 pixels in.
        board.drag(x + 5, y + 5, x + 35, y - 15);
        assertEquals(x + 30, item.getX());
        assertEquals(y - 20, item.getY());

        // (2, 2) is near the board's corner, away from the centred item.
        board.tap(2, 2);
        assertFalse(item.isSelected());

        // Starting at the point the first drag ended on, the item is dragged 30 pixels past the
        // view's bottom edge.
        board.drag(x + 35, y - 15, x + 35, board.view.getHeight() + 30);
        assertTrue(board.items().isEmpty());
    }

    @Test
    public void theHandleAtTheFramesTopRightResizes() throws Exception {
        board.pick(partButton, 0);
        DecorSprite item = board.item(0);
        int width = item.getWidth(), height = item.getHeight(), y = item.getY();
        int right = item.getX() + width;

        // The touch starts 4 pixels right of and above the frame's top-right corner; the move adds
        // 20 across and 10 upward.
        board.touch(MotionEvent.ACTION_DOWN, right + 4, y - 4);
        board.touch(MotionEvent.ACTION_MOVE, right + 24, y - 14);
        board.touch(MotionEvent.ACTION_UP, right + 24, y - 14);

        assertEquals(width + 20, item.getWidth());
        assertEquals(height + 10, item.getHeight());
        assertEquals(width + 20, item.getBitmap().getWidth());
        // The top edge rises by the 10 added pixels, so the bottom stays where it was.
        assertEquals(y - 10, item.getY());
    }

    @Test
    public void theShelfTurnsBringsToFrontMirrorsAndDeletes() throws Exception {
        board.pick(partButton, 0);
        DecorSprite first = board.item(0);
        // Both picks land centred at the same spot, so the first is lifted by its own height to
        // keep the second from covering it.
        board.drag(first.getX() + 2, first.getY() + 2, first.getX() + 2, first.getY() - first.getHeight());
        board.pick(partButton, 1);
        DecorSprite second = board.item(1);
        int width = first.getWidth(), height = first.getHeight();

        board.tap(first.getX() + 2, first.getY() + 2);
        assertTrue(first.isSelected());
        assertFalse(second.isSelected());

        // A tap turns by 10 degrees; turning left and back right gives the first size.
        board.shelf(1);
        // A 10-degree turn makes the bounding box w·cos + h·sin wide: a 60 by 40 picture becomes
        // about 59.1 + 6.9 = 66 pixels, checked to within one pixel.
        double turn = Math.toRadians(10);
        assertEquals(width * Math.cos(turn) + height * Math.sin(turn), first.getWidth(), 1);
        board.shelf(2);
        assertEquals(width, first.getWidth());
        assertEquals(height, first.getHeight());

        board.shelf(3);
        // Bringing to front moves the item to the end of the list, the last drawn.
        assertSame(first, board.items().get(1));

        // Mirrored while turned, the picture is flipped left to right; mirrored twice, it is back.
        board.shelf(1);
        // Two taps turn it 20 degrees, enough for assertFlipped to see a lean.
        board.shelf(1);
        // Copied because mirror renders a new bitmap and recycles the shown one.
        Bitmap turned = first.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        board.shelf(4);
        assertFlipped(turned, first.getBitmap());
        board.shelf(4);
        assertTrue(turned.sameAs(first.getBitmap()));
        // The board's background corner stays black through the edits.
        assertEquals(Color.BLACK, board.frame().getPixel(1, 1));

        board.shelf(5);
        assertEquals(Arrays.asList(second), board.items());
    }

    /**
     * A turned picture leans to one side; flipped, its top half leans as far to the other.
     */
    private static void assertFlipped(Bitmap before, Bitmap after) {
        assertEquals(before.getWidth(), after.getWidth());
        // The lean is the top half's weighted centre minus the middle column; for a 61-pixel width
        // the middle is 30.
        float lean = topHalfCentre(before) - (before.getWidth() - 1) / 2f;
        // A lean of a pixel or less would make the flip check prove nothing.
        assertTrue(Math.abs(lean) > 1);
        // Half a pixel is allowed for the flip's rounding.
        assertEquals(-lean, topHalfCentre(after) - (after.getWidth() - 1) / 2f, 0.5f);
    }

    /**
     * Each pixel counts by its alpha, so transparent corners of the turned bitmap add nothing to
     * the centre.
     */
    private static float topHalfCentre(Bitmap picture) {
        float sum = 0, weight = 0;
        for (int y = 0; y < picture.getHeight() / 2; y++)
            for (int x = 0; x < picture.getWidth(); x++) {
                sum += x * Color.alpha(picture.getPixel(x, y));
                weight += Color.alpha(picture.getPixel(x, y));
            }
        return sum / weight;
    }
}
