/*
 * Builds a LapRepository for Dagger around a LapDao, resolving the DAO provider on each get call
 * and passing the result to newInstance, which calls the constructor.
 */
package com.elbevo.coach.data.repository;

import com.elbevo.coach.data.local.LapDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LapRepository_Factory implements Factory<LapRepository> {
  private final Provider<LapDao> lapDaoProvider;

  public LapRepository_Factory(Provider<LapDao> lapDaoProvider) {
    this.lapDaoProvider = lapDaoProvider;
  }

  @Override
  public LapRepository get() {
    // Returns a new repository per call, wrapping whatever DAO the provider gives back.
    return newInstance(lapDaoProvider.get());
  }

  public static LapRepository_Factory create(Provider<LapDao> lapDaoProvider) {
    return new LapRepository_Factory(lapDaoProvider);
  }

  public static LapRepository newInstance(LapDao lapDao) {
    return new LapRepository(lapDao);
  }
}
