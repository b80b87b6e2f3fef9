/*
 * Builds CoachRelay objects for Dagger. The constructor only stores three providers. Each get()
 * pulls one engine, one speaker and one telemetry repository from them and passes the three to
 * newInstance, which calls the CoachRelay constructor.
 */
package com.elbevo.coach.intercom;

import com.elbevo.coach.data.repository.LiveTelemetryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CoachRelay_Factory implements Factory<CoachRelay> {
  private final Provider<IntercomEngine> engineProvider;

  private final Provider<CoachPhraseSpeaker> speakerProvider;

  private final Provider<LiveTelemetryRepository> telemetryProvider;

  public CoachRelay_Factory(Provider<IntercomEngine> engineProvider,
      Provider<CoachPhraseSpeaker> speakerProvider,
      Provider<LiveTelemetryRepository> telemetryProvider) {
    this.engineProvider = engineProvider;
    this.speakerProvider = speakerProvider;
    this.telemetryProvider = telemetryProvider;
  }

  @Override
  public CoachRelay get() {
    // Java evaluates arguments left to right, so the engine is fetched first, then the speaker,
    // then telemetry. A new CoachRelay is constructed on every call.
    return newInstance(engineProvider.get(), speakerProvider.get(), telemetryProvider.get());
  }

  public static CoachRelay_Factory create(Provider<IntercomEngine> engineProvider,
      Provider<CoachPhraseSpeaker> speakerProvider,
      Provider<LiveTelemetryRepository> telemetryProvider) {
    return new CoachRelay_Factory(engineProvider, speakerProvider, telemetryProvider);
  }

  /**
   * Argument order must match the CoachRelay constructor. Callers that already hold all three
   * values can build a relay here without providers.
   */
  public static CoachRelay newInstance(IntercomEngine engine, CoachPhraseSpeaker speaker,
      LiveTelemetryRepository telemetry) {
    return new CoachRelay(engine, speaker, telemetry);
  }
}
