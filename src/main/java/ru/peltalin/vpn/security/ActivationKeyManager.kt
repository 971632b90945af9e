/*
 * Keeps one P-256 ECDSA signing key pair in the Android Keystore under a fixed alias.
 * ensureKeyPair creates the pair on first use and returns its public key as PEM text. sign looks
 * up the same alias, so ensureKeyPair must have run at least once before it. Only the public key
 * and signatures leave the class; the private key is used only through the Keystore.
 */
package ru.peltalin.vpn.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class ActivationKeyManager {
    data class KeyMaterial(val publicKeyPem: String)

    fun ensureKeyPair(): KeyMaterial {
        val keyStore = openKeyStore()
        /**
         * The pair is generated only when the alias is absent, so repeated calls return the same
         * public key rather than a new one each time.
         */
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN,
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
            generator.generateKeyPair()
        }
        val certificate = keyStore.getCertificate(KEY_ALIAS)
        return KeyMaterial(publicKeyPem = certificate.publicKey.encoded.toPem())
    }

    fun sign(message: ByteArray): ByteArray {
        val keyStore = openKeyStore()
        // If the alias does not exist, getKey yields null and this cast throws, which is why
        // ensureKeyPair has to come first.
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
        signature.initSign(privateKey)
        signature.update(message)
        return signature.sign()
    }

    private fun openKeyStore(): KeyStore {
        return KeyStore.getInstance(PROVIDER).apply { load(null) }
    }

    private fun ByteArray.toPem(): String {
        // The standard Base64 alphabet is used and split into 64-character lines to match the
        // usual PEM layout.
        val body =
            Base64.getEncoder()
                .encodeToString(this)
                .chunked(PEM_LINE_LENGTH)
                .joinToString(separator = "\n")
        return buildString {
            appendLine(PEM_HEADER)
            appendLine(body)
            append(PEM_FOOTER)
        }
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val KEY_ALIAS = "peltalin-activation-p256"
        const val CURVE = "secp256r1"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        const val PEM_LINE_LENGTH = 64
        const val PEM_HEADER = "-----BEGIN PUBLIC KEY-----"
        const val PEM_FOOTER = "-----END PUBLIC KEY-----"
    }
}
