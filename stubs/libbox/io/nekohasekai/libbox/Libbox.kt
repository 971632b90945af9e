// Stand-in for the libbox binding of the sing-box core (not served by any registry). It checks a
// config's shape, opens the TUN through the platform from the config's tun inbound, writes its
// log lines where the config says and closes on stop. It moves no traffic.
package io.nekohasekai.libbox

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Libbox {
    const val VERSION = "1.0.0-stand-in"

    @Volatile internal var setup: SetupOptions? = null
    @Volatile internal var stderrPath: String? = null

    @JvmStatic fun version(): String = VERSION

    @JvmStatic fun setup(options: SetupOptions) {
        setup = options
    }

    @JvmStatic fun redirectStderr(path: String) {
        // In this stub it only creates the parent folder and records the path, while the real
        // libbox binding redirects the process's standard error into that file.
        File(path).parentFile?.mkdirs()
        stderrPath = path
    }

    /** Throws when [config] is not a config: JSON object, outbounds with tags, a known final. */
    @JvmStatic fun checkConfig(config: String) {
        // The real sing-box core checks every option, so a config that passes here may still fail
        // there.
        parse(config)
    }

    internal fun parse(config: String): JsonObject {
        val root = runCatching { Json.parseToJsonElement(config).jsonObject }
            .getOrElse { throw Exception("decode config: ${it.message}") }
        val outbounds = (root["outbounds"] as? JsonArray)?.map { it.jsonObject }
            ?: throw Exception("missing outbounds")
        val tags = outbounds.map {
            it["tag"]?.jsonPrimitive?.content ?: throw Exception("outbound without tag")
        }
        (root["inbounds"] as? JsonArray ?: JsonArray(emptyList())).forEach {
            it.jsonObject["type"]?.jsonPrimitive?.content ?: throw Exception("inbound without type")
        }
        val final = (root["route"] as? JsonObject)?.get("final")?.jsonPrimitive?.content
        if (final != null && final !in tags) throw Exception("route: final outbound not found: $final")
        return root
    }
}

/** Runs one config at a time for the platform. */
class CommandServer(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private var started = false
    private var logFile: File? = null
    private var listener: InterfaceUpdateListener? = null

    fun start() {
        // In this stub it only sets a flag, while the real command server opens its local control
        // socket when started.
        started = true
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        closeService()
        val root = Libbox.parse(config)
        logFile = (root["log"] as? JsonObject)?.get("output")?.jsonPrimitive?.content?.let(::File)
        val tun = (root["inbounds"] as? JsonArray)?.map { it.jsonObject }
            ?.firstOrNull { it["type"]?.jsonPrimitive?.content == "tun" }
        if (tun != null) {
            val address = tun["address"]?.jsonArray?.firstOrNull()?.jsonPrimitive?.content
                ?: throw Exception("tun: missing address")
            val fd = platform.openTun(tunOptions(tun, address))
            if (fd < 0) throw Exception("open tun: invalid descriptor $fd")
            log("inbound/tun[${tun["tag"]?.jsonPrimitive?.content}]: started, mtu ${tun["mtu"]}")
        }
        if ((root["route"] as? JsonObject)?.get("auto_detect_interface")?.jsonPrimitive?.booleanOrNull == true) {
            listener = object : InterfaceUpdateListener {
                override fun updateDefaultInterface(
                    interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean,
                ) = log("default interface: $interfaceName")
            }.also(platform::startDefaultInterfaceMonitor)
        }
        log("sing-box started")
    }

    fun closeService() {
        listener?.let(platform::closeDefaultInterfaceMonitor)
        if (listener != null || logFile != null) log("sing-box closed")
        listener = null
        logFile = null
    }

    fun close() {
        closeService()
        started = false
    }

    /** The TUN address's peer answers DNS, so a 172.19.0.1/30 tun gets 172.19.0.2. */
    private fun tunOptions(tun: JsonObject, address: String): TunOptions {
        val ip = address.substringBefore('/').split('.').map { it.toInt() }
        val dns = (ip.take(3) + (ip[3] + 1)).joinToString(".")
        fun prefixes(key: String) = (tun[key] as? JsonArray).orEmpty().map {
            val cidr = it.jsonPrimitive.content
            RoutePrefix(cidr.substringBefore('/'), cidr.substringAfter('/').toInt())
        }
        return TunOptions(
            mtu = tun["mtu"]?.jsonPrimitive?.intOrNull ?: 9000,
            dnsServerAddress = StringBox(dns),
            autoRoute = tun["auto_route"]?.jsonPrimitive?.booleanOrNull ?: false,
            routeRanges = prefixes("route_address"),
            routeAddresses = emptyList(),
        )
    }

    private fun log(message: String) {
        val file = logFile ?: return
        file.parentFile?.mkdirs()
        file.appendText("${Instant.now()} INFO $message\n")
    }
}
