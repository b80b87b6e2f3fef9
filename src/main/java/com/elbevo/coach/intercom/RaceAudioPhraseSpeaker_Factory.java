/*
 * Produces RaceAudioPhraseSpeaker objects for Dagger. On each get() it takes a RaceAudioEngine
 * from the stored provider and passes it through newInstance to the speaker's constructor.
 */
package com.elbevo.coach.intercom;

import com.elbevo.coach.engine.RaceAudioEngine;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RaceAudioPhraseSpeaker_Factory implements Factory<RaceAudioPhraseSpeaker> {
  private final Provider<RaceAudioEngine> audioEngineProvider;

  public RaceAudioPhraseSpeaker_Factory(Provider<RaceAudioEngine> audioEngineProvider) {
    this.audioEngineProvider = audioEngineProvider;
  }

  @Override
  public RaceAudioPhraseSpeaker get() {
    return newInstance(audioEngineProvider.get());
  }

  public static RaceAudioPhraseSpeaker_Factory create(
      Provider<RaceAudioEngine> audioEngineProvider) {
    return new RaceAudioPhraseSpeaker_Factory(audioEngineProvider);
  }

  /**
   * Direct construction path for callers that already hold a RaceAudioEngine, with no provider
   * involved.
   */
  public static RaceAudioPhraseSpeaker newInstance(RaceAudioEngine audioEngine) {
    return new RaceAudioPhraseSpeaker(audioEngine);
  }
}
