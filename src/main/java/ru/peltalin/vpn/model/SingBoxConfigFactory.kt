/*
 * Turns a PeltalinVpnProfileV1 into a single-line sing-box JSON config string. build is the public
 * entry point: it hands its options to buildConfig, which assembles the log, dns, inbounds,
 * outbounds and route sections and calls proxyOutbound for the VLESS outbound. The "proxy" and
 * "direct" tags tie the outbound list to the DNS detour, the route final and the DIRECT rules, so
 * a renamed tag must change everywhere at once. In GLOBAL mode every connection ends at the proxy;
 * RULES adds two DIRECT rules built from RussianDirectRouting.
 */
package ru.peltalin.vpn.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SingBoxConfigFactory {
    private const val PROXY_TAG = "proxy"
    private const val DIRECT_TAG = "direct"
    private const val DNS_TAG = "dns-proxy"
    const val DEFAULT_DNS_SERVER = "1.1.1.1"
    const val DEFAULT_DNS_SERVER_NAME = "cloudflare-dns.com"
    const val TUN_ADDRESS_V4 = "172.19.0.1/30"

    /**
     * With prettyPrint off, the encoded config comes out as one compact line.
     */
    private val json = Json { prettyPrint = false }

    /** Build the sing-box config. [debugLog] raises the core log to debug and, when
     *  [logFile] is given, writes it there. Off by default: the log runs at warn with
     *  no output file. */
    fun build(
        profile: PeltalinVpnProfileV1,
        debugLog: Boolean = false,
        logFile: String? = null,
        routingMode: RoutingMode = RoutingMode.GLOBAL
    ): String {
        return json.encodeToString(JsonObject.serializer(), buildConfig(profile, debugLog, logFile, routingMode))
    }

    private fun buildConfig(
        profile: PeltalinVpnProfileV1,
        debugLog: Boolean,
        logFile: String?,
        routingMode: RoutingMode
    ): JsonObject = buildJsonObject {
        put("log", buildJsonObject {
            put("level", if (debugLog) "debug" else "warn")
            put("timestamp", true)
            // The output file is written only when debugLog is true and logFile is non-null; a
            // logFile passed with debugLog false is dropped.
            if (debugLog && logFile != null) put("output", logFile)
        })
        put("dns", buildJsonObject {
            putJsonArray("servers") {
                add(buildJsonObject {
                    put("tag", DNS_TAG)
                    put("type", "https")
                    put("server", DEFAULT_DNS_SERVER)
                    put("server_port", 443)
                    put("path", "/dns-query")
                    put("tls", buildJsonObject {
                        put("enabled", true)
                        put("server_name", DEFAULT_DNS_SERVER_NAME)
                    })
                    // Through this detour, DNS queries leave through the proxy outbound and never
                    // by the direct route, even in RULES mode.
                    put("detour", PROXY_TAG)
                })
            }
            put("final", DNS_TAG)
            // Only IPv4 answers are requested, which matches the TUN inbound carrying only an IPv4
            // address.
            put("strategy", "ipv4_only")
            put("independent_cache", true)
        })
        put("inbounds", buildJsonArray {
            add(buildJsonObject {
                put("type", "tun")
                put("tag", "tun-in")
                // The /30 prefix gives the TUN interface the address 172.19.0.1.
                putJsonArray("address") { add(TUN_ADDRESS_V4) }
                put("mtu", profile.mtu)
                put("auto_route", true)
                put("strict_route", false)
                put("stack", "mixed")
            })
        })
        put("outbounds", buildJsonArray {
            add(proxyOutbound(profile))
            add(buildJsonObject {
                put("type", "direct")
                put("tag", DIRECT_TAG)
            })
        })
        put("route", buildJsonObject {
            put("auto_detect_interface", true)
            put("override_android_vpn", false)
            // Any connection that no rule routes ends at the proxy, so in GLOBAL mode all traffic
            // goes through the tunnel.
            put("final", PROXY_TAG)
            putJsonArray("rules") {
                // Sniffing comes first so that the rules after it, such as the domain_suffix rule,
                // can match a sniffed domain.
                add(buildJsonObject { put("action", "sniff") })
                add(buildJsonObject {
                    put("protocol", "dns")
                    put("action", "hijack-dns")
                })
                // RULES mode: the listed Russian domains and apps go DIRECT. They are two rules,
                // since the fields of one rule must all match: a listed domain goes direct from
                // any app, and a listed app goes direct to any domain.
                if (routingMode == RoutingMode.RULES) {
                    // For example, a connection to nalog.gov.ru matches the suffix gov.ru and goes
                    // direct.
                    add(buildJsonObject {
                        putJsonArray("domain_suffix") {
                            RussianDirectRouting.domainSuffixes.forEach { add(it) }
                        }
                        put("action", "route")
                        put("outbound", DIRECT_TAG)
                    })
                    add(buildJsonObject {
                        putJsonArray("package_name") {
                            RussianDirectRouting.packageNames.forEach { add(it) }
                        }
                        put("action", "route")
                        put("outbound", DIRECT_TAG)
                    })
                }
            }
        })
    }

    private fun proxyOutbound(profile: PeltalinVpnProfileV1): JsonObject {
        return buildJsonObject {
            put("type", "vless")
            put("tag", PROXY_TAG)
            put("server", profile.host)
            put("server_port", profile.port)
            put("uuid", profile.userId)
            // The flow field is written only when the profile has one.
            profile.flow?.let { put("flow", it) }
            put("packet_encoding", "xudp")
            // The TLS block is written only when the profile has security settings; with them,
            // uTLS and Reality are both always enabled, filled from the same security fields.
            profile.security?.let { sec ->
                put("tls", buildJsonObject {
                    put("enabled", true)
                    put("server_name", sec.serverName)
                    put("insecure", false)
                    put("utls", buildJsonObject {
                        put("enabled", true)
                        put("fingerprint", sec.fingerprint)
                    })
                    put("reality", buildJsonObject {
                        put("enabled", true)
                        put("public_key", sec.publicKey)
                        put("short_id", sec.shortId)
                    })
                })
            }
        }
    }
}
