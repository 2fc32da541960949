/*
 * Holds the relative endpoint paths, format templates and hosts used to reach the site's backend,
 * and turns paths into full URLs. Templates with %s slots are filled by buildApiUrl, which
 * prefixes NEWS_API_BASE and, unless the filled path starts with '/', the SITE_NAME segment.
 * buildSiteUrl prefixes the http scheme and SITE_HOST instead. toCdnUrl maps relative upload paths
 * onto CDN_HOST. getThumbUrlWithSize, reached through the getThumbUrl overloads and
 * getThumbOrGifUrl, rewrites site image paths into thumbnail file names that encode pixel size,
 * crop, source and quality. Both builders share one static StringBuilder and lock on it.
 */
package cn.dordator.news.common;

import android.text.TextUtils;
import android.util.Log;

import cn.dordator.news.AppContext;

import java.net.URLDecoder;

import org.kymjs.kjframe.utils.DensityUtils;

public class URLs {

    public final static String THIRD_PARTY_BD = "thirdpartybd";

    /**
     * 足迹列表
     */
    public static final String MY_TRAILS = "trail/mytrails";
    /**
     * 我的首页
     */
    public static final String MY_HOME = "my/home";
    /**
     * 礼品列表
     */
    public static final String GIFTS = "gifts";
    /**
     * 礼品明细
     */
    public static final String GIFT_DETAIL = "gifts/%s";
    /**
     * 礼品兑换
     */
    public static final String GIFT_EXCHANGE = "gifts/%s/exchange";
    /**
     * 兑换记录
     */
    public static final String GIFT_RECORD = "gifts/record";

    /**
     * 我的勋章
     */
    public static final String MY_MEDALS = "medals/mymedals";

    /**
     * 勋章排行榜
     */
    public static final String MEDAL_RANK = "medals/%s/rank";
    /**
     * 勋章排行榜
     */
    public static final String MEDAL_RANKING = "medals/rank";
    /**
     * 我的工豆
     */
    public static final String MY_COINS = "my/coins";

    /**
     * 我的消息
     */
    public static final String MY_MESSAGES = "my/messages";
    /**
     * 已阅读过的消息
     */
    public static final String MY_READ_MSG = "my/readmsg";

    /**
     * 我的推荐好友
     */
    public static final String MY_RELATIVES = "my/relatives";

    /**
     * 我的评论
     */
    public static final String MY_COMMENTS = "comment/mycomments";

    /**
     * 更新个人资料
     * */
    public static final String MY_UPDATE_PROFILE = "my/updateprofile";
    /**
     * 我的收藏
     */
    public static final String FAVORITE = "favorite";
    public static final String MY_REMIND = "my/remind";


    /**
     * One %s slot, filled through buildApiUrl's paras like the other gift templates.
     */
    public static final String GIFT_CHECK = "gifts/%s/check";
    /**
     * 用户评论列表
     */
    public static final String USER_COMMENT = "user/comment";

    /**
     * 提问
     */
    public static final String USER_ASK = "user/ask";

    /**
     * 足迹上报
     *
     */
    public static final String USER_TRAIL = "user/trail";
    /**
     * 举报反馈
     */
    public static final String USER_REPORT = "user/report";
    /**
     * 根据Sort类型获取不同类型新闻
     * */
    public static final String NEWS_CATEGORY = "news/categories/%s";
    /**
     * 根据关键词搜索新闻
     * */
    public static final String NEWS_SEARCH = "news/search";
    /**
     * 订阅首页
     * */
    public static final String NEWS_SUBSCRIBE_HOME = "news/subscribe/homepage";
    /**
     * 站点域名
     * */
    public static final String SITE_HOST = "portal.example";
    /**
     * 提问修改
     */
    public static final String ASK_MODIFY = "ask/%s/modify";
    /**
     * 提问回复举报
     */
    public static final String ASK_REPLY_REPORT = "ask/%s/reply/%s/report";
    /**
     * 获取提问标签
     */
    public static final String ASK_LABELS = "ask/labels";
    /**
     * 搜索提问内容
     */
    public static final String ASK_SEARCH = "ask/search";
    /**
     * 评回答为最佳
     */
    public static final String ASK_SET_BEST_REPLY = "ask/setbestreply";
    /**
     * 生活社区回答问题
     */
    public static final String ASK_COMMUNITY_REPLY = "ask/lifecommunity/%s/question/%s/reply";
    /**
     * 回答详情
     */
    public static final String ASK_DETAIL = "ask/detail/%s";
    /**
     * 回答点赞-取消点赞
     */
    public static final String ASK_REPLY_DING = "ask/%s/reply/%s/ding";

