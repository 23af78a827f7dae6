/*
 * Wraps a native object behind a reference number that Seq tracks, so the Java object and the
 * native object are tied together. Each listed method runs natively on that object.
 */
package com.talredor.go.mobile;

import go.Seq;

import java.util.Arrays;

public final class Host implements Seq.Proxy {
  static {
    // Touching Mobile runs its static initializer, which loads the native library before any
    // native method here can run.
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    // Raises the native count of references to this proxy, then returns the same number.
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  /**
   * Adopts a reference number the native side has already allocated, rather than creating a new
   * object with __New.
   */
  Host(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public Host() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  public native void claimName(String serviceInstance);

  public native void releaseName();

  public native void setAsleep(boolean asleep);

  public native void reconnect();

  public native void setListing(String instance, String serviceType, String domain, String host, long port, long ttl, boolean hostAnnounced);

  public native void stop();

  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Host)) {
      return false;
    }
    Host that = (Host)o;
    return true;
  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {  });
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Host").append("{");
    return b.append("}").toString();
  }
}
