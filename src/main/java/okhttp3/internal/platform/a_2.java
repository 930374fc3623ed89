/*
 * Chooses a per-socket adapter for TLS setup and protocol lookup on Android. The constructor
 * keeps, in their listed order, only those candidate adapters whose c() returns true.
 * configureTlsExtensions and g then both use the first kept adapter whose a(socket) accepts the
 * socket. Trust-manager handling goes to g6.b_2 first, and cleartext checks go to the system
 * network security policy. buildIfSupported creates an instance only when the static supportsAlpn
 * flag is true.
 */
package okhttp3.internal.platform;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import g6.i_2;
import g6.j_2;
import g6.k_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import x5.b0_2;

/**
 * OkHttp's Android support. This class uses Android APIs and should not be used on a regular JVM.
 */
public final class a_2 extends Platform {
  /**
   * Filled once in the constructor and only read afterwards, so its order is the order of the
   * providers array.
   */
  private final List<k_2> protocolProviders;
  
  public a_2() {
    k_2[] providers = {
      g6.a_2.a.a(),
      new j_2(g6.f_2.g.d()),
      new j_2(i_2.b.a()),
      new j_2(g6.g_2.b.a())
    };
    
    Iterator iterator = m5.j_2.i(providers).iterator();
    Collection supported = new ArrayList();
    
    while (iterator.hasNext()) {
      Object element = iterator.next();
      k_2 it = (k_2) element;
      // Adapters whose c() is false are dropped here, once, so the per-socket lookups below never
      // consider them.
      if (it.c()) {
        supported.add(element);
      }
    }
    
    protocolProviders = (List) supported;
  }

  @Override
  public i6.c_2 c(X509TrustManager trustManager) {
    r5.f_2.d(trustManager, "trustManager");
    // A null result means g6.b_2.d could not handle this trust manager, so the parent
    // implementation is used instead.
    i6.c_2 result = g6.b_2.d.a(trustManager);
    return result != null ? result : super.c(trustManager);
  }
  
  @Override
  public void configureTlsExtensions(
    SSLSocket sslSocket,
    String hostname,
    List<? extends b0_2> protocols
  ) {
    r5.f_2.d(sslSocket, "sslSocket");
    r5.f_2.d(protocols, "protocols");
    
    k_2 socketAdapter = null;
    // The first match wins. When several adapters accept a socket, the constructor's ordering
    // decides which one configures it.
    for (k_2 adapter : protocolProviders) {
      if (adapter.a(sslSocket)) {
        socketAdapter = adapter;
        break;
      }
    }
    
    // When no adapter accepts the socket, no TLS extensions are configured and no error is raised.
    if (socketAdapter != null) {
      socketAdapter.d(sslSocket, hostname, protocols);
    }
  }

  @Override
  public String g(SSLSocket sslSocket) {
    r5.f_2.d(sslSocket, "sslSocket");
    
    k_2 socketAdapter = null;
    for (k_2 adapter : protocolProviders) {
      if (adapter.a(sslSocket)) {
        socketAdapter = adapter;
        break;
      }
    }
    
    // This returns null both when no adapter matches and when the matching adapter's b returns
    // null.
    return socketAdapter != null ? socketAdapter.b(sslSocket) : null;
  }

  @Override
  @SuppressLint("NewApi")
  public boolean i(String hostname) {
    r5.f_2.d(hostname, "hostname");
    // The answer is per host, so the platform's policy can allow cleartext for some hostnames and
    // not for others.
    return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
  }
  
  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    private Companion() {}

    public Companion(r5.d_2 marker) {
        this();
    }

    public final boolean isSupported() {
      return a_2.isSupported();
    }

    public final Platform buildIfSupported() {
      return isSupported() ? new a_2() : null;
    }
  }
  
  private static final boolean supportsAlpn;
  
  public static final boolean isSupported() {
    return supportsAlpn;
  }

  static {
    // This is evaluated once, at class load. It needs both Platform.c.h() and an SDK level of 29
    // or higher, so the result is false on every older device.
    supportsAlpn = Platform.c.h() && Build.VERSION.SDK_INT >= 29;
  }
}
