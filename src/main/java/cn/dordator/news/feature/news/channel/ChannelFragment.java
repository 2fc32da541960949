/*
 * Keeps one list, channels, in which a null entry separates shown channels from hidden ones, and
 * renders it in a four-column RecyclerView with an ItemTouchHelper for dragging. Taps and long
 * presses arrive in ChannelHolder, and drag steps arrive in ChannelAdapter.onItemMove. Both
 * reorder channels in place, notify the adapter and call saveChannels, which splits the list at
 * the null and stores the two halves.
 */
package cn.dordator.news.feature.news.channel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dordator.news.R;
import cn.dordator.news.bean.news.ChannelItem;
import cn.dordator.news.datamanage.ChannelManager;
import cn.dordator.news.feature.news.channel.helper.ItemDragHelperCallback;
import cn.dordator.news.feature.news.channel.helper.OnDragVHListener;
import cn.dordator.news.feature.news.channel.helper.OnItemMoveListener;
import cn.dordator.news.ui.base.LsBaseFragment;

import java.util.ArrayList;

import org.kymjs.kjframe.utils.DensityUtils;

/**
 * The channel editor: one grid of the shown channels, the "更多栏目" divider, then the hidden
 * channels. A long press drags a channel; dropped past the divider it is hidden or shown. A tap on
 * a hidden channel shows it at the end; a tap on a shown one returns result 9009 with its position.
 * Every change is saved through ChannelManager ("show"/"hide").
 */
public class ChannelFragment extends LsBaseFragment {

	private RecyclerView recyclerView;
	private ChannelAdapter adapter;
	private ItemTouchHelper itemTouchHelper;
	/** The shown channels, null as the divider, then the hidden channels. */
	private ArrayList<ChannelItem> channels;

	@Override
	protected int getLayoutId() {
		// The page has no layout file: inflaterView builds its view.
		return 0;
	}

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		recyclerView = new RecyclerView(activity);
		fragmentRootView = recyclerView;
		initTitle(fragmentRootView);
		return fragmentRootView;
	}

	@Override
	protected void initData() {
		super.initData();
		channels = ChannelManager.loadSelectedChannels("show");
		// indexOf finds the first null, so this single divider is where saveChannels and onClick
		// split the list.
		channels.add(null);
		channels.addAll(ChannelManager.loadSelectedChannels("hide"));
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		// Four columns; the divider fills one cell just like a channel.
		recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
		adapter = new ChannelAdapter();
		recyclerView.setAdapter(adapter);
		itemTouchHelper = new ItemTouchHelper(new ItemDragHelperCallback());
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	private void saveChannels() {
		// E.g. [A, B, null, C] gives divider 2: "show" saves [A, B] and "hide" saves [C].
		int divider = channels.indexOf(null);
		ChannelManager.saveChannels(channels.subList(0, divider), "show");
		ChannelManager.saveChannels(channels.subList(divider + 1, channels.size()), "hide");
	}

	private void openChannel(int position) {
		Intent data = new Intent();
		data.putExtra("position", position);
		// Returns result code 9009 with a "position" extra; because a shown channel lies before
		// the divider, that value is its index within the shown part.
		activity.setResult(9009, data);
		goBack();
	}

	private class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder> implements
			OnItemMoveListener {

		@Override
		public int getItemCount() {
			return channels.size();
		}

		@Override
		public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView textView = new TextView(activity);
			int padding = DensityUtils.dip2px(activity, 10);
			textView.setPadding(padding, padding, padding, padding);
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int margin = DensityUtils.dip2px(activity, 5);
			params.setMargins(margin, margin, margin, margin);
			textView.setLayoutParams(params);
			return new ChannelHolder(textView);
		}

		@Override
		public void onBindViewHolder(ChannelHolder holder, int position) {
			TextView textView = (TextView) holder.itemView;
			ChannelItem channel = channels.get(position);
			// The divider is drawn as plain text with no border; channels get the grey border.
			textView.setText(channel == null ? "更多栏目" : channel.getTitle());
			textView.setBackgroundResource(channel == null ? 0 : R.drawable.border_grey);
		}

		@Override
		public void onItemMove(int fromPosition, int toPosition) {
			// Removing and then inserting at toPosition shifts the items in between by one, which
			// matches notifyItemMoved; e.g. moving 0 to 2 turns [A, B, C] into [B, C, A]. Moving a
			// channel across the divider shifts the null the other way, and that is how the
			// channel becomes hidden or shown.
			channels.add(toPosition, channels.remove(fromPosition));
			notifyItemMoved(fromPosition, toPosition);
			// Saved on every step of a drag, not only on the drop.
			saveChannels();
		}
	}

	private class ChannelHolder extends RecyclerView.ViewHolder implements OnDragVHListener,
			View.OnClickListener, View.OnLongClickListener {

		ChannelHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION means the holder no longer maps to an item; a tap on the divider itself
			// does nothing.
			int position = getAdapterPosition();
			int divider = channels.indexOf(null);
			if (position == RecyclerView.NO_POSITION || position == divider) {
				return;
			}
			if (position < divider) {
				openChannel(position);
			} else {
				// The hidden channel is inserted at the divider's index, which pushes the divider
				// one place right, so the channel becomes the last shown one; e.g. [A, null, C, D]
				// with D tapped gives [A, D, null, C].
				channels.add(divider, channels.remove(position));
				saveChannels();
				adapter.notifyItemMoved(position, divider);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// The divider cannot be dragged; returning false leaves the long press unhandled.
			if (getAdapterPosition() == channels.indexOf(null)) {
				return false;
			}
			itemTouchHelper.startDrag(this);
			return true;
		}

		@Override
		public void onItemSelected() {
			// Dims the cell while ItemTouchHelper drags it; onItemClear restores full opacity.
			itemView.setAlpha(0.6f);
		}

		@Override
		public void onItemClear() {
			itemView.setAlpha(1f);
		}
	}
}
