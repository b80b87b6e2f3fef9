/*
 * Dagger factory for the FavoriteEventDao binding. Each get resolves the database from its
 * provider and asks DatabaseModule for the DAO. The static method can be called without a factory
 * instance, and checkNotNullFromProvides throws if the module returns null, so a null DAO never
 * reaches a caller.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.local.AppDatabase;
import com.elbevo.coach.data.local.FavoriteEventDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Calls DatabaseModule.provideFavoriteEventDao.
 */
public final class DatabaseModule_ProvideFavoriteEventDaoFactory implements Factory<FavoriteEventDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideFavoriteEventDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FavoriteEventDao get() {
    return provideFavoriteEventDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideFavoriteEventDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideFavoriteEventDaoFactory(dbProvider);
  }

  public static FavoriteEventDao provideFavoriteEventDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideFavoriteEventDao(db));
  }
}
