/*
 * Inflates one reply row from the comment_sub_floor layout and fills in author, floor number, like
 * count, reply time and emoji-rendered text. Three wrappers set the two flags of createSubFloor:
 * whether the hidden-floor bar is shown and whether the top line is shown. The factory keeps no
 * state, so one instance can serve any number of FloorViews.
 */
package cn.dordator.news.feature.news.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.SubComment;
import cn.dordator.news.emoji.InputHelper;
import cn.dordator.news.utils.Utils;

/**
 * 子楼factory
 * 
 */

public class SubFloorFactory {
	
	/**
	 * Always shows the top line; isExpand alone decides whether the hidden-floor bar is shown.
	 */
	public View createExpandedSubFloor(SubComment subComment,
			ViewGroup floorView, boolean isExpand) {
		return createSubFloor(subComment, floorView,
				isExpand, true);
	}

	/**
	 * Never shows the hidden-floor bar.
	 */
	public View createSubFloorWithTopLine(SubComment subComment,
			ViewGroup floorView, boolean shouldShowTopLine) {
		return createSubFloor(subComment, floorView,
				false, shouldShowTopLine);
	}
	
	public View createSubFloor(SubComment subComment, ViewGroup floorView,
			boolean isExpand, boolean shouldShowTopLine) {
		Context context = floorView.getContext();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout root's own layout params are not applied;
		// FloorView.layoutChildren assigns them after the row is added.
		View view = inflater.inflate(R.layout.comment_sub_floor, null);
		
		
		LinearLayout showFloorContent = (LinearLayout) view.findViewById(R.id.show_sub_floor_content);
		LinearLayout hideFloorContent = (LinearLayout) view.findViewById(R.id.hide_sub_floor_content);
		
		// The default is normal content visible and the hidden-floor bar gone; isExpand below can
		// reveal the bar.
		showFloorContent.setVisibility(View.VISIBLE);
		hideFloorContent.setVisibility(View.GONE);
		
		TextView sub_floor_username = (TextView) view.findViewById(R.id.sub_floor_username);
		TextView tv_re_time = (TextView) view.findViewById(R.id.tv_re_time);
		TextView tv_floor = (TextView) view.findViewById(R.id.tv_floor);
		TextView tv_good_num = (TextView) view.findViewById(R.id.tv_good_num);
		ImageView iv_good = (ImageView) view.findViewById(R.id.iv_good);
		
		final TextView sub_floor_content = (TextView) view.findViewById(R.id.sub_floor_content);
		
		sub_floor_username.setText("  "+subComment.getNickname());
		tv_floor.setText(""+subComment.getFloor());
		// A like count of 0 shows a fixed label in place of a number.
		if (subComment.getDingAmount()!=0) {
			tv_good_num.setText(""+subComment.getDingAmount());
		}else {
			tv_good_num.setText("赞");
		}
		// The like icon's enabled state and the count colour depend on whether the reply id is in
		// the app-wide ignored id set.
		if (AppContext.getInstance().getIgnoredIds().contains(subComment.getId())) {
			iv_good.setEnabled(true);
			tv_good_num.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
		}else {
			iv_good.setEnabled(false);
			tv_good_num.setTextColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
		}
		sub_floor_content.setText(InputHelper.displayEmoji(AppContext.getInstance().getResources(), subComment.getText()));
		sub_floor_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Integer division estimates the rendered line count. Height 210 with line height
				// 30 gives 7, so the text is cut to 5 lines. The next tap gives 150 / 30 = 5,
				// which is not above 5, so the text opens to 100 lines.
				if (sub_floor_content.getHeight()/sub_floor_content.getLineHeight()>5) {
					sub_floor_content.setMaxLines(5);
				}else {
					sub_floor_content.setMaxLines(100);
				}
			}
		});
		// The reply time is converted to a string before it is formatted.
		tv_re_time.setText(Utils.formatDateTimeSlashAlt(subComment.getReplyTime()+""));
		if (isExpand) {
			hideFloorContent.setVisibility(View.VISIBLE);
		}
		
		View topLineView = view.findViewById(R.id.sub_floor_top_line);

		if (shouldShowTopLine) {
			topLineView.setVisibility(View.VISIBLE);
		} else
			topLineView.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Shows the top line and no hidden-floor bar.
	 */
	public View createCollapsedSubFloor(SubComment subComment,
			ViewGroup floorView) {
		return createExpandedSubFloor(subComment, floorView,
				false);
	}

}
