/*
 * STAND-IN for the app's own backend (the PitWall API, BuildConfig.PITWALL_API_BASE + "/api/v1"),
 * which can't be had. A small HTTP server on 127.0.0.1 (okhttp's MockWebServer with a dispatcher)
 * that serves the paths the app calls: sign-in with a Google ID token (read, not verified), user
 * sync, settings and favourites, billing status and credits, passes (never paid), suggestions, the
 * app config, team race sessions with members, invites, links, LiveKit room tokens, shared config
 * and alert rules, and the admin jobs. Everything lives in memory and each reply is computed from
 * it; errors come as {"error":{"code","message"}}.
 *
 * Start: `val backend = BackendStandIn().start()` points OutsideHosts.backend at it (build the
 * repositories after that); `backend.stop()` stops it. Options: validUntil/message preset the
 * app config, liveKitUrl is the URL handed out with room tokens, checkoutUrls makes POST
 * /passes/checkout answer a checkout page that grants nothing instead of PAYMENTS_OFF.
 */
package stubs.backend

import com.elbevo.coach.account.Entitlements
import com.elbevo.coach.account.isAdminAccount
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.remote.OutsideHosts
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn(
    validUntil: String = "",
    message: String = "",
    val liveKitUrl: String = "ws://127.0.0.1:7880",
    val checkoutUrls: Boolean = false,
) : Dispatcher() {

    class User(val id: String, val email: String, var name: String) {
        var avatarUrl: String? = null
        var plan = if (isAdminAccount(null, email)) "admin" else "free"
        var subscribedUntil: Instant? = null
        var includedCredits = 4
        var banned = false
        var banReason = ""
        var lastLoginAt = ""
        var settings: JsonElement? = null
        var lastCountryIds: JsonElement = JsonArray(emptyList())
        val favoritePilots = mutableListOf<JsonObject>()
        val favoriteEvents = mutableListOf<JsonObject>()
    }

    class Member(val userId: String, var role: String, var canEditConfig: Boolean, val joinedAt: String)

    class Team(val id: String, var ownerUserId: String, var elbevoEventId: String, val createdAt: String) {
        var sessionName: String? = null
        var pilotName: String? = null
        var transponder: String? = null
        var status = "draft"
        var startsAt: String? = null
        var endedAt: String? = null
        var creditMonth: String? = null
        var creditCharged = false
        val members = mutableListOf<Member>()
        var configVersion = 1
        var config: JsonElement? = null
        var configBy: String? = null
        var configAt: String? = null
        val alertRules = mutableListOf<JsonObject>()
    }

    class Invite(val code: String, val sessionId: String, val role: String, val maxUses: Int, val expiresAt: Instant) {
        var uses = 0
    }

    class Link(val id: String, val fromSessionId: String, val toSessionId: String, val requestedBy: String, val createdAt: String) {
        var status = "pending"
        var respondedBy: String? = null
        var respondedAt: String? = null
    }

    val users = linkedMapOf<String, User>()
    val teams = linkedMapOf<String, Team>()
    private val tokens = mutableMapOf<String, String>()
    private val invites = mutableMapOf<String, Invite>()
    private val links = linkedMapOf<String, Link>()
    val suggestions = mutableListOf<JsonObject>()
    var appValidUntil = validUntil
    var appMessage = message
    private var counter = 0

    private val server = MockWebServer()
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): BackendStandIn {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        OutsideHosts.backend = url
        return this
    }

    fun stop() = server.shutdown()

    fun user(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

    private fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

    /** One request: method, path segments after /api/v1, the JSON body and the path's {} values. */
    private class Call(val method: String, val segments: List<String>, val body: JsonObject, val token: String?) {
        val args = mutableListOf<String>()
        fun on(verb: String, pattern: String): Boolean {
            val want = pattern.split('/').filter { it.isNotEmpty() }
            if (verb != method || want.size != segments.size) return false
            args.clear()
            want.forEachIndexed { i, w -> if (w == "{}") args += segments[i] else if (w != segments[i]) return false }
            return true
        }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (request.method == "GET" && path.startsWith("/checkout/")) {
            return MockResponse().setBody("Payments are not taken here: nothing was bought.")
        }
        return try {
            if (!path.startsWith("/api/v1/")) fail(404, "NOT_FOUND", "No such path.")
            val text = request.body.readUtf8()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else runCatching {
                kotlinx.serialization.json.Json.parseToJsonElement(text).jsonObject
            }.getOrElse { fail(400, "BAD_JSON", "The body is not a JSON object.") }
            val segments = path.removePrefix("/api/v1/").split('/').filter { it.isNotEmpty() }
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            json(200, route(Call(request.method ?: "", segments, body, token)))
        } catch (e: ApiError) {
            json(e.status, buildJsonObject { put("error", buildJsonObject { put("code", e.code); put("message", e.message) }) })
        }
    }

    private fun json(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun route(c: Call): JsonElement {
        if (c.on("POST", "auth/google")) return signIn(c.body)
        if (c.on("GET", "app/config")) return appConfig()
        val me = signedIn(c.token)
        val b = c.body
        return when {
            c.on("GET", "auth/me") -> buildJsonObject { put("user", userJson(me)) }
            c.on("PUT", "user/avatar") -> {
                me.avatarUrl = b.str("avatarUrl")
                buildJsonObject { put("success", true); put("avatarUrl", me.avatarUrl) }
            }
            c.on("GET", "user/sync") -> sync(me)
            c.on("PUT", "user/settings") -> {
                b["settings"]?.takeIf { it !is JsonNull }?.let { me.settings = it }
                b["lastCountryIds"]?.let { me.lastCountryIds = it }
                ok()
            }
            c.on("POST", "user/favorites/pilots") -> {
                val name = b.str("name").orEmpty().trim()
                val transponder = b.str("transponder").orEmpty().trim()
                if (name.isEmpty() && transponder.isEmpty()) fail(400, "VALIDATION", "A name or a transponder is needed.")
                val id = FavoritePilotEntity.createKey(name, transponder)
                me.favoritePilots.removeAll { it.str("id") == id }
                me.favoritePilots += buildJsonObject {
                    put("id", id); put("pilotName", name); put("transponder", transponder); put("club", b.str("club").orEmpty())
                }
                ok()
            }
            c.on("DELETE", "user/favorites/pilots") -> {
                val name = b.str("pilotName")
                val transponder = b.str("transponder")
                me.favoritePilots.removeAll {
                    (name != null && it.str("pilotName").equals(name, ignoreCase = true)) ||
                        (transponder != null && it.str("transponder") == transponder)
                }
                ok()
            }
            c.on("POST", "user/favorites/events") -> {
                val eventId = b.str("eventId") ?: fail(400, "VALIDATION", "eventId is needed.")
                me.favoriteEvents.removeAll { it.str("eventId") == eventId }
                me.favoriteEvents += buildJsonObject {
                    put("eventId", eventId); put("eventData", b["eventData"] ?: JsonNull); put("createdAt", now())
                }
                ok()
            }
            c.on("DELETE", "user/favorites/events/{}") -> { me.favoriteEvents.removeAll { it.str("eventId") == c.args[0] }; ok() }
            c.on("GET", "billing/status") -> billing(me)
            c.on("GET", "passes/me") -> buildJsonObject {
                put("active", false)
                put("prices", buildJsonArray {
                    add(buildJsonObject { put("kind", "pitwall_monthly_3eur"); put("days", 30); put("cents", 300); put("name", "30 days") })
                })
            }
            c.on("POST", "passes/checkout") -> {
                if (!checkoutUrls) fail(409, "PAYMENTS_OFF", "Payments are switched off.")
                val id = "cs_" + UUID.randomUUID().toString().take(8)
                buildJsonObject { put("url", "$url/checkout/$id"); put("sessionId", id) }
            }
            c.on("POST", "suggestions") -> {
                val text = b.str("text")?.trim().orEmpty()
                if (text.isEmpty()) fail(400, "VALIDATION", "The suggestion is empty.")
                val id = nextId("sg")
                suggestions += buildJsonObject {
                    put("id", id); put("text", text); put("area", b.str("area").orEmpty())
                    put("context", b.str("context").orEmpty()); put("app_version", b.str("appVersion").orEmpty())
                    put("display_name", me.name); put("email", me.email); put("created_at", now())
                }
                buildJsonObject { put("id", id); put("status", "received") }
            }
            c.segments.firstOrNull() == "race-sessions" || c.on("POST", "invites/redeem") -> teamRoute(c, me)
            c.segments.firstOrNull() == "admin" -> {
                if (!isAdmin(me)) fail(403, "FORBIDDEN", "Only an admin may do this.")
                adminRoute(c, me)
            }
            else -> fail(404, "NOT_FOUND", "No such path.")
        }
    }

    // --- Accounts ---

    private fun signIn(b: JsonObject): JsonElement {
        val claims = runCatching {
            val payload = b.str("idToken")!!.split('.')[1]
            kotlinx.serialization.json.Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject
        }.getOrElse { fail(401, "INVALID_ID_TOKEN", "The Google ID token can't be read.") }
        val email = claims.str("email")?.trim()?.lowercase() ?: fail(401, "INVALID_ID_TOKEN", "The token has no e-mail.")
        val user = user(email) ?: User(nextId("u"), email, claims.str("name") ?: email.substringBefore('@')).also { users[it.id] = it }
        if (user.banned) fail(403, "USER_BANNED", "This account is banned.")
        user.lastLoginAt = now()
        b.str("inviteCode")?.let { code -> runCatching { redeem(user, code) } }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return buildJsonObject { put("token", token); put("user", userJson(user)) }
    }

    private fun signedIn(token: String?): User {
        val user = token?.let { tokens[it] }?.let { users[it] } ?: fail(401, "UNAUTHORIZED", "Sign in first.")
        if (user.banned) fail(403, "USER_BANNED", "This account is banned.")
        return user
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); put("email", u.email); put("avatarUrl", u.avatarUrl); put("active", !u.banned)
    }

    private fun isAdmin(u: User) = isAdminAccount(Entitlements(plan = u.plan), u.email)

    private fun subscribed(u: User) = u.subscribedUntil?.isAfter(Instant.now()) == true

    private fun month() = YearMonth.now(ZoneOffset.UTC).toString()

    private fun creditsUsed(u: User) = teams.values.count { it.ownerUserId == u.id && it.creditCharged && it.creditMonth == month() }

    private fun billing(u: User) = buildJsonObject {
        put("plan", u.plan)
        put("active", subscribed(u))
        put("expiresAt", u.subscribedUntil?.toString())
        put("credits", buildJsonObject {
            put("month", month()); put("included", u.includedCredits); put("used", creditsUsed(u))
            put("remaining", maxOf(0, u.includedCredits - creditsUsed(u)))
        })
    }

    private fun sync(u: User) = buildJsonObject {
        put("success", true)
        u.settings?.let { put("settings", it) }
        put("lastCountryIds", u.lastCountryIds)
        put("favoritePilots", JsonArray(u.favoritePilots))
        put("favoriteEvents", JsonArray(u.favoriteEvents))
    }

    private fun appConfig() = buildJsonObject { put("validUntil", appValidUntil); put("message", appMessage) }

    // --- Team race sessions ---

    private fun teamRoute(c: Call, me: User): JsonElement {
        val b = c.body
        if (c.on("POST", "invites/redeem")) return redeem(me, b.str("code").orEmpty())
        if (c.on("GET", "race-sessions")) {
            return buildJsonObject { put("sessions", JsonArray(teams.values.filter { t -> t.members.any { it.userId == me.id } }.map(::teamJson))) }
        }
        if (c.on("POST", "race-sessions")) {
            val t = newTeam(me, b.str("elbevoEventId") ?: fail(400, "VALIDATION", "elbevoEventId is needed."))
            t.sessionName = b.str("sessionName"); t.pilotName = b.str("pilotName"); t.transponder = b.str("transponder")
            return session(t)
        }
        val t = teams[c.segments.getOrNull(1)]?.takeIf { t -> t.members.any { it.userId == me.id } }
            ?: fail(404, "SESSION_NOT_FOUND", "No such race session.")
        val mine = t.members.first { it.userId == me.id }
        val owner = t.ownerUserId == me.id
        fun ownerOnly() { if (!owner) fail(403, "FORBIDDEN", "Only the session's owner may do this.") }
        fun editor() { if (!owner && !mine.canEditConfig) fail(403, "FORBIDDEN", "This member may not edit the config.") }
        return when {
            c.on("GET", "race-sessions/{}") -> session(t)
            c.on("PATCH", "race-sessions/{}") -> {
                ownerOnly()
                b.str("elbevoEventId")?.let { t.elbevoEventId = it }
                b.str("sessionName")?.let { t.sessionName = it }
                b.str("pilotName")?.let { t.pilotName = it }
                b.str("transponder")?.let { t.transponder = it }
                session(t)
            }
            c.on("POST", "race-sessions/{}/start") -> { ownerOnly(); start(t); buildJsonObject { put("session", teamJson(t)); put("entitlements", billing(users.getValue(t.ownerUserId))) } }
            c.on("POST", "race-sessions/{}/end") -> { ownerOnly(); t.status = "ended"; t.endedAt = now(); session(t) }
            c.on("DELETE", "race-sessions/{}") -> { ownerOnly(); removeTeam(t.id); ok("ok") }
            c.on("GET", "race-sessions/{}/members") -> buildJsonObject { put("members", JsonArray(t.members.map(::memberJson))) }
            c.on("PUT", "race-sessions/{}/members") -> {
                ownerOnly()
                val u = user(b.str("email").orEmpty()) ?: fail(404, "USER_NOT_FOUND", "No account with that e-mail.")
                val m = join(t, u, b.str("role") ?: "mechanic")
                b["canEditConfig"]?.jsonPrimitiveOrNull()?.booleanOrNull?.let { m.canEditConfig = it }
                buildJsonObject { put("member", memberJson(m)) }
            }
            c.on("PATCH", "race-sessions/{}/members/{}") -> {
                ownerOnly()
                val m = member(t, c.args[1])
                b.str("role")?.let { m.role = role(it) }
                b["canEditConfig"]?.jsonPrimitiveOrNull()?.booleanOrNull?.let { m.canEditConfig = it }
                buildJsonObject { put("member", memberJson(m)) }
            }
            c.on("DELETE", "race-sessions/{}/members/{}") -> {
                if (!owner && c.args[1] != me.id) ownerOnly()
                if (c.args[1] == t.ownerUserId) fail(409, "OWNER_STAYS", "The owner can't leave the session.")
                t.members.remove(member(t, c.args[1])); ok("ok")
            }
            c.on("GET", "race-sessions/{}/links") -> buildJsonObject {
                put("links", JsonArray(links.values.filter { it.fromSessionId == t.id || it.toSessionId == t.id }.map(::linkJson)))
            }
            c.on("POST", "race-sessions/{}/links") -> {
                ownerOnly()
                val to = teams[b.str("toSessionId")] ?: fail(404, "SESSION_NOT_FOUND", "No such race session.")
                val link = Link(nextId("l"), t.id, to.id, me.id, now()).also { links[it.id] = it }
                buildJsonObject { put("link", linkJson(link)) }
            }
            c.on("POST", "race-sessions/{}/links/{}/accept") || c.on("POST", "race-sessions/{}/links/{}/decline") -> {
                ownerOnly()
                val link = links[c.args[1]]?.takeIf { it.toSessionId == t.id } ?: fail(404, "LINK_NOT_FOUND", "No such link.")
                link.status = if (c.segments[4] == "accept") "accepted" else "declined"
                link.respondedBy = me.id; link.respondedAt = now()
                buildJsonObject { put("link", linkJson(link)) }
            }
            c.on("DELETE", "race-sessions/{}/links/{}") -> {
                ownerOnly()
                links[c.args[1]]?.takeIf { it.fromSessionId == t.id || it.toSessionId == t.id } ?: fail(404, "LINK_NOT_FOUND", "No such link.")
                links.remove(c.args[1]); ok("ok")
            }
            c.on("POST", "race-sessions/{}/invites") -> {
                ownerOnly()
                val code = generateSequence { UUID.randomUUID().toString().replace("-", "").take(8).uppercase() }.first { it !in invites }
                val expires = Instant.now().plus(Duration.ofHours((b.int("validHours") ?: 24).toLong()))
                invites[code] = Invite(code, t.id, role(b.str("role") ?: "mechanic"), b.int("maxUses") ?: 1, expires)
                buildJsonObject { put("code", code); put("url", "pitwall://invites/$code"); put("expiresAt", expires.toString()) }
            }
            c.on("POST", "race-sessions/{}/livekit-token") -> {
                val role = b.str("role")?.let(::role) ?: mine.role
                val room = "pitwall_race_${t.id}"
                val exp = Instant.now().plus(Duration.ofHours(6)).epochSecond
                buildJsonObject {
                    put("livekitToken", liveKitToken(me, room, role, exp)); put("url", liveKitUrl)
                    put("roomName", room); put("expiresAt", exp); put("role", role)
                }
            }
            c.on("GET", "race-sessions/{}/config") -> buildJsonObject { put("config", configJson(t)) }
            c.on("PUT", "race-sessions/{}/config") -> {
                editor()
                if (b.int("version") != t.configVersion) fail(409, "CONFIG_VERSION_CONFLICT", "The config was changed on another device.")
                t.configVersion++; t.config = b["payload"]; t.configBy = me.id; t.configAt = now()
                buildJsonObject { put("config", configJson(t)) }
            }
            c.on("GET", "race-sessions/{}/alert-rules") -> buildJsonObject { put("alertRules", JsonArray(t.alertRules)) }
            c.on("POST", "race-sessions/{}/alert-rules") -> {
                editor()
                val rule = alertRule(t, JsonObject(mapOf("id" to JsonPrimitive(nextId("ar")), "createdBy" to JsonPrimitive(me.id))), b, me)
                t.alertRules += rule
                buildJsonObject { put("alertRule", rule) }
            }
            c.on("PATCH", "race-sessions/{}/alert-rules/{}") -> {
                editor()
                val i = t.alertRules.indexOfFirst { it.str("id") == c.args[1] }.takeIf { it >= 0 } ?: fail(404, "RULE_NOT_FOUND", "No such alert rule.")
                t.alertRules[i] = alertRule(t, t.alertRules[i], b, me)
                buildJsonObject { put("alertRule", t.alertRules[i]) }
            }
            c.on("DELETE", "race-sessions/{}/alert-rules/{}") -> {
                editor()
                if (!t.alertRules.removeAll { it.str("id") == c.args[1] }) fail(404, "RULE_NOT_FOUND", "No such alert rule.")
                ok("ok")
            }
            else -> fail(404, "NOT_FOUND", "No such path.")
        }
    }

    private fun newTeam(owner: User, eventId: String): Team {
        val t = Team(nextId("rs"), owner.id, eventId, now())
        t.members += Member(owner.id, "pilot", true, t.createdAt)
        teams[t.id] = t
        return t
    }

    private fun removeTeam(id: String) {
        teams.remove(id)
        links.values.removeAll { it.fromSessionId == id || it.toSessionId == id }
        invites.values.removeAll { it.sessionId == id }
    }

    /** The owner's subscription pays: one credit for the first start of the session in a month. */
    private fun start(t: Team) {
        val owner = users.getValue(t.ownerUserId)
        if (t.status != "live") {
            if (!subscribed(owner)) fail(402, "SUBSCRIPTION_INACTIVE", "The owner's subscription is not active.")
            if (!(t.creditCharged && t.creditMonth == month())) {
                if (creditsUsed(owner) >= owner.includedCredits) fail(402, "NO_CREDITS", "No credits left this month.")
                t.creditMonth = month(); t.creditCharged = true
            }
            t.status = "live"; t.startsAt = now(); t.endedAt = null
        }
    }

    /** Adds [u] to [t] (or changes an existing member's role); a session holds at most 3 people. */
    private fun join(t: Team, u: User, role: String): Member {
        t.members.firstOrNull { it.userId == u.id }?.let { it.role = role(role); return it }
        if (t.members.size >= TEAM_LIMIT) fail(409, "TEAM_LIMIT", "A session holds at most $TEAM_LIMIT people.")
        return Member(u.id, role(role), false, now()).also { t.members += it }
    }

    private fun redeem(me: User, raw: String): JsonElement {
        val code = raw.trim().uppercase().replace(Regex("[\\s-]"), "")
        val invite = invites[code] ?: fail(404, "INVITE_NOT_FOUND", "No such invite.")
        val t = teams[invite.sessionId] ?: fail(404, "INVITE_NOT_FOUND", "No such invite.")
        if (Instant.now().isAfter(invite.expiresAt)) fail(410, "INVITE_EXPIRED", "The invite has expired.")
        val member = t.members.firstOrNull { it.userId == me.id } ?: run {
            if (invite.uses >= invite.maxUses) fail(409, "INVITE_EXHAUSTED", "The invite was used up.")
            join(t, me, invite.role).also { invite.uses++ }
        }
        return buildJsonObject { put("session", teamJson(t)); put("role", member.role) }
    }

    private fun member(t: Team, userId: String) = t.members.firstOrNull { it.userId == userId } ?: fail(404, "MEMBER_NOT_FOUND", "No such member.")

    private fun role(name: String) = name.lowercase().takeIf { it in ROLES } ?: fail(400, "VALIDATION", "Unknown role $name.")

    private fun session(t: Team) = buildJsonObject { put("session", teamJson(t)) }

    private fun teamJson(t: Team) = buildJsonObject {
        put("id", t.id); put("elbevoEventId", t.elbevoEventId); put("ownerUserId", t.ownerUserId)
        put("sessionName", t.sessionName); put("pilotName", t.pilotName); put("transponder", t.transponder)
        put("status", t.status); put("startsAt", t.startsAt); put("endedAt", t.endedAt)
        put("livekitRoom", "pitwall_race_${t.id}"); put("creditMonth", t.creditMonth)
        put("creditCharged", t.creditCharged); put("createdAt", t.createdAt)
    }

    private fun memberJson(m: Member) = buildJsonObject {
        val u = users[m.userId]
        put("userId", m.userId); put("email", u?.email); put("name", u?.name)
        put("role", m.role); put("canEditConfig", m.canEditConfig); put("joinedAt", m.joinedAt)
    }

    private fun linkJson(l: Link) = buildJsonObject {
        put("id", l.id); put("fromSessionId", l.fromSessionId); put("toSessionId", l.toSessionId)
        put("status", l.status); put("requestedBy", l.requestedBy); put("respondedBy", l.respondedBy)
        put("createdAt", l.createdAt); put("respondedAt", l.respondedAt)
        put("fromName", teams[l.fromSessionId]?.sessionName); put("toName", teams[l.toSessionId]?.sessionName)
    }

    private fun configJson(t: Team) = buildJsonObject {
        put("version", t.configVersion); put("raceSessionId", t.id); put("payload", t.config ?: JsonNull)
        put("updatedBy", t.configBy); put("updatedAt", t.configAt)
    }

    private fun alertRule(t: Team, old: JsonObject, b: JsonObject, me: User): JsonObject {
        val fields = old.toMutableMap()
        for (key in listOf("kind", "phraseTemplate", "enabled", "severity", "threshold")) b[key]?.let { fields[key] = it }
        if (fields["kind"] == null) fail(400, "VALIDATION", "kind is needed.")
        fields["raceSessionId"] = JsonPrimitive(t.id); fields["updatedBy"] = JsonPrimitive(me.id); fields["updatedAt"] = JsonPrimitive(now())
        return JsonObject(fields)
    }

    /** A LiveKit access token: header.payload.signature in base64url, HMAC-SHA256 with the stand-in's key. */
    private fun liveKitToken(me: User, room: String, role: String, exp: Long): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(buildJsonObject {
            put("iss", "backend-stand-in"); put("sub", me.id); put("name", me.name)
            put("nbf", Instant.now().epochSecond); put("exp", exp)
            put("metadata", buildJsonObject { put("role", role) }.toString())
            put("video", buildJsonObject {
                put("room", room); put("roomJoin", true); put("canPublish", role != "audience"); put("canSubscribe", true)
                put("canPublishData", true)
            })
        }.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(LIVEKIT_KEY.toByteArray(), "HmacSHA256")) }
        return "$header.$payload." + encoder.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
    }

    // --- Admin ---

    private fun adminRoute(c: Call, me: User): JsonElement {
        val b = c.body
        fun target() = users[c.args[0]] ?: fail(404, "USER_NOT_FOUND", "No such user.")
        fun team() = teams[c.args[0]] ?: fail(404, "SESSION_NOT_FOUND", "No such race session.")
        when {
            c.on("GET", "admin/stats") -> return stats()
            c.on("GET", "admin/suggestions") -> return buildJsonObject { put("suggestions", JsonArray(suggestions.reversed())) }
            c.on("PUT", "admin/app/config") -> {
                appValidUntil = b.str("validUntil").orEmpty(); appMessage = b.str("message").orEmpty()
                return appConfig()
            }
            c.on("POST", "admin/users/{}/ban") -> target().let { it.banned = true; it.banReason = b.str("reason").orEmpty(); tokens.values.removeAll { id -> id == it.id } }
            c.on("POST", "admin/users/{}/unban") -> target().let { it.banned = false; it.banReason = "" }
            c.on("DELETE", "admin/users/{}") -> {
                val u = target()
                teams.values.filter { it.ownerUserId == u.id }.map { it.id }.forEach(::removeTeam)
                teams.values.forEach { t -> t.members.removeAll { it.userId == u.id } }
                tokens.values.removeAll { it == u.id }
                users.remove(u.id)
            }
            c.on("POST", "admin/users/{}/subscription/activate") -> target().let {
                val from = it.subscribedUntil?.takeIf { until -> until.isAfter(Instant.now()) } ?: Instant.now()
                it.subscribedUntil = from.plus(Duration.ofDays((b.int("days") ?: 30).toLong()))
            }
            c.on("POST", "admin/users/{}/credits") -> target().includedCredits = b.int("included") ?: fail(400, "VALIDATION", "included is needed.")
            c.on("POST", "admin/teams") -> {
                val owner = b.str("ownerEmail")?.takeIf { it.isNotBlank() }?.let { user(it) ?: fail(404, "USER_NOT_FOUND", "No account with that e-mail.") } ?: me
                val t = newTeam(owner, b.str("elbevoEventId").orEmpty())
                t.sessionName = b.str("teamName"); t.pilotName = b.str("pilotName"); t.transponder = b.str("transponder")
            }
            c.on("PATCH", "admin/teams/{}") -> team().let { t ->
                b.str("teamName")?.let { t.sessionName = it }; b.str("pilotName")?.let { t.pilotName = it }
                b.str("elbevoEventId")?.let { t.elbevoEventId = it }; b.str("status")?.let { t.status = it }
            }
            c.on("DELETE", "admin/teams/{}") -> removeTeam(team().id)
            c.on("POST", "admin/teams/{}/members") -> join(team(), user(b.str("email").orEmpty()) ?: fail(404, "USER_NOT_FOUND", "No account with that e-mail."), b.str("role") ?: "mechanic")
            c.on("DELETE", "admin/teams/{}/members/{}") -> team().members.remove(member(team(), c.args[1]))
            c.on("PATCH", "admin/teams/{}/members/{}/role") -> member(team(), c.args[1]).role = role(b.str("role").orEmpty())
            else -> fail(404, "NOT_FOUND", "No such path.")
        }
        return ok()
    }

    private fun hours(t: Team): Double {
        val from = t.startsAt?.let(Instant::parse) ?: return 0.0
        val to = t.endedAt?.let(Instant::parse) ?: Instant.now()
        return Duration.between(from, to).toMinutes() / 60.0
    }

    private fun stats(): JsonElement {
        val all = users.values
        return buildJsonObject {
            put("kpis", buildJsonObject {
                put("totalUsers", all.size); put("activeSubscriptions", all.count(::subscribed))
                put("freeUsers", all.count { !subscribed(it) && !isAdmin(it) }); put("adminUsers", all.count(::isAdmin))
                put("totalTeams", teams.size); put("activeSessions", teams.values.count { it.status == "live" })
                put("totalIntercomHours", teams.values.sumOf(::hours)); put("totalCreditsConsumed", teams.values.count { it.creditCharged })
            })
            put("users", JsonArray(all.map { u ->
                val joined = teams.values.filter { t -> t.members.any { it.userId == u.id } }
                buildJsonObject {
                    put("userId", u.id); put("email", u.email); put("name", u.name); put("plan", u.plan)
                    put("isSubscribed", subscribed(u)); put("isBanned", u.banned); put("banReason", u.banReason)
                    put("lastLoginAt", u.lastLoginAt); put("totalSessions", joined.size); put("totalHours", joined.sumOf(::hours))
                    put("creditsUsed", creditsUsed(u)); put("creditsRemaining", maxOf(0, u.includedCredits - creditsUsed(u)))
                    put("teamsJoined", JsonArray(joined.map { JsonPrimitive(it.sessionName ?: it.id) })); put("avatarUrl", u.avatarUrl)
                }
            }))
            put("teams", JsonArray(teams.values.map { t ->
                buildJsonObject {
                    put("sessionId", t.id); put("teamName", t.sessionName.orEmpty()); put("pilotName", t.pilotName.orEmpty())
                    put("eventName", t.elbevoEventId); put("status", t.status); put("memberCount", t.members.size)
                    put("members", JsonArray(t.members.map { JsonPrimitive(users[it.userId]?.name ?: it.userId) }))
                    put("membersList", JsonArray(t.members.map { m ->
                        buildJsonObject {
                            put("userId", m.userId); put("email", users[m.userId]?.email.orEmpty()); put("displayName", users[m.userId]?.name.orEmpty())
                            put("role", m.role); put("canEditConfig", m.canEditConfig); put("joinedAt", m.joinedAt)
                        }
                    }))
                    put("durationHours", hours(t)); put("startedAt", t.startsAt.orEmpty()); put("endedAt", t.endedAt)
                }
            }))
        }
    }

    // --- Helpers ---

    private fun ok(key: String = "success") = buildJsonObject { put(key, true) }

    private fun now() = Instant.now().toString()

    private fun nextId(prefix: String) = "${prefix}_${++counter}"

    private fun JsonElement.jsonPrimitiveOrNull() = this as? JsonPrimitive

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull

    companion object {
        const val TEAM_LIMIT = 3
        private val ROLES = setOf("pilot", "coach", "mechanic", "spotter", "audience")
        private const val LIVEKIT_KEY = "backend-stand-in-secret"
    }
}
