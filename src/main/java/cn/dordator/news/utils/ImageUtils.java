/*
 * Image helpers. One redraws a view as a blurred copy of itself with a dark tint. The other stamps
 * a watermark over a copy of a bitmap on a four-by-four grid.
 */
package cn.dordator.news.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import cn.dordator.news.widget.blurry.Blurry;

public class ImageUtils {
	/**
	 * Captures the view and draws a blurred copy back into the same view, tinted with black at
	 * alpha 75 of 255.
	 */
	public static void blurView(View view, Context context) {
		Blurry.with(context).color(Color.argb(75, 0, 0, 0)).async().capture(view).into(view);
	}

	public static Bitmap tileBitmap(Context context, Bitmap srcBitmap,
			Bitmap waterMarkBitmap) {
		Log.d("createBitmap", "create a new bitmap");
		int bheight = 0;
		int bwidth = 0;
		Bitmap newb = null;
		// A null source returns null. The source is only drawn from, so it is left unchanged.
		if (srcBitmap != null) {
			bwidth = srcBitmap.getWidth();
			bheight = srcBitmap.getHeight();
			waterMarkBitmap.getWidth();
			waterMarkBitmap.getHeight();

			newb = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.RGB_565);// 创建一个新的和SRC长度宽度一样的位图
			Canvas cv = new Canvas(newb);
			cv.drawBitmap(srcBitmap, 0, 0, null);// 在 0，0坐标开始画入src
			// Each watermark sits 20 px inside its cell's top-left corner. A 400x300 source gives
			// 100x75 cells, so x is 20, 120, 220, 320 and y is 20, 95, 170, 245.
			int cellWidth = bwidth / 4;
			int cellHeight = bheight / 4;
			int w;
			for (w = 0; w < 4; w++) {
				int h;
				for (h = 0; h < 4; h++) {
					cv.drawBitmap(waterMarkBitmap, w * (cellWidth) + 20,
							h * (cellHeight) + 20, null);
				}
			}
			cv.save(Canvas.ALL_SAVE_FLAG);// 保存
			cv.restore();// 恢复

		}
		return newb;
	}
}
