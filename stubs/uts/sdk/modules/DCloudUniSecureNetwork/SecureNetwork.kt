// Stand-in for the app host's native secure-network module: a client-key store per provider and
// space, and AES-GCM encryption (javax.crypto). The only secret it shares with the cloud is the app's
// payload key, read from the system property unicloud.appPayloadKey (base64).
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

open class SecureNetworkFail(var errCode: Number, var errMsg: String)

open class HasClientKeyOptions(var spaceId: String, var provider: String, var success: ((Boolean) -> Unit)? = null, var fail: ((SecureNetworkFail) -> Unit)? = null)

open class SetClientKeyOptions(var spaceId: String, var provider: String, var clientKey: String, var key: String, var success: ((Boolean) -> Unit)? = null, var fail: ((SecureNetworkFail) -> Unit)? = null)

open class EncryptGetClientKeyPayloadOptions(var data: UTSJSONObject, var success: ((UTSJSONObject) -> Unit)? = null, var fail: ((SecureNetworkFail) -> Unit)? = null)

open class EncryptOptions(var data: String, var spaceId: String, var provider: String, var success: ((UTSJSONObject) -> Unit)? = null, var fail: ((SecureNetworkFail) -> Unit)? = null)

open class DecryptOptions(var data: String, var key: String, var spaceId: String, var provider: String, var success: ((UTSJSONObject) -> Unit)? = null, var fail: ((SecureNetworkFail) -> Unit)? = null)

/** AES-GCM with a random IV in front of the ciphertext, base64 encoded. */
object SecureCipher {
    private val random = SecureRandom()

    fun newKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    fun encrypt(key: ByteArray, plain: ByteArray): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain))
    }

    fun decrypt(key: ByteArray, text: String): ByteArray {
        val bytes = Base64.getDecoder().decode(text)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }
}

class NativeSecureNetworkManager private constructor() {
    private class ClientKey(val key: ByteArray, val id: String)

    private val clientKeys = HashMap<String, ClientKey>()
    /** The session key of the last client-key request, which wraps the client key in its answer. */
    private var sessionKey: ByteArray? = null

    private fun appPayloadKey(): ByteArray = Base64.getDecoder().decode(System.getProperty("unicloud.appPayloadKey")
        ?: throw IllegalStateException("unicloud.appPayloadKey is not set"))

    private fun <T> run(fail: ((SecureNetworkFail) -> Unit)?, success: ((T) -> Unit)?, block: () -> T) {
        val result = try {
            block()
        } catch (e: Exception) {
            fail?.invoke(SecureNetworkFail(70001, "secure network: " + (e.message ?: e.toString())))
            return
        }
        success?.invoke(result)
    }

    fun hasClientKey(options: HasClientKeyOptions) = run(options.fail, options.success) {
        synchronized(clientKeys) { clientKeys.containsKey(options.provider + ":" + options.spaceId) }
    }

    fun setClientKey(options: SetClientKeyOptions) = run(options.fail, options.success) {
        val key = SecureCipher.decrypt(sessionKey ?: throw IllegalStateException("no client key was asked for"), options.clientKey)
        synchronized(clientKeys) { clientKeys[options.provider + ":" + options.spaceId] = ClientKey(key, options.key) }
        true
    }

    fun encryptGetClientKeyPayload(options: EncryptGetClientKeyPayloadOptions) = run(options.fail, options.success) {
        val session = SecureCipher.newKey()
        sessionKey = session
        _uO(
            "data" to SecureCipher.encrypt(session, JSON.stringify(options.data).toByteArray()),
            "key" to SecureCipher.encrypt(appPayloadKey(), session)
        )
    }

    private fun clientKey(provider: String, spaceId: String): ClientKey =
        synchronized(clientKeys) { clientKeys[provider + ":" + spaceId] } ?: throw IllegalStateException("client key not found")

    fun encrypt(options: EncryptOptions) = run(options.fail, options.success) {
        val clientKey = clientKey(options.provider, options.spaceId)
        _uO("data" to SecureCipher.encrypt(clientKey.key, options.data.toByteArray()), "key" to clientKey.id)
    }

    fun decrypt(options: DecryptOptions) = run(options.fail, options.success) {
        val clientKey = clientKey(options.provider, options.spaceId)
        if (clientKey.id != options.key) throw IllegalStateException("unknown key id " + options.key)
        _uO("data" to String(SecureCipher.decrypt(clientKey.key, options.data)))
    }

    companion object {
        private val instance = NativeSecureNetworkManager()
        fun getInstance(): NativeSecureNetworkManager = instance
    }
}
