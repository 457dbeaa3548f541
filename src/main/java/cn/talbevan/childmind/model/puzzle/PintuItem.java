package cn.talbevan.childmind.model.puzzle;

import android.widget.ImageView;

import cn.talbevan.utils.json.JSONBean;

/**
 * One puzzle piece. image/video/size/posx/posy come from the server; posx/posy are the offset of
 * the piece's top-left corner from the target picture's top-left corner, and a negative posx
 * marks a decoy that never locks. The transient fields are the piece's state on the board.
 */
public class PintuItem extends JSONBean {
    public String image;
    public String video;
    public int image_width;
    public int image_height;
    public int posx;
    public int posy;

    public transient ImageView imageView;
    /** the piece's slot (top-left) while it waits in the column or row */
    public transient int mLeft;
    public transient int mTop;
    public transient boolean isLocated;
    private transient int lineSpacing;
    /** thumbnail size in the column */
    private transient int matrixW;
    private transient int matrixH;
    /** the scale that brings the thumbnail back to full size */
    private transient float scaleX = 1.0f;
    private transient float scaleY = 1.0f;
    private transient boolean scaled;
    private transient boolean lighten;

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public int getmLeft() {
        return mLeft;
    }

    public void setmLeft(int mLeft) {
        this.mLeft = mLeft;
    }

    public int getmTop() {
        return mTop;
    }

    public void setmTop(int mTop) {
        this.mTop = mTop;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getImage_width() {
        return image_width;
    }

    public int getImage_height() {
        return image_height;
    }

    public int getMatrixW() {
        return matrixW;
    }

    public void setMatrixW(int matrixW) {
        this.matrixW = matrixW;
    }

    public int getMatrixH() {
        return matrixH;
    }

    public void setMatrixH(int matrixH) {
        this.matrixH = matrixH;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public boolean isLighten() {
        return lighten;
    }

    public void setLighten(boolean lighten) {
        this.lighten = lighten;
    }

    public boolean isLocated() {
        return isLocated;
    }

    public void setLocated(boolean located) {
        this.isLocated = located;
    }

    public int getPosx() {
        return posx;
    }

    /** Left of the piece's place on the target picture, which is centred on a screen screenW wide. */
    public int getLocateX(int screenW, int mainImgW) {
        return (screenW - mainImgW) / 2 + posx;
    }

    /** Top of the piece's place on the target picture, which is centred on a screen screenH high. */
    public int getLocateY(int screenH, int mainImgH) {
        return (screenH - mainImgH) / 2 + posy;
    }
}
