/*
 * Shows a swipeable run of tip images read from the app's "tips" asset folder, one page per file
 * name. onCreate lists that folder into tipNames, and both the adapter and the page indicator take
 * their size from it, so the list must be filled before the adapter is attached. Each page loads
 * its bitmap from the asset path and recycles the bitmap it held before. The last page shows an
 * extra view and closes the screen when its image is tapped. The close button goes through
 * onHandleCloseClicked, which reports a tracking join point before finishing, and onDestroy
 * recycles every image still held by the paged view.
 */
package cn.dordator.news.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedView;
import greendroid.widget.PagedAdapter;

import java.io.IOException;

/**
 * 帮助界面,用于展示tip
 */
public class HelpActivity extends BaseActivity {
    private static JoinPoint.StaticPart closeClickedStaticPart = null;

    /**
     * Starts empty so the adapter reports zero pages until onCreate replaces the array.
     */
    String tipNames[] = new String[0];

    PagedView.OnPagedViewChangeListener pageChangeListener = new PagedView.OnPagedViewChangeListener() {
        @Override
        public void onStartTracking(PagedView pagedView) {

        }

        @Override
        public void onPageChanged(PagedView pagedView, int cur, int max) {
            pageIndicator.setActiveDot(max);
        }

        @Override
        public void onStopTracking(PagedView pagedView) {

        }
    };

    /**
     * Each item is an asset file name, and getItemId returns 0 for every page.
     */
    PagedAdapter tipAdapter = new PagedAdapter() {

        @Override
        public int getCount() {
            return tipNames.length;
        }

        @Override
        public Object getItem(int position) {
            return tipNames[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled page view is reused when given; otherwise item_tip is inflated without
            // being attached, leaving the paged view to add it.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_tip, pagedView, false);
            ImageView img = (ImageView) convertView.findViewById(android.R.id.icon);
            if (position < tipNames.length) {
                // The old bitmap is recycled before the new one is loaded, because a reused view
                // still holds the image of an earlier page.
                UIHelper.recycleImageView(img);
                img.setImageBitmap(ImageUtils.loadAssetBitmap(getContext(), "tips/" + getItem(position)));
                img.setClickable(true);
                // With three tips, only position 2 gets the visible icon1 and the finish-on-tap
                // listener; positions 0 and 1 hide it and clear the listener so that a reused view
                // does not keep them.
                if (position == (tipNames.length - 1)) {
                    // 设置最后一页点击容易出现结束页
                    convertView.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);

                    img.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    convertView.findViewById(android.R.id.icon1).setVisibility(View.GONE);
                    img.setOnClickListener(null);
                }
            }
            return convertView;
        }

    };

    PagedView pagedView;
    PageIndicator pageIndicator;

    static {
        preClinit();
    }

    // Join point describing the execution of onHandleCloseClicked, used for UI event tracking
    private static void preClinit() {
        Factory factory = new Factory("HelpActivity.java", HelpActivity.class);
        closeClickedStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleCloseClicked", "cn.dordator.news.ui.HelpActivity", "android.view.View", "v", "",
                        "void"), 69);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.activity_help);
        getGDActionBar().setVisibility(View.GONE);
        // An IOException leaves tipNames as the empty array, and a null result is also turned into
        // an empty one, so later length reads never meet null.
        try {
            tipNames = getResources().getAssets().list("tips");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tipNames == null)
            tipNames = new String[0];
        pagedView = (PagedView) aq.id(R.id.paged_view).getView();
        pagedView.setOnPageChangeListener(pageChangeListener);
        pagedView.setAdapter(tipAdapter);
        pageIndicator = (PageIndicator) aq.id(R.id.page_indicator).getView();
        pageIndicator.setDotCount(tipNames.length);
        // A single tip has no other page to point to, so the dots are hidden; with zero tips the
        // indicator stays visible with no dots.
        if (tipNames.length == 1)
            pageIndicator.setVisibility(android.view.View.GONE);

        // The handler is named as a string here, so renaming onHandleCloseClicked stops this click
        // binding from finding it.
        aq.id(android.R.id.button1).clicked(this, "onHandleCloseClicked");
    }

    @Override
    protected void onDestroy() {
        // Bitmaps of all image views under pagedView are recycled before the superclass teardown
        // runs.
        View[] allImgView = Q.findViews(pagedView, ImageView.class);
        for (View v : allImgView) {
            UIHelper.recycleImageView((ImageView) v);
        }
        super.onDestroy();
    }

    public void onHandleCloseClicked(View v) {
        // The join point is built from the static part prepared in preClinit and handed to
        // TrackUIEvent before finish is called.
        JoinPoint joinPoint = Factory.makeJP(closeClickedStaticPart, this, this, v);
        TrackUIEvent.aspectOf().onHandle(closeClickedStaticPart, joinPoint);
        finish();
    }

}
