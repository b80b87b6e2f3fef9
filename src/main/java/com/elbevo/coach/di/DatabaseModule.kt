/*
 * Hilt module in the singleton component that opens the app's Room database once and supplies its
 * DAOs. provideDatabase builds the file pitwall_coach.db with both migrations registered. The DAO
 * providers are unscoped, so each injection asks the single database for its DAO.
 */
package com.elbevo.coach.di

import android.content.Context
import androidx.room.Room
import com.elbevo.coach.data.local.AppDatabase
import com.elbevo.coach.data.local.FavoriteEventDao
import com.elbevo.coach.data.local.FavoritePilotDao
import com.elbevo.coach.data.local.LapDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** The Room database (version 3, opened through its migrations) and its three DAOs. */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "pitwall_coach.db")
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3)
            .build()

    @Provides
    fun provideLapDao(db: AppDatabase): LapDao = db.lapDao()

    @Provides
    fun provideFavoriteEventDao(db: AppDatabase): FavoriteEventDao = db.favoriteEventDao()

    @Provides
    fun provideFavoritePilotDao(db: AppDatabase): FavoritePilotDao = db.favoritePilotDao()
}
