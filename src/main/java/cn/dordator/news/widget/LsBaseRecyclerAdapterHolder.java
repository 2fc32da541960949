/*
 * A RecyclerView view holder that finds each child view once and exposes chainable setters that
 * fill rows. getView looks a child up with findViewById on first use and keeps it in a
 * SparseArray, so later binds of a recycled row skip the tree search. Every setter goes through
 * getView. Single image URLs are handed to ImageLoaderUtil.displayImage, and URL lists are handed
 * to a MultiPicsPart.
 */
package cn.dordator.news.widget;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.component.MultiPicsPart;

import java.util.List;

import org.kymjs.kjframe.KJBitmap;
import org.kymjs.kjframe.utils.StringUtils;

public class LsBaseRecyclerAdapterHolder extends RecyclerView.ViewHolder {

    /**
     * Views found so far, keyed by view id; filled lazily and kept as long as the holder and its
     * itemView.
     */
    private final SparseArray<View> views;

    public LsBaseRecyclerAdapterHolder(View itemView) {
        super(itemView);
        views = new SparseArray<>();

    }


    /**
     * 通过viewId获取控件
     *
     * @param viewId
     * @return
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        // A null entry means either "not looked up yet" or "not in this layout", so an id missing
        // from the layout is searched again on every call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast to the caller's expected type; a wrong type fails with ClassCastException
        // at the caller's assignment, not here.
        return (T) view;
    }

    /**
     * set text
     *
     * @param text
     * @return
     */
    public LsBaseRecyclerAdapterHolder setText(int viewId, CharSequence text) {
        // When StringUtils.isEmpty(text) is true the text is cleared and the view is hidden, so a
        // recycled row does not keep what it showed before.
        if (!StringUtils.isEmpty(text)) {
            // 设置文本内容
            TextView textView = getView(viewId);
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            TextView textView = getView(viewId);
            textView.setText(text);
            textView.setVisibility(View.GONE);
        }

        return this;
    }

    /**
     * 通过ImageResource设置图片
     *
     * @param viewId
     * @param resId
     * @return
     */
    public LsBaseRecyclerAdapterHolder setImageResource2(int viewId, int resId) {
        ImageView imageView = getView(viewId);
        imageView.setImageResource(resId);
        return this;
    }

    /**
     * 通过Bitmap设置图片
     *
     * @param viewId
     * @param bitmap
     * @return
     */
    public LsBaseRecyclerAdapterHolder setImageBitmap2(int viewId, Bitmap bitmap) {
        ImageView imageView = getView(viewId);
        imageView.setImageBitmap(bitmap);
        return this;
    }

    /**
     * 通过网络链接设置图片
     *
     * @param viewId
     * @param url
     * @return
     */
    public LsBaseRecyclerAdapterHolder setImageUrl(int viewId, String url) {
        // Same as loadImage with no KJBitmap; the loading itself is done by ImageLoaderUtil.
        loadImage(null, viewId, url);
        return this;
    }

    /**
     * 加载图片
     *
     * @param viewId
     * @param url
     * @return
     */
    public LsBaseRecyclerAdapterHolder loadImage(final KJBitmap kjb,
                                                 int viewId, final String url) {
        // The view is made visible before loading, so a row that hid this image on an earlier bind
        // shows it again.
        getView(viewId).setVisibility(View.VISIBLE);
        ImageLoaderUtil.displayImage(url,
                (ImageView) this.<ImageView>getView(viewId));
        return this;
    }

    public LsBaseRecyclerAdapterHolder setImages(int viewId, List<String> urls) {
        // Shorthand for setImagesWithWaterMark with the watermark flag off.
        return setImagesWithWaterMark(viewId, urls, false);
    }


    public LsBaseRecyclerAdapterHolder setImagesWithWaterMark(int viewId,
                                                              List<String> urls, boolean isWater) {
        // The view with this id must be a MultiPicsPart, or the cast in getView fails here.
        MultiPicsPart parts = getView(viewId);
        parts.setVisibility(View.VISIBLE);
        parts.setWithWaterMark(isWater);
        // initPics gets the part itself and runs after the watermark flag is set and before
        // setImages hands over the URLs.
        parts.initPics(parts);
        parts.setImages(urls);
        return this;
    }

}
