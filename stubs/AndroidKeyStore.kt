// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a Provider of that name whose KeyStore is one
// in-memory store (Bouncy Castle's) shared by every instance and whose AES KeyGenerator puts its keys there.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.security.KeyStore
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in") {
    private val store = object : BcKeyStoreSpi.Std() { override fun engineLoad(stream: InputStream?, password: CharArray?) {} }

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) { override fun newInstance(p: Any?) = store })
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        fun install() { Security.removeProvider("AndroidKeyStore"); Security.addProvider(AndroidKeyStore()) } // anew in each sandbox
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        /**
         * Unlike the real AndroidKeyStore, whose keys hide their bytes and enforce the spec's
         * purposes, this plain SecretKeySpec uses only the spec's size and alias.
         */
        override fun engineGenerateKey() = SecretKeySpec(ByteArray(spec!!.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            .also { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.setKeyEntry(spec!!.keystoreAlias, it, null, null) }
    }
}
