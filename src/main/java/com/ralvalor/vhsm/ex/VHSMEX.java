/*
 * Wraps a native device library for Java: the class loads the vhsmkeyex library when it is first
 * initialized, and each operation is a native method that returns an int status. The doc comments
 * give 0 as success, and the XKR constants name the negative failure codes. Device calls take a
 * long handle, which OpenDev receives into a long array and CloseDev takes last. Results come back
 * in caller-supplied byte arrays, int arrays for lengths, or the XDJA structures and
 * VHSM_SERVER_INFO objects passed in to be filled. The remaining constants give the role, file,
 * mode and size values that these calls take.
 */
package com.ralvalor.vhsm.ex;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_KEY_ATTR;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

public class VHSMEX {
	static{
 		// The static block runs once, when the class is initialized. If the library cannot be
 		// found, the first use of VHSMEX fails with UnsatisfiedLinkError before any native method
 		// runs. The name is mapped per platform, for example to libvhsmkeyex.so on Linux or
 		// vhsmkeyex.dll on Windows.
 		System.loadLibrary("vhsmkeyex");
	}

	/**
	 * <pre>
	 * 初始化模块，在VDE模式下使用
	 * </pre>
	* @param pData 写入的数据
	* @param len 写入数据的长度
	* @param pKey 写入模块所需的数据
	* @param keyLen 写入模块数据的长度
	* @return 0-成功；其它-失败
	*/
	public native int InitModule(byte[] pData, int len, byte[] pKey, int keyLen, byte[] authData, int authDataLen);
	
	/**
	 * 读取本地PC的硬盘序列号
	 * @param serialNo 接收硬盘序列号的buffer
	 * @param serialNoLen 返回的硬盘序列号的长度
	 * @return 0-成功；其它-失败
	 */
	public native int GetDiskSerialNumber(byte[] serialNo, int[] serialNoLen);
	
	/**
	 * @param version 接收版本信息的buffer
	 * @param versionLen 返回的buffer长度
	 * @return 0-成功；其它-失败
	 */
	public native int GetVersion(byte[] version, int[] versionLen);
	
	/**
	 * @param dateTime 接收时间信息的buffer
	 * @param dateTimeLen 返回的buffer长度
	 * @return 0-成功；其它-失败
	 */
	public native int GetDateTime(byte[] dateTime, int[] dateTimeLen);
	
	/**
	 * Each PIN array comes with its own length argument, which is how the number of bytes to use
	 * is given. PIN_MIN_LEN and PIN_MAX_LEN define 3 and 16 as the PIN length bounds.
	 */
	public native int CreateDevFile(int diskIndex, byte[] serialNo, int serialLen, byte[] adminPin, int adminPinLen,
			byte[] userPin, int userPinLen);
	
	/**
	 * count is an int array because Java passes int by value, so the number of devices can come
	 * back only through it. devType takes a device type constant such as CT_ALL (0x0000) or
	 * CT_VHSMNET, which is 0x0800 | 0x10 = 0x0810.
	 */
	public native int EnumDev(int devType, int[] count);

	/**
	 * The handle comes back through a long array for the same reason, and that value is what the
	 * later device calls and CloseDev take.
	 */
	public native int OpenDev(int index, long[] handle);

	public native int CloseDev(long handle);
	
	public native int LockDev(long handle);

	public native int UnlockDev(long handle);
	
	public native int GetDevInfo(long handle, XDJA_DEVINFO xdjaDevInfo);
	
	public native int GetServerInfo(long handle, VHSM_SERVER_INFO serverInfo);

	/**
	 * role takes one of the ROLE_ constants, such as ROLE_A (0x01) for the administrator or ROLE_B
	 * (0x02) for the user, as their doc comments label them.
	 */
	public native int ChangePIN(long handle, int role, byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen);
	
	public native int GetPinTryCount(long handle, int role);
	
	public native int VerifyPIN(long handle, int role, byte[] pin, int pinLen);
	
	public native int CoVerifyPIN(long handle, int type, byte[] dir, int dirLen, byte[] hash, int hashLen, byte[] pin,
			int pinLen);
	
	public native int UnlockPIN(long handle, int role, byte[] md5PinU, int md5PinLenU, byte[] md5PinA, int md5PinLenA);

	public native int ReloadPIN(long handle, int role, byte[] md5PinU, int md5PinLenU, byte[] md5PinB, int md5PinLenB);
	
	public native int CardReset(long handle);
	
