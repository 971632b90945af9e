/*
 * Stores session credentials, a few user choices and the last received VPN profile in encrypted
 * shared preferences. The token and id properties read from storage on every access, and setting
 * one to null removes its entry. cacheProfile flattens a profile into separate keys stamped with
 * the current time, and cachedProfile rebuilds it on request. clear wipes the tokens, the ids, the
 * selected node and the cached profile, but keeps the revoked flag and the routing mode.
 */
package ru.peltalin.vpn.security

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import ru.peltalin.vpn.model.PeltalinVpnProfileV1
import ru.peltalin.vpn.model.RealitySecurity
import ru.peltalin.vpn.model.RoutingMode
import ru.peltalin.vpn.model.TransportProfile

class SecureTokenStore(context: Context) {
    /**
     * Built from the application context, so no shorter-lived Context is kept. Values are
     * encrypted with AES-256-GCM and key names with AES-256-SIV, which is deterministic, so the
     * same name always maps to the same stored key and lookups still work.
     */
    private val preferences =
        EncryptedSharedPreferences.create(
            context.applicationContext,
            FILE_NAME,
            MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    var accessToken: String?
        get() = preferences.getString(KEY_ACCESS_TOKEN, null)
        set(value) = putOrRemove(KEY_ACCESS_TOKEN, value)

    var refreshToken: String?
        get() = preferences.getString(KEY_REFRESH_TOKEN, null)
        set(value) = putOrRemove(KEY_REFRESH_TOKEN, value)

    var deviceId: String?
        get() = preferences.getString(KEY_DEVICE_ID, null)
        set(value) = putOrRemove(KEY_DEVICE_ID, value)

    var appInstanceId: String?
        get() = preferences.getString(KEY_APP_INSTANCE_ID, null)
        set(value) = putOrRemove(KEY_APP_INSTANCE_ID, value)

    /**
     * Defaults to false when it has never been written. Unlike the string properties it cannot be
     * removed, only set, and clear leaves it as it is.
     */
    var revoked: Boolean
        get() = preferences.getBoolean(KEY_REVOKED, false)
        set(value) {
            preferences.edit().putBoolean(KEY_REVOKED, value).apply()
        }

    /** Persists the user's selected node id so it survives process death. */
    var selectedNodeId: String?
        get() = preferences.getString(KEY_SELECTED_NODE_ID, null)
        set(value) = putOrRemove(KEY_SELECTED_NODE_ID, value)

    /**
     * Persists the user's chosen routing mode so it survives process death.
     * Stored as the enum's name; absent / unparseable maps to
     * [RoutingMode.RULES].
     */
    var routingMode: RoutingMode
        get() = preferences.getString(KEY_ROUTING_MODE, null)
            ?.let { runCatching { RoutingMode.valueOf(it) }.getOrNull() }
            ?: RoutingMode.RULES
        set(value) {
            // Stores the enum's name, which the getter parses back with valueOf. Renaming an enum
            // constant therefore makes older stored values fall back to RULES.
            preferences.edit().putString(KEY_ROUTING_MODE, value.name).apply()
        }

    // Cached profile persistence.

    fun cacheProfile(profile: PeltalinVpnProfileV1) {
        // Every field goes into one editor with a single apply, so the snapshot is written as a
        // whole. A null security block or flow is passed as null, so cachedProfile later reads
        // null for those keys. The cached-at stamp is in seconds, to match the age check.
        preferences.edit()
            .putInt(KEY_P_CONFIG_VERSION, profile.configVersion)
            .putString(KEY_P_NODE_ID, profile.nodeId)
            .putString(KEY_P_DISPLAY_LOCATION, profile.displayLocation)
            .putString(KEY_P_TRANSPORT, profile.transport.wireName)
            .putString(KEY_P_HOST, profile.host)
            .putInt(KEY_P_PORT, profile.port)
            .putString(KEY_P_USER_ID, profile.userId)
            .putString(KEY_P_FLOW, profile.flow)
            .putString(KEY_P_SEC_SERVER_NAME, profile.security?.serverName)
            .putString(KEY_P_SEC_PUBLIC_KEY, profile.security?.publicKey)
            .putString(KEY_P_SEC_SHORT_ID, profile.security?.shortId)
            .putString(KEY_P_SEC_FINGERPRINT, profile.security?.fingerprint)
            .putString(KEY_P_DNS_PROFILE_ID, profile.dnsProfileId)
            .putInt(KEY_P_MTU, profile.mtu)
            .putLong(KEY_P_ISSUED_AT, profile.issuedAtEpochSeconds)
            .putLong(KEY_P_EXPIRES_AT, profile.expiresAtEpochSeconds)
            .putLong(KEY_P_CACHED_AT, System.currentTimeMillis() / 1000)
            .apply()
    }

    /**
     * The default limit is 6 × 60 × 60 = 21,600 seconds. The method returns null if no node id was
     * stored, if the profile is too old, if the transport cannot be resolved, or if the host, user
     * id or DNS profile id is missing.
     */
    fun cachedProfile(maxAgeTtlSeconds: Long = 6 * 60 * 60): PeltalinVpnProfileV1? {
        val nodeId = preferences.getString(KEY_P_NODE_ID, null) ?: return null
        val cachedAt = preferences.getLong(KEY_P_CACHED_AT, 0)
        // Expire the cached profile if it is older than the TTL
        if (cachedAt > 0) {
            val ageSeconds = System.currentTimeMillis() / 1000 - cachedAt
            if (ageSeconds > maxAgeTtlSeconds) return null
        }
        // A missing transport is passed on as an empty string. The profile is rejected only if
        // fromWireName returns null for it.
        val transportName = preferences.getString(KEY_P_TRANSPORT, null) ?: ""
        val transport = TransportProfile.fromWireName(transportName) ?: return null
        val host = preferences.getString(KEY_P_HOST, null) ?: return null
        val userId = preferences.getString(KEY_P_USER_ID, null) ?: return null
        val dnsProfileId = preferences.getString(KEY_P_DNS_PROFILE_ID, null) ?: return null

        val securityServerName = preferences.getString(KEY_P_SEC_SERVER_NAME, null)
        // Only the presence of the server name decides whether a security block exists. Its other
        // three fields fall back to empty strings when they are missing.
        val security =
            if (securityServerName != null) {
                RealitySecurity(
                    serverName = securityServerName,
                    publicKey = preferences.getString(KEY_P_SEC_PUBLIC_KEY, null) ?: "",
                    shortId = preferences.getString(KEY_P_SEC_SHORT_ID, null) ?: "",
                    fingerprint = preferences.getString(KEY_P_SEC_FINGERPRINT, null) ?: "",
                )
            } else {
                null
            }

        // The numeric fields fall back to 0 when absent, and displayLocation falls back to an
        // empty string. A profile rebuilt from partial data therefore carries these defaults
        // instead of being rejected.
        return PeltalinVpnProfileV1(
            configVersion = preferences.getInt(KEY_P_CONFIG_VERSION, 0),
            nodeId = nodeId,
            displayLocation = preferences.getString(KEY_P_DISPLAY_LOCATION, null) ?: "",
            transport = transport,
            host = host,
            port = preferences.getInt(KEY_P_PORT, 0),
            userId = userId,
            security = security,
            flow = preferences.getString(KEY_P_FLOW, null),
            dnsProfileId = dnsProfileId,
            mtu = preferences.getInt(KEY_P_MTU, 0),
            issuedAtEpochSeconds = preferences.getLong(KEY_P_ISSUED_AT, 0),
            expiresAtEpochSeconds = preferences.getLong(KEY_P_EXPIRES_AT, 0),
        )
    }

    fun clear() {
        // All removals go through one editor. apply writes to disk in the background, but reads
        // through this preferences instance see the removal straight away.
        preferences.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_APP_INSTANCE_ID)
            .remove(KEY_SELECTED_NODE_ID)
            .remove(KEY_P_CONFIG_VERSION)
            .remove(KEY_P_NODE_ID)
            .remove(KEY_P_DISPLAY_LOCATION)
            .remove(KEY_P_TRANSPORT)
            .remove(KEY_P_HOST)
            .remove(KEY_P_PORT)
            .remove(KEY_P_USER_ID)
            .remove(KEY_P_FLOW)
            .remove(KEY_P_SEC_SERVER_NAME)
            .remove(KEY_P_SEC_PUBLIC_KEY)
            .remove(KEY_P_SEC_SHORT_ID)
            .remove(KEY_P_SEC_FINGERPRINT)
            .remove(KEY_P_DNS_PROFILE_ID)
            .remove(KEY_P_MTU)
            .remove(KEY_P_ISSUED_AT)
            .remove(KEY_P_EXPIRES_AT)
            .remove(KEY_P_CACHED_AT)
            .apply()
    }

