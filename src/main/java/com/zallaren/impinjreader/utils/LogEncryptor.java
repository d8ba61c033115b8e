/*
 * Turns log text into RSA ciphertext encoded as Base64, using a public key read once from the
 * classpath resource public_key.pem. encryptLog triggers loadPublicKey, which takes the PEM text
 * from readPublicKeyFromResources, Base64-decodes its body in readPublicKeyBytes and builds an
 * X.509 key kept in the shared static publicKey. If the input counts as empty, the key cannot be
 * loaded or encryption throws, encryptLog returns the input unchanged.
 */
package com.zallaren.impinjreader.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import com.zallaren.impinjreader.logging.AppLogger;

public class LogEncryptor {

    /**
     * Cached across calls; stays null until a load succeeds, and while null encryptLog hands back
     * plain text.
     */
    private static PublicKey publicKey = null;

    public static String encryptLog(String textToEncrypt) {
    	try {
    		if(ReaderApiUtils.isEmptyValue(textToEncrypt)) {
    			return textToEncrypt;
    		}

    		//load public key
    		loadPublicKey();	
						
			if(publicKey == null) {
				return textToEncrypt;
			}

    		// OAEP padding is randomized, so the same text encrypts differently each time;
    		// decryption needs the matching private key and the same transformation.
    		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-384AndMGF1Padding");
    		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// Long text is encrypted in 126-character chunks joined by "::"
			if(textToEncrypt.length() > 126) {
				List<String> logsList = new ArrayList<String>();
				int i = 0;
				// A 300-character text yields chunks 0–125, 126–251 and 252–299: three Base64
				// blocks joined by two "::".
				while(i < textToEncrypt.length()) {
					String temp = textToEncrypt.substring(i, Math.min(i + 126, textToEncrypt.length()));
					if(temp != null) {
    					// getBytes() uses the platform default charset, so a chunk's byte length
    					// depends on its characters, not only on its 126-character count.
    					byte[] finalCipher = cipher.doFinal(temp.getBytes());
						if(finalCipher != null) {
							logsList.add(toBase64(finalCipher));
							i += 126;
						}
    				}
				}
				return String.join("::", logsList);
			} else {
				return toBase64(cipher.doFinal(textToEncrypt.getBytes()));
			}
    	} catch (Exception ex) {
			AppLogger.logError("Error in encryptLog ", ex);
        }
		return textToEncrypt; 
    }
	
	/**
	 * Gives null, not an empty string, for null or empty input.
	 */
	public static String toBase64(byte[] plainBinary) {
        if (plainBinary != null && plainBinary.length > 0) {
            return toUtf8String(new org.apache.commons.codec.binary.Base64().encode(plainBinary));
        } else {
            return null;
        }
    }
	
	public static String toUtf8String(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            return new String(bytes, StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }
	
	private static void loadPublicKey() {
		// Only a successful load sets publicKey; after a failure it stays null and the next call
		// tries again.
		if(publicKey == null) {
  		try {
  			byte[] publicKeyBytes = readPublicKeyBytes();
  			if(publicKeyBytes != null) {
  				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
  				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
  				publicKey = keyFactory.generatePublic(keySpec);
  			} 
  		} catch (Exception ex) {
  			AppLogger.logError("Error in loadPublicKey ", ex);
      }
    }
  }
  
  /**
   * Fixed at class initialisation from the JVM working directory, e.g. /opt/app gives
   * /opt/app/data/.
   */
  private static String dataDirectory = System.getProperty("user.dir") + "/data/";
 
	private static byte[] readPublicKeyBytes() {
		try {
      String keyFile = readPublicKeyFromResources();
      if(ReaderApiUtils.isEmptyValue(keyFile)) {
        AppLogger.logInfo("Unable to read public key file");
        return new byte[]{};
      }
			final String[] splitString = keyFile.split("\\r?\\n");
			StringBuilder sbKey = new StringBuilder();
			// Skip the PEM header and footer lines
			for (int i = 0; i < splitString.length; i++) {
				String item = splitString[i];
				if(item != null) {
					if(!item.startsWith("-----")) {
						sbKey.append(item);
					}
				}
			}
			org.apache.commons.codec.binary.Base64 b64 = new org.apache.commons.codec.binary.Base64();
			return b64.decode(sbKey.toString());
		} catch (Exception ex) {
			AppLogger.logError("Error in readKeyFile ", ex);
    }
    return new byte[]{};
  }

  public static String readPublicKeyFromResources() {
    try {
      // Looked up at the classpath root; if absent, the exception thrown below is caught in this
      // method, which then returns null.
      InputStream inputStream = LogEncryptor.class.getClassLoader().getResourceAsStream("public_key.pem");
      if (inputStream == null) {
        throw new IllegalStateException("public_key.pem not found in resources");
      }
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
        return reader.lines().collect(Collectors.joining("\n"));
      }
    } catch (IOException ex) {
      AppLogger.logError("Error in readPublicKeyFromResources1 ", ex);
    } catch (Exception ex) {
      AppLogger.logError("Error in readPublicKeyFromResources2 ", ex);
    }
    return null;
  }

  public static String getDataDirectory() {
    return dataDirectory;
  }
  
  public static String getConnectorConfigValue() {
    return ReaderDiscovery.hostKey;
  }
}
