/*
 * Writes an object as a signed record and reads it back only after checking the signature. marshal
 * serializes the object into memory, then writes a big-endian int length, the bytes and their HMAC
 * under the key. unmarshal reads the same three parts and recomputes the HMAC before
 * deserializing. Both sides must use the same key, which is turned into bytes as UTF-8.
 */
package com.torriza.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A serialized object with an HMAC-SHA256 signature under a key, written to and read from a
 * stream. An object whose bytes were altered, or that was signed with another key, is refused.
 * The stream holds the length of the serialized object, the object and the 32-byte signature.
 */
public final class SignedObj
{
	private static final String ALGORITHM = "HmacSHA256";

	private SignedObj()
	{
	}

	public static void marshal(Object obj, String key, OutputStream out) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
		{
			oos.writeObject(obj);
		}
		byte[] data = bytes.toByteArray();
		DataOutputStream dos = new DataOutputStream(out);
		// A 100-byte serialized object gives a record of 4 + 100 + 32 = 136 bytes.
		dos.writeInt(data.length);
		dos.write(data);
		dos.write(sign(data, key));
		// Flushed but not closed: the caller owns the stream and may write more records after this
		// one.
		dos.flush();
	}

	/**
	 * The signature is checked before the object is read back.
	 * 
	 * @throws IOException when the stream is short, the signature does not match or the object
	 *           is not of the class
	 */
	public static <T> T unmarshal(Class<T> cls, String key, InputStream in) throws IOException
	{
		DataInputStream dis = new DataInputStream(in);
		int length = dis.readInt();
		if (length < 0)
			throw new IOException("Not a signed object");
		byte[] data = dis.readNBytes(length);
		byte[] signature = dis.readNBytes(32);
		// readNBytes returns fewer bytes when the stream ends early. A short object therefore
		// fails the length test, and a short signature fails isEqual, which is false for arrays of
		// different lengths.
		if (data.length != length || !MessageDigest.isEqual(signature, sign(data, key)))
			throw new IOException("The signature does not match: the contents were altered");
		// Deserialization starts only once the bytes are known to be the ones that were signed.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)))
		{
			return cls.cast(ois.readObject());
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException("Not a " + cls.getSimpleName(), e);
		}
	}

	private static byte[] sign(byte[] data, String key) throws IOException
	{
		try
		{
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return mac.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Unable to sign", e);
		}
	}
}