    /**
     * 足迹首页
     */
    public static final String TRAIL_HOME = "trail/homepage";
    /**
     * 足迹点赞
     */
    public static final String TRAIL_UPVOTE = "trail/%s/upvote";
    /**
     * 足迹详情
     */
    public static final String TRAIL_DETAIL = "trail/%s";
    /**
     * 足迹动态分类
     */
    public static final String TRAIL_CATEGORY = "trail/category/%s";
    /**
     * 足迹评论举报或赞
     */
    public static final String TRAIL_COMMENT_EVENT = "trail/%s/comments/%s/event/%s";
    /**
     * 足迹发表评论
     */
    public static final String TRAIL_ADD_COMMENT = "trail/%s/addcomment";
    /**
     * 足迹删除
     */
    public static final String TRAIL_DELETE_REASON = "trail/%s/deletereason";
    /**
     * 足迹发布
     */
    public static final String TRAIL_RELEASE = "trail/release";
    /**
     * 足迹修改
     */
    public static final String TRAIL_MODIFY = "trail/%s/modify";
    /**
     * 足迹领取奖励
     */
    public static final String TRAIL_REWARD = "trail/%s/getreward";
    /**
     * 足迹最新
     */
    public static final String TRAIL_LATEST = "trail/latest";
    /**
     * 足迹最热
     */
    public static final String TRAIL_HOT = "trail/hot";
    /**
     * 足迹首页(v3)
     */
    public static final String TRAIL_HOME_V3 = "trail/v3/homepage";


    /**
     * 检查新版本接口
     */
    public static final String APP_VERSION = "common/appversion";
    /**
     * 分享成功后上报
     */
    public static final String SHARE_LOG = "share/sharelog";

    /**
     * 时事模板H5
     */
    public static final String QVTEMP_LINK = "common/qvtemplink";

    public static final String WANJIA_APP = "news/wanjiaapp";

    /**
     * Path segment that buildApiUrl puts between NEWS_API_BASE and any filled path that does not
     * start with '/'.
     */
    public static final String SITE_NAME = "portal";
    /*
     * 我订阅的新闻 news/subscribe/my
     */
    public static final String NEWS_SUBSCRIBE_MY = "news/subscribe/my";
    /**
     * 订阅、取消订阅
     * */
    public static final String NEWS_SUBSCRIBE_EVENT = "news/subscribe/%s/event/%s";

    /*
     * 订阅分类
     */
    public static final String NEWS_SUBSCRIBE_CATEGORY = "news/subscribe/category/%s";
    /*
	 * 订阅精选
	 */
    public static final String NEWS_SUBSCRIBE_NOTES = "news/subscribe/notes";
    /*
	 * 编辑推荐
	 */
    public static final String NEWS_SUBSCRIBE_AUTHOR = "news/subscribe/author/%s";

