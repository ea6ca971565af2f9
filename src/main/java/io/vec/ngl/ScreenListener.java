package io.vec.ngl;

/**
 * Screen recorder listener.
 */
public interface ScreenListener {
  /**
   * Receives 0x02 on a successful start; on release, receives the release message's two arguments.
   */
  void onStatus(int status, int param);
  void onMessage(String msg);
}
