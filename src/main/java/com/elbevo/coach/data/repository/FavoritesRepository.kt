/*
 * Keeps the user's starred pilots and events in local DAO tables, exposes them as state flows, and
 * mirrors each local change to the backend through BackendHttp when a session exists. Starring or
 * unstarring a pilot also adds or removes a matching entry in settings followedPilots, and a
 * one-time job at construction copies existing stars into that list. A pull sync runs on each
 * non-null session emission, every ten minutes while logged in, and on demand. It writes remote
 * settings and favorites into local storage but never deletes local rows. Failed backend writes
 * are swallowed, so the local change stands either way.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.auth.AuthRepository
import com.elbevo.coach.auth.BackendHttp
import com.elbevo.coach.data.remote.OutsideHosts
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.FavoriteEventDao
import com.elbevo.coach.data.local.FavoriteEventEntity
import com.elbevo.coach.data.local.FavoritePilotDao
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.EventCard
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * The primary constructor takes the base URL and dispatcher as parameters, so callers can supply
 * their own; injection goes through the secondary constructor below.
 */
@Singleton
class FavoritesRepository(
    private val favoritePilotDao: FavoritePilotDao,
    private val favoriteEventDao: FavoriteEventDao,
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
    client: OkHttpClient,
    json: Json,
    baseUrl: String,
    ioDispatcher: CoroutineDispatcher,
) : BackendHttp(
    client = client,
    json = json,
    baseUrl = baseUrl,
    ioDispatcher = ioDispatcher,
) {

    /**
     * Fills the base URL with OutsideHosts.backend and the dispatcher with Dispatchers.IO, then
     * delegates to the primary constructor.
     */
    @Inject
    constructor(
        favoritePilotDao: FavoritePilotDao,
        favoriteEventDao: FavoriteEventDao,
        settingsRepository: SettingsRepository,
        authRepository: AuthRepository,
        client: OkHttpClient,
        json: Json,
    ) : this(
        favoritePilotDao,
        favoriteEventDao,
        settingsRepository,
        authRepository,
        client,
        json,
        OutsideHosts.backend,
        Dispatchers.IO,
    )

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, so an exception in a
     * triggered sync does not stop the session collector or the periodic loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * Also serves as a mutual-exclusion flag: syncWithBackend claims it with compareAndSet, so at
     * most one sync body runs at a time.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Eager sharing starts collecting at construction, so value tracks the DAO even with no UI
     * subscriber. Until the first emission arrives it is an empty list, so isPilotFavorite can
     * return false just after startup.
     */
    val favoritePilots: StateFlow<List<FavoritePilotEntity>> = favoritePilotDao
        .getAllFavorites()
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList(),
        )

    /**
     * Same eager sharing as the pilots flow; isEventFavorite reads value directly, so it reflects
     * the last emitted DAO state.
     */
    val favoriteEvents: StateFlow<List<FavoriteEventEntity>> = favoriteEventDao
        .getAllFavorites()
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList(),
        )

    init {
        // The flag is set only after every pilot has been processed, so an interrupted run repeats
        // on the next start. seguirNaVoz adds nothing when a matching entry already exists, so a
        // repeat creates no duplicates.
        scope.launch {
            // Migração única: garante que cada piloto com estrela também
            // está em settings.followedPilots, e marca-a como feita.
            if (!settingsRepository.estrelasJaEstaoNaVoz()) {
                // Reads the DAO list directly rather than favoritePilots.value, which may still
                // hold its empty initial value this early.
                favoritePilotDao.getAllFavoritesList().forEach { fav ->
                    val name = fav.name.trim()
                    val transponder = fav.transponder.trim()
                    seguirNaVoz(name, transponder, seguir = true)
                }
                settingsRepository.marcarEstrelasNaVoz()
            }
        }
        scope.launch {
            // Syncs whenever the session emits a logged-in value.
            authRepository.session.collect { session ->
                if (session != null) {
                    // runCatching keeps a thrown exception from ending the collect, so later
                    // logins still trigger a sync.
                    runCatching { syncWithBackend() }
                }
            }
        }
        scope.launch {
            // Periodic sync every 10 minutes when authenticated
            while (isActive) {
                // The delay comes before the check, so the first periodic sync happens a full
                // interval after construction, not immediately.
                delay(PERIODIC_SYNC_INTERVAL_MS)
                if (authRepository.session.value != null) {
                    runCatching { syncWithBackend() }
                }
            }
        }
    }

    /**
     * Force a sync with backend.
     */
    fun triggerSync() {
        scope.launch {
            // No runCatching is needed here, because syncWithBackend catches Exception itself and
            // resets the syncing flag.
            syncWithBackend()
        }
    }

    /**
     * Two keys are checked independently. The name is compared ignoring case and the transponder
     * exactly, and a blank key never matches. Example: name "" with transponder "4512" matches a
     * stored favorite whose transponder is "4512", whatever its name.
     */
    fun isPilotFavorite(name: String, transponder: String?): Boolean {
        val n = name.trim()
        val t = transponder?.trim().orEmpty()
        return favoritePilots.value.any {
            (n.isNotBlank() && !it.name.isNullOrBlank() && it.name.equals(n, ignoreCase = true)) ||
                (t.isNotBlank() && !it.transponder.isNullOrBlank() && it.transponder == t)
        }
    }

    fun isEventFavorite(eventId: String): Boolean {
        return favoriteEvents.value.any { it.eventId == eventId }
    }

    suspend fun togglePilotFavorite(
        name: String,
        transponder: String? = null,
        club: String = "",
    ): Boolean {
        val n = name.trim()
        val t = transponder?.trim().orEmpty()
        // With neither key there is nothing to store or match, so it returns false without
        // touching the DAO, settings or backend.
        if (n.isBlank() && t.isBlank()) return false

        val newState: Boolean
        // Decided from the in-memory flow, which can lag a DAO write made a moment earlier.
        val isFav = isPilotFavorite(n, t)
        // Manter followedPilots em sync com o estado da estrela.
        seguirNaVoz(n, t, seguir = !isFav)
        if (isFav) {
            favoritePilotDao.removeByNameOrTransponder(n, t)
            newState = false
            if (authRepository.session.value != null) {
                runCatching {
                    // Blank keys go as null rather than empty strings. A network failure is
                    // ignored, so the local row stays removed even if the server still holds it.
                    deleteWithBody<RemoveFavoritePilotRequest, Map<String, Any>>(
                        "/user/favorites/pilots",
                        RemoveFavoritePilotRequest(
                            pilotName = n.ifBlank { null },
                            transponder = t.ifBlank { null },
                        ),
                    )
                }
            }
        } else {
            // Uses the same createKey that syncWithBackend falls back to, so a locally starred
            // pilot and a remote copy returned without an id map to the same row id.
            val id = FavoritePilotEntity.createKey(n, t)
            val entity = FavoritePilotEntity(
                id = id,
                name = n,
                transponder = t,
                club = club.trim(),
                savedAt = System.currentTimeMillis(),
            )
            favoritePilotDao.addFavorite(entity)
            newState = true
            if (authRepository.session.value != null) {
                runCatching {
                    post<AddFavoritePilotRequest, Map<String, Any>>(
                        "/user/favorites/pilots",
                        AddFavoritePilotRequest(
                            name = n,
                            transponder = t,
                            club = club.trim(),
                        ),
                    )
                }
            }
        }
        return newState
    }

    /**
     * Mantém settings.followedPilots alinhado com a lista de favoritos.
     * Procura entradas existentes por qualquer das chaves (tag ou nome),
     * sem distinguir maiúsculas; ao seguir sem match, adiciona um piloto
     * com ambas as chaves; ao deixar de seguir, remove os matches.
     * Sem chaves vazias.
     */
    private suspend fun seguirNaVoz(name: String, transponder: String, seguir: Boolean) {
        // Each key is included only when non-blank. Example: name "Ana" with transponder "" gives
        // {"Ana"}, and two blanks return early with no change.
        val chaves = setOfNotNull(transponder.takeIf { it.isNotBlank() }, name.takeIf { it.isNotBlank() })
        if (chaves.isEmpty()) return
        val atual = settingsRepository.currentSettings().followedPilots
        // Matching ignores case on every key. Example: keys {"4512", "Ana"} match a followed entry
        // whose keys are {"ana"}.
        val match = atual.filter { fp -> fp.keys.any { k -> chaves.any { c -> c.equals(k, ignoreCase = true) } } }.toSet()
        // Following adds an entry only when none matches, so repeated calls do not duplicate it.
        // Unfollowing removes every matching entry at once.
        if (seguir && match.isEmpty()) {
            val adicionado = FollowedPilot(
                name = name,
                keys = chaves,
            )
            settingsRepository.setFollowedPilots(atual + adicionado)
        } else if (!seguir && match.isNotEmpty()) {
            settingsRepository.setFollowedPilots(atual - match)
        }
    }

    /**
     * Deixar de seguir: remove o piloto de followedPilots e também da
     * lista local de favoritos (a estrela do mesmo piloto desliga). O
     * caminho inverso (estrela OFF -> remove de followed) já existe em
     * togglePilotFavorite via [seguirNaVoz]. Matching por qualquer das
     * keys do FollowedPilot (tag ou nome).
     */
    suspend fun deixarDeSeguir(pilot: FollowedPilot) {
        val atual = settingsRepository.currentSettings().followedPilots
        // Drops every followed entry that shares any key with pilot, ignoring case, not just the
        // one passed in.
        val novo = atual.filterNot { fp -> fp.keys.any { k -> pilot.keys.any { it.equals(k, true) } } }.toSet()
        settingsRepository.setFollowedPilots(novo)

        // Uses the same tag-or-name rule against the starred list. Each removal below runs
        // seguirNaVoz again with seguir false, which finds no remaining followed entries for keys
        // already cleared above.
        val favsMatch = favoritePilots.value.filter { fav ->
            pilot.keys.any { k ->
                (fav.transponder.isNotBlank() && fav.transponder.equals(k, true)) ||
                    (fav.name.isNotBlank() && fav.name.equals(k, true))
            }
        }
        favsMatch.forEach { fav -> removePilotFavoriteById(fav.id) }
    }

    /**
     * Remove um favorito via id. Envia o pedido de remoção ao backend
     * usando os campos guardados na entidade. followedPilots é também
     * limpo (sincronia com togglePilotFavorite).
     */
    suspend fun removePilotFavoriteById(id: String) {
        // The entity is looked up before deletion so its stored name and transponder are still
        // available for the settings cleanup and the backend request.
        val entity = favoritePilots.value.find { it.id == id }
        if (entity != null) {
            val name = entity.name.trim()
            val transponder = entity.transponder.trim()
            seguirNaVoz(name, transponder, seguir = false)
        }
        // Deletes by id unconditionally. When the id was not in the flow, no followed cleanup and
        // no backend call happen.
        favoritePilotDao.deleteById(id)
        if (entity != null && authRepository.session.value != null) {
            runCatching {
                deleteWithBody<RemoveFavoritePilotRequest, Map<String, Any>>(
                    "/user/favorites/pilots",
                    RemoveFavoritePilotRequest(
                        pilotName = entity.name.ifBlank { null },
                        transponder = entity.transponder.ifBlank { null },
                    ),
                )
            }
        }
    }

    suspend fun toggleEventFavorite(event: EventCard): Boolean {
        val newState: Boolean
        // Events are keyed only by eventId and have no followed-pilot counterpart.
        val isFav = isEventFavorite(event.eventId)
        if (isFav) {
            favoriteEventDao.removeFavorite(event.eventId)
            newState = false
            if (authRepository.session.value != null) {
                runCatching {
                    delete<Map<String, Any>>("/user/favorites/events/${event.eventId}")
                }
            }
        } else {
            // The event's display fields are copied so the favorites list can be shown without
            // fetching the event again.
            val entity = FavoriteEventEntity(
                eventId = event.eventId,
                name = event.name,
                organizer = event.organizer,
                location = event.location,
                country = event.country,
                dayFrom = event.dayFrom,
                monthFrom = event.monthFrom,
                yearFrom = event.yearFrom,
                savedAt = System.currentTimeMillis(),
            )
            favoriteEventDao.addFavorite(entity)
            newState = true
            if (authRepository.session.value != null) {
                runCatching {
                    // The payload nests the same display fields under eventData; sync reads them
                    // back from there.
                    post<AddFavoriteEventRequest, Map<String, Any>>(
                        "/user/favorites/events",
                        AddFavoriteEventRequest(
                            eventId = event.eventId,
                            eventData = FavoriteEventData(
                                name = event.name,
                                organizer = event.organizer,
                                location = event.location,
                                country = event.country,
                                dayFrom = event.dayFrom,
                                monthFrom = event.monthFrom,
                                yearFrom = event.yearFrom,
                            ),
                        ),
                    )
                }
            }
        }
        return newState
    }

    suspend fun syncWithBackend() {
        if (authRepository.session.value == null) return
        // If another sync holds the flag, this call returns at once rather than waiting or queuing
        // a second run.
        if (!_isSyncing.compareAndSet(false, true)) return

        try {
            val response = get<UserSyncResponse>("/user/sync")
            // Remote settings are applied only when present, together with the country ids
            // converted to a set.
            response.settings?.let { remoteSettings ->
                settingsRepository.applyRemoteSettings(remoteSettings, response.lastCountryIds.toSet())
            }

            if (response.favoritePilots.isNotEmpty()) {
                val entities = response.favoritePilots.map { pilot ->
                    val id = pilot.id ?: FavoritePilotEntity.createKey(pilot.pilotName, pilot.transponder)
                    FavoritePilotEntity(
                        id = id,
                        name = pilot.pilotName,
                        transponder = pilot.transponder,
                        club = pilot.club,
                        savedAt = System.currentTimeMillis(),
                    )
                }
                // Every synced row gets savedAt set to the current time, not a value from the
                // server.
                favoritePilotDao.insertAll(entities)
            }

            if (response.favoriteEvents.isNotEmpty()) {
                response.favoriteEvents.forEach { event ->
                    val data = event.eventData ?: FavoriteEventData()
                    favoriteEventDao.addFavorite(
                        FavoriteEventEntity(
                            eventId = event.eventId,
                            name = data.name,
                            organizer = data.organizer,
                            location = data.location,
                            country = data.country,
                            dayFrom = data.dayFrom,
                            monthFrom = data.monthFrom,
                            yearFrom = data.yearFrom,
                            savedAt = System.currentTimeMillis(),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            // Silent failure; local data stays as is.
        } finally {
            // Reset in finally so a failed request does not leave the flag set, which would make
            // every later sync return early.
            _isSyncing.value = false
        }
    }

    suspend fun pushSettingsToCloud(settings: AppSettings) {
        if (authRepository.session.value == null) return
        runCatching {
            // lastCountryIds is sent alongside the settings, mirroring the pair that
            // syncWithBackend passes to applyRemoteSettings. A failure is ignored and not retried.
            put<UpdateUserSettingsRequest, Map<String, Any>>(
                "/user/settings",
                UpdateUserSettingsRequest(
                    settings = settings,
                    lastCountryIds = settings.lastSelectedCountryIds.toList(),
                ),
            )
        }
    }

    companion object {
        // 10 minutes between periodic sync calls (when authenticated)
        const val PERIODIC_SYNC_INTERVAL_MS = 600_000L
    }
}