    /**
     * 图集
     */
    public static final String NEWS_IMAGES = "news/images/%s";
    /**
     * 新闻统计信息
     */
    public static final String NEWS_STATS = "news/stats/%s";
    /**
     * 评论列表
     */
    public static final String NEWS_COMMENT_LIST = "news/%s/commentlist";
    /**
     * 评论加载更多
     */
    public static final String NEWS_COMMENT_LOAD_MORE = "news/%s/comment/%s/loadmore";
    /**
     * 发表评论
     */
    public static final String NEWS_SEND_COMMENT = "news/%s/sendcomment";
    /**
     * 新闻评论事件:赞、举报
     */
    public static final String NEWS_COMMENT_EVENT = "news/%s/comment/%s/event/%s";
    /**
     * 新闻点赞
     * */
    public static final String VOTE_UPVOTE = "vote/upvote";
    /*
	 * 事件/普通新闻
	 */
    public static final String NEWS_NORMAL = "news/normal/%s";
    /*
	 * 专题新闻
	 */
    public static final String NEWS_SPECIAL = "news/special/%s";
    /*
	 * 收藏详情
	 */
    public static final String FAVORITE_DETAIL = "favorite/%s";

    /*
     * 删除收藏
     */
    public static final String FAVORITE_DELETE = "favorite/del";
    /**
     * 根据新闻ID获取新闻
     */
    public static final String NEWS_DETAIL = "news/%s";
    /*
     * 热门新闻
     */
    public static final String NEWS_HOT = "news/hotnews";

    /*
     * 热点新闻
     */
    public static final String NEWS_HOT_NORMAL = "news/hotnormalnews";
    /*
	 *热图
	 */
    public static final String NEWS_HOT_IMAGE = "news/hotimagenews";
    /**
     * 足迹热点短页
     */
    public static final String TRAIL_HOT_SHORT = "trail/hotshorttrail";
    /**
     * 问答首页
     */
    public static final String ASK_HOME = "ask/homepage";
    /**
     * Single-slot template. String.format substitutes paras in order, and a missing argument makes
     * it throw MissingFormatArgumentException.
     */
    public static final String ASK_ITEM = "ask/%s";
    public static final String ASK_COMMUNITY = "ask/lifecommunity/%s";
    /**
     * 提问回复列表
     */
    public static final String ASK_REPLIES = "ask/%s/reply";
    /**
     * 提问发布
     */
    public static final String ASK_RELEASE = "ask/release";
    /**
     * 图片CDN域名
     */
    public static final String CDN_HOST = "cdn1.community.example";
    public static final String FILE_UPLOAD_OFFLINE = "fileupload/offline/%s";

    /*
	 * 用户是不是已经登录过第三方帐户
	 */
    public static final String THIRD_PARTY_CHECK = "thirdparty/check";

    /*
     * 看房团统计信息
     */
    public static final String HOUSE_STATS = "common/housestats";

    /*
     * 手机号绑定
     */
    public static final String BIND_PHONE_LOGIN = "auth/bindphonelogin";

    /**
     * 获取上传验证接口
     */
    public static final String NEWS_SAVE_CHECK = "news/savecheck";
    /**
     * 获取阿里云token
     */
    public static final String ALI_TOKEN = "common/alitoken";
    /**
     * 手机站 Host
     */
    public static final String MOBILE_HOST = "m.portal.example";
    /**
     * 3G站 Host
     */
    public static final String WAP_HOST = "3g.portal.example";
    /*
     * 手机登录
     */
    public static final String PHONE_LOGIN = "/auth/phonelogin";
    /**
     * 发送验证码
     */
    public static final String SEND_CODE = "service/sendcode";
    /**
     * 手机号注册
     */
    public static final String REGISTER = "service/register";
    /**
     * 重置密码
     */
    public static final String RESET_PWD = "service/resetpwd";
    /*
     * 同城首页
     */
    public static final String TONGCHENG_HOME = "tongcheng/homepage";

    /**
     * Two-slot template whose first argument is itself a path prefix, e.g. arguments "news" and
     * "7" give "news/comment/7".
     */
    public static final String COMMENT_FORMAT = "%s/comment/%s";
    /**
     * URLs rebuilt by toCdnUrl and getThumbUrlWithSize start with this plain-http prefix, even
     * when an https site image was given to getThumbUrlWithSize.
     */
    public static final String HTTP_PREFIX = "http://";
    public static final String SLASH = "/";
    public static final String UNDERSCORE = "_";

