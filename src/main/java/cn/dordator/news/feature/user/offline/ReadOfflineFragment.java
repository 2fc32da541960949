/*
 * Lists the offline-readable news channels as rows in a vertical layout, lets the user download a
 * channel's offline package through a background service, open channels already on disk, and pin a
 * channel to the top by long press. initData fills the shared lists: channels, saved sort order,
 * cached aliases and outdated aliases. initWidget then builds one row per channel from these
 * lists. A download starts OfflineDownloadService, whose EventBus events, handled on the main
 * thread while the page is started, drive progress and finish updates on the row whose tag matches
 * the alias. Pinning rewrites the sort list, saves it to preferences and rebuilds every row.
 */
package cn.dordator.news.feature.user.offline;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.news.ChannelItem;
import cn.dordator.news.datamanage.ChannelManager;
import cn.dordator.news.datamanage.OfflineManager;
import cn.dordator.news.home.support.LocationAdapter;
import cn.dordator.news.services.OfflineDownloadService;
import cn.dordator.news.ui.base.LsBaseFragment;
import cn.dordator.news.ui.base.LsSimpleBackActivity;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.PopupWindowUtil;
import cn.dordator.news.widget.SimpleBackPage;
import cn.dordator.news.widget.progressbar.DownloadProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * 离线阅读的页面
 */
public class ReadOfflineFragment extends LsBaseFragment {

