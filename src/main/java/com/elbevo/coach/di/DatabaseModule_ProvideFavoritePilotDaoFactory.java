/*
 * Dagger factory for the FavoritePilotDao binding. Each get resolves the database from its
 * provider and asks DatabaseModule for the DAO. The static method can be called without a factory
 * instance, and checkNotNullFromProvides throws if the module returns null, so a null DAO never
 * reaches a caller.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.local.AppDatabase;
import com.elbevo.coach.data.local.FavoritePilotDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Calls DatabaseModule.provideFavoritePilotDao.
 */
public final class DatabaseModule_ProvideFavoritePilotDaoFactory implements Factory<FavoritePilotDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideFavoritePilotDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FavoritePilotDao get() {
    return provideFavoritePilotDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideFavoritePilotDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideFavoritePilotDaoFactory(dbProvider);
  }

  public static FavoritePilotDao provideFavoritePilotDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideFavoritePilotDao(db));
  }
}
