/*
 * Builds a scrolling column of image buttons, one per drawable id in the preview list that matches
 * Start.currentPart, and hands the tapped position to the board that Start.currentScene names.
 * Both static fields are read only at creation and at the tap, so they must be set before this
 * activity starts. The chooser keeps no state of its own: the index goes straight to the board's
 * addPart or addItem, and the activity then finishes.
 */
package bradezo.snowman.dress;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/**
 * Shows the preview pictures of Start.currentPart. A tap on preview i puts item i of that part on
 * the open board, which Start.currentScene names, and closes the chooser.
 */
public class choose_book extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout previewList = new LinearLayout(this);
        previewList.setOrientation(LinearLayout.VERTICAL);
        // The list is raw and holds drawable resource ids, which the loop unboxes with an Integer
        // cast.
        List previews = previewsOf(Start.currentPart);
        for (int i = 0; i < previews.size(); i++) {
            // A final copy of the loop index, so each button's lambda keeps its own position; the
            // third button passes 2.
            final int index = i;
            ImageButton preview = new ImageButton(this);
            preview.setImageResource((Integer) previews.get(i));
            preview.setOnClickListener(view -> pick(index));
            previewList.addView(preview);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(previewList);
        setContentView(scrollView);
    }

    /**
     * boroda and any part without its own case fall through to the beard previews.
     */
    private static List previewsOf(Start.ClothingPart part) {
        switch (part) {
            case body: return Start.bodyPreviews;
            case santa: return Start.santaPreviews;
            case eyes: return Start.eyesPreviews;
            case hand: return Start.handPreviews;
            case hat: return Start.hatPreviews;
            case shapka: return Start.capPreviews;
            case lips: return Start.lipsPreviews;
            case nos: return Start.nosePreviews;
            case nos_santa: return Start.santaNosePreviews;
            case pugovica: return Start.buttonPreviews;
            case sharf: return Start.scarfPreviews;
            case boroda:
            default: return Start.beardPreviews;
        }
    }

    /**
     * Runs on the main thread, where the boards set their holders.
     */
    private void pick(int index) {
        // For any other scene nothing is added, but the chooser still closes.
        if (Start.currentScene == Start.Scene.SNOWMAN)
            ((PuzzleView) Main.puzzleHolder.get()).addPart(index);
        else if (Start.currentScene == Start.Scene.SANTA)
            ((SantaView) MainSanta.santaViewHolder.get()).addItem(index);
        finish();
    }
}
