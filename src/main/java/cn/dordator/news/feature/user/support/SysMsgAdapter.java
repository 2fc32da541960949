/*
 * Binds system messages, each showing a title and a formatted time, with a delete button revealed
 * by sliding the row. The constructor attaches an ItemSlideHelper touch listener to the
 * RecyclerView and passes this adapter as its callback. The callback methods then tell the helper
 * how wide the delete button is and which child and holder sit under a touch. A tap on delete
 * reports the item and its position to the OnDeletedListener, if one is set.
 */
package cn.dordator.news.feature.user.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dordator.news.R;
import cn.dordator.news.bean.user.SysMessageList;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsBaseRecyclerAdapterHolder;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;
import cn.dordator.news.widget.refreshrecyclerview.slidehelp.ItemSlideHelper;

import java.util.Collection;

public class SysMsgAdapter extends
        LsBaseRecyclerViewAdapter<SysMessageList.SysMsgItem> implements ItemSlideHelper.Callback {

    public interface OnDeletedListener {
        void onDelete(SysMessageList.SysMsgItem item, int position);
    }

    private OnDeletedListener deletedListener;
    /**
     * Kept so the slide callbacks can look up children and holders in the same list the helper
     * listens to.
     */
    private RecyclerView recyclerView;

    public SysMsgAdapter(RecyclerView recyclerView, Collection<SysMessageList.SysMsgItem> list) {
        super(recyclerView, list);
        this.recyclerView = recyclerView;
        // Each new adapter adds its own touch listener, so building a second adapter on the same
        // RecyclerView adds a second helper.
        this.recyclerView.addOnItemTouchListener(new ItemSlideHelper(this.recyclerView
                .getContext(), this));
    }

    public void setOnDeletedListener(OnDeletedListener listener) {
        this.deletedListener = listener;
    }

    @Override
    public void convert(LsBaseRecyclerAdapterHolder holder, final SysMessageList.SysMsgItem item, final int position, boolean isScrolling) {
        holder.setText(R.id.tv_title, item.getTitle());
        holder.setText(R.id.tv_time, Utils.formatDateTimeSlash(item.getTime() + ""));
        holder.getView(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deletedListener != null) {
                    deletedListener.onDelete(item, position);
                }
            }
        });
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_sys_msg;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The slide distance is the delete button's width. It is read only when the row root is a
     * LinearLayout with exactly two children, from the second child's layout params; any other
     * shape gives 0. The raw params width is returned, so it is a pixel size only when the layout
     * gives the button a fixed width.
     */
    @Override
    public int getDeleteButtonWidth(RecyclerView.ViewHolder vh) {
        if (vh.itemView instanceof LinearLayout) {
            ViewGroup ll = (ViewGroup) vh.itemView;
            if (ll.getChildCount() == 2) {
                return ll.getChildAt(1).getLayoutParams().width;
            }
        }
        return 0;
    }

    /**
     * Maps a touched child view back to its holder through the stored RecyclerView.
     */
    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return recyclerView.getChildViewHolder(view);
    }

    /**
     * Gives the helper the child under the touch point, or whatever findChildViewUnder returns
     * when none is there.
     */
    @Override
    public View findChildView(float x, float y) {
        return recyclerView.findChildViewUnder(x, y);
    }
}
