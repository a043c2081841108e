package br.com.zaltelor.sd.init;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the password of cfg/user.xml: AES (ECB, PKCS5 padding) with the key below, Base64-encoded.
 */
public class AESUtils {

	private static final byte[] CHAVE = "q7Vd2LmX9sRt4KwP".getBytes(StandardCharsets.US_ASCII);

	public static String decrypt(final String textoCriptografado) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(textoCriptografado.trim())), StandardCharsets.UTF_8);
	}
}
