/*
 * Prepares each loaded gallery bitmap for matrix-based zooming: it switches the view to a MATRIX
 * scale type, then writes a vertically centred start matrix, size arrays and zoom limit into the
 * ImageNewsActivity fields. The activity field must be set before any load completes.
 */
package cn.dordator.news.features.news;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

class MatrixBitmapCallback extends BitmapAjaxCallback {
    ImageNewsActivity activity;

    @Override
    protected void callback(String url, ImageView iv, Bitmap bm,
            AjaxStatus status) {
        // The scale type is switched before super.callback puts the bitmap into the view.
        iv.setScaleType(ImageView.ScaleType.MATRIX);

        super.callback(url, iv, bm, status);

        if (bm != null) {
            // Center the bitmap vertically and reset the zoom state
            int offsetY = (iv.getHeight() - bm.getHeight()) / 2;
            this.activity.imageMatrix = new Matrix();
            this.activity.imageMatrix.setTranslate(0,
                    offsetY);
            this.activity.imageMatrix.getValues(this.activity.matrixValues);
            this.activity.baseScale = this.activity.matrixValues[Matrix.MSCALE_X];
            this.activity.scaledSize[0] = this.activity.imageSize[0] = 0;
            this.activity.scaledSize[1] = this.activity.imageSize[1] = 0;
            this.activity.scaledSize[2] = this.activity.imageSize[2] = bm
                    .getWidth();
            this.activity.scaledSize[3] = this.activity.imageSize[3] = bm
                    .getHeight();
            // The zoom limit is at least 3 and higher for short bitmaps: screen height 1920 over
            // bitmap height 480 gives 4.
            this.activity.scaleRange[1] = Math
                    .max(3.0F, (float) (this.activity.screenHeight * 1.0 / bm
                            .getHeight()));
            iv.setImageMatrix(this.activity.imageMatrix);
        }
    }
}