	public native int ExternalAuth(long handle, byte algId, byte[] authData);
	
	  
	/**
	 * 创建文件，不能创建多级目录 
	 * @param xdjaFile 
	 * @return 0-成功；其它-失败
	 */
	public native int CreateFile(long handle, XDJA_FILE xdjaFile);
	
	/**
	 * File ids are byte arrays, and FILE_ID_LEN gives 2 bytes as their length. The same id form is
	 * used by DeleteFile, GetFileInfo, ReadFile and WriteFile.
	 */
	public native int SelectFile(long handle, byte[] fileId);
		
	public native int DeleteFile(long handle, byte[] fileId);
	
	/**
	 * GetFileInfo fills the XDJA_FILE passed in, the same structure type that CreateFile takes as
	 * its description of a file.
	 */
	public native int GetFileInfo(long handle, byte[] fileId, XDJA_FILE xdjaFile);
	
	/**
	 * offset and length select a byte range of the file, and buffer is the Java side of the
	 * transfer. ReadFile and WriteFile share this signature.
	 */
	public native int ReadFile(long handle, byte[] fileId, int offset, int length, byte[] buffer);
	
	public native int WriteFile(long handle, byte[] fileId, int offset, int length, byte[] buffer);
	
	public native int ReadRsaPubKey(long handle, byte[] pubKeyId, XDJA_RSA_PUBKEY pubKey);
	
	public native int WriteRsaPubKey(long handle, byte[] pubKeyId, XDJA_RSA_PUBKEY pubKey);
	
	public native int WriteRsaPriKey(long handle, byte[] priKeyId, XDJA_RSA_PRIKEY priKey);

	public native int ReadSm2PubKey(long handle, byte[] pubkeyId, XDJA_SM2_PUBKEY sm2Key);
	
	public native int WriteSm2PubKey(long handle, byte[] pubkeyId, XDJA_SM2_PUBKEY sm2Key);
	
	public native int WriteSm2PriKey(long handle, byte[] prikeyId, XDJA_SM2_PRIKEY sm2Key);
	
	/**
	 * certLen is an int array so the certificate length can come back to the caller. WriteCert
	 * takes its length as a plain int instead.
	 */
	public native int ReadCert(long handle, byte[] certId, byte[] cert, int[] certLen);
	
	public native int WriteCert(long handle, byte[] certId, byte[] cert, int certLen);
	
	public native int GenRandom(long handle, int genLen, byte[] randomData);

	public native int CreateKey(long handle, XDJA_KEY_ATTR xdjaKeyAttr);
	
	/**
	 * keyid is declared as byte, so ids held as int values need a (byte) cast. Values from 128 to
	 * 255 appear negative in Java but keep the same bit pattern.
	 */
	public native int ImportKey(long handle, int keyLen, byte[] key, byte keyid);
	
	public native int DeleteKey(long handle, byte keyid);
	
	/**
	 * mode combines two bits, as the mode constants show: 0x10 selects CBC and 0x1 selects
	 * encryption. So CBC_ENCRYPT is 0x10 | 0x1 = 0x11, and ECB_DECRYPT is 0x0. OP_ENCRYPT (1) and
	 * OP_DECRYPT (0) match the low bit.
	 */
	public native int SM4(long handle, byte[] key, int mode, int dataLen, byte[] indata, byte keyid, byte[] outdata);
	
	public native int SM4KEY(long handle, byte[] file, byte[] strfile, int mode, int type, byte[] indata, byte[] outdata);
	
	public native int AESKEY(long handle, byte[] readbuf, int readfileLen, byte[] writebuf, int writefileLen,
			int type, byte[] indata, byte[] outdata);
	
	/**
	 * SM1 has the same parameter layout as SM4, including the mode values and a byte keyid.
	 */
	public native int SM1(long handle, byte[] key, int mode, int dataLen, byte[] indata, byte keyid, byte[] outdata);
	
	public native int SM1KEY(long handle, byte[] readbuf, byte[] filecontent, int keyid, int type, byte[] indata,
			byte[] outdata);
	  



	/**
	 * The RSA size constants relate as bytes and bits. CARD_RSA_LEN is 128 bytes, a 1024-bit
	 * modulus, with 64-byte primes. MAX_RSA_MODULUS_BITS is 0x800 = 2048 bits, which gives
	 * MAX_CARD_RSA_LEN 2048 / 8 = 256 and MIN_CARD_PRIME_LEN 256 / 2 = 128.
	 */
	public native int GenRSAKeyPair(long handle, int prikeyId, byte[] pubKeyId, byte[] priKeyId, XDJA_RSA_PUBKEY pubKey,
			XDJA_RSA_PRIKEY priKey);

