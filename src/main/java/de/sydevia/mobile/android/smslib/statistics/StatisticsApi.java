package de.sydevia.mobile.android.smslib.statistics;

/**
 * Description: This interface defines all available possibilities to notify
 * statistics.
 */
public interface StatisticsApi {

  /**
   * Notify about an error.
   *
   * @param aGmxErrorCode  the error code from the server in the response
   *                       message.
   */
  void notifyError(int aGmxErrorCode);

  /**
   * Notify about a new slogan.
   */
  void notifyNewSlogan();

  /**
   * Notify about the app has been started.
   */
  void notifyStartup();

  /**
   * Notify that a sms message has been sent.
   */
  void notifySmsSent();

}
