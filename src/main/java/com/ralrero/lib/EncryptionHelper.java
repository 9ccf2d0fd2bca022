package com.ralrero.lib;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper
{
	private static final String		m_className							= "EncryptionHelper";

	// singleton ===============
	private static EncryptionHelper m_inst = null;

	public static EncryptionHelper getInstance(boolean bForceNew)
	{
		if (bForceNew)
		{
			m_inst = null;
		}
		return getInstance();
	}

	public static EncryptionHelper getInstance()
	{
		if (m_inst == null)
		{
			m_inst = new EncryptionHelper();
		}
		return m_inst;
	}

	private EncryptionHelper()
	{
		init();
	}
	// singleton ===============

	private void init()
	{
	}
	
	//This is for msg size of 8 bytes, it performs an interpolation by 4 bytes
	public byte[] encrypt_tdes_16bytes_interpolate4bytes(byte[] key, byte[] msg1, byte[] msg2) throws Exception
	{
		//msg1 and msg2 have to be 8 bytes
		if (msg1.length!=8 || msg2.length!=8)
		{
			if (msg1.length!=8)
			{
				throw new Exception("msg1 length must be 8 bytes");
			}
			else if (msg2.length!=8)
			{
				throw new Exception("msg2 length must be 8 bytes");
			}
		}
		
		//Prepare msg
		//4 bytes interpolate block
		int count = 0;
		byte[] msgBytes = new byte[16];
		
		System.arraycopy(msg1, 4, msgBytes, count, 4);
		count+=4;
		System.arraycopy(msg2, 0, msgBytes, count, 4);
		count+=4;
		System.arraycopy(msg1, 0, msgBytes, count, 4);
		count+=4;
		System.arraycopy(msg2, 4, msgBytes, count, 4);
		
		return encrypt_tdes_16bytes(key, msgBytes);
	}
	
	//Note: msg1 and msg2 must be 8 bytes
	public byte[] encrypt_tdes_16bytes(byte[] key, byte[] msg1, byte[] msg2) throws Exception
	{
		//msg1 and msg2 have to be 8 bytes
		if (msg1.length!=8 || msg2.length!=8)
		{
			if (msg1.length!=8)
			{
				throw new Exception("msg1 length must be 8 bytes");
			}
			else if (msg2.length!=8)
			{
				throw new Exception("msg2 length must be 8 bytes");
			}
		}
		
		//Prepare msg
		int count = 0;
		byte[] msgBytes = new byte[16];
		
		System.arraycopy(msg1, 0, msgBytes, count, 8);
		count+=8;
		System.arraycopy(msg2, 0, msgBytes, count, 8);
		count+=8;
		
		return encrypt_tdes_16bytes(key, msgBytes);
	}
	
	//Note: msg must be 16 bytes
	public byte[] encrypt_tdes_16bytes(byte[] key, byte[] msg) throws Exception
	{
		//msg has to be 16 bytes
		if (msg.length!=16)
		{
			throw new Exception("msg length must be 16 bytes");
		}
		else
		{
			return encrypt_tdes(key, msg);
		}
	}
	
	public byte[] encrypt_tdes(byte[] key, byte[] msg) throws Exception
	{
		SecretKey secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] cipherBytes = cipher.doFinal(msg);
		
		return cipherBytes;
	}

}
