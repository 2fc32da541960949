/*
 * An abstract RecyclerView adapter over Entity items. Subclasses give a layout id for each view
 * type and fill rows in convert. The list lives in items. prependItems and appendItems first
 * filter the new entries through removeDuplicates, and setItems filters a given List by link type
 * only. Each change is followed by a full notifyDataSetChanged. A scroll listener keeps a
 * scrolling flag that is passed to convert on every bind. Click and long-click listeners are
 * attached on each bind and forward the item and its position.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.bean.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.kymjs.kjframe.utils.StringUtils;

public abstract class LsBaseRecyclerViewAdapter<T extends Entity> extends RecyclerView.Adapter {

    /**
     * When a List is passed in, this is the caller's own list, not a copy, so changes on either
     * side are shared.
     */
    protected List<T> items;
    /**
     * True while the RecyclerView is dragging or settling; it is read in bindViewHolder and passed
     * to convert.
     */
    protected boolean scrolling;
    protected Context context;

    protected OnItemClickListener itemClickListener;
    protected OnItemLongClickListener itemLongClickListener;

    public LsBaseRecyclerViewAdapter(RecyclerView recyclerView, Collection<T> items) {

        // A null collection gives an empty list. A List is kept by reference, and any other
        // collection is copied into an ArrayList.
        if (items == null) {
            this.items = new ArrayList<T>();
        } else if (items instanceof List) {
            this.items = (List<T>) items;
        } else {
            this.items = new ArrayList<T>(items);
        }
        this.context = recyclerView.getContext();
        // 设置RecyclerView的滑动监听，得到页面是否在滑动的标识
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state other than SCROLL_STATE_IDLE counts as scrolling.
                scrolling = !(newState == RecyclerView.SCROLL_STATE_IDLE);
                if (!scrolling) {
                }
            }
        });
    }

    public void prependItems(List<T> newItems) {
        // removeDuplicates removes entries from the caller's newItems in place. The survivors are
        // inserted at the front, keeping their order.
        removeDuplicates(newItems);
        items.addAll(0, newItems);
        notifyDataSetChanged();
    }

    /**
     * Drops an entry whose id matches an item already held. It also drops an entry when
     * StringUtils.isEmpty on its type is false and the type is not "url" in any letter case. New entries
     * are not compared with each other.
     */
    private void removeDuplicates(List<T> newItems) {

        // Index loop rather than an iterator, because entries are removed while walking.
        int i = 0;
        while (i < newItems.size()) {
            if (isDuplicate(items, newItems.get(i))
                    || (!StringUtils.isEmpty(newItems.get(i).getLinkType()) && !"url"
                    .equalsIgnoreCase(newItems.get(i).getLinkType()))) {
                // remove(i--) followed by i++ leaves i on the same slot, so the entry that shifted
                // into it is checked next. For example, with 3 entries and index 1 removed, i goes
                // to 0 and then back to 1.
                newItems.remove(i--);
            }
            i++;
        }
    }

    public void appendItems(List<T> newItems) {
        removeDuplicates(newItems);
        // Survivors go to the end of the list in their given order.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }


    public abstract int getLayoutId(int position);

    public abstract void convert(LsBaseRecyclerAdapterHolder holder, T item,
                                 int position, boolean isScrolling);

    public void clear() {
        // Clears the held list, which may be the List the caller passed in.
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear scan of entities, cast to List, for an item with the same id. An id of 0 never
     * matches. For example, id 5 against held ids [3, 5] returns true at i = 1, while id 0 returns
     * false at once, as does a null entity.
     */
    protected boolean isDuplicate(Collection<T> entities, Entity entity) {
        int j = entities.size();
        if (entity != null) {
            for (int i = 0; i < j; i++) {
                if (0 != entity.getId()
                        && entity.getId() == ((List<T>) entities).get(i).getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is always an LsBaseRecyclerAdapterHolder, which onBindViewHolder relies on
        // when it casts.
        return createHolder(parent, viewType);
    }


    public LsBaseRecyclerAdapterHolder createHolder(
            ViewGroup parent, int viewType) {
        // getLayoutId receives the view type from getItemViewType here, not a position.
        // attachToRoot is false because RecyclerView attaches the row itself, and parent is passed
        // only so the layout params are built.
        View itemView = LayoutInflater.from(context).inflate(
                getLayoutId(viewType), parent, false);
        return new LsBaseRecyclerAdapterHolder(itemView);
    }

    public void bindViewHolder(LsBaseRecyclerAdapterHolder holder, int position) {
        // convert runs first, then the listeners are replaced on every bind, each capturing the
        // position of this bind.
        convert(holder, items.get(position), position, scrolling);
        holder.itemView.setOnClickListener(createClickListener(position));
        holder.itemView
                .setOnLongClickListener(createLongClickListener(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((LsBaseRecyclerAdapterHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 设置监听
     *
     * @param itemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(
            OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * 创建点击监听
     *
     * @param position
     * @return
     */
    public View.OnClickListener createClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && v != null) {
                    // Uses the position captured at bind time and reads the item from items when
                    // the click happens.
                    itemClickListener.onItemClick(v, items.get(position),
                            position);
                }
            }
        };
    }

    /**
     * 创建长按监听
     *
     * @param position
     * @return
     */
    public View.OnLongClickListener createLongClickListener(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null && v != null) {
                    itemLongClickListener.onItemLongClick(v,
                            items.get(position), position);
                }
                // Returning false leaves the long press unconsumed, so the view's click listener
                // also fires when the finger lifts.
                return false;
            }
        };
    }


    /**
     * The item arrives as Object, so the receiver must cast it to the adapter's type.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, Object data, int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(View view, Object data, int position);
    }

    /**
     * Replaces the held list and returns this for chaining. A null collection gives an empty list.
     * A List is filtered in place and kept by reference: entries whose linkType is non-empty and
     * not "url" in any letter case are removed, with the same remove(i--) step as
     * removeDuplicates. Other collections are copied without filtering. There is no duplicate
     * check by id here.
     */
    public LsBaseRecyclerViewAdapter<T> setItems(Collection<T> items) {
        if (items == null) {
            this.items = new ArrayList<T>();
        } else if (items instanceof List) {
            for (int i = 0; i < items.size(); i++) {
                if (!StringUtils.isEmpty((CharSequence) ((List<T>) items).get(i).getLinkType())
                        && !"url"
                        .equalsIgnoreCase(((List<T>) items).get(i).getLinkType())) {
                    ((List<T>) items).remove(i--);
                }
            }
            this.items = (List<T>) items;
        } else {
            this.items = new ArrayList<T>(items);
        }
        notifyDataSetChanged();
        return this;
    }
}
