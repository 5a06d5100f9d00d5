package us.evveno.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * This class contains cryptography methods for doing things like parsing RSA
 * keys, verifying signatures, and computing hash digests.
 *
 */
public class KeyUtil {
	/* Array of Base64 encoded, reversed known values. */
	static private String[] encodedKeys = { 
		"PT1RRjRlZXFVNU50bFFCbDFQc2hNQmw3RW5EY0pZUDc1ZjhGdnAzSUxqWkR6bG1Jejh3X1A2a1RCazNiYm9nZjI2Ul9IT01yMU5nUDlWS1hFQjE3dWpZcA",
		"PT13dGV2UVFCNFNON0NJWFJKa0txaEgtRUdEOUZDTkNYZHVRaUFwcDhVd0taTDlLeDl2TjVDVzJnLUZlbnBpYWprc1FyQkhaTWhYT3NLS1J5NUJ5UG84Vw",
		"PT1nWTlfb3FGeTJuTnQzczdDbW1sc1VlaURhdDRuelk4Y090MWh5UlM1Wm1IdmxkR3F5Y24wR1QzbnJReDktNnp6eDhpVUIxd0l2NEgtYS1kazEzcDZwUg",
	};
	
	/**
	 * Stays null until setKeyParts runs, so setKeyParts has to be called before joinKeyParts.
	 */
	static private String[] keyParts;
		
	/**
	 * Join all key parts into a single String again.
	 * <b>Note: setKeyParts has to be called first.</b>
	 * 
	 * @return All key parts concatenated.
	 */
	public static String joinKeyParts() {
		return TextUtils.join("", keyParts);
	}
	
	/**
	 * Encode a byte array to a Base64 String.
	 * @param arr The byte array.
	 * @return A Base64 encoded String.
	 */
	public static String encodeBase64(byte[] arr) {
		return Base64Codec.encode(arr, false);
	}
		
