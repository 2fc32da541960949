package cn.dordator.news.ui.dialog;

/**
 * 提示相关接口
 */
public interface DialogControl {
	/**
	 * 显示等待对话框
	 * 
	 * @param hint
	 */
	public WaitDialog showWaitDialog(String hint);

	/**
	 * 显示等待对话框
	 * 
	 * @param hint
	 */
	public WaitDialog showWaitDialog(int hint);

	/**
	 * 隐藏等待对话框
	 */
	public void dismissWaitDialog();

	/**
	 * In LsBaseAppCompatActivity this returns null while wait dialogs are disabled.
	 */
	public WaitDialog showLoadingDialog();

}
