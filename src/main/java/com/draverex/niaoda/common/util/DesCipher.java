/*
 * Turns strings into Base64 DES/CBC ciphertext and back, with the DES key and IV both derived from
 * a SHA-1 hash of a key string, so encrypt and decrypt only match when given the same key string.
 * The String encrypt prepends a five-digit zero-padded length before encrypting, and the String
 * decrypt drops those five characters after decrypting.
 */
package com.draverex.niaoda.common.util;

import android.util.Base64;

import com.draverex.niaoda.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {

	public static String encrypt(String key, String input) {
		int prefixLen = 5;
		// For input "abc" this builds "00003abc"; an input of 100000 characters or more gives a
		// longer prefix, yet decrypt always strips exactly five.
		String content = String.format("%0" + prefixLen + "d", input.length())
				+ input;
		return encrypt(key, content.getBytes());
	}

	public static String encrypt(String key, byte[] input) {

		String result = StringUtils.EMPTY;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(input);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 用读取流的工具类处理输入流，并返回读取流
			CipherInputStream cis = new CipherInputStream(bais,
					createCipher(key, true));

			// 每次读取字节的缓冲区
			byte[] buffer = new byte[1024];
			int r;
			// 循环读取
			while ((r = cis.read(buffer, 0, buffer.length)) > 0) {
				// 将加密后的字节写入输出流
				baos.write(buffer, 0, r);
			}
			
			// The stream is read in 1024-byte chunks until read returns no more bytes, and the
			// ciphertext is collected in baos.
			if(baos.size() == 0){
				result = "";
			}else{
				result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			}			
			// Base64.DEFAULT wraps lines, so CR and LF are removed to give a single-line string;
			// on any exception the error is logged and StringUtils.EMPTY is returned.
			result = result.replaceAll("(\\r|\\n)", "");
		} catch (Exception e) {
			Logger.error("Exception .. " + e.getMessage(), e);
		}

		return result;
	}

	public static String decrypt(String key, String input) {
		return decrypt(key, Base64.decode(input, Base64.DEFAULT));
	}

	public static String decrypt(String key, byte[] crypto) {
		String result = StringUtils.EMPTY;
		try {
			Cipher cipher = createCipher(key, false);
			// The whole ciphertext is decrypted in one doFinal call, and the bytes are turned into
			// text with the platform default charset, matching the getBytes() used when
			// encrypting.
			byte[] clearis = cipher.doFinal(crypto);
			result = new String(clearis);
			// Drops the length prefix without reading or checking it; any failure is printed and
			// StringUtils.EMPTY is returned.
			result = result.substring(5);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	// Create a Cipher.
	private static Cipher createCipher(String strkey, boolean encrypt)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException {
		// Setup the key and IV material.
		byte[] key = strkey.getBytes("ISO646-US");
		// Create the hash of the key.
		MessageDigest hash = MessageDigest.getInstance("SHA1");
		// Get the bytes of the hash.
		byte[] hashedBytes = hash.digest(key);
		// Setup the key and the IV.
		byte[] desKeyData = new byte[8]; // 前8字节当key
		// SHA-1 gives 20 bytes: bytes 0 to 7 become the key, bytes 8 to 15 the IV, and bytes 16 to
		// 19 are unused.
		byte[] desIv = new byte[8]; // 后8字节当IV
		System.arraycopy(hashedBytes, 0, desKeyData, 0, desKeyData.length);
		System.arraycopy(hashedBytes, 8, desIv, 0, desKeyData.length);

		// Create the DES key specification.
		DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
		// Create a DES key from the DESKeySpec object.
		SecretKey desKey = SecretKeyFactory.getInstance("DES").generateSecret(
				desKeySpec);
		// Create a parameter specification object.
		IvParameterSpec desParams = new IvParameterSpec(desIv);
		// Derive a Cipher in DES in CBC mode.
		Cipher cipher = Cipher
				.getInstance("DES" + "/CBC/PKCS5Padding");
		// Initialize the cipher for encryption or decryption using DES key.
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				desKey, desParams);
		return cipher;
	}


}
