/*
 * Positions run headers, wrapped rows, footers, then the load-more row. Every wrapped position is
 * shifted by the header count, both when calling into the wrapped adapter and when forwarding its
 * change notices through the observer registered in the constructor. Header and footer views get
 * negative view types from a countdown kept in an identity map, and onCreateViewHolder maps a type
 * back to its single view. ExtraViewHolder marks those rows so binding and recycling calls skip
 * the wrapped adapter. In grids and staggered grids they take the full width.
 */
package cn.dordator.news.widget.refreshrecyclerview.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Wraps a list adapter with header views above its rows, footer views below them and, last, the
 * load-more row while a next page is loading. Item listeners get the row's position within the
 * wrapped adapter.
 */
public class RefreshRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/** View types of headers and footers count down from here, far from the wrapped adapter's. */
	private static final int TYPE_FIRST_EXTRA = -10000;
	/**
	 * One above the countdown's start, so it never collides with a header or footer type.
	 */
	private static final int TYPE_LOAD_MORE = -9999;

	private final RecyclerView.Adapter adapter;
	private final List<View> headerViews = new ArrayList<View>();
	private final List<View> footerViews = new ArrayList<View>();
	/**
	 * Keyed by identity. An entry outlives removal, so a re-added view gets its old type back.
	 */
	private final IdentityHashMap<View, Integer> extraTypes = new IdentityHashMap<View, Integer>();
	/**
	 * Wrapped-adapter view types must stay clear of -9999 and of the values counted down from
	 * -10000, or findExtraView would claim them.
	 */
	private int nextExtraType = TYPE_FIRST_EXTRA;
	private View loadMoreView;
	/**
	 * Stays false while no load-more view is set, because setLoadMoreShown then returns early.
	 */
	private boolean loadMoreShown;

	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	public RefreshRecyclerViewAdapter(RecyclerView.Adapter adapter) {
		this.adapter = adapter;
		// Forwards each change with positions shifted past the headers. Example: with 2 headers,
		// an insert at wrapped position 0 is reported at 2.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyItemRangeChanged(positionStart + headerViews.size(), itemCount);
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
				notifyItemRangeChanged(positionStart + headerViews.size(), itemCount, payload);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyItemRangeInserted(positionStart + headerViews.size(), itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyItemRangeRemoved(positionStart + headerViews.size(), itemCount);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				// Sends one move per item, each shifted past the headers.
				for (int i = 0; i < itemCount; i++) {
					notifyItemMoved(fromPosition + headerViews.size() + i,
							toPosition + headerViews.size() + i);
				}
			}
		});
	}

	public RecyclerView.Adapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}

	/**
	 * Adds a header below the ones already there. A view that is already a header stays where it
	 * is.
	 */
	public void addHeaderView(View view) {
		if (view != null && !headerViews.contains(view)) {
			assignType(view);
			headerViews.add(view);
			// Notifies the new last header index. Example: 2 when two headers were already there.
			notifyItemInserted(headerViews.size() - 1);
		}
	}

	public void removeHeaderView(View view) {
		// The view keeps its view type for a later add.
		int index = headerViews.indexOf(view);
		if (index >= 0) {
			headerViews.remove(index);
			notifyItemRemoved(index);
		}
	}

	public void addFooterView(View view) {
		if (view != null && !footerViews.contains(view)) {
			assignType(view);
			footerViews.add(view);
			// The footer goes after the existing footers and before the load-more row. Example: 1
			// header, 10 rows and no footers give 11.
			notifyItemInserted(headerViews.size() + adapter.getItemCount() + footerViews.size() - 1);
		}
	}

	public int getHeaderCount() {
		return headerViews.size();
	}

	public void setLoadMoreView(View loadMoreView) {
		this.loadMoreView = loadMoreView;
	}

	/**
	 * Shows or hides the load-more row after the footers.
	 */
	public void setLoadMoreShown(boolean shown) {
		// No view or no change means no notification, so repeated calls do nothing.
		if (loadMoreView == null || loadMoreShown == shown) {
			return;
		}
		loadMoreShown = shown;
		// This is the index just past the last footer, where the row is or will be.
		int position = headerViews.size() + adapter.getItemCount() + footerViews.size();
		if (shown) {
			notifyItemInserted(position);
		} else {
			notifyItemRemoved(position);
		}
	}

	private void assignType(View view) {
		if (!extraTypes.containsKey(view)) {
			extraTypes.put(view, nextExtraType--);
		}
	}

	private boolean isExtraPosition(int position) {
		// Anything before the first wrapped row or after the last is an extra.
		return position < headerViews.size()
				|| position >= headerViews.size() + adapter.getItemCount();
	}

	private View getExtraView(int position) {
		if (position < headerViews.size()) {
			return headerViews.get(position);
		}
		int footerIndex = position - headerViews.size() - adapter.getItemCount();
		if (footerIndex < footerViews.size()) {
			return footerViews.get(footerIndex);
		}
		// Past the footers, only the load-more row remains.
		return loadMoreView;
	}

	@Override
	public int getItemCount() {
		return headerViews.size() + adapter.getItemCount() + footerViews.size()
				+ (loadMoreShown ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		if (isExtraPosition(position)) {
			View view = getExtraView(position);
			// Load-more is recognised by identity; other extras read their stored type.
			return view == loadMoreView ? TYPE_LOAD_MORE : extraTypes.get(view);
		}
		return adapter.getItemViewType(position - headerViews.size());
	}

	@Override
	public long getItemId(int position) {
		if (isExtraPosition(position)) {
			// Extras have no stable id.
			return RecyclerView.NO_ID;
		}
		return adapter.getItemId(position - headerViews.size());
	}

	private View findExtraView(int viewType) {
		if (viewType == TYPE_LOAD_MORE) {
			return loadMoreView;
		}
		// Linear scan; a type not found here belongs to the wrapped adapter.
		for (View view : extraTypes.keySet()) {
			if (extraTypes.get(view) == viewType) {
				return view;
			}
		}
		return null;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View extraView = findExtraView(viewType);
		if (extraView != null) {
			// A header that was removed and added again may still hang on its old holder's
			// parent.
			if (extraView.getParent() instanceof ViewGroup) {
				((ViewGroup) extraView.getParent()).removeView(extraView);
			}
			// Each extra is a single view, so at most one holder can show it.
			return new ExtraViewHolder(extraView);
		}
		return adapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ExtraViewHolder) {
			// Extras are fixed views with nothing to bind.
			return;
		}
		adapter.onBindViewHolder(holder, position - headerViews.size());
		bindListeners(holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		if (holder instanceof ExtraViewHolder) {
			return;
		}
		adapter.onBindViewHolder(holder, position - headerViews.size(), payloads);
		bindListeners(holder);
	}

	/**
	 * Set after the wrapped adapter has bound the row, so these listeners win over any it set on
	 * the row view.
	 */
	private void bindListeners(final RecyclerView.ViewHolder holder) {
		if (onItemClickListener != null) {
			// Set only when a listener exists at bind time; rows bound earlier keep their old
			// handlers until rebound.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position is read at click time, so inserts since binding are counted.
					// Example: 2 headers and adapter position 5 give row 3, while NO_POSITION (-1)
					// fails the check.
					int position = holder.getAdapterPosition() - headerViews.size();
					if (position >= 0 && position < adapter.getItemCount()) {
						onItemClickListener.onItemClick(v, holder, position);
					}
				}
			});
		}
		if (onItemLongClickListener != null) {
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int position = holder.getAdapterPosition() - headerViews.size();
					if (position >= 0 && position < adapter.getItemCount()) {
						return onItemLongClickListener.onItemLongClick(v, holder, position);
					}
					// Rows without a valid position do not consume the long click.
					return false;
				}
			});
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (!(holder instanceof ExtraViewHolder)) {
			// Extras are never passed to the wrapped adapter.
			adapter.onViewRecycled(holder);
		}
	}

	@Override
	public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
		if (!(holder instanceof ExtraViewHolder)) {
			return adapter.onFailedToRecycleView(holder);
		}
		return false;
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		if (holder instanceof ExtraViewHolder) {
			// Headers and footers take the whole width in a staggered grid.
			ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
			if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
				((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
			}
		} else {
			adapter.onViewAttachedToWindow(holder);
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (!(holder instanceof ExtraViewHolder)) {
			adapter.onViewDetachedFromWindow(holder);
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		adapter.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// Only the layout manager present when the adapter is attached is handled.
		if (layoutManager instanceof GridLayoutManager) {
			// Headers and footers take a whole row in a grid.
			final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
			// The previous lookup is kept and asked about wrapped rows with the shifted position.
			final GridLayoutManager.SpanSizeLookup lookup = gridManager.getSpanSizeLookup();
			gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if (isExtraPosition(position)) {
						return gridManager.getSpanCount();
					}
					return lookup.getSpanSize(position - headerViews.size());
				}
			});
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		adapter.onDetachedFromRecyclerView(recyclerView);
	}

	/**
	 * Marks a holder as a header, footer or load-more row so callbacks skip the wrapped adapter.
	 */
	private static class ExtraViewHolder extends RecyclerView.ViewHolder {
		ExtraViewHolder(View itemView) {
			super(itemView);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View view, RecyclerView.ViewHolder holder, int position);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
	}
}
