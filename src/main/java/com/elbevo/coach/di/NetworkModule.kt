/*
 * Hilt module that builds the app-wide network, serialization, session and audio objects, all
 * installed in SingletonComponent and marked @Singleton, so each is created once and then shared.
 * Two providers only re-expose an injected implementation under its interface type. The
 * OkHttpClient is the only object here wired with another dependency, AuthInterceptor.
 */
package com.elbevo.coach.di

import android.content.Context

import com.elbevo.coach.auth.AuthInterceptor
import com.elbevo.coach.auth.SessionStorage
import com.elbevo.coach.auth.SessionStore
import com.elbevo.coach.data.remote.DemoRaceSource
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient
import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi
import com.elbevo.coach.engine.RaceAudioEngine
import com.elbevo.coach.intercom.CoachPhraseSpeaker
import com.elbevo.coach.intercom.RaceAudioPhraseSpeaker

import dagger.Module
import dagger.hilt.InstallIn
import dagger.Provides
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Asking for SessionStorage yields the injected SessionStore instance.
     */
    @Provides @Singleton
    fun provideSessionStorage(store: SessionStore): SessionStorage = store

    @Provides @Singleton
    fun provideJson(): Json = Json {
        // Extra JSON fields not in a model class are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Properties still at their default values are written out, while null properties are left
        // out of encoded JSON.
        encodeDefaults = true; explicitNulls = false
    }

    /**
     * Each request made through this client passes through AuthInterceptor before it is sent.
     */
    @Provides @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .build()

    /**
     * Takes the application context, which lives as long as this singleton.
     */
    @Provides @Singleton
    fun provideAudioEngine(@ApplicationContext context: Context): RaceAudioEngine = RaceAudioEngine(context)

    /**
     * Asking for CoachPhraseSpeaker yields the injected RaceAudioPhraseSpeaker.
     */
    @Provides @Singleton
    fun provideCoachPhraseSpeaker(speaker: RaceAudioPhraseSpeaker): CoachPhraseSpeaker = speaker

    /**
     * This and the remote clients below are built with no arguments, so none receives the Json or
     * OkHttpClient provided above.
     */
    @Provides @Singleton
    fun provideWebSocketClient(): ElbeVoWebSocketClient = ElbeVoWebSocketClient()

    @Provides @Singleton
    fun provideHttpApi(): ElbeVoHttpApi = ElbeVoHttpApi()

    @Provides @Singleton
    fun provideDemoRaceSource(): DemoRaceSource = DemoRaceSource()

    @Provides @Singleton
    fun provideEverlapsPortalApi(): EverlapsPortalApi = EverlapsPortalApi()

    @Provides @Singleton
    fun provideEverlapsLiveClient(): EverlapsLiveClient = EverlapsLiveClient()

    @Provides @Singleton
    fun provideLiveRcPortalApi(): LiveRcPortalApi = LiveRcPortalApi()

    @Provides @Singleton
    fun provideLiveRcLiveClient(): LiveRcLiveClient = LiveRcLiveClient()
}
