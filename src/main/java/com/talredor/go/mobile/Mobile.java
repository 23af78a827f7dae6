/*
 * Static entry points into a native library. Loading the class loads the library and initializes
 * it, and start returns a Host whose events are sent to the given Listener. proxyListener lets
 * Java call onEvent on a listener that lives on the native side, identified by its reference
 * number.
 */
package com.talredor.go.mobile;

import go.Seq;

public abstract class Mobile {
  static {
    Seq.touch(); // for loading the native library
    // _init is native, so it runs only after Seq.touch has loaded the library.
    _init();
  }

  private Mobile() {} // uninstantiable

  // touch is called from other bound packages to initialize this package
  public static void touch() {}

  private static native void _init();

  public static native Host start(String serviceType, String instance, long port, long ttl, String name, String meta, Listener sink);

  public static native boolean validToken(String tok);

  public static native String newToken() throws Exception;

  public static native String pingLocal(long budgetMs);

  private static final class proxyListener implements Seq.Proxy, Listener {
    private final int refnum;

    @Override
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyListener(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
    }

    @Override
    public native void onEvent(String eventType, String serviceInstance, long ts, String address, String data, long seq);
  }

}
