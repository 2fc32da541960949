/*
 * Shows the about page and handles taps on its phone and web rows: the phone row dials the service
 * number from string resources, and the web row opens the mobile URL resource.
 */
package cn.dordator.news.feature.user;

import android.view.View;
import android.widget.LinearLayout;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.utils.Utils;

import org.kymjs.kjframe.ui.BindView;

public class AboutUsFragment extends LsBaseFragment {
    @BindView(click = true, id = R.id.ll_tel)
    private LinearLayout mLlTel;
    @BindView(click = true, id = R.id.ll_url)
    private LinearLayout mLlUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about_us;
    }

    @Override
    protected void widgetClick(View v) {
        // Taps are matched by view id, unmatched ids trigger no action, and the base handler runs
        // afterwards in every case.
        if (v.getId() == mLlTel.getId()) {
            callServiceNumber();
        } else if (v.getId() == mLlUrl.getId()) {
            openMobileUrl();
        }
        super.widgetClick(v);
    }


    private void callServiceNumber() {
        Utils.dialPhone(activity, AppContext.getInstance().getResources().getString(R.string.service_num));
    }

    private void openMobileUrl() {
        openUrl(AppContext.getInstance().getResources().getString(R.string.mobile_url));
    }
}
