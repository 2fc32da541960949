/*
 * Fills the header of a question detail screen from one data map and opens the full-screen picture
 * gallery when any of its images is tapped. bindData writes each field into views of the
 * v_ask_header layout and keeps the map in detailData. onHandleIconClicked reads that map later to
 * build the gallery extras. Pictures are laid out by count: one picture gets a large single slot,
 * two get a pair, and any other count uses a nine-cell grid.
 */
package cn.dordator.news.features.trail;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.URLs;
import cn.dordator.news.widget.CombinedBaseView;

import com.androidquery.callback.ImageOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * TrailDetail版块
 */
public class AskDetail extends CombinedBaseView {


    /**
     * The "id" value as an int, assigned only when the map has an id.
     */
    int itemId;
    Map<String, Object> detailData;
    /**
     * Size pairs passed to URLs.getThumbUrl: thumbSize for each grid cell, singlePicSize for the
     * lone picture and doublePicSize for each of the two paired pictures.
     */
    private float[] thumbSize = new float[]{60f, 60f};
    private float[] singlePicSize = new float[]{188f, 800f};
    private float[] doublePicSize = new float[]{92f, 92f};

    public AskDetail(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_ask_header;
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);

        // AQuery's clicked(handler, name) calls the method by its name, so onHandleIconClicked
        // must stay public and take a single View. These twelve ids are the same views whose ids
        // the click handler maps to picture indexes.
        UIHelper.applyClickEffect(query.id(android.R.id.icon1).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(android.R.id.icon2).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon0).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon10).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon11).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon3).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon4).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon5).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon6).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon7).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon8).enabled(true).clicked(this, "onHandleIconClicked").getView());
        UIHelper.applyClickEffect(query.id(R.id.icon9).enabled(true).clicked(this, "onHandleIconClicked").getView());

    }

    /**
     * Does nothing at all when the map has no "id", so the views keep whatever they showed before.
     */
    @SuppressWarnings("unchecked")
    public void bindData(Map<String, Object> data) {
        detailData = data;
        Number id = (Number) data.get("id");
        if (id != null) {
            itemId = id.intValue();

            // With an empty title only the body text is shown. Otherwise the question prefix, the
            // title, a line break and the text are joined into one label.
            if (TextUtils.isEmpty(Q.getValue(data, "title", String.class))) {
                query.id(android.R.id.text1).text(Q.getValue(data, "text", String.class));
            } else {
                query.id(android.R.id.text1).text((CharSequence) ("问:" + data.get("title") + "\n" + data.get("text")));
            }

            query.id(android.R.id.text2).text(Q.getValue(data, "nickname", String.class));//提问作者
            String cata = Q.getValue(data, "cata", String.class);
            if (!TextUtils.isEmpty(cata)) {
                // A category row is shown only for a non-empty "cata" and is removed from layout
                // otherwise.
                query.id(R.id.text3).visible().text(cata);
            } else {
                query.id(R.id.text3).gone();
            }

            Number timeNumber = Q.getValue(data, "time", Number.class);
            if (timeNumber != null) {
                // "time" is treated as whole seconds and widened to a long before scaling to
                // milliseconds, for example 1500000000 becomes 1500000000000.
                query.id(R.id.text4).text(StringUtils.formatRelativeTime(new Date(timeNumber.intValue() * 1000L)));
            } else {
                query.id(R.id.text4).text("");
            }

            // Status 2 is shown as replied (yellow) and 3 as resolved (blue). Any other number is
            // shown as unreplied (red), and a missing status hides the badge.
            Number status = Q.getValue(data, "status", Number.class);
            if (status != null) {
                switch (status.intValue()) {
                    case 2:
                        query.id(R.id.text7).visible().text("已回复").background(R.drawable.bg_yellow_round);
                        break;
                    case 3:
                        query.id(R.id.text7).visible().text("已解决").background(R.drawable.bg_blue_round);
                        break;
                    default:
                        query.id(R.id.text7).visible().text("未回复").background(R.drawable.bg_red_round);
                        break;
                }
            } else {
                query.id(R.id.text7).gone();
            }


            // The avatar thumbnail is requested at this fixed size. An empty avatar URL shows the
            // local placeholder without any network load.
            float[] imgSize = new float[]{16f, 16f};
            String avatar = Q.getValue(data, "avatar", String.class);
            if (TextUtils.isEmpty(avatar)) {
                query.id(android.R.id.icon).image(R.drawable.noimg3_tiny);
            } else {
                // preset is drawn while the image loads, and fallback is shown if loading fails.
                ImageOptions options = new ImageOptions();
                options.animation = -2;
                options.fallback = R.drawable.noimg3_tiny;
                options.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg3_tiny);
                query.id(android.R.id.icon).image(URLs
                        .getThumbUrl(avatar, imgSize, 90, 2), options);
            }

            List<String> pics = (List<String>) data.get("pics");
            // All three picture layouts are hidden first so a rebind with a different picture
            // count never leaves an old layout visible.
            query.id(R.id.layout5).gone();
            query.id(R.id.layout6).gone();
            query.id(R.id.layout7).gone();
            //单图片  只显示第一个
            if (pics != null && pics.size() == 1) {
                query.id(R.id.layout5).visible();
                ImageOptions options = new ImageOptions();
                options.animation = -2;
                options.fallback = R.drawable.noimg2_mid1;
                options.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg2_mid1);
                query.id(R.id.icon0).visible().image(URLs
                        .getThumbUrl(pics.get(0), singlePicSize, 1, 90, 1), options);
            } else if (pics != null && pics.size() == 2) {//双图片  只显示前两个
                query.id(R.id.layout6).visible();
                ImageOptions options = new ImageOptions();
                options.animation = -2;
                options.fallback = R.drawable.noimg2_mid2;
                options.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg2_mid2);
                query.id(R.id.icon10).visible().image(URLs
                        .getThumbUrl(pics.get(0), doublePicSize, 90, 2), options);
                query.id(R.id.icon11).visible().image(URLs
                        .getThumbUrl(pics.get(1), doublePicSize, 90, 2), options);
            } else {//九宫格，没有图片的格子隐藏
                // Reached for a null list, an empty list or three or more pictures. With none, the
                // grid is shown but every cell is hidden.
                query.id(R.id.layout7).visible();
                for (int i = 0; i < 9; i++) {
                    // 前两格是系统的 icon1/icon2，其余从 icon3 起连续编号
                    int viewId;
                    if (i < 2) {
                        viewId = android.R.id.icon1 + i;
                    } else {
                        viewId = R.id.icon3 + i - 2;
                    }

                    // Cells past the end of the list or holding an empty URL are hidden. Pictures
                    // beyond the ninth are never shown, because the loop stops at nine.
                    if (pics == null || pics.size() <= i || TextUtils.isEmpty(pics.get(i))) {
                        query.id(viewId).gone();
                        continue;
                    }
                    ImageOptions options = new ImageOptions();
                    options.animation = -2;
                    options.fallback = R.drawable.noimg2_min;
                    options.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg2_min);
                    query.id(viewId).visible().image(URLs
                            .getThumbUrl(pics.get(i), thumbSize, 90, 2), options);
                }

            }
        }
    }

    /**
     * Relies on bindData having stored detailData first. Builds a one-entry gallery group
     * containing every picture and starts the gallery only when the list has at least one picture.
     */
    @SuppressWarnings("unchecked")
    public void onHandleIconClicked(View view) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", detailData.get("id"));
        item.put("can_comment", true);
        item.put("comment_count", detailData.get("comment_amount"));
        item.put("status", detailData.get("status"));
        item.put("title", "by " + detailData.get("nickname"));

        String text = Q.getValue(detailData, "text", String.class);
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        // The caption is cut to at most 140 characters, so a 300-character text keeps characters 0
        // to 139. Shorter text is kept whole.
        text = text.substring(0, Math.min(text.length(), 140));
        List<String> strs = (List<String>) detailData.get("pics");
        if (strs != null && strs.size() > 0) {
            List<Map<String, Object>> list = new LinkedList<>();
            // Each picture entry carries the same shortened caption.
            for (String str : strs) {
                Map<String, Object> map = new HashMap<>();
                map.put("image", str);
                map.put("text", text);
                list.add(map);
            }
            item.put("images", list);

            int selIndex;
            // Maps the tapped view to its picture position, matching how bindData filled it. Grid
            // cell icon5 (i = 4 in bindData) gives index 4, while the single slot icon0 and the
            // first of the pair, icon10, both give 0.
            switch (view.getId()) {
                case android.R.id.icon1:
                case R.id.icon0:
                case R.id.icon10:
                    selIndex = 0;
                    break;
                case android.R.id.icon2:
                case R.id.icon11:
                    selIndex = 1;
                    break;
                case R.id.icon3:
                    selIndex = 2;
                    break;
                case R.id.icon4:
                    selIndex = 3;
                    break;
                case R.id.icon5:
                    selIndex = 4;
                    break;
                case R.id.icon6:
                    selIndex = 5;
                    break;
                case R.id.icon7:
                    selIndex = 6;
                    break;
                case R.id.icon8:
                    selIndex = 7;
                    break;
                case R.id.icon9:
                    selIndex = 8;
                    break;
                default:
                    selIndex = 0;
                    break;
            }

            // The gallery receives a list of groups; group 0 is this question and index picks the
            // first picture shown.
            LinkedList<Map<String, Object>> items = new LinkedList<>();
            items.add(item);
            Bundle bundle = new Bundle();
            bundle.putInt("group", 0);
            bundle.putInt("index", selIndex);
            bundle.putBoolean("exit_on_edge", true);
            bundle.putSerializable("data", items);
            Intent intent = new Intent();
            intent.setComponent(Q.getComponent(".ui.GalleryActivity"));
            intent.putExtras(bundle);
            getContext().startActivity(intent);
        }
    }

}