	public native int SM3(long handle, byte[] indata, int indataLen, byte[] outdata);

	public native int RSAPubKeyCalc(long handle, byte[] pubKeyId, XDJA_RSA_PUBKEY rsaPubKey, byte[] indata, int encMode,
			byte[] outdata, int[] outDataLen);

	public native int RSAPriKeyCalc(long handle, byte[] priKeyId, byte[] indata, int encMode, byte[] outdata, int[] outDataLen);

	public native int RSASign(long handle, int hash, byte[] priKeyId, int priKeyLen, byte[] indata, int indataLen, byte[] outdata, int []outDataLen);

	public native int RSASignVerify(long handle, int hash, byte[] pubKeyId, XDJA_RSA_PUBKEY rsaPubKey, int dataHashLen, byte[] indata, int signLen,
			byte[] signData);


	/**
	 * 设置SM2 ID,仅在VDE模式下使用
	 * @param id
	 * @param idLen
	 */
	public native int SetSM2Id(long handle, byte[] id, int idLen);

	/**
	 * 获取SM2 ID,仅在VDE模式下使用
	 * @param id
	 * @param idLen
	 */
	public native int GetSM2Id(long handle, byte[] id, int[] idLen);


	/**
	 * KEY_LEN_SM2 defines 32 bytes as the SM2 key length that these key structures relate to.
	 */
	public native int GenSM2KeyPair(long handle, byte[] pubKeyId, byte[] priKeyId, XDJA_SM2_PUBKEY pubKey,
			XDJA_SM2_PRIKEY priKey);

	public native int SM2Encrypt(long handle, byte[] pubKeyId, XDJA_SM2_PUBKEY sm2PubKey, byte[] indata, int indataLen,
			byte[] outdata, int[] outdataLen);

	public native int SM2EncryptGM(long handle, byte[] pubKeyId, XDJA_SM2_PUBKEY sm2PubKey, byte[] indata,
			int indataLen, byte[] outdata, int[] outdataLen);

	public native int SM2Decrypt(long handle, byte[] priKeyId, byte[] indata, int indataLen, byte[] outdata, int[] outdatalen);

	public native int SM2DecryptGM(long handle, byte[] priKeyId, byte[] indata, int indataLen, byte[] outdata, int[] outdatalen);

	/**
	 * uid and uidLen carry the user identity. SM2_UID_MAX defines 64 bytes as its bound, and
	 * SM2SignVerify takes the same pair.
	 */
	public native int SM2Sign(long handle, byte[] priKeyId, byte[] uid, int uidLen, byte[] indata, int indataLen,
			byte[] outdata, int[] outdatalen);

	public native int SM2SignVerify(long handle, byte[] uid, int uidLen, XDJA_SM2_PUBKEY sm2PubKey, byte[] signValue,
			int ulSignLen, byte[] signData);

	public native int SM2KeyGenInit(long handle, byte[] UserID, byte[] data, int[] dataLen);

	/**
	 * mode and dwTmpAlg are bytes, so int constants such as TMP_ALG_SM4 (0x03) or XDD_SM3 (0x02)
	 * need a (byte) cast to be passed. keyLen is an int array so the resulting length can come
	 * back.
	 */
	public native int SM2KeyGenCompute(long handle, byte[] dwOpr, byte[] priId, byte[] uid, int uidLen, byte[] sm2Key, int[] keyLen,
			byte mode, byte dwTmpAlg);

	public native int SM2KeyGenVerify(long handle, byte[] UserID, int uidLen);

