// Stand-in for the native relay library's session object (com.talredor.go.mobile.Host), as a
// Robolectric shadow: each call goes to the Relay that Mobile.start opened for it.
package com.talredor.stubs;

import com.talredor.go.mobile.Host;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Host.class, isInAndroidSdk = false)
public class ShadowHost {
  private static final AtomicInteger refs = new AtomicInteger();
  Relay session;

  @Implementation
  protected static int __New() { return refs.incrementAndGet(); }

  @Implementation
  protected void claimName(String serviceInstance) { session.claim(serviceInstance); }

  @Implementation
  protected void releaseName() { session.release(); }

  @Implementation
  protected void setAsleep(boolean asleep) { session.asleep = asleep; }

  @Implementation
  protected void reconnect() { session.reconnect(); }

  @Implementation
  protected void setListing(String instance, String serviceType, String domain, String host, long port, long ttl, boolean hostAnnounced) {}

  @Implementation
  protected void stop() { session.stop(); }
}
