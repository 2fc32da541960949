/*
 * An empty subclass of the library's HttpCallBack, used for app requests.
 */
package cn.dordator.news.common;

import org.kymjs.kjframe.http.HttpCallBack;

public class CommonHttpCallBack extends HttpCallBack {
}
