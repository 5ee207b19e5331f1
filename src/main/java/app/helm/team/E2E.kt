package app.helm.team

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption: P-256 ECDH+ECDSA, HKDF-SHA256 and AES-256-GCM, with a
 * fixed envelope shape, HKDF info, AAD and signed-string bytes.
 */
object E2E {
    private val rnd = SecureRandom()
    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    /**
     * secp256r1 is the P-256 curve, used for both the encryption and the signing pair.
     */
    private fun ecGen(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), rnd)
    }.generateKeyPair()

    class PublicKeys(val enc: PublicKey, val sig: PublicKey)

    class Identity(
        val encPriv: PrivateKey,
        val encPub: PublicKey,
        val sigPriv: PrivateKey,
        val sigPub: PublicKey,
    ) {
        /** "<encPubB64>.<sigPubB64>" — the form read back by [parsePublic]. */
        fun publicString(): String =
            "${b64.encodeToString(encPub.encoded)}.${b64.encodeToString(sigPub.encoded)}"

        /** All four keys as base64 PKCS#8 / X.509, read back by [restore]. */
        fun serialize(): String = Json.write(mapOf(
            "ep" to b64.encodeToString(encPriv.encoded),
            "eP" to b64.encodeToString(encPub.encoded),
            "sp" to b64.encodeToString(sigPriv.encoded),
            "sP" to b64.encodeToString(sigPub.encoded),
        ))
    }

    fun newIdentity(): Identity {
        val enc = ecGen()
        val sig = ecGen()
        return Identity(enc.private, enc.public, sig.private, sig.public)
    }

    fun restore(serialized: String): Identity {
        val j = Json.obj(serialized)
        val kf = KeyFactory.getInstance("EC")
        return Identity(
            kf.generatePrivate(PKCS8EncodedKeySpec(unb64.decode(j.str("ep")))),
            kf.generatePublic(X509EncodedKeySpec(unb64.decode(j.str("eP")))),
            kf.generatePrivate(PKCS8EncodedKeySpec(unb64.decode(j.str("sp")))),
            kf.generatePublic(X509EncodedKeySpec(unb64.decode(j.str("sP")))),
        )
    }

    /** Null when the stored public_key isn't a well-formed envelope key set. */
    fun parsePublic(s: String): PublicKeys? = runCatching {
        val parts = s.split('.')
        // Inside the inline runCatching this returns null straight from parsePublic.
        if (parts.size != 2) return null
        val kf = KeyFactory.getInstance("EC")
        PublicKeys(
            kf.generatePublic(X509EncodedKeySpec(unb64.decode(parts[0]))),
            kf.generatePublic(X509EncodedKeySpec(unb64.decode(parts[1]))),
        )
    }.getOrNull()

    // ---------------------------------------------------------------- primitives

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info.toByteArray(Charsets.UTF_8))
        mac.update(1.toByte())  // single-block expand — always 32 bytes out
        return mac.doFinal()
    }

    private fun ecdh(priv: PrivateKey, pub: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").apply { init(priv); doPhase(pub, true) }.generateSecret()

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray? = null): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit GCM tag is appended on encrypt and checked on decrypt.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            if (aad != null) updateAAD(aad)
        }.doFinal(data)

    private fun random(n: Int): ByteArray = ByteArray(n).also(rnd::nextBytes)

    // ---------------------------------------------------------------- envelope

    /**
     * Seal [plaintext] as [senderId]. [recipients] maps every member's id to their
     * public keys; the content key is wrapped once for each of them.
     */
    fun seal(plaintext: ByteArray, senderId: Long, me: Identity, recipients: Map<Long, PublicKeys>): String {
        // A fresh content key per envelope means its single 12-byte nonce is never reused under
        // the same key.
        val contentKey = random(32)
        val nonce = random(12)
        // The sender id is bound in as AAD, so opening with a different senderId fails GCM
        // authentication at the final decrypt even when the signature checks out.
        val ciphertext = gcm(Cipher.ENCRYPT_MODE, contentKey, nonce, plaintext, "helm:v1:$senderId".toByteArray())

        val ephem = ecGen()
        val eph = b64.encodeToString(ephem.public.encoded)
        // Sorted by the id strings, so the wrapped keys are written in a stable order.
        val keys = sortedMapOf<String, String>()
        for ((memberId, pub) in recipients) {
            val shared = ecdh(ephem.private, pub.enc)
            // Salt is the ephemeral public key and info carries the member id, so each recipient
            // gets a distinct wrap key; open must rebuild exactly these bytes.
            val wrapKey = hkdf(shared, ephem.public.encoded, "helm-wrap:$memberId")
            val wrapNonce = random(12)
            // Stored as nonce(12) followed by ciphertext and tag, the layout split apart again in
            // open.
            keys[memberId.toString()] = b64.encodeToString(wrapNonce + gcm(Cipher.ENCRYPT_MODE, wrapKey, wrapNonce, contentKey))
        }

        val nB64 = b64.encodeToString(nonce)
        val cB64 = b64.encodeToString(ciphertext)
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(me.sigPriv, rnd)
            update(signedBytes(senderId, eph, nB64, cB64, keys))
        }.sign()

        return Json.write(mapOf(
            "v" to 1, "e" to eph, "n" to nB64, "c" to cB64,
            "k" to keys, "s" to b64.encodeToString(sig),
        ))
    }

    // The signed string covers the sender, the ephemeral key, nonce, ciphertext and every wrapped key in key order.
    private fun signedBytes(senderId: Long, eph: String, nB64: String, cB64: String, keys: Map<String, String>): ByteArray {
        // Keys sort as strings, not numbers: "10" comes before "9". Both seal and open go through
        // here, so the order always matches.
        val ks = keys.entries.sortedBy { it.key }.joinToString("|") { "${it.key}=${it.value}" }
        return "helm-sig:v1|$senderId|$eph|$nB64|$cB64|$ks".toByteArray(Charsets.UTF_8)
    }

    /** Ok = readable plaintext; NotForMe = no usable wrapped key for [myId];
     *  Tampered = failed checks. */
    sealed interface Opened {
        class Ok(val plaintext: ByteArray) : Opened
        data object NotForMe : Opened
        data object Tampered : Opened
    }

    /** Without [senderKeys] the signature can't be checked, so the envelope counts as tampered. */
    fun open(envelope: String, myId: Long, me: Identity, senderId: Long, senderKeys: PublicKeys?): Opened {
        return try {
            val j = Json.obj(envelope)
            val keys = j.obj("k") ?: return Opened.Tampered
            val wrapped = keys.str(myId.toString())
            // An absent or empty entry both count as not addressed to myId.
            if (wrapped.isEmpty()) return Opened.NotForMe
            val eph = j.str("e")
            val n = j.str("n")
            val c = j.str("c")
            // The signature is verified before any key agreement or decryption is attempted.
            if (senderKeys != null) {
                val ok = Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(senderKeys.sig)
                    // Entries are re-stringified from the parsed map; their order doesn't matter
                    // because signedBytes sorts them again.
                    update(signedBytes(senderId, eph, n, c, keys.map.entries.associate { it.key.toString() to it.value.toString() }))
                }.verify(unb64.decode(j.str("s")))
                if (!ok) return Opened.Tampered
            } else return Opened.Tampered
            val ephBytes = unb64.decode(eph)
            val ephPub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(ephBytes))
            val wrapKey = hkdf(ecdh(me.encPriv, ephPub), ephBytes, "helm-wrap:$myId")
            val wrappedBytes = unb64.decode(wrapped)
            // A wrapped key that fails to unwrap is treated as not addressed to this device.
            val contentKey = try {
                // Wrapped blobs shorter than 12 bytes throw here too and also end as NotForMe.
                gcm(Cipher.DECRYPT_MODE, wrapKey, wrappedBytes.copyOfRange(0, 12), wrappedBytes.copyOfRange(12, wrappedBytes.size))
            } catch (e: Exception) {
                return Opened.NotForMe
            }
            Opened.Ok(gcm(Cipher.DECRYPT_MODE, contentKey, unb64.decode(n), unb64.decode(c), "helm:v1:$senderId".toByteArray()))
        } catch (e: Exception) {
            Opened.Tampered
        }
    }

    // ---------------------------------------------------------------- safety code

    /** Symmetric fingerprint of two public_key strings — identical on both devices
     *  regardless of who reads it out loud. Twelve digits in three groups of four. */
    fun safetyCode(keysA: String, keysB: String): String {
        // Sorting the two strings makes the code identical whichever side passes which key.
        val sorted = listOf(keysA, keysB).sorted()
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "helm-safety:${sorted[0]}|${sorted[1]}".toByteArray(Charsets.UTF_8)
        )
        val digits = buildString {
            var i = 0
            while (length < 12) {
                // Each digest byte becomes two digits via mod 100, e.g. 0x07 gives "07" and 0xff
                // (255) gives "55"; six bytes fill the 12 digits.
                append(((digest[i].toInt() and 0xff) % 100).toString().padStart(2, '0'))
                i++
            }
        }
        // The 12 digits become three groups of four, e.g. "0755 1203 4499".
        return digits.chunked(4).joinToString(" ")
    }

    // ---------------------------------------------------------------- key backup

    /** Encrypts [data] under [key] as [nonce(12) ‖ AES-GCM(data)]. */
    fun lock(key: ByteArray, data: ByteArray): ByteArray {
        val nonce = random(12)
        return nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce, data)
    }

    /**
     * Blobs shorter than 12 bytes throw on the slice; a wrong key or altered blob throws on
     * authentication.
     */
    fun unlock(key: ByteArray, blob: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size))
}
