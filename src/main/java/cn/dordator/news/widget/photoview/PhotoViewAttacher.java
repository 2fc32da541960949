/*
 * Keeps two matrices: a fit-center base computed from the drawable and view sizes, and a gesture
 * matrix. Double-tap, pinch and drag post scales and translations onto the gesture matrix. After
 * every change, checkAndApply maps the drawable through base then gesture and nudges the gesture
 * matrix so the image stays centred or edge to edge. It also records which horizontal edges touch
 * the view and hands the product to the ImageView. onScroll reads that edge record to decide when
 * the parent may take a horizontal swipe. A size change rebuilds only the base, so zoom survives;
 * update rebuilds the base and clears the gesture matrix.
 */
package cn.dordator.news.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给 ImageView 加上看图手势：双指缩放，双击放大或还原，放大后拖动，单击回调 OnPhotoTapListener。
 * 图片先按 fit-center 摆好，手势的缩放和平移叠加在上面（不考虑内边距）。
 * 没放大或拖到左右边缘时，横向滑动交给父 View（如 ViewPager）。
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Scales belong to the gesture matrix alone, so 1 means fit-center and 3 means three times
     * that.
     */
    private static final float MIN_SCALE = 1f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    /**
     * These record which horizontal edges of the image lie on the view's edges after the last
     * clamp. BOTH also covers an image no wider than the view.
     */
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    private final ImageView imageView;
    /** 图片 fit-center 的矩阵 */
    private final Matrix baseMatrix = new Matrix();
    /** 手势带来的缩放和平移 */
    private final Matrix suppMatrix = new Matrix();
    /**
     * getDrawMatrix reuses this for base times gesture, so the returned object is overwritten on
     * each call.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * getDisplayRect reuses this, so a caller must read it before the next call.
     */
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    /**
     * Only checkAndApply writes this. onScroll reads it right after its own checkAndApply call.
     */
    private int horizontalEdge = EDGE_BOTH;
    private OnPhotoTapListener onPhotoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // Matrix scale type makes the view draw through setImageMatrix. The next two lines replace
        // the view's touch listener and add a layout listener.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onPhotoTapListener == null) {
                    return false;
                }
                // Example: a display rect from 0 to 1000 wide and a tap at x 250 gives 0.25.
                RectF rect = getDisplayRect();
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    onPhotoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                } else {
                    onPhotoTapListener.onOutsidePhotoTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Example: at scale 1.5 the factor is 2 / 1.5 ≈ 1.33, which lands on 2 around the
                // tap point. At 2 or above the tap resets to fit-center.
                if (getScale() < DOUBLE_TAP_SCALE) {
                    float factor = DOUBLE_TAP_SCALE / getScale();
                    suppMatrix.postScale(factor, factor, e.getX(), e.getY());
                    checkAndApply();
                } else {
                    resetZoom();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While a pinch runs, translation is left to the scale listener. This relies on
                // onTouch feeding the scale detector first.
                if (scaleGestureDetector.isInProgress()) {
                    return false;
                }
                // distanceX is the previous position minus the current one, so negating it moves
                // the image with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndApply();
                // A finger moving right (distanceX < 0) while the image's left edge is on the
                // view's left cannot pan further. The same holds moving left at the right edge, so
                // the swipe goes to the parent.
                boolean atEdge = horizontalEdge == EDGE_BOTH
                        || (horizontalEdge == EDGE_LEFT && distanceX < 0)
                        || (horizontalEdge == EDGE_RIGHT && distanceX > 0);
                // An unzoomed image always lets the parent intercept. Otherwise the disallow set
                // on ACTION_DOWN keeps the swipe here.
                if (getScale() <= MIN_SCALE || atEdge) {
                    requestDisallowIntercept(false);
                }
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = getScale();
                        float factor = detector.getScaleFactor();
                        // Clamps the product into 1..3. Example: scale 2.8 and factor 1.2 would
                        // give 3.36, so the factor becomes 3 / 2.8 ≈ 1.07.
                        if (scale * factor < MIN_SCALE) {
                            factor = MIN_SCALE / scale;
                        } else if (scale * factor > MAX_SCALE) {
                            factor = MAX_SCALE / scale;
                        }
                        suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        checkAndApply();
                        return true;
                    }
                });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
        this.onPhotoTapListener = onPhotoTapListener;
    }

    /**
     * 去掉缩放和平移，回到 fit-center。
     */
    public void resetZoom() {
        suppMatrix.reset();
        checkAndApply();
    }

    /**
     * 图片换了以后重新摆放，缩放归零。
     */
    public void update() {
        // The base comes first because resetZoom's clamp and apply read the draw matrix built from
        // it.
        updateBaseMatrix();
        resetZoom();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the touch is not consumed, so the view's own onTouchEvent handles it.
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The parent is kept from intercepting until onScroll decides otherwise.
            requestDisallowIntercept(true);
        }
        // The scale detector runs first so that onScroll already sees a pinch as in progress.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only real size changes rebuild the base. The gesture matrix is kept and re-clamped to
        // the new bounds.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateBaseMatrix();
            checkAndApply();
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // With no drawable, no intrinsic size or an unmeasured view, the base stays identity.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // CENTER scales uniformly to fit inside the view and centres the leftover axis.
        baseMatrix.setRectToRect(
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
    }

    /**
     * 把图片限制在 View 里：比 View 小的方向居中，比 View 大的方向不留空边，然后应用矩阵。
     */
    private void checkAndApply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = imageView.getWidth();
            int viewHeight = imageView.getHeight();
            float dx = 0;
            float dy = 0;
            // A short image is centred vertically; a tall one has any gap at top or bottom closed.
            // Example: a view 1000 high and an image 600 high at top 300 give dy -100, moving its
            // top to 200.
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            // Horizontal follows the same rule and also records the edge state. A left edge
            // exactly at 0 counts as touching.
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
                horizontalEdge = EDGE_BOTH;
            } else if (rect.left >= 0) {
                dx = -rect.left;
                horizontalEdge = EDGE_LEFT;
            } else if (rect.right <= viewWidth) {
                dx = viewWidth - rect.right;
                horizontalEdge = EDGE_RIGHT;
            } else {
                horizontalEdge = EDGE_NONE;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        // The matrix is applied even when there is no drawable.
        imageView.setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the gesture after the fit-center mapping, so gesture values are in
        // view pixels.
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /**
     * 图片当前在 View 里显示的区域；没有图片时为 null。
     */
    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return displayRect;
    }

    /**
     * Every scale call uses the same factor on both axes, so the X scale stands for the zoom.
     */
    private float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private void requestDisallowIntercept(boolean disallow) {
        ViewParent parent = imageView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * 单击图片的回调。
     */
    public interface OnPhotoTapListener {

        /**
         * 点在图片上，x、y 是点击位置在图片宽、高上的比例（0..1）。
         */
        void onPhotoTap(View view, float x, float y);

        /**
         * 点在图片外面（图片四周的空白处）。
         */
        void onOutsidePhotoTap();
    }
}
