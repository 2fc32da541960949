/*
 * Marker base type for home pages, adding nothing to LsBaseFragment.
 */
package cn.dordator.news.ui.base;

public abstract class LsBaseHomeFragment extends LsBaseFragment {
}
