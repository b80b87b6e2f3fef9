/*
 * Supplies IntercomAudioRouter objects to Dagger. On each get() it reads a Context from the stored
 * provider and passes it through newInstance to the router's constructor.
 */
package com.elbevo.coach.intercom;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IntercomAudioRouter_Factory implements Factory<IntercomAudioRouter> {
  private final Provider<Context> contextProvider;

  public IntercomAudioRouter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IntercomAudioRouter get() {
    return newInstance(contextProvider.get());
  }

  public static IntercomAudioRouter_Factory create(Provider<Context> contextProvider) {
    return new IntercomAudioRouter_Factory(contextProvider);
  }

  /**
   * Lets a caller that already has a Context build a router without a provider.
   */
  public static IntercomAudioRouter newInstance(Context context) {
    return new IntercomAudioRouter(context);
  }
}
