/*
 * Wraps a SharedPreferences store so that key names and values are held encrypted with a
 * password-based cipher, while callers use plain keys and typed values. Every value is written as
 * a string: a two-character type tag such as "I#" goes in front, the text is padded to a multiple
 * of 64 chars, prefixed with its length and "|", encrypted, and turned into text by the supplied
 * Codec. Reads reverse these steps and check the tag. Key names pass through keyCache, which maps
 * each plain key to its encrypted form so repeated lookups skip the cipher.
 */
package app.messaging.notify;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptedPreferences implements SharedPreferences {
	// =========== Attributes ===========
	
	private static final char[] alphabet = "abcdefghijklmnopqrstuvwxyABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?$%&/{}()[]<>=+-.,*'^_:;".toCharArray();
	
	private long lastShuffleTime = 0;
	private String shuffledAlphabet;
	
	private final SharedPreferences prefs;
	private final SecretKey secretKey;
	/**
	 * One cipher per direction, each initialised once in the constructor; doFinal returns it to
	 * that state, so both are reused for every call, guarded by the synchronized encrypt and
	 * decrypt.
	 */
	private final Cipher encryptor, decryptor;
	private final SecureRandom random;
	private final Codec codec;
	/**
	 * Plain key name to encrypted key name; filled by both encryptKey and decryptKey and never
	 * cleared.
	 */
	private final HashMap<String, String> keyCache;
	
	// =========== Constructors ===========
	
	public EncryptedPreferences(final Context context, final SharedPreferences basePrefs, final String secretKeyData, final Codec codec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // Derives the key from the given secret with a fixed salt and 20 iterations, so the same
        // secret always opens the same stored data.
        this(context, basePrefs, new PBEKeySpec(secretKeyData.toCharArray(), "PBE_SALT_PLACEHOLDER".getBytes(), 20), "PBEWithMD5AndDES", codec);
    }
	
	public EncryptedPreferences(final Context context, final SharedPreferences basePrefs, final PBEKeySpec keySpec, final String algorithm, final Codec codec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		this.prefs = basePrefs;
		this.codec = codec;
		
		final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		// The same salt and iteration count feed both the key and the cipher parameters, so
		// encryption and decryption use matching settings.
		final PBEParameterSpec paramSpec = new PBEParameterSpec(keySpec.getSalt(), keySpec.getIterationCount());
		this.secretKey = keyFactory.generateSecret(keySpec);
		
		this.encryptor = Cipher.getInstance(algorithm);
		encryptor.init(Cipher.ENCRYPT_MODE, this.secretKey, paramSpec);
		
		this.decryptor = Cipher.getInstance(algorithm);
		decryptor.init(Cipher.DECRYPT_MODE, this.secretKey, paramSpec);
		
		keyCache = new HashMap<String, String>();
		random = new SecureRandom();
	}
	
	// =========== Methods ===========

	private synchronized String decrypt(final String enc) {
		try {
            // A null input is not rejected here; it is decrypted as an empty byte array.
            final byte[] raw = enc != null ? codec.decode(enc.getBytes()) : new byte[0];
			final String plain = new String(decryptor.doFinal(raw));
            
            //the leading characters tell us how long the data is. ignore the rest (could be a random sequence)
            final int offset = plain.indexOf("|") + 1;
            // Reads the decimal length that encrypt wrote in front; because that prefix holds only
            // digits, the first "|" is always the separator. Example: "4|I#42" plus padding gives
            // offset 2 and len 4, and returns "I#42" without the padding.
            final int len = Integer.parseInt(plain.substring(0, offset - 1));
            return plain.substring(offset, len + offset);
		} catch(Exception e) {
			// Any cipher, codec or parse failure, including a wrong secret or a value not written
			// by this class, surfaces as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private synchronized String encrypt(final String content, boolean obfuscate) {
		try {
            //the prefix holds the length of the content
            final int offset;
            // Length of the unpadded content in chars, written in front later so decrypt can cut
            // the padding off.
            offset = content.length();
            
            final StringBuilder builder = new StringBuilder(64);
            builder.append(content);

            if (obfuscate) {
                //shuffle alphabet
                final char[] alpha = alphabet.clone();
                if (lastShuffleTime < System.currentTimeMillis() - 1000) { //shuffle every second
                    // Swaps each position with a randomly chosen one from the whole array.
                    for (int i = 0, len = alpha.length;i < len;i++) {
                        final int rand = random.nextInt(len);
                        final char swap = alpha[i];
                        alpha[i] = alpha[rand];
                        alpha[rand] = swap;
                    }

                    lastShuffleTime = System.currentTimeMillis();
                    shuffledAlphabet = new String(alpha);
                }
                //add padding to make all data sets look the same size
                for (/*loop */;(builder.length() % 64) != 0;/* do nothing else */) {
                    builder.append(shuffledAlphabet.substring(0, 64 - (builder.length() % 64)));
                }
            } else {
                for (/*loop */;(builder.length() % 64) != 0;/* do nothing else */) {
                    final String padding = "abcdefghijklmnopqrstuvwxyABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?$%&/{}()[]<>=+-.,*'^_:;";
                    builder.append(padding.substring(0, 64 - (builder.length() % 64)));
                }
            }
            
            // Inserts "|" and then the length in front, giving for example "4|I#42" followed by 60
            // padding chars.
            builder.insert(0, "|").insert(0, offset);
            final byte[] raw = builder.toString().getBytes();
            
            final byte[] stringBytes = encryptor.doFinal(raw);
			// The Codec output bytes become a String through the platform charset.
			return new String(codec.encode(stringBytes));
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private String decryptKey(final String encKey) {
		// Holding keyCache while decrypt takes the instance lock fixes the lock order as keyCache
		// first, then this; encryptKey follows the same order.
		synchronized (keyCache) {
			//try to fetch key from cache
			for (Map.Entry<String, String> entry : keyCache.entrySet()) {
				if (entry.getValue().equals(encKey)) {
					return entry.getKey();
				}
			}
			
			final String plainKey = decrypt(encKey);
			keyCache.put(plainKey, encKey);
			return plainKey;
		}
	}
	
	private String encryptKey(final String plainKey) {
		synchronized (keyCache) {
			//modifications of keys are considered to be rare, so caching in memory should be enough
			String tempKey = keyCache.get(plainKey);
			// On a miss the key is encrypted with fixed padding and remembered, so later calls
			// return the same stored name.
			if (tempKey == null) {
				final String encKey = encrypt(plainKey, false);
				keyCache.put(plainKey, encKey);
				tempKey = encKey;
			}
			
			return tempKey;
		}
	}

	@Override
	public boolean contains(final String key) {
		// Checks presence under the encrypted name; the stored value is not decrypted.
		return prefs.contains(encryptKey(key));
	}

	@Override
	public EncryptedEditor edit() {
		// Edits go through the wrapper, so keys and values are encrypted before they reach the
		// base editor.
		return new EncryptedEditor(prefs.edit());
	}

	@Override
	public Map<String, ?> getAll() {
        // Every stored name is decrypted; each value must be either a string written by this class
        // or a set.
        final Map<String, ?> data = prefs.getAll();
        final Map<String, Object> tmpMap = new HashMap<String, Object>(data.size());

        for (Map.Entry<String, ?> entry : data.entrySet()) {
            final String key = decryptKey(entry.getKey());
            if (entry.getValue() instanceof Set) {
                // Sets are read again through getStringSet, which encrypts the name again and
                // decrypts each element.
                tmpMap.put(key, getStringSet(key, null));
                continue;
            }
            final String value = decrypt((String) entry.getValue());
            Object finalObj = null;
            
            // The type tag selects the parse; a value whose number fails to parse, or whose tag is
            // unknown, is left out of the result.
            if (value.startsWith("F#")) {
                try {
                    finalObj = Float.valueOf(value.substring(2));
                } catch(NumberFormatException nfe) {
                    // ignore
                }
            }
            
            if (value.startsWith("I#")) {
                try {
                    finalObj = Integer.parseInt(value.substring(2));
                } catch(NumberFormatException nfe) {
                    // ignore
                }
            }
            
            if (value.startsWith("L#")) {
                try {
                    finalObj = Long.parseLong(value.substring(2));
                } catch(NumberFormatException nfe) {
                    // ignore
                }
            }
            
            if (value.startsWith("B#")) {
                finalObj = Boolean.valueOf(value.substring(2));
            }

            if (value.startsWith("S#")) {
                finalObj = value.substring(2);
            }
            
            if (finalObj != null) {
                tmpMap.put(key, finalObj);
            }
        }
        
		return tmpMap;
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		// All types are stored as strings, so every getter reads getString under the encrypted
		// name.
		final String enc = prefs.getString(encryptKey(key), null);
		if (enc == null) {
			return defValue;
		}
		
		final String plain = decrypt(enc);
		// A tag other than the requested type throws ClassCastException, as SharedPreferences does
		// for a value of the wrong type.
		if (!plain.startsWith("B#")) {
			throw new ClassCastException();
		}
		
		return Boolean.parseBoolean(plain.substring(2));
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		final String enc = prefs.getString(encryptKey(key), null);
		if (enc == null) {
			return defValue;
		}
		
        try {
            final String plain = decrypt(enc);
            if (!plain.startsWith("F#")) {
                // This ClassCastException is not caught by the handler below; only a malformed
                // number falls back to defValue.
                throw new ClassCastException();
            }
            
            return Float.parseFloat(plain.substring(2));
        } catch (NumberFormatException exc) {
            return defValue;
        }
	}

	@Override
	public int getInt(final String key, final int defValue) {
		final String enc = prefs.getString(encryptKey(key), null);
		if (enc == null) {
			return defValue;
		}
		
		try {
            final String plain = decrypt(enc);
            if (!plain.startsWith("I#")) {
                throw new ClassCastException();
            }
            
            return Integer.parseInt(plain.substring(2));
        } catch (NumberFormatException exc) {
            return defValue;
        }
	}

	@Override
	public long getLong(final String key, final long defValue) {
		final String enc = prefs.getString(encryptKey(key), null);
		if (enc == null) {
			return defValue;
		}
		
        try {
            final String plain = decrypt(enc);
            if (!plain.startsWith("L#")) {
                throw new ClassCastException();
            }
            
            return Long.parseLong(plain.substring(2));
        } catch (NumberFormatException exc) {
            return defValue;
        }
	}

	@Override
	public String getString(final String key, final String defValue) {
		final String enc = prefs.getString(encryptKey(key), null);
		if (enc == null) {
			return defValue;
		}
		
		final String plain = decrypt(enc);
		if (!plain.startsWith("S#")) {
			throw new ClassCastException();
		}
		
		return plain.substring(2);
	}

    @TargetApi(11)
	@Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        Set<String> encSet;
        
        // String sets in SharedPreferences start at API 11, so older platforms read the set
        // through PrefsUtil.
        if (Build.VERSION.SDK_INT >= 11) {
            encSet = prefs.getStringSet(encryptKey(key), null);
        } else {
            encSet = PrefsUtil.getStringSet(prefs, encryptKey(key));
        }
        
		if (encSet == null) {
            return defValues;
		}
        
        final HashSet<String> set = new HashSet<String>(encSet.size());
        for (String entry : encSet) {
            // Elements are decrypted one by one and carry no type tag, matching how putStringSet
            // writes them.
            set.add(decrypt(entry));
        }
        
        return set;
    }

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		// Listeners are registered on the base store, so they receive the encrypted key names.
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	// =========== Inner Classes ===========
	
	public interface Codec {
		/**
		 * Turns cipher output into bytes that can be stored as a String, and back; decode has to
		 * invert encode.
		 */
		public byte[] encode(final byte[] plain);
		public byte[] decode(final byte[] encoded);
	}
	
	/**
	 * Inner editor that uses the outer instance's ciphers and key cache; the ...Value methods
	 * return this typed editor for chaining, while the interface methods return it as Editor.
	 */
	public final class EncryptedEditor implements Editor {
		private final SharedPreferences.Editor delegate;
		
		public EncryptedEditor(final Editor delegate) {
			this.delegate = delegate;
		}

		@TargetApi(9)
		@Override
		public void apply() {
            // apply exists from API 9 on; older platforms fall back to a blocking commit.
            if (Build.VERSION.SDK_INT >= 9) {
                delegate.apply();
            } else {
                delegate.commit();
            }
		}

		@Override
		public Editor clear() {
			return clearEntries();
		}
		
		public EncryptedEditor clearEntries() {
			// Clears the whole base store, including entries not written through this class.
			delegate.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return delegate.commit();
		}

		@Override
		public Editor putBoolean(final String key, final boolean value) {
			return putBooleanValue(key, value);
		}
		
		public EncryptedEditor putBooleanValue(final String key, final boolean value) {
			// Stores "B#true" or "B#false" with random padding; getBoolean checks for this tag.
			delegate.putString(encryptKey(key), encrypt("B#" + Boolean.toString(value), true));
			return this;
		}

		@Override
		public Editor putFloat(final String key, final float value) {
			return putFloatValue(key, value);
		}
		
		public EncryptedEditor putFloatValue(final String key, final float value) {
			delegate.putString(encryptKey(key), encrypt("F#" + Float.toString(value), true));
			return this;
		}

		@Override
		public Editor putInt(final String key, final int value) {
			return putIntValue(key, value);
		}
		
		public EncryptedEditor putIntValue(final String key, final int value) {
			delegate.putString(encryptKey(key), encrypt("I#" + Integer.toString(value), true));
			return this;
		}

		@Override
		public Editor putLong(final String key, final long value) {
			return putLongValue(key, value);
		}
		
		public EncryptedEditor putLongValue(final String key, final long value) {
			delegate.putString(encryptKey(key), encrypt("L#" + Long.toString(value), true));
			return this;
		}

		@Override
		public Editor putString(final String key, final String value) {
			return putStringValue(key, value);
		}
		
		public EncryptedEditor putStringValue(final String key, final String value) {
			// A null value becomes the text "S#null" and is read back as "null".
			delegate.putString(encryptKey(key), encrypt("S#" + value, true));
			return this;
		}

        @TargetApi(11)
		@Override
        public Editor putStringSet(String key, final Set<String> values) {
            // Each element is encrypted with random padding but no type tag; a null set throws
            // NullPointerException at values.size().
            final HashSet<String> set = new HashSet<String>(values.size());
            for (String value : values) {
                set.add(encrypt(value, true));
            }
            
            if (Build.VERSION.SDK_INT >= 11) {
                // Same API 11 split as in getStringSet, so both sides use the same storage form.
                delegate.putStringSet(encryptKey(key), set);
            } else {
                PrefsUtil.putStringSet(delegate, encryptKey(key), set);
            }
            
            return this;
        }
        
		@Override
		public Editor remove(final String key) {
			return removeKey(key);
		}
		
		public EncryptedEditor removeKey(final String key) {
			// Removes the entry by its encrypted name; the key cache keeps the mapping.
			delegate.remove(encryptKey(key));
			return this;
		}
	}
}
