/*
 * On first use of the class, installs itself as the default uncaught-exception handler and keeps
 * the previous one. When Q.isMainThread(thread) is false it only prints the throwable; otherwise
 * it passes it to that earlier handler.
 */
package cn.dordator.news;

import cn.dordator.news.common.Q;

public class AppUncaughtExceptionHandler
  implements Thread.UncaughtExceptionHandler
{
  private static AppUncaughtExceptionHandler instance = new AppUncaughtExceptionHandler();
  private Thread.UncaughtExceptionHandler defaultHandler;
  
  private AppUncaughtExceptionHandler()
  {
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }
  
  public static AppUncaughtExceptionHandler getInstance()
  {
    return instance;
  }
  
  public void uncaughtException(Thread thread, Throwable ex)
  {
    if (!Q.isMainThread(thread)) {
      ex.printStackTrace();
    } else {
      this.defaultHandler.uncaughtException(thread, ex);
    }
  }
  
}
