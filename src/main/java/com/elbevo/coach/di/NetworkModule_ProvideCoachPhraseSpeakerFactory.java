/*
 * Dagger factory for the CoachPhraseSpeaker binding. Each get resolves a RaceAudioPhraseSpeaker
 * from its provider and passes it to NetworkModule.provideCoachPhraseSpeaker, whose result is what
 * callers receive as the CoachPhraseSpeaker. checkNotNullFromProvides throws if the module returns
 * null, so a null speaker never reaches a caller.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.intercom.CoachPhraseSpeaker;
import com.elbevo.coach.intercom.RaceAudioPhraseSpeaker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Calls NetworkModule.provideCoachPhraseSpeaker (the component keeps its single instance).
 */
public final class NetworkModule_ProvideCoachPhraseSpeakerFactory implements Factory<CoachPhraseSpeaker> {
  private final Provider<RaceAudioPhraseSpeaker> speakerProvider;

  public NetworkModule_ProvideCoachPhraseSpeakerFactory(Provider<RaceAudioPhraseSpeaker> speakerProvider) {
    this.speakerProvider = speakerProvider;
  }

  @Override
  public CoachPhraseSpeaker get() {
    return provideCoachPhraseSpeaker(speakerProvider.get());
  }

  public static NetworkModule_ProvideCoachPhraseSpeakerFactory create(Provider<RaceAudioPhraseSpeaker> speakerProvider) {
    return new NetworkModule_ProvideCoachPhraseSpeakerFactory(speakerProvider);
  }

  public static CoachPhraseSpeaker provideCoachPhraseSpeaker(RaceAudioPhraseSpeaker speaker) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideCoachPhraseSpeaker(speaker));
  }
}
