/*
 * Hashes text with SHA-1 over its UTF-8 bytes and writes the digest as hex.
 */
package com.torrodor.dsbsvr.utility;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAHelper
{
	// SHA-1 of the UTF-8 text as 40 lower-case hex digits
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		// %02x on a Byte prints it unsigned with two digits, e.g. -1 becomes "ff" and 10 becomes
		// "0a", so 20 bytes give 40 characters.
		for (byte b : hash)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
