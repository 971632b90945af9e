// Stand-in for the provider's mobile API (a billing and sign-in service that can't be had here):
// an HTTP server on 127.0.0.1 speaking the protocol of PeltalinMobileApiClient for real —
// challenges with the canonical message, ECDSA signatures checked against the submitted key,
// codes from codes.txt, tokens issued, rotated and revoked, subscription, node profiles
// (nodes.json) with times from now, app config (app-config.json) and node load. Every account is
// unpaid: a redeem of a valid code is refused with no_subscription, and the subscription reads
// NONE. Nothing here makes an account paid; only test code may add to [paidAccounts].
package ru.peltalin.vpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MobileApiStub(
    private val port: Int = DEFAULT_PORT,
    private val dataDir: File = File(System.getProperty("peltalin.stub.data", "stubs/mobile-api")),
) {
    private class Challenge(val key: PublicKey, val message: ByteArray, val expiresAt: Instant, var used: Boolean = false)
    private class Code(val state: String, val account: String)
    private class Device(val id: String, val account: String, var revoked: Boolean = false)
    private class HttpError(val status: Int, val code: String) : Exception(code)

    /** Accounts whose subscription is paid. Empty: nothing but test code adds to it. */
    val paidAccounts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The app config served at /app-config, read from app-config.json. */
    @Volatile var appConfig: JsonObject = readJson("app-config.json")

    private val codes: MutableMap<String, Code> = File(dataDir, "codes.txt").readLines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .associateTo(ConcurrentHashMap()) { line ->
            val (code, state, account) = line.split(Regex("\\s+"))
            canonical(code) to Code(state, account)
        }
    private val nodes = readJson("nodes.json")["nodes"]!!.jsonArray.map { it.jsonObject }
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Instant>>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    fun start(): MobileApiStub = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "mobile-api-stub").apply { isDaemon = true } }
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Ends every access token now, as time would, so the next call needs a refresh. */
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, (device, _) -> device to Instant.EPOCH }
    }

    /** Unlinks [deviceId] as the provider's admin would. */
    fun revokeDevice(deviceId: String) {
        devices[deviceId]?.revoked = true
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val request = exchange.requestBody.readBytes().decodeToString()
            200 to route(exchange.requestMethod, exchange.requestURI.path, request, exchange)
        } catch (e: HttpError) {
            e.status to buildJsonObject { put("code", e.code) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("code", "bad_request") }
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 204 else status, if (body == null) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, request: String, exchange: HttpExchange): JsonElement? =
        when ("$method $path") {
            "POST /activation/challenge" -> challenge(field(request, "public_key_pem"))
            "POST /activation/redeem" -> redeem(Json.parseToJsonElement(request).jsonObject)
            "POST /auth/refresh" -> refresh(field(request, "refresh_token"))
            "POST /auth/logout" -> logout(authorize(exchange))
            "GET /me" -> buildJsonObject { put("device_id", authorize(exchange).id) }
            "GET /subscription" -> subscription(authorize(exchange).account)
            "GET /profile" -> profiles(authorize(exchange))
            "GET /app-config" -> appConfig.also { authorize(exchange) }
            "GET /node-load" -> nodeLoad().also { authorize(exchange) }
            else -> throw HttpError(404, "not_found")
        }

    private fun challenge(publicKeyPem: String): JsonElement {
        val der = Base64.getMimeDecoder().decode(
            publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", ""),
        )
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        val id = UUID.randomUUID().toString()
        val nonce = token(16)
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
        val issuedAt = Instant.now()
        val expiresAt = issuedAt.plusSeconds(CHALLENGE_LIFETIME_SECONDS)
        // The message a device signs: a fixed header and the challenge's fields, one per line.
        val message = listOf("peltalin-activation-v1", id, nonce, fingerprint, issuedAt.toString())
            .joinToString("\n").toByteArray(Charsets.UTF_8)
        challenges[id] = Challenge(key, message, expiresAt)
        return buildJsonObject {
            put("challenge_id", id)
            put("nonce", nonce)
            put("public_key_fingerprint", fingerprint)
            put("issued_at", issuedAt.toString())
            put("expires_at", expiresAt.toString())
            put("message_to_sign_b64", Base64.getEncoder().encodeToString(message))
        }
    }

    private fun redeem(request: JsonObject): JsonElement {
        fun text(name: String) = request[name]?.jsonPrimitive?.content ?: throw HttpError(400, "bad_request")
        val challenge = challenges[text("challenge_id")] ?: throw HttpError(404, "challenge_not_found")
        synchronized(challenge) {
            if (challenge.used) throw HttpError(409, "challenge_already_used")
            if (Instant.now().isAfter(challenge.expiresAt)) throw HttpError(410, "challenge_expired")
            challenge.used = true
        }
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(challenge.key)
        verifier.update(challenge.message)
        val signed = runCatching { verifier.verify(Base64.getDecoder().decode(text("signature_b64"))) }.getOrDefault(false)
        if (!signed) throw HttpError(400, "invalid_signature")
        val code = codes[canonical(text("activation_code"))] ?: throw HttpError(404, "code_not_found")
        synchronized(code) {
            when (code.state) {
                "expired" -> throw HttpError(410, "code_expired")
                "revoked" -> throw HttpError(410, "code_revoked")
                "used" -> throw HttpError(409, "code_already_used")
                "device_limit" -> throw HttpError(409, "device_limit")
            }
            if (code.account !in paidAccounts) throw HttpError(403, "no_subscription")
            if (activeDevices(code.account) >= DEVICE_LIMIT) throw HttpError(409, "device_limit")
            codes[canonical(text("activation_code"))] = Code("used", code.account)
        }
        val device = Device(UUID.randomUUID().toString(), code.account).also { devices[it.id] = it }
        val tokens = issueTokens(device)
        return buildJsonObject {
            put("device_id", device.id)
            tokens.forEach { (name, value) -> put(name, value) }
        }
    }

    private fun refresh(refreshToken: String): JsonElement {
        val device = refreshTokens.remove(refreshToken)?.let(devices::get) ?: throw HttpError(401, "unauthorized")
        if (device.revoked) throw HttpError(403, "device_revoked")
        return buildJsonObject { issueTokens(device).forEach { (name, value) -> put(name, value) } }
    }

    private fun logout(device: Device): JsonElement? {
        accessTokens.entries.removeIf { it.value.first == device.id }
        refreshTokens.entries.removeIf { it.value == device.id }
        devices.remove(device.id)
        return null
    }

    private fun subscription(account: String): JsonElement = buildJsonObject {
        val paid = account in paidAccounts
        put("device_limit", DEVICE_LIMIT)
        put("active_devices", activeDevices(account))
        put("status", if (paid) "ACTIVE" else "NONE")
        put("kind", if (paid) "PAID" else "NONE")
        if (paid) {
            put("expires_at", Instant.now().plusSeconds(SUBSCRIPTION_DAYS * 86_400).toString())
            put("traffic_used_bytes", 0L)
            put("traffic_limit_bytes", TRAFFIC_LIMIT_BYTES)
        }
    }

    private fun profiles(device: Device): JsonElement {
        if (device.account !in paidAccounts) throw HttpError(403, "no_subscription")
        val now = Instant.now().epochSecond
        val userId = UUID.nameUUIDFromBytes(device.account.toByteArray()).toString()
        return buildJsonObject {
            put("nodes", buildJsonArray {
                nodes.forEach { node ->
                    add(JsonObject(node.filterKeys { it != "load_percentage" && it != "stability_score" } + buildJsonObject {
                        put("config_version", 1)
                        put("user_id", userId)
                        put("issued_at", now)
                        put("expires_at", now + PROFILE_LIFETIME_SECONDS)
                    }))
                }
            })
        }
    }

    private fun nodeLoad(): JsonElement = buildJsonObject {
        put("nodes", buildJsonArray {
            nodes.forEach { node ->
                add(JsonObject(node.filterKeys { it in setOf("node_id", "load_percentage", "stability_score") }))
            }
        })
    }

    private fun authorize(exchange: HttpExchange): Device {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (deviceId, expiresAt) = token?.let(accessTokens::get) ?: throw HttpError(401, "unauthorized")
        if (Instant.now().isAfter(expiresAt)) throw HttpError(401, "unauthorized")
        val device = devices[deviceId] ?: throw HttpError(401, "unauthorized")
        if (device.revoked) throw HttpError(403, "device_revoked")
        return device
    }

    /** New tokens replace every earlier token of the device. */
    private fun issueTokens(device: Device): List<Pair<String, String>> {
        accessTokens.entries.removeIf { it.value.first == device.id }
        refreshTokens.entries.removeIf { it.value == device.id }
        val access = token(32)
        val refresh = token(32)
        val now = Instant.now()
        accessTokens[access] = device.id to now.plusSeconds(ACCESS_LIFETIME_SECONDS)
        refreshTokens[refresh] = device.id
        return listOf(
            "access_token" to access,
            "refresh_token" to refresh,
            "access_expires_at" to now.plusSeconds(ACCESS_LIFETIME_SECONDS).toString(),
            "refresh_expires_at" to now.plusSeconds(REFRESH_LIFETIME_SECONDS).toString(),
        )
    }

    private fun activeDevices(account: String) = devices.values.count { it.account == account && !it.revoked }

    private fun token(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun field(request: String, name: String): String =
        Json.parseToJsonElement(request).jsonObject[name]?.jsonPrimitive?.content ?: throw HttpError(400, "bad_request")

    private fun readJson(name: String): JsonObject = Json.parseToJsonElement(File(dataDir, name).readText()).jsonObject

    private fun canonical(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

    companion object {
        const val DEFAULT_PORT = 8092
        const val DEVICE_LIMIT = 3
        const val TRAFFIC_LIMIT_BYTES = 100_000_000_000L
        const val SUBSCRIPTION_DAYS = 30L
        const val CHALLENGE_LIFETIME_SECONDS = 300L
        const val ACCESS_LIFETIME_SECONDS = 3_600L
        const val REFRESH_LIFETIME_SECONDS = 30L * 86_400
        const val PROFILE_LIFETIME_SECONDS = 24L * 3_600
    }
}

/** Starts the stand-in on its own, on 127.0.0.1:8092, until the process is stopped. */
fun main() {
    MobileApiStub().start()
    println("Mobile API stand-in on http://127.0.0.1:${MobileApiStub.DEFAULT_PORT} (every account unpaid)")
    Thread.currentThread().join()
}
