package com.torrodor.intravue;

import com.torrodor.dsbsvr.server.DashboardServer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts response bodies with AES-GCM. The 256-bit key is given Base64 in dashboard.properties
 * as Decrypt.key; the answer is Base64 of (12-byte IV + ciphertext + tag).
 * Decrypt.suppress=true in dashboard.properties returns the body unchanged.
 */
public class Decrypt
{
	private static final SecureRandom random = new SecureRandom();

	public static String wrapUnlessSuppressed(String body) throws GeneralSecurityException
	{
		Properties props = DashboardServer.getSvrProperties();
		if ("true".equals(props.getProperty("Decrypt.suppress")))
			return body;

		String key = props.getProperty("Decrypt.key");
		if (key == null || key.isEmpty())
			throw new GeneralSecurityException("Decrypt.key is not set in dashboard.properties");

		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}
}
