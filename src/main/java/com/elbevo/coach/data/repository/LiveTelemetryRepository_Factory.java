/*
 * Creates LiveTelemetryRepository objects, which take no dependencies, so create hands out one
 * shared factory while get still builds a new repository on every call.
 */
package com.elbevo.coach.data.repository;

import dagger.internal.Factory;

public final class LiveTelemetryRepository_Factory implements Factory<LiveTelemetryRepository> {
  @Override
  public LiveTelemetryRepository get() {
    return newInstance();
  }

  public static LiveTelemetryRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LiveTelemetryRepository newInstance() {
    return new LiveTelemetryRepository();
  }

  /**
   * The holder class defers building that shared factory until create first reads it.
   */
  private static final class InstanceHolder {
    private static final LiveTelemetryRepository_Factory INSTANCE = new LiveTelemetryRepository_Factory();
  }
}