    /**
     * Shared by all the nullable string properties. A null deletes the key, so the getter returns
     * its null default again; any other value is stored as given.
     */
    private fun putOrRemove(key: String, value: String?) {
        preferences.edit().apply {
            if (value == null) {
                remove(key)
            } else {
                putString(key, value)
            }
        }.apply()
    }

    private companion object {
        /**
         * Renaming the file or any key below leaves the values already stored under the old name
         * unreachable, so they would read as absent.
         */
        const val FILE_NAME = "peltalin-secure-session"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_APP_INSTANCE_ID = "app_instance_id"
        const val KEY_REVOKED = "revoked"
        const val KEY_SELECTED_NODE_ID = "selected_node_id"
        const val KEY_ROUTING_MODE = "routing_mode"
        // Cached profile keys
        const val KEY_P_CONFIG_VERSION = "profile_config_version"
        const val KEY_P_NODE_ID = "profile_node_id"
        const val KEY_P_DISPLAY_LOCATION = "profile_display_location"
        const val KEY_P_TRANSPORT = "profile_transport"
        const val KEY_P_HOST = "profile_host"
        const val KEY_P_PORT = "profile_port"
        const val KEY_P_USER_ID = "profile_user_id"
        const val KEY_P_FLOW = "profile_flow"
        const val KEY_P_SEC_SERVER_NAME = "profile_security_server_name"
        const val KEY_P_SEC_PUBLIC_KEY = "profile_security_public_key"
        const val KEY_P_SEC_SHORT_ID = "profile_security_short_id"
        const val KEY_P_SEC_FINGERPRINT = "profile_security_fingerprint"
        const val KEY_P_DNS_PROFILE_ID = "profile_dns_profile_id"
        const val KEY_P_MTU = "profile_mtu"
        const val KEY_P_ISSUED_AT = "profile_issued_at"
        const val KEY_P_EXPIRES_AT = "profile_expires_at"
        const val KEY_P_CACHED_AT = "profile_cached_at"
    }
}
