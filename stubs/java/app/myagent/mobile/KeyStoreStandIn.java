// Stands in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: a
// KeyStore "AndroidKeyStore" holding AES keys by alias in memory, and a KeyGenerator "AES" that
// takes its alias and size from a KeyGenParameterSpec and makes a real AES key with the JDK's.
package app.myagent.mobile;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final class KeyStoreStandIn extends Provider {

    static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(); }
        });
    }

    /** Installs the provider once; later calls do nothing. */
    static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn());
    }

    static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) {}
        @Override public boolean engineContainsAlias(String a) { return keys.containsKey(a); }
        /**
         * Keys here are ordinary JDK AES keys whose bytes getEncoded returns, unlike Android
         * Keystore keys, whose material stays in the key store and gives no encoded bytes.
         */
        @Override public Key engineGetKey(String a, char[] pw) { return keys.get(a); }
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            SecretKey k = keys.get(a);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public boolean engineIsKeyEntry(String a) { return keys.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { keys.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }

    static final class Gen extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        /**
         * Only the alias and the key size are used. The spec's purposes, block modes, padding and
         * user-authentication rules are not enforced later, as Android Keystore enforces them when
         * a key is used.
         */
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(spec.getKeySize());
                SecretKey k = jdk.generateKey();
                keys.put(spec.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