    /**
     * Already absolute, so buildApiUrl appends paths directly after it without adding a scheme or
     * host of its own.
     */
    public static final String NEWS_API_BASE = HTTP_PREFIX + "portal.example/news/api3";



    /**
     * Complete URLs with no %s slot; passing them to buildApiUrl would prefix NEWS_API_BASE a
     * second time.
     */
    public static final String LOGSTAT_USER_LOGIN = HTTP_PREFIX
            + "portal.example/api/app/common/logstat/user_login";
    public static final String LOGSTAT_APP_START = HTTP_PREFIX
            + "portal.example/api/app/common/logstat/app_start";

    /**
     * Points at an api2 path rather than the api3 base held in NEWS_API_BASE.
     */
    public static final String ACTIVE_DEVICE_URL = HTTP_PREFIX
            + "portal.example/news/api2/inner/active_device.json";

    public static final String SIZE_SMALL = "small";
    public static final String SIZE_MIDDLE = "middle";
    public static final String SIZE_BIG = "big";

    /**
     * 上传文件
     */
    public static final String UPLOAD_FILE = "service/uploadfile";
    /**
     * 广告接口
     */
    public static final String ADS = "common/ads";
    public static final String THIRD_PARTY_LOGIN = "thirdpartylogin";
    /**
     * The leading '/' makes buildApiUrl skip SITE_NAME, giving NEWS_API_BASE + "/auth/profile";
     * PHONE_LOGIN behaves the same way.
     */
    public static final String PROFILE = "/auth/profile";
    public static final String STARTUP = "common/united/startup";

    /**
     * 我的问答
     */
    public static final String MY_ASK = "ask/myask";

    public static String toCdnUrl(String oriPath) {
        String resultPath = "";
        if (TextUtils.isEmpty(oriPath)) {
        } else {
            if (oriPath.startsWith("http://") || oriPath.startsWith("https://")) {
                // 站内非视频、非图片地址暂不做处理，与其他完整地址一样原样返回
                if (oriPath.contains("portal") && !oriPath.contains("newsvod")
                        && !oriPath.matches("(?is).+[.](gif|png|jpg|jpeg|bmp)$")) {

                }
                resultPath = oriPath;
            } else {
                // Normalises "uploads/..." to "/uploads/..." so that the next check does not add a
                // second uploads segment.
                if (oriPath.startsWith("uploads/")) {
                    oriPath = "/" + oriPath;
                }
                if (!oriPath.startsWith("/")) {
                    oriPath = CDN_HOST + SLASH + "uploads" + SLASH + oriPath;
                } else {
                    oriPath = CDN_HOST + oriPath;
                }
                resultPath = HTTP_PREFIX + oriPath;
            }

        }
        return resultPath;
    }

    /**
     * Scratch buffer shared by buildApiUrl and buildSiteUrl. Each one locks on it, clears it with
     * setLength(0) and copies the result out with toString before releasing it, so concurrent
     * callers never see each other's text; any other user must keep the same lock-and-reset order.
     */
    static StringBuilder URL_BUILDER = new StringBuilder(256);

    /**
     * 生成LS后台API url
     *
     * @param format eg : news/hot/100/1
     */
    public static String buildApiUrl(String format, String... paras) {
        synchronized (URL_BUILDER) {
            URL_BUILDER.setLength(0);
            URL_BUILDER.append(URLs.NEWS_API_BASE);
            // The (Object[]) cast passes paras as the argument array rather than as one array
            // argument. With NEWS_COMMENT_EVENT and paras "3", "9", "1", the path becomes
            // "news/3/comment/9/event/1".
            String paramPath = String.format(format, (Object[]) paras);
            // Example: ASK_HOME gives NEWS_API_BASE + "/" + SITE_NAME + "/ask/homepage", while
            // "/auth/phonelogin" is appended straight after NEWS_API_BASE.
            if (paramPath.startsWith("/")) {
                URL_BUILDER.append(paramPath);
            } else {
                URL_BUILDER.append(URLs.SLASH);
                URL_BUILDER.append(URLs.SITE_NAME);
                URL_BUILDER.append(URLs.SLASH);
                URL_BUILDER.append(paramPath);
            }
            return URL_BUILDER.toString();
        }
    }

