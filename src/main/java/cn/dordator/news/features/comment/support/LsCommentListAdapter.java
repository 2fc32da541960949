/*
 * Turns comment-list API pages into item_comment rows, including the nested "floors" of earlier
 * quoted comments. onPageDataReady derives display fields (avatar thumbnail, ding/cai label,
 * source title, time) into each map, which the constructor's mapping binds to views. bindView
 * builds the nested floor views and pulls reusable floor and expand views from two queues that
 * resetView fills when dismantling rows. Tapping an expand view fetches the comment's detail,
 * which replaces the matching item before the list redraws.
 */
package cn.dordator.news.features.comment.support;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.widget.LsAPIPagerAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class LsCommentListAdapter extends LsAPIPagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ImageOptions imageOptions;
    private boolean showDivider;
    /**
     * Pools of detached nested views: resetView fills them and bindView drains them, so floors and
     * expand buttons are reused across rows instead of inflated again.
     */
    private Queue<View> recycledFloorViews = new LinkedList<>();
    private Queue<View> recycledExpandViews = new LinkedList<>();
    /**
     * When false, onPageDataReady blanks the source-title field for every item, even items that
     * have a title.
     */
    private boolean showOriginalText = true;

    static {
        initJoinPoints();
    }

    // Join points reported to TrackUIEvent
    private static void initJoinPoints() {
        Factory factory = new Factory("LsCommentListAdapter.java", LsCommentListAdapter.class);
        expandClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleExpandClicked", "cn.dordator.news.features.comment.support.LsCommentListAdapter",
                        "android.view.View", "v", "", "void"), 197);
        detailSuccessJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onHandleDetailAPISuccess", "cn.dordator.news.features.comment.support.LsCommentListAdapter",
                        "java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"), 209);
    }

    public LsCommentListAdapter(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        imageOptions = new ImageOptions();
        imageOptions.animation = -2;
        imageOptions.fallback = R.drawable.noimg3_tiny;
        imageOptions.preset = android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg3_tiny);
        setItemLayout(R.layout.item_comment);
        // Keys starting with "_" are filled by onPageDataReady; "_avatar" and "_loading" both
        // target the icon view.
        setMapping(new String[]{
                        "_avatar", "_loading", "nickname", "_time", "text", "_dingcai", "_text2"},
                new int[]{
                        android.R.id.icon, android.R.id.icon, android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4, R.id.text5});
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    @Override
    public void onPageDataReady(List<Map<String, Object>> ds) {
        AQUtility.dip2pixel(context, 2.0F);
        float[] avatarSize = {16f, 16f};
        Object[] loadingParams = new Object[]{
                "image_options",
                imageOptions
        };
        for (Map<String, Object> item : ds) {
            // With an avatar URL the icon gets a thumbnail URL plus the image options; without one
            // it gets the fallback drawable id directly.
            if (!TextUtils.isEmpty((String) item.get("avatar"))) {
                item.put("_loading", loadingParams);
                item.put("_avatar", cn.dordator.news.common.URLs.getThumbUrl((String) item.get("avatar"), avatarSize, 90f, 2));
            } else {
                item.put("_avatar", imageOptions.fallback);
            }
            // Both counts must be present, or "_dingcai" is left unset; e.g. ding=5 and cai=2 give
            // a label with 5 and 2 in its two brackets.
            if (item.get("ding") != null && item.get("cai") != null) {
                String dingcai = StringUtils.concatShared("顶(", Integer.valueOf(((Number) item.get("ding")).intValue()),
                        ") 踩(", Integer.valueOf(((Number) item.get("cai")).intValue()), ")");
                item.put("_dingcai", dingcai);
            }
            if (!TextUtils.isEmpty((String) item.get("news_title"))) {
                item.put("_text2", "原文:" + item.get("news_title"));
            } else {
                // Without a title the field is false; the showOriginalText check below then forces
                // false for every item regardless.
                item.put("_text2", false);
            }
            if (!showOriginalText) {
                item.put("_text2", false);
            }
            // "time" is in seconds and Date wants milliseconds, so 1 becomes 1000; an item without
            // "time" throws here.
            item.put("_time", new Date(((Number) item.get("time")).longValue() * 1000L));
        }
    }

    public void setShowOriginalText(boolean showOriginalText) {
        this.showOriginalText = showOriginalText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        // Every row layout must contain list_divider; its visibility is set from showDivider each
        // time a row is produced.
        itemView.findViewById(R.id.list_divider).setVisibility(showDivider ? View.VISIBLE : View.GONE);
        return itemView;
    }

    @Override
    protected void bindView(int position, View convertView) {
        super.bindView(position, convertView);
        Map<String, Object> item = (Map<String, Object>) getItem(position);
        View vExpand = convertView.findViewById(R.id.layout1);
        // The do/while(false) lets each missing-data case break out to the line that hides
        // layout1; only a fully built row returns early.
        do {
            if (item == null) {
                break;
            }
            List<Map<String, String>> floors = (List<Map<String, String>>) item.get("floors");
            if (floors == null) {
                break;
            }
            int floorsSize = floors.size();
            if (floorsSize <= 0) {
                break;
            }
            vExpand.setVisibility(View.VISIBLE);
            ViewGroup vParent = (ViewGroup) vExpand;
            View vFloor = recycledFloorViews.poll();
            if (vFloor == null) {
                vFloor = inflater.inflate(R.layout.ui_comment_floor, vParent, false);
            }
            // "floors_size" is the overall floor count; the last listed floor is shown outermost
            // and labelled with that count. E.g. 6 listed floors and floors_size 20 label the
            // outermost 20.
            final int total = ((Number) item.get("floors_size")).intValue();
            int from = floorsSize - 1;
            bindFloor(floors.get(from), vFloor, total);
            vParent.addView(vFloor);
            // Each new view nests inside the previous view's layout1, so deeper views show earlier
            // floors.
            vParent = (ViewGroup) vFloor.findViewById(R.id.layout1);

            int i = 1;
            // Items not yet expanded get an expand button
            if (item.get("is_expand") != null && !((Boolean) item.get("is_expand")).booleanValue()) {
                View vExpandNew = recycledExpandViews.poll();
                if (vExpandNew == null) {
                    vExpandNew = inflater.inflate(R.layout.ui_comment_expand, vParent, false);
                }
                // The comment id becomes the progress bar's tag, which onHandleExpandClicked reads
                // back; the click goes to the progress bar's parent, the view that method
                // receives.
                AQuery progressQuery = Q.createQuery(vExpandNew).id(R.id.progress1).tag(item.get("id"));
                progressQuery.id((View) progressQuery.getView().getParent()).clicked(this, "onHandleExpandClicked");
                vParent.addView(vExpandNew);
                vParent = (ViewGroup) vExpandNew.findViewById(R.id.layout1);
                i = 2;
            }
            // Nests up to three more floors (two after an expand view), counting down from the
            // end, each labelled with its 1-based position. E.g. 6 floors and no expand view:
            // floors[5] gets floors_size, then floors[4], [3], [2] get 5, 4, 3, leaving from=2.
            for (; i < 4 && from > 0; i++) {
                vFloor = recycledFloorViews.poll();
                if (vFloor == null) {
                    vFloor = inflater.inflate(R.layout.ui_comment_floor, vParent, false);
                }
                bindFloor(floors.get(from - 1), vFloor, from);
                vParent.addView(vFloor);
                vParent = (ViewGroup) vFloor.findViewById(R.id.layout1);
                from--;
            }
            // The earliest remaining floors, 0 to from-1, are added as siblings in the innermost
            // container, labelled j+1; in the example floors[0] and [1] get 1 and 2. Each after
            // the first is pulled up by one pixel.
            for (int j = 0; j < from; j++) {
                vFloor = recycledFloorViews.poll();
                if (vFloor == null) {
                    vFloor = inflater.inflate(R.layout.ui_comment_floor, vParent, false);
                }
                int floorNum = j + 1;
                bindFloor(floors.get(j), vFloor, floorNum);
                if (j > 0) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vFloor.getLayoutParams();
                    params.topMargin = -1;
                }
                vParent.addView(vFloor);
            }
            return;
        } while (false);
        // Rows without item data or floors hide layout1.
        vExpand.setVisibility(View.GONE);
    }

    private static JoinPoint.StaticPart expandClickJoinPoint;

    /**
     * The arrow icon is cleared and the progress bar shown while the detail loads;
     * onHandleDetailAPISuccess receives the response by name through Q.ajax.
     */
    public void onHandleExpandClicked(final View v) {
        JoinPoint joinPointExecution = Factory.makeJP(expandClickJoinPoint, this, this, v);
        TrackUIEvent.aspectOf().onHandle(expandClickJoinPoint, joinPointExecution);
        TextView vExpand = (TextView) v.findViewById(R.id.text3);
        final ProgressBar vProgress = (ProgressBar) v.findViewById(R.id.progress1);
        vExpand.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        vProgress.setVisibility(View.VISIBLE);
        // Reads the id that bindView stored as the progress bar's tag.
        int id = ((Number) vProgress.getTag()).intValue();
        Q.ajax(Q.createQuery(context), URLs.getApiUrl("comment/detail"), "id=" + id, this,
                "onHandleDetailAPISuccess", null);
    }

    private static JoinPoint.StaticPart detailSuccessJoinPoint;

    public void onHandleDetailAPISuccess(final String url, final Result ret) {
        JoinPoint joinPointExecution = Factory.makeJP(detailSuccessJoinPoint, this, this, url, ret);
        TrackUIEvent.aspectOf().onHandle(detailSuccessJoinPoint, joinPointExecution);
        // Every outcome, including failure or no data, ends in notifyDataSetChanged so the rows
        // rebind.
        if (ret.OK()) {
            Map<String, Object> item = ret.getData_oMap();
            if (item == null) {
                notifyDataSetChanged();
            } else {
                List<Map<String, Object>> ds = new ArrayList<Map<String, Object>>();
                ds.add(item);
                // The detail item goes through onPageDataReady to get the same derived fields
                // before replacing the old map.
                onPageDataReady(ds);
                // Replaces in place each item whose id equals the detail's id; each item in the
                // list must have a non-null "id".
                ArrayList<Map<String, Object>> list = (ArrayList) getItems();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Map<String, Object> item2 = list.get(i);
                    if (item2.get("id").equals(item.get("id"))) {
                        list.set(i, item);
                    }
                }
                notifyDataSetChanged();
            }
        } else {
            notifyDataSetChanged();
        }
    }

    private void bindFloor(Map<String, String> floor, View vFloor, int floorNum) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vFloor.getLayoutParams();
        // Reset to 0 so the -1 margin from an earlier sibling use doesn't carry over to a reused
        // view.
        params.topMargin = 0;
        // The view-holder map is what tells the two kinds apart in resetView. Floors carry it
        // and expand views never do.
        Map<String, View> tag = (Map<String, View>) vFloor.getTag();
        if (tag == null) {
            tag = new HashMap<String, View>();
            vFloor.setTag(tag);
            tag.put("nickname", vFloor.findViewById(android.R.id.text1));
            tag.put("floor", vFloor.findViewById(android.R.id.text2));
            tag.put("text", vFloor.findViewById(R.id.text3));
        }
        ((TextView) tag.get("nickname")).setText(floor.get("nickname"));
        ((TextView) tag.get("floor")).setText(floorNum + "");
        ((TextView) tag.get("text")).setText(floor.get("text"));
    }

    @Override
    protected void resetView(View convertView) {
        // Walks nested layout1 containers from the last child down, so indices stay valid as
        // children are removed. Each child goes into the expand or floor pool depending on whether
        // it has a tag.
        ViewGroup lf = (ViewGroup) convertView.findViewById(R.id.layout1);
        if (lf == null) {
            return;
        }
        while (lf.getChildCount() > 0) {
            int i = lf.getChildCount() - 1;
            View vChild = lf.getChildAt(i);
            if (vChild.getTag() == null) {
                // Puts an expand view back in its idle state, with the progress bar hidden and the
                // down-arrow icon restored, undoing onHandleExpandClicked.
                View vProgress = vChild.findViewById(R.id.progress1);
                ViewGroup vParent = (ViewGroup) vProgress.getParent();
                vParent.findViewById(R.id.progress1).setVisibility(View.GONE);
                TextView vExpand = (TextView) vParent.findViewById(R.id.text3);
                vExpand.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_arrow_down, 0, 0, 0);
                recycledExpandViews.add(vChild);
            } else {
                recycledFloorViews.add(vChild);
            }
            lf.removeView(vChild);
            // Recursing after removal empties the child's own layout1 too, so the whole nested
            // chain ends up in the pools; views without layout1 return at once.
            resetView(vChild);
        }
    }
}
