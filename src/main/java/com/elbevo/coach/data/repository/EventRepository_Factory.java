/*
 * Supplies EventRepository objects to Dagger by holding one provider for each of the seven
 * constructor arguments: the ElbeVo HTTP API and WebSocket client, the Everlaps portal API and
 * live client, the LiveRc portal API and live client, and TextosDeFora. get resolves every
 * provider in the constructor's parameter order and passes the results to newInstance, which calls
 * the constructor. create wraps the same providers without resolving any of them. No provider is
 * resolved until get runs, so creating this factory does not build any of the clients.
 */
package com.elbevo.coach.data.repository;

import com.elbevo.coach.data.remote.ElbeVoHttpApi;
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient;
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient;
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi;
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient;
import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi;
import com.elbevo.coach.i18n.TextosDeFora;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventRepository_Factory implements Factory<EventRepository> {
  private final Provider<ElbeVoHttpApi> apiProvider;

  private final Provider<EverlapsPortalApi> everlapsProvider;

  private final Provider<EverlapsLiveClient> everlapsLiveProvider;

  private final Provider<ElbeVoWebSocketClient> elbeVoLiveProvider;

  private final Provider<LiveRcPortalApi> liveRcProvider;

  private final Provider<LiveRcLiveClient> liveRcLiveProvider;

  private final Provider<TextosDeFora> textosDeForaProvider;

  public EventRepository_Factory(Provider<ElbeVoHttpApi> apiProvider,
      Provider<EverlapsPortalApi> everlapsProvider,
      Provider<EverlapsLiveClient> everlapsLiveProvider,
      Provider<ElbeVoWebSocketClient> elbeVoLiveProvider,
      Provider<LiveRcPortalApi> liveRcProvider,
      Provider<LiveRcLiveClient> liveRcLiveProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    this.apiProvider = apiProvider;
    this.everlapsProvider = everlapsProvider;
    this.everlapsLiveProvider = everlapsLiveProvider;
    this.elbeVoLiveProvider = elbeVoLiveProvider;
    this.liveRcProvider = liveRcProvider;
    this.liveRcLiveProvider = liveRcLiveProvider;
    this.textosDeForaProvider = textosDeForaProvider;
  }

  @Override
  public EventRepository get() {
    // Each call builds a new EventRepository; if one provider throws, the providers after it are
    // not asked and the constructor never runs.
    return newInstance(apiProvider.get(), everlapsProvider.get(), everlapsLiveProvider.get(), elbeVoLiveProvider.get(), liveRcProvider.get(), liveRcLiveProvider.get(), textosDeForaProvider.get());
  }

  public static EventRepository_Factory create(Provider<ElbeVoHttpApi> apiProvider,
      Provider<EverlapsPortalApi> everlapsProvider,
      Provider<EverlapsLiveClient> everlapsLiveProvider,
      Provider<ElbeVoWebSocketClient> elbeVoLiveProvider,
      Provider<LiveRcPortalApi> liveRcProvider,
      Provider<LiveRcLiveClient> liveRcLiveProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    // Arguments keep the constructor's order, with each live client placed after its portal API
    // and TextosDeFora last.
    return new EventRepository_Factory(apiProvider, everlapsProvider, everlapsLiveProvider, elbeVoLiveProvider, liveRcProvider, liveRcLiveProvider, textosDeForaProvider);
  }

  public static EventRepository newInstance(ElbeVoHttpApi api, EverlapsPortalApi everlaps,
      EverlapsLiveClient everlapsLive, ElbeVoWebSocketClient elbeVoLive, LiveRcPortalApi liveRc,
      LiveRcLiveClient liveRcLive, TextosDeFora textosDeFora) {
    return new EventRepository(api, everlaps, everlapsLive, elbeVoLive, liveRc, liveRcLive, textosDeFora);
  }
}
