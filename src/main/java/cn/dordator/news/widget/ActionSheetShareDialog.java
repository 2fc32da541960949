/*
 * Builds a bottom-anchored action sheet that offers share targets plus optional actions: favorite,
 * refresh, delete, report error, picture download and font size. Callers chain the setters first,
 * then call createSheet or createImageSheet to inflate and configure the dialog, then show;
 * visibility is decided at build time, so setters called later have no effect on an existing
 * sheet. Every item click lands in onClick, which either calls the matching listener or starts a
 * Umeng ShareAction with this object as its callback, then closes the sheet. A successful share
 * arrives in onResult, which posts a share record to the server and toasts when that request
 * succeeds.
 */
package cn.dordator.news.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.news.R;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.share.ShareBean;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.utils.Utils;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.DensityUtils;

/**
 * One instance serves as the click listener for every item and as the share callback, so the same
 * shareBean feeds both the outgoing share and the record logged after it.
 */
public class ActionSheetShareDialog implements View.OnClickListener, UMShareListener {

    public enum ShareType {
        news, trail
    }

    /**
     * Read on every click in onClick, including non-share items, and again in onResult for the log
     * parameters, so it must be set before the sheet can be clicked.
     */
    ShareBean shareBean;
    Map<String, SHARE_MEDIA> shareMediaMap = new HashMap<String, SHARE_MEDIA>();

    /**
     * Read only while a sheet is built: false hides the five share targets and the favorite items,
     * and in createImageSheet it also moves the refresh item.
     */
    private boolean showShareItems = true;
    /**
     * Assigned by createSheet or createImageSheet; setCancelable, setCanceledOnTouchOutside, show,
     * isShowing and dismiss all dereference it, so each needs one of those calls first or throws
     * NullPointerException.
     */
    private Dialog dialog;
    /**
     * Default display taken once in the constructor; its width becomes the minimum width of the
     * sheet content.
     */
    private Display display;

    private Context context;

    /**
     * Like the other listener setters, this only affects a sheet built after the call, because
     * each create method checks the listener fields while inflating.
     */
    public ActionSheetShareDialog setDeleteListener(OnDeleteLinstener deleteListener) {
        this.deleteListener = deleteListener;
        return this;
    }

    /**
     * getFavBean is queried while the sheet is built to choose between the favorite and favorited
     * items; onFavoriteClick fires for either of them.
     */
    public interface OnFavoriteLinstener {
        public void onFavoriteClick();

        public FavBean getFavBean();
    }

    public interface OnDeleteLinstener {
        public void onDelete();
    }

    public interface OnFindErrorLinstener {
        public void onFindError();
    }

    public interface OnRefreshLinstener {
        public void onRefresh();
    }

    /**
     * Receives SMALLER, NORMAL or LARGER from the font seek bar; a single move can deliver the
     * same value twice, see onProgressChanged.
     */
    public interface OnFontSizeChangeLinstener {
        public void onFontSizeChanged(WebSettings.TextSize size);
    }

    public interface OnPicDownloadLinstener {
        public void onPicDownload();
    }

    /**
     * A null listener hides its item when the sheet is built, and gone views get no clicks, which
     * is what keeps onClick from calling these fields while they are null.
     */
    OnRefreshLinstener refreshListener;
    OnFindErrorLinstener findErrorListener;
    OnPicDownloadLinstener picDownloadListener;
    OnFavoriteLinstener favoriteListener;
    OnFontSizeChangeLinstener fontSizeChangeListener;
    OnDeleteLinstener deleteListener;