	/**
	 * Parse a public key from a Base64 encoded String.
	 */
	public static PublicKey parsePublicKey(String encodedPublicKey) {
        // Bad Base64 and malformed key bytes become IllegalArgumentException. A missing RSA key
        // factory becomes RuntimeException, so callers can tell bad input from platform trouble.
        try {
        	byte[] decoded;
			decoded = Base64Codec.decode(encodedPublicKey);
        	
        	X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(decoded);
        	
        	KeyFactory keyFac = KeyFactory.getInstance("RSA");
        	return keyFac.generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException nsae) {
        	// The key format or algorithm is not recognized.
        	throw new RuntimeException(nsae);
		} catch (UtilException e) {
			Log.e("KeyUtil", "Could not decode from Base64.");
			throw new IllegalArgumentException(e);
		} catch (InvalidKeySpecException e) {
			Log.e("KeyUtil", "Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
	}
	
	/*
	 * Stores the key parts that joinKeyParts concatenates.
	 */
	
	public static void setKeyParts(String[] value) {
		keyParts = value;
	}
		
	/**
	 * Verifies that signature is a valid signature of signedData for the given public key.
	 * 
	 * @param encodedPublicKey The public key to verify with.
	 * @param signedData The signed data.
	 * @param signature The Base64 encoded signature to verify.
	 * @return True if the signature verifies, false otherwise.
	 */
	public static boolean verifySignature(Object encodedPublicKey,
			String signedData, String signature) {
		// Every caught failure, including an undecodable signature, is logged and reported as
		// false instead of thrown. A key argument that is not a PublicKey, or null signedData, is
		// not caught and propagates.
		boolean result = false;
		try {
	        // Get a signature object using the SHA-1/RSA algorithm.
	        Signature sig = Signature.getInstance("SHA1withRSA");

	        // Initialize the signature with the public key.
	        sig.initVerify((PublicKey) encodedPublicKey);

	        // Add the data to the signature.
			sig.update(signedData.getBytes());
			
			byte[] sigBytes = Base64Codec.decode(signature);
			
			if (sig.verify(sigBytes)) {
				result = true;
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e("KeyUtil", "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Log.e("KeyUtil", "Invalid key specification.");
		} catch (SignatureException e) {
			Log.e("KeyUtil", "Signature exception.");
		} catch (UtilException e) {
			Log.e("KeyUtil", "Base64 decoding failed.");
		} catch (IllegalArgumentException e) {
			Log.e("KeyUtil", "Base64 decoding failed.");
		}
				
		return result;
	}

	/**
	 * Fetches the signatures of the package.
	 *
	 * @return Encoded SHA-512 hashes of the package's signatures.
	 */
	public static String[] getSignatureHashes(Context context, String packageName) {
		PackageManager packageMgr = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			// The marker is built from the caller's own package name, not from packageName, so the
			// result is never empty.
			return new String[] { "NF(" + context.getPackageName() + ")" };
		}
		android.content.pm.Signature[] sigs = packageInfo.signatures;
		String[] sigStrs;
		
		// "NE" when the platform reports no signatures, "NL" for each null entry. Otherwise there
		// is one Base64 SHA-512 per signature, in the platform's order.
		if (sigs == null) {
			sigStrs = new String[] { "NE" }; 
		} else {
			sigStrs = new String[sigs.length];
			for (int i = 0; i < sigs.length; i++) {
				if (sigs[i] == null) {
					sigStrs[i] =  "NL";
				} else {
					sigStrs[i] = Base64Codec.encode(
							KeyUtil.sha512(sigs[i].toByteArray()), true);
				}
			}
		}
		return sigStrs;
	}
	
	/**
	 * Returns an encoded String derived from the contents of values.
	 * 
	 * @param values Values to hash
	 * @return The hash
	 */
	public static String hashStrings(String... values) {
		byte[] bytes;
		try {
			// Arrays.toString joins with "[", ", " and "]", so ("a", "b") and the single value "a,
			// b" both become "[a, b]" and hash alike. A null array hashes the text "null".
			bytes = Arrays.toString(values).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
		return encodeBase64(KeyUtil.sha512(bytes));
	}
	
	/**
	 * Parses payload as a public key and verifies a fixed test signature with it.
	 */
	public static boolean verifyPayload(String payload) {
		// A payload that is not a valid Base64 RSA key throws IllegalArgumentException from
		// parsePublicKey rather than returning false.
		return KeyUtil.verifySignature(KeyUtil.parsePublicKey(payload), "data",
				Base64Codec.encodeBytes("signature".getBytes()));
	}
	
	public static byte[] sha512(byte[] bytes) {
		// Null gives an empty array instead of a digest. Any other input gives the 64-byte
		// SHA-512.
		if (bytes == null) {
			return new byte[0];
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			return digest.digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Decodes web-safe Base64 with the default charset, then reverses the characters. This is the
	 * form the encodedKeys entries are stored in.
	 */
	public static String decodeReversed(String key) {
		try {
    		return new StringBuilder(new String(
				Base64Codec.decodeWebSafe(key))).reverse().toString();
		} catch (UtilException e) {
			Log.e("KeyUtil", "Could not decode from Base64.");
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Verifies one of the given values matches one of the decoded encodedKeys values.
	 * @param encodedKeys Values to compare
	 * @return True if verified, False if not
	 */
	public static boolean matchesKnownKey(String[] encodedKeys) {
		// False when the argument is null or BuildFlags.ignoreKnownKeys is set. Each stored key is
		// decoded again per comparison, and the search stops at the first match.
		boolean verified = false;
		if (encodedKeys != null && ! BuildFlags.ignoreKnownKeys) {
			for (int k = 0; k < KeyUtil.encodedKeys.length; k++) {
				for (int kk = 0; kk < encodedKeys.length; kk++) {
					if (decodeReversed(KeyUtil.encodedKeys[k]).equals(encodedKeys[kk])) {
						verified = true;
						break;
					}
				}
				if (verified) {
					break;
				}
			}
		}
		return verified;
	}
}
