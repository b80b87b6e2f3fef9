/*
 * Run setup for the STAND-IN of Google's sign-in service (stubs/libs/googlesignin/
 * GoogleSignInStandIn) under Robolectric. The simulated Android 15 has the framework's credential
 * service, but nothing behind it ever answers; this takes it off the simulated device, so Credential
 * Manager uses the provider that the app's manifest names, as on a device without that service.
 * [account] is the Google account on the device (an e-mail), or null for none. Call it at the start
 * of each test or run (Robolectric resets the services between tests).
 */
package stubs.googlesignin

import android.content.Context
import org.robolectric.shadows.ShadowServiceManager

fun useGoogleSignInStandIn(account: String?) {
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    if (account == null) System.clearProperty(GoogleSignInStandIn.ACCOUNT)
    else System.setProperty(GoogleSignInStandIn.ACCOUNT, account)
}
