/*
 * STAND-IN for Google's sign-in service: the Credential Manager provider that Google Play services
 * supplies on a phone. Neither Play services nor the framework's credential service runs here, so
 * the app's manifest names this class as the provider (meta-data
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY), and the app's own Credential Manager call
 * (GoogleSignIn.idToken) reaches it. It signs in the account named by the system property
 * "pitwall.google.account" (an e-mail; "pitwall.google.name" may give the display name) and hands
 * back a Google ID token credential whose token is an unsigned JWT with that account's claims.
 * Without the property there is no account, as on a phone without one. No Google server is called.
 */
package stubs.googlesignin

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GoogleSignInStandIn(@Suppress("unused") private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val email = System.getProperty(ACCOUNT)?.trim().orEmpty()
        executor.execute {
            if (option == null || email.isEmpty()) {
                callback.onError(NoCredentialException("No Google account on this device."))
            } else {
                val name = System.getProperty(NAME)?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(email)
                    .setDisplayName(name)
                    .setIdToken(idToken(email, name, option.serverClientId))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Sign-in only.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    /** header.payload. with the claims a Google ID token carries; the signature part stays empty. */
    private fun idToken(email: String, name: String, audience: String): String {
        val now = System.currentTimeMillis() / 1000
        val payload = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", audience)
            put("sub", UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString())
            put("email", email)
            put("email_verified", true)
            put("name", name)
            put("iat", now)
            put("exp", now + 3600)
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(text: String) = encoder.encodeToString(text.toByteArray())
        return part("""{"alg":"none","typ":"JWT"}""") + "." + part(payload.toString()) + "."
    }

    companion object {
        const val ACCOUNT = "pitwall.google.account"
        const val NAME = "pitwall.google.name"
    }
}
