/*
 * Keeps a password-derived key and its salt in static fields shared by the whole process.
 * deriveKey fills them from a typed password, and saveSecret writes them to the preferences as
 * Base64. While loaded is false, the getters read them back from the preferences. clear drops them
 * and sets loaded, so later getters return null without reading. getOrCreateGuid separately hands
 * out a persistent nonzero random id from the same preferences file.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Handles locally available secret or nullsecret for key operations.
 * <p>
 * If none is set, it always returns null as secret.
 */
public class SharedSecretStore {

    private static final String LOG_TAG = SharedSecretStore.class.getName();
    @Nullable
    private static byte[] key;
    @Nullable
    private static byte[] salt;
    /**
     * Only deriveKey and clear set this; loadSecret leaves it false, so each getter call reads the
     * preferences again until one of those two has run.
     */
    private static boolean loaded = false;

    /**
     * Synchronized on the class, so two concurrent first calls cannot store different ids. A
     * stored 0 means no id yet, so the loop draws until it gets a nonzero value and commits it
     * before returning it.
     */
    public static synchronized int getOrCreateGuid(@NonNull Context c) {
        SharedPreferences prefs = c.getApplicationContext().getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);

        int guid = prefs.getInt("GUID", 0);
        if (guid != 0) return guid;

        while (guid == 0) {

            guid = new Random().nextInt();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("GUID", guid);
            editor.commit();
        }

        return guid;
    }

    public static void clear() {
        key = null;
        salt = null;

        // Prevent later loading attempts
        loaded = true;
    }

    public static void saveSecret(@NonNull Context c, boolean tellUser) {

        // Does nothing unless deriveKey or clear has run in this process, so a key that was only
        // loaded from the preferences is never rewritten here.
        if (!loaded) return;

        SharedPreferences prefs = c.getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Key and salt must both exist and have more than one byte; otherwise both entries are
        // written as empty strings, which loadSecret treats as no secret.
        if (salt != null && salt.length > 1 && key != null && key.length > 1) {
            String keytxt = Base64.encodeToString(key, Base64.DEFAULT);
            String salttxt = Base64.encodeToString(salt, Base64.DEFAULT);

            editor.putString("SharedSecret_Key", keytxt);
            editor.putString("SharedSecret_Salt", salttxt);

            if (tellUser) {
                Toast.makeText(c, "Password set", Toast.LENGTH_LONG).show();
            }

        } else {
            editor.putString("SharedSecret_Key", "");
            editor.putString("SharedSecret_Salt", "");
            if (tellUser) {
                Toast.makeText(c, "Password deleted", Toast.LENGTH_LONG).show();
            }
        }

        // commit writes synchronously, so the preferences are updated by the time this method
        // returns.
        editor.commit();

    }

    /**
     * Saves a derived Key and Salt from given plaintext password.
     * <p>
     * Some time-consuming computation, probably best called from worker thread.
     *
     * @param pass the user entered plaintext password, will be overridden to prevent retaining in memory.
     */
    public static void deriveKey(char[] pass) {
        Log.d(LOG_TAG, "Start generating key from password");

        // Derive the key from the password with a random salt
        byte[] newSalt = new byte[16];
        SecureRandom randomSrc = new SecureRandom();
        randomSrc.nextBytes(newSalt);

        byte[] passUtf8 = encodeUtf8(pass);

        PKCS5S2ParametersGenerator generator
                = new PKCS5S2ParametersGenerator(new SHA256Digest());

        // PBKDF2 with HMAC-SHA256, the fresh 16-byte salt and 50000 iterations; asking for 256
        // bits gives a 32-byte key, the size the check below expects.
        generator.init(passUtf8, newSalt, 50000);
        KeyParameter params = (KeyParameter) generator.generateDerivedParameters(256);

        byte[] genKey = params.getKey();

        if (genKey.length != 256/8) Log.e(LOG_TAG, "Generated Key Size Mismatch!");

        key = genKey;
        salt = newSalt;

        loaded = true;

        Log.d(LOG_TAG, "Finished generating key from password");
    }

    public static byte[] getSecretKey(Context c) {
        if (!loaded) loadSecret(c);
        return key;
    }

    // Encodes to UTF-8 and clears both the input and the intermediate buffer
    private static byte[] encodeUtf8(char[] input) {
        // wrap shares the caller's array, so the fill below also zeroes the caller's password.
        CharBuffer wrap = CharBuffer.wrap(input);
        ByteBuffer bytes = Charset.forName("UTF-8").encode(wrap);

        // The encoder's backing array can be larger than the encoded text, so only the bytes from
        // position to limit are copied.
        byte[] output = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());

        Arrays.fill(wrap.array(), '\000');
        Arrays.fill(bytes.array(), (byte) 0x00);

        return output;
    }

    public static byte[] getSalt(Context c) {
        if (!loaded) loadSecret(c);
        return salt;
    }

    public static boolean hasSecret(@NonNull Context c) {
        if (!loaded) loadSecret(c);
        return key != null;
    }

    public static boolean isSecretEnabled(@NonNull Context c) {
        // Does not look at key or salt; the answer comes from SettingsUtil alone, so it can differ
        // from hasSecret.
        return SettingsUtil.isPasswordRequired(c);
    }

    private static void loadSecret(@NonNull Context c) {
        SharedPreferences prefs = c.getApplicationContext().getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);
        String sharedKeyTxt = prefs.getString("SharedSecret_Key", "");

        // An empty stored key, as saveSecret writes when no secret is set, means there is no
        // secret.
        if (!sharedKeyTxt.isEmpty()) {
            key = Base64.decode(sharedKeyTxt, Base64.DEFAULT);
            salt = Base64.decode(prefs.getString("SharedSecret_Salt", ""), Base64.DEFAULT);
        } else {
            key = null;
            salt = null;
        }
    }


}
