/*
 * An Exception that carries a message; the private constructor records the default
 * uncaught-exception handler.
 */
package cn.dordator.news;

public class AppException
  extends Exception
{
  private Thread.UncaughtExceptionHandler uncaughtHandler;
  
  private AppException()
  {
    this.uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
  }
  
  public AppException(String detailMessage)
  {
    super(detailMessage);
  }
  
}
