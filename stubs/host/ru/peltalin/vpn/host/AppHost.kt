// The host's part that Robolectric leaves to the harness (see the README): the stand-ins
// installed before the app runs (Android Keystore, the mobile API, local answers to the connection
// probes), the VPN service bound and its started intents delivered, and consent and permission
// dialogs answered as a user would.
package ru.peltalin.vpn.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.core.ConnectionValidator
import ru.peltalin.vpn.core.PeltalinVpnService

class AppHost : ExternalResource() {
    lateinit var api: MobileApiStub
        private set
    lateinit var service: PeltalinVpnService
        private set
    private var probes: HttpServer? = null
    private var startId = 0

    val app: Application get() = RuntimeEnvironment.getApplication()

    public override fun before() {
        AndroidKeyStoreStandIn.install()
        // The repository is a process singleton; each run starts from a fresh process state.
        ActivationRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        api = MobileApiStub().start()
        // The connection probes answer 204 here, as the probe hosts do on the internet.
        probes = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        System.setProperty(ConnectionValidator.PROBES_PROPERTY, "http://127.0.0.1:${probes!!.address.port}/generate_204")
        // The service as Android creates it, bound whenever the app binds it.
        service = Robolectric.buildService(PeltalinVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PeltalinVpnService::class.java),
            service.onBind(Intent(app, PeltalinVpnService::class.java)),
        )
    }

    public override fun after() {
        runCatching { service.onDestroy() }
        api.stop()
        probes?.stop(0)
        System.clearProperty(ConnectionValidator.PROBES_PROPERTY)
        ShadowVpnService.setPrepareResult(Intent())
    }

    /** Delivers every intent the app started the service with, as Android would. */
    fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == PeltalinVpnService::class.java.name) {
                service.onStartCommand(intent, 0, ++startId)
            }
        }
    }

    /** The user answers the system VPN consent dialog that [activity] opened. */
    fun answerVpnConsent(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no consent dialog open")
        if (grant) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The user answers the notification permission dialog, if [activity] asked. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }
}
