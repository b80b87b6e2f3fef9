/*
 * Dagger factory for the LapDao binding. Each get resolves the database from its provider and
 * hands it to DatabaseModule.provideLapDao. A null return from the module throws in
 * checkNotNullFromProvides rather than reaching a caller.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.local.AppDatabase;
import com.elbevo.coach.data.local.LapDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Calls DatabaseModule.provideLapDao.
 */
public final class DatabaseModule_ProvideLapDaoFactory implements Factory<LapDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideLapDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public LapDao get() {
    return provideLapDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideLapDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideLapDaoFactory(dbProvider);
  }

  public static LapDao provideLapDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideLapDao(db));
  }
}