	/**
	 * Every failure code is XKR_BASE minus a fixed offset, for example XKR_PASSWORD = 0 - 10 =
	 * -10. XKR_OK is written as a literal 0, so it stays zero even if XKR_BASE changes.
	 */
	public final static int XKR_BASE = 0;
	public final static int XKR_OK = 0;
	public final static int XKR_NO_HANDLE = (XKR_BASE - 1);
	public final static int XKR_RESET_FAILED = (XKR_BASE - 5);
	public final static int XKR_NO_ROLE = (XKR_BASE - 6);
	public final static int XKR_DATAIN_SIZE = (XKR_BASE - 7);
	public final static int XKR_OUTBUF_SIZE = (XKR_BASE - 8);
	public final static int XKR_INVALID_PARA = (XKR_BASE - 9);
	public final static int XKR_PASSWORD = (XKR_BASE - 10);
	public final static int XKR_NO_POWER = (XKR_BASE - 15);
	public final static int XKR_KEY_LOCKED = (XKR_BASE - 16);
	public final static int XKR_FILE_NOT_EXIST = (XKR_BASE - 20);
	public final static int XKR_NO_FILE_SPACE = (XKR_BASE - 21);
	public final static int XKR_NOT_GET_RANDOM = (XKR_BASE - 22);
	public final static int XKR_FILE_EXIST = (XKR_BASE - 23);
	public final static int XKR_FILE_CONTENT = (XKR_BASE - 24);
	public final static int XKR_WRONG_STATE = (XKR_BASE - 25);
	public final static int XKR_INVALID_DATA = (XKR_BASE - 29);
	public final static int XKR_KEYFILE_NOT_EXIST = (XKR_BASE - 31);
	public final static int XKR_KEY_NOT_EXIST = (XKR_BASE - 32);
	public final static int XKR_WRONG_KEY_TYPE = (XKR_BASE - 33);
	public final static int XKR_BAD_PUBKEY = (XKR_BASE - 34);
	public final static int XKR_HASH_FAILED = (XKR_BASE - 35);
	public final static int XKR_RSAPUBLIC_FAILED = (XKR_BASE - 36);
	public final static int XKR_BAD_PRIKEY = (XKR_BASE - 37);
	public final static int XKR_CONDITION = (XKR_BASE - 40);
	public final static int XKR_DECRYPT_FAIL = (XKR_BASE - 41);
	public final static int XKR_NOT_FIND_DATA = (XKR_BASE - 42);
	public final static int XKR_EXAUTH_FAIL = (XKR_BASE - 45);
	public final static int XKR_RSA_NOT_FIND = (XKR_BASE - 46);
	public final static int XKR_TLOCK_FAILD = (XKR_BASE - 47);
	public final static int XKR_TLOCK_TIMEOUT = (XKR_BASE - 48);
	public final static int XKR_BAD_CERT = (XKR_BASE - 49);
	public final static int XKR_SIGN_VERIFY = (XKR_BASE - 50);
	public final static int XKR_MALLOC_FALID = (XKR_BASE - 95);
	public final static int XKR_BUFFERISNULL = (XKR_BASE - 96);
	public final static int XKR_NO_KEY = (XKR_BASE - 97);
	public final static int XKR_NOT_SUPPORT = (XKR_BASE - 98);
	public final static int XKR_UNKNOWN = (XKR_BASE - 100);
	public final static int XKR_DEV_NOT_FOUND = (XKR_BASE - 101);
	public final static int XKR_READ_FILE_INFO = (XKR_BASE - 102);
	public final static int XKR_DEV_TYPE = (XKR_BASE - 103);
	public final static int XKR_DEV_VERIFY = (XKR_BASE - 104);
	public final static int XKR_WRITE_DEV_SN = (XKR_BASE - 105);
	public final static int XKR_CLOSE_DEV_FAIL = (XKR_BASE - 106);
	public final static int XKR_DEV_ERR = (XKR_BASE - 107);
	public final static int XKR_RSA_GEN_FAIL = (XKR_BASE - 108);
	public final static int XKR_SM2_GEN_FAIL = (XKR_BASE - 109);
	public final static int XKR_FILE_TYPE = (XKR_BASE - 110);
	public final static int XKR_RSAPRIVATE_FAILED = (XKR_BASE - 111);
	public final static int XKR_SM2_GET_PARAM = (XKR_BASE - 112);
	public final static int XKR_SIGN_FAIL = (XKR_BASE - 113);
	public final static int XKR_SM2PUBLIC_FAILED = (XKR_BASE - 114);
	public final static int XKR_SM2PRIVATE_FAILED = (XKR_BASE - 115);
	public final static int XKR_SM2_GEN_COMPUTE = (XKR_BASE - 116);
	public final static int XKR_SM2_GEN_VERIFY = (XKR_BASE - 117);
	public final static int XKR_PACK_ENVELOPE = (XKR_BASE - 118);
	public final static int XKR_UNPACK_ENVELOPE = (XKR_BASE - 119);
	
	/** 设备类型，全部 */
	public final static int CT_ALL = 0x0000;

	/** 网络设备 */
	public final static int CT_VHSMNET = (0x0800 | 0x10);

	/** 文件类型，普通数据文件 */
	public final static int FILE_BINARY = 0x01;
	/** 文件类型，公钥文件 */
	public final static int FILE_PUBLIC = 0x02;
	/** 文件类型，私钥文件 */
	public final static int FILE_PRIVATE = 0x03;