    /**
     * context inflates layouts, shows toasts and reads the saved font size; activity supplies the
     * screen width, the share images and the host for ShareAction.
     */
    public ActionSheetShareDialog(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Must be set before a create method; false also suppresses the favorite items even when a
     * favorite listener is present.
     */
    public ActionSheetShareDialog setShowShareItems(boolean isShowShareItems) {
        this.showShareItems = isShowShareItems;
        return this;
    }

    /**
     * The bean is read later, not copied here, so it must stay non-null from the first possible
     * click until onResult runs.
     */
    public ActionSheetShareDialog setShareBean(ShareBean shareBean) {
        this.shareBean = shareBean;
        return this;
    }

    public ActionSheetShareDialog setRefreshListener(OnRefreshLinstener refreshListener) {
        this.refreshListener = refreshListener;
        return this;
    }

    public ActionSheetShareDialog setFindErrorListener(OnFindErrorLinstener findErrorListener) {
        this.findErrorListener = findErrorListener;
        return this;
    }

    public ActionSheetShareDialog setPicDownloadListener(OnPicDownloadLinstener picDownloadListener) {
        this.picDownloadListener = picDownloadListener;
        return this;
    }

    public ActionSheetShareDialog setFavoriteListener(OnFavoriteLinstener favoriteListener) {
        this.favoriteListener = favoriteListener;
        return this;
    }

    public ActionSheetShareDialog setFontSizeChangeListener(
            OnFontSizeChangeLinstener fontSizeChangeListener) {
        this.fontSizeChangeListener = fontSizeChangeListener;
        return this;
    }

    Activity activity;

    /**
     * Builds the dialog from view_action_image_sharesheet. It differs from createSheet only in the
     * layout and in moving the refresh item when share items are hidden; calling it again replaces
     * the dialog held in the field.
     */
    public ActionSheetShareDialog createImageSheet() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.view_action_image_sharesheet, null);
        // Each item gets a minimum width of a quarter of this value. If DensityUtils.getScreenW returns
        // 1080, each item is at least 270 wide.
        int padding = DensityUtils.getScreenW(activity)  / 4;
        // This object handles clicks for all eleven listed items; the cancel icon gets its own
        // handler further down.
        view.findViewById(R.id.tv_share_moments).setOnClickListener(this);
        view.findViewById(R.id.tv_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.tv_share_qq).setOnClickListener(this);
        view.findViewById(R.id.tv_share_qzone).setOnClickListener(this);
        view.findViewById(R.id.tv_share_sina).setOnClickListener(this);
        view.findViewById(R.id.tv_favorite).setOnClickListener(this);
        view.findViewById(R.id.tv_favorited).setOnClickListener(this);
        view.findViewById(R.id.tv_refresh).setOnClickListener(this);
        view.findViewById(R.id.tv_delete).setOnClickListener(this);
        view.findViewById(R.id.tv_finderror).setOnClickListener(this);
        view.findViewById(R.id.tv_download).setOnClickListener(this);
        // Both favorite items start hidden; the favorite check further down decides which one, if
        // either, becomes visible.
        view.findViewById(R.id.tv_favorite).setVisibility(View.GONE);
        view.findViewById(R.id.tv_favorited).setVisibility(View.GONE);
        if (showShareItems) {
            view.findViewById(R.id.tv_share_moments).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_wechat).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_qq).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_qzone).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_sina).setVisibility(View.VISIBLE);
        } else {
            // The refresh item is moved into btn_box with wrap_content size. It has to be removed
            // from its current parent first, because addView throws IllegalStateException for a
            // view that still has a parent.
            ViewGroup vg = (ViewGroup) view.findViewById(R.id.btn_box);
            View tvRefresh = view.findViewById(R.id.tv_refresh);
            ViewGroup parentVg = (ViewGroup) tvRefresh.getParent();
            parentVg.removeView(view.findViewById(R.id.tv_refresh));
            vg.addView(tvRefresh, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            view.findViewById(R.id.tv_share_moments).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_wechat).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_qq).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_qzone).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_sina).setVisibility(View.GONE);
        }
        // Minimum widths are applied to every item regardless of visibility; gone items take no
        // space, so only visible ones are affected.
        view.findViewById(R.id.tv_share_moments).setMinimumWidth(padding);
        view.findViewById(R.id.tv_finderror).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_wechat).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_qq).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_qzone).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_sina).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorite).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorited).setMinimumWidth(padding);
        view.findViewById(R.id.tv_refresh).setMinimumWidth(padding);
        view.findViewById(R.id.tv_delete).setMinimumWidth(padding);
        view.findViewById(R.id.tv_download).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorite).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorited).setMinimumWidth(padding);


        // getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon drawn
        // above each label, and that icon receives the color filter.
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_moments)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_finderror)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_wechat)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_qq)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_qzone)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_sina)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorite)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorited)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_refresh)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_delete)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_download)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorite)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorited)).getCompoundDrawables()[1]);


        // Each optional item is visible exactly when its listener was set before this call, which
        // ties what the user can tap to what onClick can safely call.
        if (this.refreshListener != null) {
            view.findViewById(R.id.tv_refresh).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_refresh).setVisibility(View.GONE);
        }
        if (this.findErrorListener != null) {
            view.findViewById(R.id.tv_finderror).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_finderror).setVisibility(View.GONE);
        }
        if (this.picDownloadListener != null) {
            view.findViewById(R.id.tv_download).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_download).setVisibility(View.GONE);
        }
        if (this.deleteListener != null) {
            view.findViewById(R.id.tv_delete).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
        }
        // Favorite needs both a listener and showShareItems. FavoriteManager.isFavorited on the
        // listener's FavBean picks the favorited item when true and the favorite item otherwise;
        // both lead to the same onFavoriteClick.
        if (this.favoriteListener != null && showShareItems) {
            if (FavoriteManager.isFavorited(favoriteListener.getFavBean())) {
                view.findViewById(R.id.tv_favorited).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_favorite).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.tv_favorite).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_favorited).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.tv_favorite).setVisibility(View.GONE);
            view.findViewById(R.id.tv_favorited).setVisibility(View.GONE);
        }

        // Without a font listener the whole font row is hidden and the seek bar is never wired.
        if (this.fontSizeChangeListener == null) {
            view.findViewById(R.id.ll_font_size).setVisibility(View.GONE);
        } else {
            SeekBar sb = ((SeekBar) view.findViewById(R.id.sb_font_size));
            // The thumb starts at 0, 50 or 100 from the saved size, with anything other than
            // SMALLER or LARGER mapped to 50. This runs before the change listener is attached, so
            // opening the sheet does not report a font change.
            if (Utils.getFontSize(context) == WebSettings.TextSize.SMALLER) {
                sb.setProgress(0);
            } else if (Utils.getFontSize(context) == WebSettings.TextSize.LARGER) {
                sb.setProgress(100);
            } else {
                sb.setProgress(50);
            }
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seek) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Snaps to three stops: progress 0 to 32 reports SMALLER and sets 0, 33 to 66
                // reports NORMAL and sets 50, 67 and up reports LARGER and sets 100. Example: a
                // drag to 40 reports NORMAL and sets 50. That setProgress calls this method again
                // with 50, reporting NORMAL once more; on that second round the progress is
                // already 50, so no further callback follows.
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    if (progress < 33) {
                        fontSizeChangeListener.onFontSizeChanged(WebSettings.TextSize.SMALLER);
                        seek.setProgress(0);
                    } else if (progress > 66) {
                        fontSizeChangeListener.onFontSizeChanged(WebSettings.TextSize.LARGER);
                        seek.setProgress(100);
                    } else {
                        fontSizeChangeListener.onFontSizeChanged(WebSettings.TextSize.NORMAL);
                        seek.setProgress(50);
                    }
                }
            });
        }
        // Forces the content to be at least as wide as the display; with the bottom-left placement
        // below the sheet covers the lower edge.
        view.setMinimumWidth(display.getWidth());
        // Dismisses the dialog field, which is assigned just below before the sheet can be shown,
        // so the reference is valid by the time this can be tapped.
        view.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Each call creates a fresh Dialog and overwrites the field, so a dialog built earlier can
        // no longer be shown or dismissed through this object.
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Bottom-left gravity with x and y offsets of zero pins the window to the lower-left
        // corner of the screen.
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        window.setAttributes(lp);
        return this;
    }

    /**
     * Same steps as createImageSheet but with view_action_sharesheet; when share items are hidden
     * it only hides them and leaves the refresh item where the layout puts it.
     */
    public ActionSheetShareDialog createSheet() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.view_action_sharesheet, null);
        // Each item's minimum width is a quarter of the screen width, the same figure as in
        // createImageSheet.
        int padding = DensityUtils.getScreenW(activity) / 4;
        view.findViewById(R.id.tv_share_moments).setOnClickListener(this);
        view.findViewById(R.id.tv_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.tv_share_qq).setOnClickListener(this);
        view.findViewById(R.id.tv_share_qzone).setOnClickListener(this);
        view.findViewById(R.id.tv_share_sina).setOnClickListener(this);
        view.findViewById(R.id.tv_favorite).setOnClickListener(this);
        view.findViewById(R.id.tv_favorited).setOnClickListener(this);
        view.findViewById(R.id.tv_refresh).setOnClickListener(this);
        view.findViewById(R.id.tv_delete).setOnClickListener(this);
        view.findViewById(R.id.tv_finderror).setOnClickListener(this);
        view.findViewById(R.id.tv_download).setOnClickListener(this);
        view.findViewById(R.id.tv_favorite).setVisibility(View.GONE);
        view.findViewById(R.id.tv_favorited).setVisibility(View.GONE);
        if (showShareItems) {
            view.findViewById(R.id.tv_share_moments).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_wechat).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_qq).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_qzone).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_share_sina).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_share_moments).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_wechat).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_qq).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_qzone).setVisibility(View.GONE);
            view.findViewById(R.id.tv_share_sina).setVisibility(View.GONE);
        }

        view.findViewById(R.id.tv_share_moments).setMinimumWidth(padding);
        view.findViewById(R.id.tv_finderror).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_wechat).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_qq).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_qzone).setMinimumWidth(padding);
        view.findViewById(R.id.tv_share_sina).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorite).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorited).setMinimumWidth(padding);
        view.findViewById(R.id.tv_refresh).setMinimumWidth(padding);
        view.findViewById(R.id.tv_delete).setMinimumWidth(padding);
        view.findViewById(R.id.tv_download).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorite).setMinimumWidth(padding);
        view.findViewById(R.id.tv_favorited).setMinimumWidth(padding);


        // Tints the top icon of each item, as in createImageSheet.
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_moments)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_finderror)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_wechat)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_qq)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_qzone)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_share_sina)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorite)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorited)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_refresh)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_delete)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_download)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorite)).getCompoundDrawables()[1]);
        Utils.applyColorFilter(((TextView) view.findViewById(R.id.tv_favorited)).getCompoundDrawables()[1]);


        if (this.refreshListener != null) {
            view.findViewById(R.id.tv_refresh).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_refresh).setVisibility(View.GONE);
        }
        if (this.findErrorListener != null) {
            view.findViewById(R.id.tv_finderror).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_finderror).setVisibility(View.GONE);
        }
        if (this.picDownloadListener != null) {
            view.findViewById(R.id.tv_download).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_download).setVisibility(View.GONE);
        }
        if (this.deleteListener != null) {
            view.findViewById(R.id.tv_delete).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
        }
        // Same rule as in createImageSheet: the favorite items need both a listener and
        // showShareItems.
        if (this.favoriteListener != null && showShareItems) {
            if (FavoriteManager.isFavorited(favoriteListener.getFavBean())) {
                view.findViewById(R.id.tv_favorited).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_favorite).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.tv_favorite).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_favorited).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.tv_favorite).setVisibility(View.GONE);
            view.findViewById(R.id.tv_favorited).setVisibility(View.GONE);
        }

        if (this.fontSizeChangeListener == null) {
            view.findViewById(R.id.ll_font_size).setVisibility(View.GONE);
        } else {
            SeekBar sb = ((SeekBar) view.findViewById(R.id.sb_font_size));
            // The starting position is set before the listener is attached, so showing the sheet
            // does not report a size.
            if (Utils.getFontSize(context) == WebSettings.TextSize.SMALLER) {
                sb.setProgress(0);
            } else if (Utils.getFontSize(context) == WebSettings.TextSize.LARGER) {
                sb.setProgress(100);
            } else {
                sb.setProgress(50);
            }
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seek) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Same three-stop snapping as in createImageSheet, including the repeated report
                // caused by setProgress.
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    if (progress < 33) {
                        fontSizeChangeListener.onFontSizeChanged(WebSettings.TextSize.SMALLER);
                        seek.setProgress(0);
                    } else if (progress > 66) {
                        fontSizeChangeListener.onFontSizeChanged(WebSettings.TextSize.LARGER);
                        seek.setProgress(100);
                    } else {
                        fontSizeChangeListener.onFontSizeChanged(WebSettings.TextSize.NORMAL);
                        seek.setProgress(50);
                    }
                }
            });
        }
        view.setMinimumWidth(display.getWidth());
        view.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Replaces any dialog built earlier, so only the latest sheet is reachable through show
        // and dismiss.
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        window.setAttributes(lp);
        return this;
    }

    /**
     * Chains after a create method; before one has run the dialog field is null and this throws.
     */
    public ActionSheetShareDialog setCancelable(boolean isCancel) {
        dialog.setCancelable(isCancel);
        return this;
    }

    /**
     * Decides whether a touch outside the window cancels the sheet; it also requires a created
     * dialog.
     */
    public ActionSheetShareDialog setCanceledOnTouchOutside(boolean isCancel) {
        dialog.setCanceledOnTouchOutside(isCancel);
        return this;
    }

    /**
     * Shows the most recently built dialog.
     */
    public void show() {
        dialog.show();
    }

    /**
     * Reports the state of the most recently built dialog only.
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    // ---------- 分享
    @Override
    public void onClick(View v) {
        // Runs for every item click. It first builds both share payloads from shareBean, so
        // shareBean must be non-null even for favorite, delete or refresh clicks, then dispatches
        // on the view id and finally closes the sheet. This local ProgressDialog shadows the
        // dialog field inside this method.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("加载中");
        // The plain link payload carries the link, title, small thumbnail and summary; every share
        // target uses it except the moments case with a mini page.
        UMWeb web = new UMWeb(shareBean.getLink());
        web.setTitle(shareBean.getTitle());//标题
        web.setThumb(shareBean.getThumbShareImage(activity));
        web.setDescription(shareBean.getSummary());//描述



        // 兼容低版本的网页链接
        UMMin umMin = new UMMin(shareBean.getLink());
        // 小程序消息title
        umMin.setTitle(shareBean.getTitle());
        // 小程序消息封面图片
        umMin.setThumb(shareBean.getLargeShareImage(activity));
        // 小程序消息描述
        umMin.setDescription(shareBean.getSummary());
        // 小程序页面路径
        umMin.setPath(shareBean.getMiniPage());
        // 小程序原始id
        umMin.setUserName("YOUR_MINI_PROGRAM_ORIGINAL_ID");

        // Non-share ids call their listener; share ids start a ShareAction on activity with this
        // object as callback, so the outcome arrives in onStart, onResult, onError or onCancel.
        switch (v.getId()) {
            case R.id.tv_favorited:
            case R.id.tv_favorite:
                favoriteListener.onFavoriteClick();
                break;
            case R.id.tv_delete:
                deleteListener.onDelete();
                break;
            case R.id.tv_refresh:
                refreshListener.onRefresh();
                break;

            // Sends the web payload to SHARE_MEDIA.WEIXIN_CIRCLE in both branches, whatever
            // getWechatUserName returns.
            case R.id.tv_share_wechat:
                if(!"news".equalsIgnoreCase(shareBean.getWechatUserName()))
                {
                    new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web)
                            .setCallback(ActionSheetShareDialog.this).share();
                }
                else
                {
                    // 分享到微信
                    new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web)
                            .setCallback(ActionSheetShareDialog.this).share();
                }


                break;
            case R.id.tv_share_moments:
                // Only a non-empty, non-null mini page selects the UMMin payload for
                // SHARE_MEDIA.WEIXIN. With getMiniPage null the first test is true but the second
                // false, so null falls back to the web payload just like an empty string.
                if (!"".equals(shareBean.getMiniPage()) && shareBean.getMiniPage()!=null){
                    new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(umMin)
                            .setCallback(ActionSheetShareDialog.this).share();
                }else{
                    new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web)
                            .setCallback(ActionSheetShareDialog.this).share();
                }
                break;
            case R.id.tv_share_qq:
                new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ).withMedia(web)
                        .setCallback(ActionSheetShareDialog.this).share();

                break;
            case R.id.tv_share_qzone:
                new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE).withMedia(web)
                        .setCallback(ActionSheetShareDialog.this).share();
                break;
            // When getWechatUserName equals news ignoring case, the SINA share also carries the
            // text "/" alongside the web payload; any other value, including null, sends the web
            // payload alone.
            case R.id.tv_share_sina:
                if(!"news".equalsIgnoreCase(shareBean.getWechatUserName()))
                {
                    new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA).withMedia(web)
                            .setCallback(ActionSheetShareDialog.this).share();
                }
                else
                {
                    // 分享到新浪
                    new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA).withText("/").withMedia(web)
                            .setCallback(ActionSheetShareDialog.this).share();
                }
                break;
            case R.id.tv_finderror:
                findErrorListener.onFindError();
                break;
            case R.id.tv_download:
                picDownloadListener.onPicDownload();
                break;

            default:
                break;
        }
        // this.dismiss() goes through the field, not the local ProgressDialog, and closes the
        // sheet after every click, including ids that match no case.
        this.dismiss();
    }

    /**
     * Nothing is done when a share starts or, below, when it is cancelled; only success and error
     * produce feedback.
     */
    @Override
    public void onStart(SHARE_MEDIA platform) {


    }

    /**
     * Called by the share library after a successful share. It posts to share/sharelog through
     * DataManage with token parameters and the SIMPLE http client, sending clazz and id from
     * shareBean plus a platform tag.
     */
    @Override
    public void onResult(SHARE_MEDIA platform) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("clazz", shareBean.getWechatUserName());
        params.put("id", shareBean.getWechatPath());

        // Only the five platforms offered by the sheet get a tag; any other platform sends the
        // record without a platform key. Example: a QZONE share sends clazz, id and platform set
        // to qzone.
        if (platform == SHARE_MEDIA.SINA) {
            params.put("platform", "sina");
        }
        else if (platform == SHARE_MEDIA.QZONE) {
            params.put("platform", "qzone");
        }
        else if (platform == SHARE_MEDIA.QQ) {
            params.put("platform", "qq");
        }
        else if (platform == SHARE_MEDIA.WEIXIN) {
            params.put("platform", "wexin");
        }
        else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            params.put("platform", "wxcircle");
        }
        // 上传分享记录
        DataManage.request(URLs.buildApiUrl("share/sharelog"), HttpParamsFactory.HttpParamType.WITHTOKEN, KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE),
                params, 1,
                new HttpCallBack() {
                    // The success toast depends on the log request succeeding, so a share whose
                    // record fails to upload shows no toast here. super.onSuccess still runs after
                    // the toast.
                    @Override
                    public void onSuccess(String jsonStr) {
                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                        super.onSuccess(jsonStr);
                    }
                });

    }

    /**
     * Throwable.toString gives the class name followed by the message, shown in a long toast;
     * failed shares are not logged to the server.
     */
    @Override
    public void onError(SHARE_MEDIA platform, Throwable t) {

        Toast.makeText(context, t.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * A cancelled share neither toasts nor sends a record.
     */
    @Override
    public void onCancel(SHARE_MEDIA platform) {

    }
}