    public static String buildSiteUrl(String format, String... paras) {
        synchronized (URL_BUILDER) {
            URL_BUILDER.setLength(0);
            URL_BUILDER.append(URLs.HTTP_PREFIX);
            URL_BUILDER.append(URLs.SITE_HOST);
            URL_BUILDER.append(URLs.SLASH);
            String paramPath = String.format(format, (Object[]) paras);
            if (paramPath.startsWith("/")) {
                URL_BUILDER.append(paramPath);
            } else {
                URL_BUILDER.append(paramPath);
            }
            return URL_BUILDER.toString();
        }
    }

    /**
     * Uses ratio 1.0 and no center crop. The quality is truncated to an int further down.
     */
    public static String getThumbUrl(String oriPath, float[] dpTensize, float quality, int type) {
        return getThumbUrl(oriPath, dpTensize, 1.0f, quality, type);
    }

    /**
     * Square box: the one dp size serves as both width and height, with quality 90 (left out of
     * the file name) and source 2, which appends "f".
     */
    public static String getThumbUrl(String oriPath, float dpTensize) {
        float[] size = {dpTensize, dpTensize};
        return getThumbUrl(oriPath, size, 1.0f, 90.0f, 2);
    }

    public static String getThumbUrl(String oriPath, float[] dpTensize) {
        return getThumbUrl(oriPath, dpTensize, 1.0f, 90.0f, 2);
    }

    public static String getThumbUrl(String oriPath, float[] dpTensize, int type) {
        return getThumbUrl(oriPath, dpTensize, 1.0f, 90.0f, type);
    }

    /**
     * Every getThumbUrl overload ends here and passes cropCenter false.
     */
    public static String getThumbUrl(String oriPath, float[] dpTensize, float ratio, float quality,
                                     int imageSource) {
        return getThumbUrlWithSize(oriPath, dpTensize, ratio, quality, imageSource, false);
    }

    /**
     * 打开app
     */
    public static String buildAppSchemeUrl(String schemeName, int newsId) {
        // Builds a custom-scheme URI for this package: schemeName becomes the path and newsId the
        // id query value.
        return "lsapp://cn.dordator.news/" + schemeName + "?id=" + newsId;
    }

