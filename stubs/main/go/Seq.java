// Stand-in for gomobile's Java runtime (package go), which ships with the native relay library and
// is not in this repository. It keeps the reference table the bound classes call; the native
// methods themselves are replaced by the Robolectric shadows in stubs/.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
  /** A Java object that stands for a Go object, identified by its refnum. */
  public interface Proxy {
    int incRefnum();
  }

  private static final Map<Integer, Proxy> refs = new HashMap<>();

  private Seq() {}

  /** Loads the native library in gomobile; here there is nothing to load. */
  public static void touch() {}

  public static synchronized void incGoRef(int refnum, Proxy proxy) {
    refs.put(refnum, proxy);
  }

  public static synchronized void trackGoRef(int refnum, Proxy proxy) {
    refs.put(refnum, proxy);
  }
}
