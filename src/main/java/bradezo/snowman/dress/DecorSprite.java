package bradezo.snowman.dress;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

/**
 * One picture on a board. The views draw getBitmap() unscaled at (getX, getY), and frame and hit
 * tests use getWidth and getHeight, which follow that bitmap. The shown bitmap is always made
 * from the unturned picture, scaled to the unturned size and turned by the current angle, so
 * turning there and back gives the first size again.
 */
public class DecorSprite {
    private Bitmap picture;
    private Bitmap bitmap;
    private final Point position;
    private final Start.ClothingPart part;
    private int unturnedWidth, unturnedHeight;
    private int degrees;
    private int width, height;
    private boolean selected;

    /**
     * A new sprite is selected, as the boards make the newest item the current one.
     */
    public DecorSprite(Bitmap bitmap, Point position, Start.ClothingPart part) {
        this.picture = bitmap;
        this.bitmap = bitmap;
        this.position = position;
        this.part = part;
        unturnedWidth = width = bitmap.getWidth();
        unturnedHeight = height = bitmap.getHeight();
        selected = true;
    }

    public int getX() {
        return position.x;
    }

    public int getY() {
        return position.y;
    }

    public void setX(int x) {
        position.x = x;
    }

    public void setY(int y) {
        position.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Start.ClothingPart getPart() {
        return part;
    }

    /**
     * Makes the shown picture height by width. The unturned size is scaled by the same factors, so
     * an unturned sprite gets exactly that size. A side of less than one pixel is kept at one.
     */
    public void setSize(int height, int width) {
        unturnedWidth = Math.max(1, Math.round((float) unturnedWidth * width / this.width));
        unturnedHeight = Math.max(1, Math.round((float) unturnedHeight * height / this.height));
        render();
    }

    /**
     * Turns the picture by degrees, clockwise for a positive value.
     */
    public void rotate(int degrees) {
        this.degrees += degrees;
        render();
    }

    /**
     * Flips the shown picture left to right: the unturned picture is flipped and turned the other
     * way.
     */
    public void mirror() {
        Matrix flip = new Matrix();
        flip.setScale(-1, 1);
        Bitmap unflipped = picture;
        picture = Bitmap.createBitmap(unflipped, 0, 0, unflipped.getWidth(), unflipped.getHeight(), flip, true);
        degrees = -degrees;
        render();
        unflipped.recycle();
    }

    /**
     * Frees the sprite's bitmaps.
     */
    public void recycle() {
        if (bitmap != picture)
            bitmap.recycle();
        picture.recycle();
    }

    private void render() {
        Matrix matrix = new Matrix();
        matrix.setScale((float) unturnedWidth / picture.getWidth(), (float) unturnedHeight / picture.getHeight());
        matrix.postRotate(degrees);
        Bitmap shown = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        if (bitmap != picture && bitmap != shown)
            bitmap.recycle();
        bitmap = shown;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }
}
