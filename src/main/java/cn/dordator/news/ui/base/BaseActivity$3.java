package cn.dordator.news.ui.base;

import cn.dordator.news.common.Q;

/**
 * 通过反射调用target上无参数的方法method
 */
  class BaseActivity$3 implements Runnable {
	 Object target; String method;
	/**
	 * Looks up the no-argument method by name on target's runtime class.
	 */
	public void run() {
		Q.invokeMethod(target.getClass(), target, method, new Class[0], new Object[0]);
	}
    
}
