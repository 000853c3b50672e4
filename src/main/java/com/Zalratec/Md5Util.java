/*
 * Hashes a string with MD5 and returns the digest as a 32-digit hex string.
 */
package com.Zalratec;

import android.view.MotionEvent;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static String md5(final String src) {

		byte[] encrypted = null;

		try {

			MessageDigest md5 = MessageDigest.getInstance("MD5");

			// getBytes uses the platform's default charset, so the hash of non-ASCII text depends
			// on that encoding.
			md5.update(src.getBytes());

			encrypted = md5.digest();

		} catch (NoSuchAlgorithmException e) {

			// A missing MD5 provider is turned into an unchecked exception.
			throw new RuntimeException("没有md5这个算法！");

		}

		// Signum 1 reads the digest as a positive number, so toString(16) has no minus sign but
		// drops leading zeros.
		BigInteger bigInteger = new BigInteger(1, encrypted);

		String md5Code = bigInteger.toString(16);

		// left-pad with zeros to the full 32 hex digits
		for (int i = md5Code.length(); i < 32; i++) {

			md5Code = "0" + md5Code;

		}

		return md5Code;

	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
