package com.talredor.go.mobile;

/**
 * Sink for events emitted by {@link Mobile#start}. The gomobile
 * binding supplies {@code proxyListener} (in this package) whose
 * onEvent is implemented natively.
 */
public interface Listener {
  /**
   * Passed as the sink argument of Mobile.start, which delivers events here.
   */
  void onEvent(String eventType, String serviceInstance, long ts, String address, String data, long seq);
}
