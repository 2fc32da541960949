/*
 * Adds subscription content to the news list for the subscribe channel. A login prompt shows while
 * the user is logged out, and an add-subscription button sits in the header. A second header,
 * footerLayout, lists recommended news and recommended subscription accounts, both read from
 * data.extras of the same response that fills the rows. The fragment listens on EventBus for
 * "refresh_dingyue" while the page is started. Pages opened with request code 1 cause a page-1
 * reload when DingyueManager reports that a refresh is needed.
 */
package cn.dordator.news.feature.news;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.bean.news.NewsItem;
import cn.dordator.news.bean.news.NewsList;
import cn.dordator.news.common.ImageLoaderUtil;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DingyueManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.dingyue.AuthorDingyueInfoActivity;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.utils.JumpLoginResultListener;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.LoginUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.refreshrecyclerview.manager.RefreshRecyclerAdapterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.DensityUtils;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class SubNewsListFragment extends NewsListFragment {
	LinearLayout addDingyueButton;
	LinearLayout loginNowLayout;
	LinearLayout dingyueHeaderLayout;
	TextView emptyDingyueText;
	private LinearLayout footerLayout;
	/**
	 * Filled by parseJsonAsync and read by onListUpdated. If subscriberecommends fails to parse,
	 * both lists keep their old contents. If only newsrecommends fails, the accounts are new but
	 * the news list is the old one.
	 */
	private List<DingyueHao> dingyueHaos = new ArrayList<DingyueHao>();
    private List<NewsItem> recommendNews = new ArrayList<NewsItem>();


    @Override
    protected void configureAdapterManager(RefreshRecyclerAdapterManager adapterManager) {
        // The base call comes first because it inflates headView, in which all the views below are
        // looked up.
        super.configureAdapterManager(adapterManager);
        addDingyueButton = (LinearLayout) headView
                .findViewById(R.id.ll_add_dingyue);
        dingyueHeaderLayout = (LinearLayout) headView
                .findViewById(R.id.ll_dingyue_header);
        loginNowLayout = (LinearLayout) headView.findViewById(R.id.ll_login_now);
        // The prompt shows only while logged out and hides as soon as login succeeds.
        loginNowLayout.setVisibility(!UserManager.isLoggedIn() ? View.VISIBLE : View.GONE);
        loginNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                    @Override
                    public void onLoginSuccess() {
                        loginNowLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
        emptyDingyueText = (TextView) headView
                .findViewById(R.id.tv_empty_dingyuelist);
        // The footer is inflated once at full screen width and added as a second header view,
        // after the one the base class added.
        if (footerLayout == null) {
            footerLayout = (LinearLayout) View.inflate(activity, R.layout.v_news_footer, null);
            footerLayout.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.getScreenW(activity), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        adapterManager.addHeaderView(footerLayout);
    }

    private void openDingyuePage() {
        LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
            @Override
            public void onLoginSuccess() {
                // Request code 1 is shared by every page opened here, so onActivityResult handles
                // all of them the same way.
                LsSimpleBackActivity.startFragmentForResult(SubNewsListFragment.this, null, SimpleBackPage.DINGYUE, 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state can change while the fragment is paused, so the prompt is re-checked here.
        // The null check covers a resume before configureAdapterManager has found the view.
        if (loginNowLayout != null) {
            loginNowLayout.setVisibility(!UserManager.isLoggedIn() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageStart() {
        // Register and unregister are paired with page start and stop, so refresh events arrive
        // only while the page is active.
        EventBus.getDefault().register(this);
        super.onPageStart();
    }

    @Override
    public void onPageStop() {
        EventBus.getDefault().unregister(this);
        super.onPageStop();
    }

    /**
     * EventBus calls this through the "refresh_dingyue" tag; the string it passes is ignored.
     */
    @Subscriber(tag = "refresh_dingyue")
    private void refreshView(String tag){
        reloadData();
    }

	@Override
	protected void hideHeaderViews() {
		super.hideHeaderViews();
		emptyDingyueText.setVisibility(View.GONE);
		dingyueHeaderLayout.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reload happens only if DingyueManager flags it. The flag is cleared first, so one
		// flag causes one reload.
		if (requestCode == 1) {
			if (DingyueManager.getNeedsRefresh()) {
				DingyueManager.clearNeedsRefresh();
				loadPage(1);
			}
		}
	}

	@Override
	protected void onListUpdated() {
		super.onListUpdated();
		// The subscription header is shown after every update, and the add button's listener is
		// set again each time.
		dingyueHeaderLayout.setVisibility(View.VISIBLE);
		addDingyueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
					@Override
					public void onLoginSuccess() {
						openDingyuePage();
					}
				});
			}
		});
		// With no accounts, the footer is not rebuilt and the recommended news is skipped as well.
		if (dingyueHaos == null || dingyueHaos.size() == 0) {
			return;
		}
        adapterManager.addHeaderView(footerLayout);
		// The footer is rebuilt from scratch in a fixed order: one row per recommended news item,
		// then the dingyue_head view, then one row per account.
		footerLayout.removeAllViews();
        for (final NewsItem newsItem : recommendNews){
            View recommendView = View.inflate(activity, R.layout.subnews_item, null);
            ImageView imageView = (ImageView) recommendView.findViewById(R.id.iv_left);
            TextView titleView = (TextView) recommendView.findViewById(R.id.tv_title);
            TextView sourceView = (TextView) recommendView.findViewById(R.id.tv_source_left);
            TextView timeView = (TextView) recommendView.findViewById(R.id.tv_source_right);
            titleView.setText(newsItem.getTitle());
            sourceView.setText(newsItem.getSource());
            // The published time is turned into a string before formatDateSlash formats it.
            timeView.setText(Utils.formatDateSlash("" + newsItem.getPublishedAt()));
            // An item with no pictures hides its image; otherwise the first picture loads as a
            // thumbnail at imageSize.
            if (newsItem.getPics().isEmpty()) {
                imageView.setVisibility(View.GONE);
            } else {
                ImageLoaderUtil.displayImage(URLs.getThumbUrl(newsItem.getPics().get(0), imageSize), imageView);
            }
            recommendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkUtils.openLink(activity, newsItem.getLink());
                }
            });
            footerLayout.addView(recommendView);
        }
        footerLayout.addView(View.inflate(activity, R.layout.dingyue_head, null));
        for (final DingyueHao dingyueHao : dingyueHaos) {
            View dingyueHaoView = View.inflate(activity, R.layout.dingyuehao_item_homepage, null);
            ImageLoaderUtil.displayImage(dingyueHao.getIcon(), (ImageView) dingyueHaoView.findViewById(R.id.iv_dingyue_icon));
            ((TextView) dingyueHaoView.findViewById(R.id.tv_dingyuehao_name)).setText(dingyueHao.getTitle());
            ((TextView) dingyueHaoView.findViewById(R.id.tv_dingyuehao_desc)).setText(dingyueHao.getDescription());
            final Button dingyueButton = (Button) dingyueHaoView.findViewById(R.id.tv_dingyuehao);
            // The button starts from the account's current state. After a login-gated toggle
            // through DingyueManager, it is redrawn from the updated flag.
            setDingyueButtonState(dingyueHao.isSubscribed(), dingyueButton);
            dingyueHaoView.findViewById(R.id.tv_dingyuehao).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.checkLogin(activity, new JumpLoginResultListener() {
                        @Override
                        public void onLoginSuccess() {
                            DingyueManager.toggleSubscription(dingyueHao);
                            setDingyueButtonState(dingyueHao.isSubscribed(), dingyueButton);
                        }
                    });
                }
            });
            dingyueHaoView.findViewById(R.id.ll_dingyuehao).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Author accounts open AuthorDingyueInfoActivity, and all others open the
                    // category page. Both get the id and the subscribe state and use request code
                    // 1.
                    if (dingyueHao.isAuthor()) {
                        Intent intent = new Intent(activity, AuthorDingyueInfoActivity.class);
                        intent.putExtra("dingyue_id", dingyueHao.getId());
                        intent.putExtra("is_sub", dingyueHao.getSubscribeState());
                        startActivityForResult(intent, 1);
                    } else {
                        Map<String, Object> args = new HashMap<String, Object>();
                        args.put("dingyue_id", dingyueHao.getId());
                        args.put("is_sub", dingyueHao.getSubscribeState());
                        LsSimpleBackActivity.startFragmentForResult(SubNewsListFragment.this, args, SimpleBackPage.CATEGORY_DINGYUE_INFO, 1);
                    }
                }
            });
            footerLayout.addView(dingyueHaoView);
        }
	}

	@Override
	protected boolean isListEmpty() {
		// The list is always reported as not empty, so the base class never counts the
		// subscription page as empty.
		return false;
	}

	@Override
	protected void parseJsonAsync(String responseStr) {
		// After the base parse, data.extras is read for the account list (subscriberecommends) and
		// the recommended news (newsrecommends). A JSON error is printed and leaves the earlier
		// lists as described on the fields.
		super.parseJsonAsync(responseStr);
		try {
			JSONObject object = new JSONObject(responseStr);
			dingyueHaos = DingyueHao.parseList(
					object.getJSONObject("data").getJSONObject("extras")
							.getJSONArray("subscriberecommends"));
            recommendNews = NewsList.parseNewsItems(new JSONObject(responseStr).getJSONObject("data").getJSONObject("extras").getJSONArray("newsrecommends"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void showData(List<NewsItem> newsList) {
		// An empty result shows the subscription-specific empty text instead of the generic empty
		// layout. When there are rows, the footer is emptied here, and onListUpdated fills it
		// again only when there are accounts.
		if (newsList.isEmpty()) {
			emptyLayout.setVisibility(View.GONE);
			emptyDingyueText.setVisibility(View.VISIBLE);
		} else {
			if (footerLayout != null) {
				footerLayout.removeAllViews();
			}
		}
		super.showData(newsList);
	}

	/**
	 * Subscribed accounts get the grey border and btn_unable_bg text colour; the others get the
	 * normal border and btn_click_bg.
	 */
	private void setDingyueButtonState(boolean isSubscribed, Button dingyueButton) {
		if (isSubscribed) {
			dingyueButton.setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.btn_unable_bg));
			dingyueButton.setBackgroundResource(R.drawable.border_dingyue_grey);
			dingyueButton.setText("已订阅");
		} else {
			dingyueButton.setTextColor(AppContext.getInstance().getResources()
					.getColor(R.color.btn_click_bg));
			dingyueButton.setBackgroundResource(R.drawable.border_dingyue);
			dingyueButton.setText("订阅");
		}
	}
}
