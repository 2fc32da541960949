/*
 * Lists comments loaded from comment/my_cai in a paged list that uses the shared comment adapter
 * and the "comments_" cache prefix. An empty first page shows a toast, and tapping a row opens the
 * related news through LsNewsListAdapter.openNewsItem.
 */
package cn.dordator.news.features.comment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.comment.support.LsCommentListAdapter;
import cn.dordator.news.features.news.support.LsNewsListAdapter;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.LsAPIPagerAdapter;
import cn.dordator.news.widget.LsSimpleAdapter;
import cn.dordator.news.widget.LsSimpleAdapterList;

import com.androidquery.callback.AjaxStatus;

import java.util.Map;

public class MyCaiActivity extends BaseActivity
{
	LsSimpleAdapterList adapterList;

	/**
	 * Only onSuccess acts. It shows the "no items" toast when page 1 reports a total of 0, and
	 * later pages never trigger it.
	 */
	LsAPIPagerAdapter.OnAPIEventListener apiEventListener = new LsAPIPagerAdapter.OnAPIEventListener() {

		@Override
		public void onRequestStart(String api, int requestType, Object cache){
		}

		@Override
		public void onSuccess(String api, Result result){
			final Result.CommonPager pager = (Result.CommonPager) result.makePager();
			int pageNumber = pager.page;
			int pageCount = pager.total;
			if (pageNumber == 1 && pageCount == 0) {
				UIHelper.showToast(getContext(), "暂无被踩评论");
			}
		}

		@Override
		public void onFailure(String api, AjaxStatus status){
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
		setActionBarContentView(R.layout.activity_commentlist_clean);
		setTitle("被踩评论");
		adapterList = (LsSimpleAdapterList) aq.id(R.id.adapter_list).getView();
		adapterList.setApi(URLs.getApiUrl("comment/my_cai"));
		// Shares the "comments_" cache prefix with the other comment lists, but with 10 as the
		// last option where the news comment list uses 150.
		adapterList.setCacheOptions("comments_", 86400 * 2, 10);
		adapterList.setApiEventListener(apiEventListener);
		adapterList.setUseScreenNotice(false); // 不要在屏幕顶部显示通知了
		adapterList.setupView();
	}

	@Override
	protected View getScrollableView() {
		return adapterList.getListView();
	}

	public ListAdapter onRunCreateAdapter(){
		return new LsCommentListAdapter(MyCaiActivity.this);
	}

	/**
	 * Opens the news behind the tapped comment and passes the adapter's whole item list along with
	 * it.
	 */
	public void onHandleItemClicked(Map<String, Object> item){
		LsNewsListAdapter.openNewsItem(this, item, ((LsSimpleAdapter) adapterList.getAdapter()).getItems());
	}

	/**
	 * Hides the keyboard on every list refresh.
	 */
	public void onRunRefresh(){
		UIHelper.hideSoftInput(this);
	}
}