    @BindView(id = R.id.ll_channel)
    private LinearLayout mLlChannel;
    /**
     * Every channel read from channel_offline.json, with the location channel resolved; this is
     * the source for all rows.
     */
    private ArrayList<ChannelItem> channelItems;
    /**
     * Aliases whose offline data directory exists on disk; a successful download adds to it.
     */
    private ArrayList<String> offlineAliases;
    /**
     * Aliases with a download in progress; while it is non-empty, new downloads and the long-press
     * popup are refused.
     */
    private ArrayList<String> downloadingAliases;
    /**
     * User-chosen channel order as aliases; when non-empty it decides both which rows are shown
     * and their order.
     */
    private ArrayList<String> sortAliases;
    Subscription subscription;
    /**
     * Aliases cached on disk but outdated; their rows show the download button instead of the
     * offline mark.
     */
    private ArrayList<String> pendingAliases;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_read_offline;
    }

    @Override
    protected void initData() {
        super.initData();
        sortAliases = getSortAliases();
        channelItems = getChannelItems();
        offlineAliases = getOfflineAliases();
        pendingAliases = getPendingAliases();
        downloadingAliases = new ArrayList<String>();
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        // Builds the rows from the lists filled in initData, so those lists must already be set
        // here.
        refreshChannelViews();
    }

    // 加载原始的栏目信息
    private ArrayList<ChannelItem> getChannelItems() {
        return ChannelManager.loadChannelsWithLocation("channel_offline.json");
    }

    // 获取已下载离线数据的栏目aliases
    private ArrayList<String> getOfflineAliases() {
        return OfflineManager.listCachedDirs();
    }

    // 从首选项加载用户自定义栏目排序
    private ArrayList<String> getSortAliases() {
        final ArrayList<String> result = new ArrayList<String>();
        // Reads the comma-joined string that saveSortAliases writes under the same file and key.
        String cachedSortAliases = PreferenceHelper.readString(activity,
                "offline_sort_alias", "sort_alias");
        String currentCity = PreferenceHelper
                .readString(AppContext.getInstance(), "location",
                        "news_city");
        if (TextUtils.isEmpty(currentCity)) {
            // Falls back to a fixed city when no location has been stored, so a pinyin lookup is
            // always attempted.
            currentCity = "合肥";
        }
        final String cityPinyin = LocationAdapter.cityPinyinMap.get(currentCity);
        if (!StringUtils.isEmpty(cachedSortAliases)) {
            // No scheduler is given, so the items are emitted synchronously and result is complete
            // before the method returns.
            Observable.from(cachedSortAliases.split(","))
                    .filter(new Func1<String, Boolean>() {
                        @Override
                        public Boolean call(String alias) {
                            // Drops empty pieces, such as the one after the trailing comma that
                            // saveSortAliases appends.
                            return !StringUtils.isEmpty(alias);
                        }
                    }).subscribe(new Action1<String>() {
                        @Override
                        public void call(String alias) {
                            // Any stored alias that is some city's pinyin is replaced by the
                            // current city's pinyin, so the location channel keeps its slot after
                            // the city changes; e.g. stored "a,x,b" with x a city pinyin gives [a,
                            // current pinyin, b].
                            if (LocationAdapter.cityPinyinMap
                                    .containsValue(alias)) {
                                result.add(cityPinyin);
                            } else {
                                result.add(alias);
                            }
                        }
                    });
        }
        return result;
    }

    // 获取磁盘中存在，但需要更新的栏目列表
    private ArrayList<String> getPendingAliases() {
        return OfflineManager.listOutdatedDirs();
    }

    // 保存自定义栏目排序结果
    private void saveSortAliases() {
        // An empty order is never written, so a previously saved order stays in preferences.
        if (!sortAliases.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            Observable.from(sortAliases).subscribe(new Action1<String>() {
                @Override
                public void call(String alias) {
                    // Each alias gets a trailing comma: [a, b] becomes "a,b,", and the reader's
                    // empty filter drops the final piece.
                    builder.append(alias).append(",");
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable t2) {
                }
            }, new Action0() {
                @Override
                public void call() {
                    // Written in the completion callback, after every alias has been appended.
                    PreferenceHelper.write(activity, "offline_sort_alias",
                            "sort_alias", builder.toString());
                }
            });
        }
    }

    // 刷新UI
    private void refreshChannelViews() {
        mLlChannel.removeAllViews();
        // Without a custom order, rows follow the channel file order.
        if (sortAliases.isEmpty()) {
            Observable.from(channelItems).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ChannelItem>() {
                        @Override
                        public void call(ChannelItem item) {
                            addChannelView(item);
                        }
                    });
        } else {
            // With a custom order, each alias emits the channels whose alias matches,
            // case-insensitively. For example, order [b, a] over channels [a, b, c] adds rows b
            // then a, and c gets no row.
            Observable
                    .from(sortAliases)
                    .flatMap(new Func1<String, Observable<ChannelItem>>() {
                        @Override
                        public Observable<ChannelItem> call(final String alias) {
                            return Observable
                                    .from(channelItems)
                                    .filter(new Func1<ChannelItem, Boolean>() {
                                        @Override
                                        public Boolean call(ChannelItem item) {
                                            // Prefixing with "" turns a null alias into a string
                                            // so the comparison does not throw.
                                            return alias.equalsIgnoreCase(""
                                                    + item.getAlias());
                                        }

                                    });
                        }
                    }).subscribe(new Action1<ChannelItem>() {
                        @Override
                        public void call(ChannelItem item) {
                            addChannelView(item);
                        }
                    });
        }
    }

    // 根据栏目信息生成view并添加到mLlChannel中
    private void addChannelView(final ChannelItem item) {

        View convertView = View.inflate(activity,
                R.layout.v_item_read_offline, null);

        TextView mTvTitle = (TextView) convertView
                .findViewById(R.id.tv_news_title);
        mTvTitle.setText(item.getTitle());
        // The offline mark shows only if the data is on disk and not outdated; otherwise the
        // download button shows.
        if (offlineAliases.contains(item.getAlias())
                && !pendingAliases.contains(item.getAlias())) {
            convertView.findViewById(R.id.fb_offline).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.fb_download).setVisibility(View.VISIBLE);
        }

        // The tag is how updateDownloadProgress and onDownloadFinished find this row again.
        convertView.setTag(item.getAlias());

        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openOfflineNews(item.getAlias(), item.getTitle());
            }
        });

        convertView.findViewById(R.id.fb_offline).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOfflineNews(item.getAlias(), item.getTitle());
                    }
                });

        convertView.findViewById(R.id.fb_download).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload(item.getAlias());
                    }
                });
        // Returns true to consume the long press, so the row's click listener is not also
        // triggered.
        convertView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showItemPopup(item.getAlias() + "", v);
                return true;
            }
        });
        mLlChannel.addView(convertView);
    }

    // 下载
    private void startDownload(final String alias) {
        // With no network the busy list is cleared, which lets a later tap start a new download.
        if (!SystemTool.checkNet(activity)) {
            showToast("当前无可用网络");
            downloadingAliases.clear();
        } else if (downloadingAliases.isEmpty()) {//同一时间内只允许有一个下载任务
            if (!SystemTool.isWiFi(activity)) {
                // On non-WiFi the user must confirm; the cancel button has no listener, so the
                // download simply does not start.
                NiftyDialogBuilder
                        .showTwoButtonDialog(activity,
                                "您当前处于非WIFI网络环境,下载会消耗一定的流量,可能产生一定的费用,是否继续?",
                                "取消", null, "继续下载", new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startDownloadService(alias);
                                    }
                                });
            } else {
                startDownloadService(alias);
            }
        }
    }

    // 执行开始下载服务
    private void startDownloadService(String alias) {
        // Marks the alias busy and shows 0% before the service starts, so the row switches to its
        // progress view at once.
        downloadingAliases.add(alias);
        updateDownloadProgress(alias, 0);
        Intent intent = new Intent(activity.getApplicationContext(),
                OfflineDownloadService.class);
        intent.putExtra("bundle_key_alias", alias);
        activity.startService(intent);
    }

    // 打开离线新闻阅读界面
    private void openOfflineNews(String alias, String title) {
        // Taps on a channel being downloaded do nothing. Only offlineAliases is checked, so an
        // outdated but cached channel still opens.
        if (!downloadingAliases.contains(alias)) {
            if (!offlineAliases.contains(alias)) {
                showToast("离线后才可阅读哦");
            } else {
                Map<String, Object> bundle = new HashMap<>();
                bundle.put("bundle_key_title", title);
                bundle.put("bundle_key_alias", alias);
                LsSimpleBackActivity.startActivity(activity, bundle,
                        SimpleBackPage.OFFLINE_NEWS_LIST);
            }
        }
    }

    // 更新下载进度的UI
    private void updateDownloadProgress(String alias, int progress) {
        // Clamps overshoot: a reported 150 is drawn as 100.
        if (progress > 100)
            progress = 100;
        // Progress events can re-add an alias that onPageStop cleared, so the page stays busy
        // while the service keeps reporting. At 100 the alias is not re-added.
        if (progress < 100 && !downloadingAliases.contains(alias)) {
            downloadingAliases.add(alias);
        }
        for (int i = 0; i < mLlChannel.getChildCount(); i++) {
            View convertView = mLlChannel.getChildAt(i);
            if (convertView.getTag() != null
                    && alias.equalsIgnoreCase(convertView.getTag().toString())) {
                convertView.findViewById(R.id.fb_download).setVisibility(View.GONE);
                convertView.findViewById(R.id.fb_offline).setVisibility(View.GONE);
                DownloadProgressBar dpb = (DownloadProgressBar) convertView
                        .findViewById(R.id.dpb_offline);
                TextView mTvProgress = (TextView) convertView
                        .findViewById(R.id.tv_progress);
                if (dpb.getVisibility() != View.VISIBLE)
                    dpb.setVisibility(View.VISIBLE);
                if (mTvProgress.getVisibility() != View.VISIBLE)
                    mTvProgress.setVisibility(View.VISIBLE);
                dpb.setPercent(progress);
                // 100 means the transfer is done and the row waits for the unzip event, which
                // calls onDownloadFinished.
                if (progress >= 100) {
                    mTvProgress.setText("数据处理中,请稍候");
                } else {
                    mTvProgress
                            .setText(String.format("离线中 %s", progress + "%"));
                }
                break; // find the item break out
            }
        }
    }

    // 下载完成的UI刷新
    private void onDownloadFinished(String alias, boolean successed, String msg) {
        for (int i = 0; i < mLlChannel.getChildCount(); i++) {
            View convertView = mLlChannel.getChildAt(i);
            if (convertView.getTag() != null
                    && (alias.equalsIgnoreCase(convertView.getTag().toString()))) {
                // On success the channel becomes readable and no longer outdated, so later clicks
                // open it.
                if (successed) {
                    offlineAliases.add(alias);
                    pendingAliases.remove(alias);
                    convertView.findViewById(R.id.fb_offline).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.fb_download).setVisibility(View.GONE);
                    convertView.findViewById(R.id.dpb_offline).setVisibility(View.INVISIBLE);
                    convertView.findViewById(R.id.tv_progress).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.fb_offline).setVisibility(View.GONE);
                    convertView.findViewById(R.id.fb_download).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.dpb_offline).setVisibility(View.INVISIBLE);
                    convertView.findViewById(R.id.tv_progress).setVisibility(View.GONE);
                    // The toast is skipped for this exact network message. An empty message, as
                    // sent after a failed unzip, gives the generic retry toast.
                    if (!"网络不稳定，下载结束".equalsIgnoreCase(msg))
                        if (StringUtils.isEmpty(msg))
                            showToast("离线失败,请稍后重试");
                        else
                            showToast(msg);
                }
                break; // find the item break out
            }
        }
        // Runs even when no row matches, so a finished alias never keeps the page busy.
        downloadingAliases.remove(alias);
    }

    // 长按栏目弹窗
    private void showItemPopup(final String alias, final View anchorView) {
        // The popup is offered only while no download runs, so reordering cannot rebuild rows
        // during a download.
        if (downloadingAliases.isEmpty()) {
            final PopupWindowUtil popup = new PopupWindowUtil(anchorView);
            popup.setOutsideTouchable(true);
            // 设置弹窗内容的背景
            popup.setBackgroundDrawable(AppContext.getInstance().getResources()
                    .getDrawable(
                            Utils.isNightMode(activity) ? R.drawable.msg_bg4_nup1
                                    : R.drawable.msg_bg4_up));

            TextView tvTop = new TextView(activity);
            tvTop.setText("置顶");
            tvTop.setTextColor(AppContext.getInstance().getResources()
                    .getColor(R.color.text_color_white));
            tvTop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    moveToTop(alias);
                }
            });
            tvTop.setTextColor(AppContext.getInstance().getResources()
                    .getColor(R.color.color_4));
            popup.setContentView(tvTop);
            // Shifts the popup 60dp upward from the anchor's center.
            popup.showAtAnchorCenterOffset(0,
                    -DensityUtils.dip2px(AppContext.getInstance(), 60.0F));
        }
    }

    // 将一个栏目移动到最顶部
    private void moveToTop(final String alias) {
        // On the first pin, the order is built as the pinned alias followed by every other channel
        // in file order. Saving and redrawing wait for the completion callback, so they see the
        // full list.
        if (sortAliases.isEmpty()) {//如果是第一次移动，则先生成排序列表并保存,否则只将该栏目移动到最前面。
            sortAliases.add(alias);
            Observable.from(channelItems).observeOn(AndroidSchedulers.mainThread())
                    .filter(new Func1<ChannelItem, Boolean>() {
                        @Override
                        public Boolean call(ChannelItem item) {
                            return !alias.equalsIgnoreCase(item.getAlias());
                        }
                    }).subscribe(new Action1<ChannelItem>() {
                        @Override
                        public void call(ChannelItem item) {
                            sortAliases.add(item.getAlias());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t2) {
                        }
                    }, new Action0() {
                        @Override
                        public void call() {
                            saveSortAliases();
                            refreshChannelViews();
                        }
                    });
        } else {
            // Later pins move the alias to the front: [a, b, c] with c pinned becomes [c, a, b].
            sortAliases.remove(alias);
            sortAliases.add(0, alias);
            saveSortAliases();
            refreshChannelViews();
        }
    }

    // for eventbus
    @Override
    public void onPageStart() {
        super.onPageStart();
        // Events are received only between onPageStart and onPageStop.
        EventBus.getDefault().register(this);
    }

    // for eventbus
    @Override
    public void onPageStop() {
        super.onPageStop();
        EventBus.getDefault().unregister(this);
        // Clearing the busy list on stop lets downloads be started again after the page returns.
        if (downloadingAliases != null)
            downloadingAliases.clear();
    }

    // 更新下载进度
    @Subscriber(mode = ThreadMode.MAIN, tag = "update_offline_download_progress")
    public void onUpdateProgress(HashMap<String, Object> map) {
        // The service sends the alias and progress under these keys; the progress value is
        // converted with StringUtils.toInt.
        updateDownloadProgress(map.get("alias").toString(),
                StringUtils.toInt(map.get("progress")));
    }

    // 解压离线数据包完成事件
    @Subscriber(mode = ThreadMode.MAIN, tag = "unzip_offline_file_complete")
    public void onUnZipOfflineFile(HashMap<String, Object> map) {
        // The zip result arrives as text and is parsed to a boolean. The empty message makes a
        // failure show the generic toast.
        onDownloadFinished(map.get("alias").toString(),
                StringUtils.toBool(map.get("zip_result").toString()), "");
    }

    // 取消下载
    @Subscriber(mode = ThreadMode.MAIN, tag = "cancel_offline_download")
    public void onCancelDowload(HashMap<String, Object> map) {
        // A cancel always counts as a failure and passes the service's cancel message through for
        // the toast.
        onDownloadFinished(map.get("alias").toString(), false,
                map.get("cancel_msg").toString());
    }
}
