package com.dravelin.ivs.alg;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 结果打包与加密: the result is JSON text with the image as Base64 JPEG under "image", and is
 * encrypted with AES/CBC/PKCS5Padding, key MD5 of the license, IV MD5 of the random key, the IV
 * written in front of the cipher text.
 */
public class ImageEncryptor
{
	public static byte[] encode(Bitmap bmp, JSONObject info)
	{
		if (bmp != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			try
			{
				info.put("image", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return info.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] encrypt(byte[] data, String license, String randomKey)
	{
		try
		{
			byte[] key = md5(license);
			byte[] iv = md5(randomKey);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] out = new byte[iv.length + encrypted.length];

			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return out;
		}
		catch (GeneralSecurityException e)
		{
			// MD5 and AES/CBC/PKCS5Padding are on every platform.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(String text) throws GeneralSecurityException
	{
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}
}