    /**
     * Turns a site image path or URL into its thumbnail URL under SITE_HOST, and returns "" for
     * null or empty input. Foreign, video or non-image absolute URLs are returned unchanged. Other
     * input is reduced to a path rooted at '/', stripped of any thumbnail name it already carries,
     * then given a new name that encodes size, crop, source and quality and always ends in .jpg.
     */
    public static String getThumbUrlWithSize(String oriPath, float[] dpTensize, float ratio, float quality,
                                             int imageSource, boolean cropCenter) {
        if (TextUtils.isEmpty(oriPath)) {
            return "";
        } else {
            // The image-extension regex has the (?i) flag, so "A.PNG" counts as an image, while
            // the scheme prefixes are matched case-sensitively.
            if (oriPath.startsWith(HTTP_PREFIX) || oriPath.startsWith("https://")) {
                // 只有站内、非视频的静态图片才转换为缩略图地址
                if ((!oriPath.contains("portal") || oriPath.contains("newsvod"))
                        || (!oriPath.matches("(?is).+[.](gif|png|jpg|jpeg|bmp)$"))) {
                    return oriPath;
                }

            }
            // Strips an http or https scheme and any host containing "portal", so the rest is rooted at
            // "/". The result is then URL-decoded.
            oriPath = URLDecoder.decode(oriPath.replaceAll("https?://[^/]*portal[^/]+/", "/"));
            // Drops a trailing ".orig", so "/uploads/a.jpg.orig" is handled as "/uploads/a.jpg".
            oriPath = oriPath.replaceAll("[.]orig$", "");
            // A path without a leading slash is treated as relative to /uploads/, e.g.
            // "2015/a.png" becomes "/uploads/2015/a.png".
            if (oriPath.charAt(0) != '/')
                oriPath = "/uploads/" + oriPath;
            // 去掉已有的缩略图参数，还原为原图路径
            oriPath = oriPath.replaceAll("/[.]+(.+?)t\\d+(x\\d+)?(m?([nafs](\\d+)?)?)?[.](\\w+)$",
                    "/$1.$6");

            StringBuilder targetPath = new StringBuilder(oriPath);
            // 文件名前加 '.'
            targetPath.insert(0, HTTP_PREFIX + SITE_HOST).insert(targetPath.lastIndexOf("/") + 1, '.');
            // Pixel sizes come from DensityUtils.dip2px applied to dp times ratio; e.g. 100 dp at
            // ratio 1 on a density-2 screen gives "t200x200", with "m" added when cropCenter is
            // set.
            String imageMode = "t" + DensityUtils.dip2px(AppContext.getInstance(), dpTensize[0] * ratio)
                    + "x" + DensityUtils.dip2px(AppContext.getInstance(), dpTensize[1] * ratio) + (cropCenter ? "m" : "");
            // The cast truncates, so a quality of 89.9 is written into the name as 89.
            int intQuality = (int) quality;
            // Sources 1, 2 and 3 add "n", "f" and "s"; any other value adds "a" only when the
            // quality is not 90. Example: source 2 with quality 80 gives "t200x200f80", and source
            // 0 with quality 90 gives just "t200x200".
            switch (imageSource) {
                case 1:
                    imageMode += "n";
                    break;
                case 2:
                    imageMode += "f";
                    break;
                case 3:
                    imageMode += "s";
                    break;

                default:
                    if (intQuality != 90) {
                        imageMode += "a";
                    }
                    break;
            }
            // Quality 90 is the value left out of the name; any other value follows the source
            // letter as digits.
            if (intQuality != 90) {
                imageMode += intQuality;
            }
            // Inserted before the last '.', i.e. before the extension, so ".a.png" becomes
            // ".at200x200f.png".
            targetPath.insert(targetPath.lastIndexOf("."), imageMode);
            // always jpg
            targetPath.replace(targetPath.lastIndexOf("."), targetPath.length(), ".jpg");

            return targetPath.toString();
        }
    }

    /**
     * When isdynamical is set and the path ends in .gif (any case), the animated file itself is
     * returned instead of a thumbnail. Every other call, including null or empty paths, goes to
     * getThumbUrlWithSize with the same arguments.
     */
    public static String getThumbOrGifUrl(String oriPath, float[] dpTensize, float ratio,
                                          float quality, int imageSource, boolean cropCenter, boolean isdynamical) {
        if (isdynamical && !TextUtils.isEmpty(oriPath) && oriPath.matches("(?is).+[.](gif)$")) {
            if (TextUtils.isEmpty(oriPath)) {
                return "";
            } else {
                // The outer test already requires a .gif ending, so this branch runs only for
                // relative paths: "a.gif" gets the site base plus "/uploads/", "/x/a.gif" gets
                // only the site base, and absolute gif URLs come back unchanged.
                if ((!oriPath.startsWith(HTTP_PREFIX) && !oriPath.startsWith("https://"))
                        || (!oriPath.matches("(?is).+[.](gif)$"))) {
                    if (oriPath.charAt(0) != '/') {
                        oriPath = "http://portal.example/uploads/" + oriPath;
                    } else {
                        oriPath = "http://portal.example" + oriPath;
                    }
                    Log.e("url", oriPath);
                }
                return oriPath;

            }

        } else {
            return getThumbUrlWithSize(oriPath, dpTensize, ratio, quality, imageSource, cropCenter);
        }
    }

}
