/*
 * Keeps one lazily created shared instance that tracks a volume value and forwards it to ad
 * sessions. a(float) stores the volume, then passes it to the state publisher of each session in
 * the collection returned by a.a().c(). a(Context) must run before b() or c(), since both call
 * methods on e, which only a(Context) assigns. b() registers this object with b.a() and starts
 * that object and the TreeWalker, and c() stops them in roughly reverse order.
 */
package com.iab.omid.library.applovin.b;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.applovin.walking.TreeWalker;

public class f_2 implements com.iab.omid.library.applovin.a.c, b.a {
  public static f_2 a_4;

  public final com.iab.omid.library.applovin.a.e c;

  public final com.iab.omid.library.applovin.a.b d;

  public com.iab.omid.library.applovin.a.d e;

  public a f;

  public float b_3 = 0.0F;

  public f_2(com.iab.omid.library.applovin.a.e observerFactory, com.iab.omid.library.applovin.a.b settingsProvider) {
    this.c = observerFactory;
    this.d = settingsProvider;
  }

  /**
   * Creates the instance on the first call, with a new settings provider and a new observer
   * factory, and returns that same object on later calls.
   */
  public static f_2 a() {
    if (a_4 == null) {
      com.iab.omid.library.applovin.a.b settingsProvider = new com.iab.omid.library.applovin.a.b();
      com.iab.omid.library.applovin.a.e observerFactory = new com.iab.omid.library.applovin.a.e();
      a_4 = new f_2(observerFactory, settingsProvider);
    }
    return a_4;
  }

  private a e() {
    if (this.f == null)
      this.f = a.a();
    return this.f;
  }

  @Override
  public void a(float volume) {
    // Stored before forwarding, so d() returns the latest volume even when there are no sessions.
    this.b_3 = volume;
    for (com.iab.omid.library.applovin.adsession.a session : e().c())
      session.getAdSessionStatePublisher().a(volume);
  }

  public void a(Context context) {
    com.iab.omid.library.applovin.a.a settings = this.d.a();
    // Builds the observer with the settings read at this call and a Handler on the calling
    // thread's looper, passing this object as the callback.
    this.e = this.c.a(new Handler(), context, settings, this);
  }

  @Override
  public void a(boolean state) {
    if (state) {
      TreeWalker.getInstance().a();
    } else {
      TreeWalker.getInstance().c();
    }
  }

  public void b() {
    // Registers this object with b.a() before calling b(), so the callback is in place when it
    // starts.
    b.a().a(this);
    b.a().b();
    TreeWalker.getInstance().a();
    this.e.a();
  }

  public void c() {
    TreeWalker.getInstance().b();
    b.a().c();
    this.e.b();
  }

  public float d() {
    return this.b_3;
  }
}