	/** PIN最大长度 */
	public final static int PIN_MAX_LEN = 16;
	/** PIN最小长度 */
	public final static int PIN_MIN_LEN = 3;

	/** 文件标识长度 */
	public final static int FILE_ID_LEN = 2;
	/** 密钥标识长度 */
	public final static int KEY_LEN_MAX = 32;
	/** 目录名称长度 */
	public final static int DIR_NAME_LEN = 8;

	/** 对称密钥类型，卡解锁密钥 */
	public final static int KEY_PIN_UNLOCK = 0x03;
	/** 对称密钥类型，PIN重装密钥 */
	public final static int KEY_PIN_ROLE = 0x04;
	/** 对称密钥类型，加密机control key */
	public final static int KEY_DES_RELOAD = 0x06;
	/** 对称密钥类型，外部认证密钥 */
	public final static int KEY_SM4_EAUTH = 0x08;
	/** 对称密钥类型，加密SM4算法 */
	public final static int KEY_SM4_ENCRYPT = 0x0A;
	/** 对称密钥类型，解密SM4算法 */
	public final static int KEY_SM4_DECRYPT = 0x0B;

	/** 密钥的使用属性，解密 */
	public final static int OP_DECRYPT = 0;
	/** 密钥的使用属性，加密 */
	public final static int OP_ENCRYPT = 1;

	/** SM1、SM4、AES算法，使用ECB方式加解密 */
	public final static int ECB_MODE = 0x0;
	/** SM1、SM4、AES算法，使用CBC方式加解密 */
	public final static int CBC_MODE = 0x0010;
	/** 解密SM1、SM4、AES算法，使用ECB方式 */
	public final static int ECB_DECRYPT = 0x0;
	/** 加密SM1、SM4、AES算法，使用ECB方式  */
	public final static int ECB_ENCRYPT = 0x1;
	/** 解密SM1、SM4、AES算法，使用CBC方式  */
	public final static int CBC_DECRYPT = 0x10;	  
	/** 加密SM1、SM4、AES算法，使用CBC方式 */
	public final static int CBC_ENCRYPT = 0x11; 				

	/** KEYGEN: XDD_SM3 算法标识 */
	public final static int XDD_SM3 = 0x02;
	/** KEYGEN: SM4 算法标识 */
	public final static int TMP_ALG_SM4 = 0x03;

	/** CARD: RSA 模长 */
	public final static int CARD_RSA_LEN = 128;  //128 * sizeof(byte)
	/** CARD: RSA 素数长度 */
	public final static int CARD_PRIME_LEN = 64; //64 * sizeof(byte)
	/** 最大的RSA秘钥长度 */
	public final static int MAX_RSA_MODULUS_BITS  = 0x800;
	/** 最大的卡上RSA长度 */
	public final static int MAX_CARD_RSA_LEN = (MAX_RSA_MODULUS_BITS / 8);	
	/** 最小的卡上RSA素数长度 */
	public final static int MIN_CARD_PRIME_LEN = (MAX_CARD_RSA_LEN / 2);			

	/** SM2 密钥长度 */
	public final static int KEY_LEN_SM2 = 32; //32 * sizeof(byte)

	public final static int SM2_KEY_GENERATE_DICT_SEND = 0;
	public final static int SM2_KEY_GENERATE_DICT_RECV = 1;

	/* sm2 define */
	public final static int SM2_UID_MAX = 64; 
	/**
	 * SM2_BLOCK_MAX works out to 32 * 4 + 30 = 158.
	 */
	public final static int SM2_BLOCK_MAX = (32 * 4 + 30);

	/** --sign type- */
	public final static int SIGN_HASH = 0;
	public final static int SIGN_NOHASH = 1;

	/** 角色:管理员 */
	public final static int ROLE_A = 0x01;
	/** 角色:用户 */
	public final static int ROLE_B = 0x02;
	/** 角色:COVERIFY */
	public final static int ROLE_C = 0x03;
	/** 角色:VDE初始化 */
	public final static int ROLE_D = 0x04;
	/** 角色:磁盘格式化 */
	public final static int ROLE_E = 0x05;
	/** 角色:内部RSA判断，无需验证 */
	public final static int ROLE_Q = 0x11;	

	/** 建立文件选项：无论文件是否存在，都重新建立 */
	public final static int CRAET_ALWAYS = 0;
	/** 建立文件选项：若文件已存在，则不重新建立 */
	public final static int CRAET_IFNOTEXIST = 1;
}
