/*
 * A tab frame that links to city services and shows "new" badges and a single image ad. Each click
 * handler opens a page for the current city id, and the coupon and action handlers also copy the
 * stored latest id into a matching "_last" property. onFrameSelected compares those property pairs
 * to show or hide the badges, and shows the discount entry only for the main city. The frame and
 * the clicks share state only through AppContext properties, so a badge changes on the next
 * selection after a click, not right away.
 */
package cn.dordator.news.features.tongcheng;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ScreenAd;
import cn.dordator.news.common.ImageUtils;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.Utils;
import cn.dordator.news.widget.CombinedBaseView;
import cn.dordator.news.widget.GJTabBar;

import com.androidquery.util.AQUtility;
import com.umeng.analytics.MobclickAgent;

import greendroid.widget.ActionBarItem;

import java.io.File;

public class TongchengHomepage extends CombinedBaseView implements GJTabBar.ViewFrame {

	public TongchengHomepage(Context context) {
		super(context);
	}

	@Override
	protected void initViews(Context context) {
		query.id(R.id.coupon)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The main city and other cities get different fragments of the coupon
						// page, and both pass the same city id; in other cities the discount entry
						// is hidden by onFrameSelected.
						if (AppContext.isMainCity()) {
							openUrl("http://m.portal.example/tongcheng/coupon.app#list/0?city="
									+ AppContext.getCityId(true));
						} else {
							openUrl("http://m.portal.example/tongcheng/coupon.app#special_list?city="
									+ AppContext.getCityId(true));
						}

						// Copies the current latest id into the "_last" key so that the next
						// onFrameSelected finds the two numbers equal for the coupon badge.
						AppContext.setProperty("app.data.tongcheng_coupon_lastid_last",
								"" + Utils.toLongSafe(AppContext.getProperty("app.data.tongcheng_coupon_lastid")));
						MobclickAgent.onEvent(getContext(), "tongcheng_coupon");
					}
				});
		query.id(R.id.discount).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrl("http://m.portal.example/tongcheng/discount.app#list/0?city="
						+ AppContext.getCityId(true));
				MobclickAgent.onEvent(getContext(), "tongcheng_discount");
			}
		});
		query.id(R.id.action).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrl("http://m.portal.example/tongcheng/action.app?city="
						+ AppContext.getCityId(true));
				// Marks the action badge as seen: after this copy the two action ids are equal, so
				// the next onFrameSelected hides action_new.
				AppContext.setProperty("app.data.tongcheng_action_lastid_last",
						"" + Utils.toLongSafe(AppContext.getProperty("app.data.tongcheng_action_lastid")));
				MobclickAgent.onEvent(getContext(), "tongcheng_action");
			}
		});
		query.id(R.id.weather).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Q.openPage(getContext(), "weather", null);
			}
		});
		query.id(R.id.life).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Q.startActivity(getContext(), new Intent(),
						".features.life.LifeHomepageActivity");
			}
		});

	}

	/**
	 * The explicit component makes Android deliver this VIEW intent to the in-app web activity
	 * only, never to a browser or a chooser.
	 */
	private void openUrl(String action) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(action));
		i.setComponent(Q.getComponent(".ui.WebAppActivity"));
		getContext().startActivity(i);
	}

	@Override
	public void onFrameSelected() {
		if (AppContext.isMainCity()) {
			query.id(R.id.discount).visible();
		} else {
			query.id(R.id.discount).gone();
		}
        // The coupon badge needs both the main city and a latest id that differs from the
        // last-seen id. For example, lastid 12 against last 10 shows it; after a coupon click both
        // are 12 and it is gone.
        if (AppContext.isMainCity()) {
            if (Utils.toLongSafe(AppContext.getProperty("app.data.tongcheng_coupon_lastid")) != Utils.toLongSafe(AppContext.getProperty("app.data.tongcheng_coupon_lastid_last"))) {
                query.id(R.id.coupon_new).visible();
            } else {
                query.id(R.id.coupon_new).gone();
            }
        } else {
            query.id(R.id.coupon_new).gone();
        }
		// Unlike the coupon badge, the action badge ignores the city and depends only on the two
		// stored ids.
		if (Utils.toLongSafe(AppContext.getProperty("app.data.tongcheng_action_lastid")) != Utils.toLongSafe(AppContext.getProperty("app.data.tongcheng_action_lastid_last"))) {
			query.id(R.id.action_new).visible();
		} else {
			query.id(R.id.action_new).gone();
		}
		// The ad is only looked up while its view is gone, so once an ad is shown later selections
		// keep it and skip the lookup; if none is available the view stays gone.
		if (View.GONE == query.id(R.id.image_ad).getView().getVisibility()) {
			final ScreenAd.ImageAd ax = ScreenAd
					.getBaiduImageAdImmediately(830384);
			if (null != ax) {
				// A cached file for the ad URL is decoded directly; without one, the image is
				// loaded from the URL.
				File axCache = AQUtility.getExistedCacheByUrl(
						AQUtility.getCacheDir(AppContext.instance),
						ax.getSourceUrl());
				if (axCache != null) {
					query.id(R.id.image_ad)
							.image(ImageUtils.decodeFile(axCache));
				} else {
					query.id(R.id.image_ad).image(
							ax.getSourceUrl());
				}
				query.id(R.id.image_ad).visible().clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When the target's scheme, host and path (query and fragment left out)
						// equal the parse_uri endpoint and it carries a "uri" parameter, that
						// parameter is Base64-decoded with flags 0 (Base64.DEFAULT) and the result
						// is opened instead. Any other target opens as it is.
						Uri adUri = Uri.parse(ax.getTargetUrl());
						String urlsUri = adUri.getQueryParameter("uri");
						String adUrlCurrent = String.format("%s://%s%s",
								adUri.getScheme(), adUri.getHost(),
								adUri.getPath());
						if (adUrlCurrent
								.equals("http://m.portal.example/parse_uri")
								&& urlsUri != null) {
							adUri = Uri.parse(new String(Base64.decode(urlsUri,
									0)));
						}
						Q.openUri(getContext(), adUri, null);
					}
				});
			} else {
				query.id(R.id.image_ad).gone();
			}

		}

	}

	@Override
	public void onFrameHidden() {

	}

	/**
	 * Returning false leaves action bar clicks unhandled by this frame.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		return false;
	}

	@Override
	public void onFramePause() {

	}

	@Override
	public void onFrameResume() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.frame_main_tongchenghomepage;
	}

}
