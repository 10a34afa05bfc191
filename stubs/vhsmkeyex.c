/* Stand-in for libvhsmkeyex and the VHSM behind it: one device in this process, each VHSMEX call done with libcrypto.
 * SM1 runs as SM4. */
#include <jni.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "vhsmex.h" /* made from VHSMEX.java by the build */

enum { TRIES = 5, FILES = 32, SESSIONS = 8 };

typedef struct {
	unsigned char id[2];
	int type, room; /* type 0: free */
	unsigned char *data;
	EVP_PKEY *key;
} File;

typedef struct {
	int len;
	unsigned char key[32];
} Key;

typedef struct {
	jlong handle;
	unsigned char challenge[16], id[SM2_UID_MAX]; /* id: the other side's, last agreed */
	int idLen;
	BIGNUM *ephemeral;
} Session;

static struct {
	int made, snLen, labelLen, idLen, pinLen[3], tries[3];
	unsigned char sn[32], label[32], id[SM2_UID_MAX], pin[3][PIN_MAX_LEN];
	File files[FILES];
	Key keys[256];
} dev;
static Session sessions[SESSIONS];
static jlong lastHandle;

#define J(name, ...) JNIEXPORT jint Java_com_ralvalor_vhsm_ex_VHSMEX_##name(JNIEnv *e, jobject self, __VA_ARGS__)
/* H takes a handle; SESSION: s is its session; FIND: f is file id */
#define H(name, ...) J(name, jlong h, ##__VA_ARGS__)
#define SESSION Session *s = session(h); if (!s) return XKR_NO_HANDLE
#define FIND(id) SESSION; File *f = find(e, id); if (!f) return XKR_FILE_NOT_EXIST
#define ALIAS(name, of) J(name, ...) __attribute__((alias("Java_com_ralvalor_vhsm_ex_VHSMEX_" #of)))
/* b, bLen: n bytes of a (all when n < 0), room for an SM3 digest */
#define BYTES(b, a, n) int b##Len = len(e, a, n); unsigned char b[b##Len + 32]; get(e, a, b##Len, b)

static Session *session(jlong h) {
	for (int i = 0; i < SESSIONS; i++)
		if (h && sessions[i].handle == h) return &sessions[i];
	return NULL;
}

/* n clamped to a's length; n < 0: all */
static int len(JNIEnv *e, jbyteArray a, int n) {
	int l = a ? (*e)->GetArrayLength(e, a) : 0;
	return n < 0 || n > l ? l : n;
}

static int get(JNIEnv *e, jbyteArray a, int n, void *buf) {
	if ((n = len(e, a, n))) (*e)->GetByteArrayRegion(e, a, 0, n, buf);
	return n;
}

static void put(JNIEnv *e, jbyteArray a, const void *buf, int n) {
	if (a) (*e)->SetByteArrayRegion(e, a, 0, len(e, a, n), buf);
}

static int give(JNIEnv *e, jbyteArray a, jintArray length, const void *b, jint n) {
	put(e, a, b, n);
	if (length) (*e)->SetIntArrayRegion(e, length, 0, 1, &n);
	return XKR_OK;
}

/* NULL when o has no field name */
static jfieldID field(JNIEnv *e, jobject o, const char *name, const char *sig) {
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig);
	(*e)->ExceptionClear(e);
	return f;
}

static int getInt(JNIEnv *e, jobject o, const char *name) { return (*e)->GetIntField(e, o, field(e, o, name, "I")); }

static void setInt(JNIEnv *e, jobject o, const char *name, int v) {
	jfieldID f = field(e, o, name, "I");
	if (f) (*e)->SetIntField(e, o, f, v);
}

static jbyteArray bytes(JNIEnv *e, jobject o, const char *name) {
	jfieldID f = field(e, o, name, "[B");
	return f ? (*e)->GetObjectField(e, o, f) : NULL;
}

static void drop(File *f) {
	free(f->data);
	EVP_PKEY_free(f->key);
	memset(f, 0, sizeof *f);
}

static int noRole(int role) { return role < 1 || role > 2; }

static int badPin(int n) { return n < PIN_MIN_LEN || n > PIN_MAX_LEN; }

static int setPin(int role, JNIEnv *e, jbyteArray pin, int n) {
	if (noRole(role)) return XKR_NO_ROLE;
	if (badPin(n)) return XKR_INVALID_PARA;
	dev.pinLen[role] = get(e, pin, n, dev.pin[role]);
	dev.tries[role] = TRIES;
	return XKR_OK;
}

J(CreateDevFile, jint disk, jbyteArray serialNo, jint serialLen, jbyteArray adminPin, jint adminPinLen,
		jbyteArray userPin, jint userPinLen) {
	if (serialLen > 32 || badPin(adminPinLen) || badPin(userPinLen)) return XKR_INVALID_PARA;
	for (File *f = dev.files; f < dev.files + FILES; f++) drop(f);
	memset(sessions, 0, sizeof sessions);
	memset(&dev, 0, sizeof dev);
	setPin(1, e, adminPin, adminPinLen);
	setPin(2, e, userPin, userPinLen);
	dev.snLen = get(e, serialNo, serialLen, dev.sn);
	memcpy(dev.id, "1234567812345678", dev.idLen = 16);
	dev.made = 1;
	return XKR_OK;
}

J(InitModule, jbyteArray pData, jint n, jbyteArray pKey, jint keyLen, jbyteArray authData, jint authDataLen) {
	if (n < 0 || n > 32) return XKR_INVALID_PARA;
	dev.labelLen = get(e, pData, n, dev.label);
	return XKR_OK;
}

J(GetDiskSerialNumber, jbyteArray serialNo, jintArray serialNoLen) {
	char id[9];
	return give(e, serialNo, serialNoLen, id, sprintf(id, "%08x", (unsigned)gethostid()));
}

J(GetVersion, jbyteArray version, jintArray versionLen) { return give(e, version, versionLen, "stand-in 1.0", 12); }

J(GetDateTime, jbyteArray dateTime, jintArray dateTimeLen) {
	char t[16];
	time_t now = time(NULL);
	return give(e, dateTime, dateTimeLen, t, strftime(t, sizeof t, "%Y%m%d%H%M%S", localtime(&now)));
}

J(EnumDev, jint devType, jintArray count) { return give(e, NULL, count, NULL, dev.made); }

J(OpenDev, jint index, jlongArray handle) {
	for (int i = 0; dev.made && index == 0 && i < SESSIONS; i++)
		if (!sessions[i].handle) {
			sessions[i].handle = ++lastHandle;
			(*e)->SetLongArrayRegion(e, handle, 0, 1, &lastHandle);
			return XKR_OK;
		}
	return XKR_DEV_NOT_FOUND;
}

/* h 0 ends the session */
static int reset(Session *s, jlong h) {
	BN_free(s->ephemeral);
	*s = (Session){h};
	return XKR_OK;
}

H(CloseDev) { SESSION; return reset(s, 0); }

H(LockDev) { SESSION; return XKR_OK; }

ALIAS(UnlockDev, LockDev);

H(GetDevInfo, jobject info) {
	SESSION;
	setInt(e, info, "type", CT_VHSMNET);
	put(e, bytes(e, info, "sn"), dev.sn, dev.snLen);
	return give(e, bytes(e, info, "label"), NULL, dev.label, dev.labelLen);
}

H(GetServerInfo, jobject info) {
	SESSION;
	setInt(e, info, "serverType", CT_VHSMNET);
	return give(e, bytes(e, info, "ip"), NULL, "127.0.0.1", 9);
}

H(CardReset) { SESSION; return reset(s, h); }

static int verify(int role, JNIEnv *e, jbyteArray pin, int n) {
	unsigned char b[PIN_MAX_LEN];
	if (noRole(role)) return XKR_NO_ROLE;
	if (!dev.tries[role]) return XKR_KEY_LOCKED;
	if (n == dev.pinLen[role] && get(e, pin, n, b) == n && !memcmp(b, dev.pin[role], n)) {
		dev.tries[role] = TRIES;
		return XKR_OK;
	}
	return --dev.tries[role] ? XKR_PASSWORD : XKR_KEY_LOCKED;
}

/* verifies pin as role by, then sets role's */
static int resetPin(int by, JNIEnv *e, jbyteArray pin, int n, int role, jbyteArray newPin, int newLen) {
	int r = verify(by, e, pin, n);
	return r ? r : setPin(role, e, newPin, newLen);
}

H(VerifyPIN, jint role, jbyteArray pin, jint pinLen) { SESSION; return verify(role, e, pin, pinLen); }

H(GetPinTryCount, jint role) { SESSION; return noRole(role) ? XKR_NO_ROLE : dev.tries[role]; }

H(ChangePIN, jint role, jbyteArray oldPin, jint oldPinLen, jbyteArray newPin, jint newPinLen) {
	SESSION;
	return resetPin(role, e, oldPin, oldPinLen, role, newPin, newPinLen);
}

H(UnlockPIN, jint role, jbyteArray pinU, jint pinLenU, jbyteArray pinA, jint pinLenA) {
	SESSION;
	return resetPin(1, e, pinA, pinLenA, role, pinU, pinLenU);
}

H(ReloadPIN, jint role, jbyteArray pinU, jint pinLenU, jbyteArray pinB, jint pinLenB) {
	SESSION;
	return resetPin(2, e, pinB, pinLenB, role, pinU, pinLenU);
}

H(CoVerifyPIN, jint type, jbyteArray dir, jint dirLen, jbyteArray hash, jint hashLen, jbyteArray pin, jint pinLen) {
	SESSION;
	return verify(type, e, pin, pinLen);
}

static File *find(JNIEnv *e, jbyteArray id) {
	unsigned char b[2] = {0};
	get(e, id, 2, b);
	for (File *f = dev.files; f < dev.files + FILES; f++)
		if (f->type && !memcmp(f->id, b, 2)) return f;
	return NULL;
}

/* file id made anew; NULL when all are taken */
static File *make(JNIEnv *e, jbyteArray id, int type, int room) {
	File *f = find(e, id);
	for (File *g = dev.files; !f && g < dev.files + FILES; g++)
		if (!g->type) f = g;
	if (!f) return NULL;
	drop(f);
	get(e, id, 2, f->id);
	f->type = type;
	f->data = calloc(f->room = room, 1);
	return f;
}

H(CreateFile, jobject xdjaFile) {
	SESSION;
	jbyteArray id = bytes(e, xdjaFile, "id");
	if (find(e, id) && getInt(e, xdjaFile, "flag") == CRAET_IFNOTEXIST) return XKR_FILE_EXIST;
	return make(e, id, getInt(e, xdjaFile, "type"), getInt(e, xdjaFile, "room")) ? XKR_OK : XKR_NO_FILE_SPACE;
}

static int outside(File *f, int offset, int length) { return offset < 0 || length < 0 || offset + length > f->room; }

H(SelectFile, jbyteArray fileId) { FIND(fileId); return XKR_OK; }

H(DeleteFile, jbyteArray fileId) { FIND(fileId); drop(f); return XKR_OK; }

H(GetFileInfo, jbyteArray fileId, jobject xdjaFile) {
	FIND(fileId);
	setInt(e, xdjaFile, "type", f->type);
	setInt(e, xdjaFile, "room", f->room);
	return give(e, bytes(e, xdjaFile, "id"), NULL, f->id, 2);
}

H(ReadFile, jbyteArray fileId, jint offset, jint length, jbyteArray buffer) {
	FIND(fileId);
	if (outside(f, offset, length)) return XKR_INVALID_PARA;
	return give(e, buffer, NULL, f->data + offset, length);
}

H(WriteFile, jbyteArray fileId, jint offset, jint length, jbyteArray buffer) {
	FIND(fileId);
	if (outside(f, offset, length)) return XKR_NO_FILE_SPACE;
	get(e, buffer, length, f->data + offset);
	return XKR_OK;
}

H(WriteCert, jbyteArray certId, jbyteArray cert, jint certLen) {
	SESSION;
	File *f = make(e, certId, FILE_BINARY, certLen);
	return f ? (get(e, cert, certLen, f->data), XKR_OK) : XKR_NO_FILE_SPACE;
}

H(ReadCert, jbyteArray certId, jbyteArray cert, jintArray certLen) { FIND(certId); return give(e, cert, certLen, f->data, f->room); }

static void run(const EVP_CIPHER *c, const unsigned char *key, int enc, unsigned char *b, int n) {
	unsigned char iv[16] = {0};
	EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
	EVP_CipherInit_ex(x, c, NULL, key, iv, enc);
	EVP_CIPHER_CTX_set_padding(x, 0);
	EVP_CipherUpdate(x, b, &n, b, n);
	EVP_CIPHER_CTX_free(x);
}

/* no padding, zero IV */
static int cipher(JNIEnv *e, const EVP_CIPHER *c, const unsigned char *key, int enc, jbyteArray in, int n, jbyteArray out) {
	BYTES(b, in, n);
	if (bLen % 16) return XKR_DATAIN_SIZE;
	run(c, key, enc, b, bLen);
	return give(e, out, NULL, b, bLen);
}

/* under key, or stored key id when key is null */
static int sm4(JNIEnv *e, jlong h, jbyteArray key, int mode, int n, jbyteArray in, int id, jbyteArray out) {
	SESSION;
	unsigned char b[16] = {0};
	Key *k = &dev.keys[id & 255];
	if (!key && !k->len) return XKR_KEY_NOT_EXIST;
	get(e, key, 16, b);
	return cipher(e, mode & CBC_MODE ? EVP_sm4_cbc() : EVP_sm4_ecb(), key ? b : k->key, mode & OP_ENCRYPT, in, n, out);
}

H(SM4, jbyteArray key, jint mode, jint dataLen, jbyteArray indata, jbyte keyid, jbyteArray outdata) {
	return sm4(e, h, key, mode, dataLen, indata, keyid, outdata);
}

ALIAS(SM1, SM4);

H(SM4KEY, jbyteArray file, jbyteArray strfile, jint mode, jint type, jbyteArray indata, jbyteArray outdata) {
	return sm4(e, h, file, mode | type, -1, indata, 0, outdata);
}

H(SM1KEY, jbyteArray readbuf, jbyteArray filecontent, jint keyid, jint type, jbyteArray indata, jbyteArray outdata) {
	return sm4(e, h, readbuf, type, -1, indata, keyid, outdata);
}

H(AESKEY, jbyteArray readbuf, jint readfileLen, jbyteArray writebuf, jint writefileLen, jint type, jbyteArray indata,
		jbyteArray outdata) {
	SESSION;
	unsigned char b[32];
	char name[24];
	int enc = type == OP_ENCRYPT, n = enc ? writefileLen : readfileLen;
	sprintf(name, "AES-%d-ECB", n * 8);
	const EVP_CIPHER *c = EVP_get_cipherbyname(name);
	if (!c) return XKR_INVALID_PARA;
	get(e, enc ? writebuf : readbuf, n, b);
	return cipher(e, c, b, enc, indata, -1, outdata);
}

static int setKey(int id, JNIEnv *e, jbyteArray key, int n) {
	if (n < 1 || n > KEY_LEN_MAX) return XKR_INVALID_PARA;
	dev.keys[id & 255].len = get(e, key, n, dev.keys[id & 255].key);
	return XKR_OK;
}

H(CreateKey, jobject attr) {
	SESSION;
	return setKey((*e)->GetByteField(e, attr, field(e, attr, "id", "B")), e, bytes(e, attr, "key"), getInt(e, attr, "len"));
}

H(ImportKey, jint keyLen, jbyteArray key, jbyte keyid) { SESSION; return setKey(keyid, e, key, keyLen); }

H(DeleteKey, jbyte keyid) {
	SESSION;
	Key *k = &dev.keys[keyid & 255];
	return k->len ? (memset(k, 0, sizeof *k), XKR_OK) : XKR_KEY_NOT_EXIST;
}

static void sm3(const void *d, size_t n, unsigned char *md) { EVP_Digest(d, n, md, NULL, EVP_sm3(), NULL); }

H(SM3, jbyteArray indata, jint indataLen, jbyteArray outdata) {
	SESSION;
	BYTES(b, indata, indataLen);
	sm3(b, bLen, b);
	return give(e, outdata, NULL, b, 32);
}

H(GenRandom, jint genLen, jbyteArray randomData) {
	SESSION;
	unsigned char b[genLen + 16];
	RAND_bytes(b, genLen + 16);
	memcpy(s->challenge, b, 16);
	return give(e, randomData, NULL, b, genLen);
}

H(ExternalAuth, jbyte algId, jbyteArray authData) {
	SESSION;
	Key *k = &dev.keys[algId & 255];
	unsigned char a[16] = {0};
	if (!k->len) return XKR_KEY_NOT_EXIST;
	get(e, authData, 16, a);
	run(EVP_sm4_ecb(), k->key, 0, a, 16);
	return memcmp(a, s->challenge, 16) ? XKR_EXAUTH_FAIL : XKR_OK;
}

static BIGNUM *number(JNIEnv *e, jobject o, const char *name) {
	BYTES(b, bytes(e, o, name), -1);
	return bLen ? BN_bin2bn(b, bLen, NULL) : NULL;
}

static EC_GROUP *curve(void) {
	static EC_GROUP *g;
	return g ? g : (g = EC_GROUP_new_by_curve_name(NID_sm2));
}

/* out = d * (p, or G when p is null) as 04 x y; 0 when p is off the curve */
static int point(const BIGNUM *d, const unsigned char *p, unsigned char *out) {
	EC_POINT *q = EC_POINT_new(curve()), *r = EC_POINT_new(curve());
	int ok = !p || EC_POINT_oct2point(curve(), q, p, 65, NULL);
	EC_POINT_mul(curve(), r, p ? NULL : d, p ? q : NULL, p ? d : NULL, NULL);
	EC_POINT_point2oct(curve(), r, POINT_CONVERSION_UNCOMPRESSED, out, 65, NULL);
	EC_POINT_free(q);
	EC_POINT_free(r);
	return ok;
}

/* libcrypto's names of fields */
static const char *names[] = {"n", "m", "e", "e", "d", "d", "qx", "x", "qy", "y", "priv", "d"};

/* o's key; private when o has d */
static EVP_PKEY *structKey(JNIEnv *e, jobject o) {
	OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
	BIGNUM *n[6];
	unsigned char pt[65] = {4};
	for (int i = 0; i < 6; i++) OSSL_PARAM_BLD_push_BN(b, names[2 * i], n[i] = number(e, o, names[2 * i + 1]));
	get(e, bytes(e, o, "x"), 32, pt + 1);
	get(e, bytes(e, o, "y"), 32, pt + 33);
	if (n[2] && !n[0]) point(n[2], NULL, pt);
	OSSL_PARAM_BLD_push_utf8_string(b, "group", "SM2", 0);
	OSSL_PARAM_BLD_push_octet_string(b, "pub", pt, 65);
	OSSL_PARAM *p = OSSL_PARAM_BLD_to_param(b);
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, n[0] ? "RSA" : "SM2", NULL);
	EVP_PKEY *k = NULL;
	EVP_PKEY_fromdata_init(c);
	EVP_PKEY_fromdata(c, &k, n[2] ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, p);
	for (int i = 0; i < 6; i++) BN_free(n[i]);
	OSSL_PARAM_free(p);
	OSSL_PARAM_BLD_free(b);
	EVP_PKEY_CTX_free(c);
	return k;
}

/* sets the fields of o that k has */
static void fill(JNIEnv *e, jobject o, EVP_PKEY *k) {
	for (int i = 0; i < 12; i += 2) {
		BIGNUM *n = NULL;
		jbyteArray a = bytes(e, o, names[i + 1]);
		int l = len(e, a, -1);
		unsigned char b[l + 1];
		if (EVP_PKEY_get_bn_param(k, names[i], &n) && BN_bn2binpad(n, b, l) > 0) put(e, a, b, l);
		BN_free(n);
	}
	setInt(e, o, "bits", EVP_PKEY_get_bits(k));
}

static int keyFile(JNIEnv *e, jbyteArray id, int type, EVP_PKEY *k) {
	File *f = make(e, id, type, 0);
	if (f) f->key = k;
	else EVP_PKEY_free(k);
	return f ? XKR_OK : XKR_NO_FILE_SPACE;
}

/* for the caller to free */
static EVP_PKEY *fileKey(JNIEnv *e, jbyteArray id) {
	File *f = id ? find(e, id) : NULL;
	return f && f->key && EVP_PKEY_up_ref(f->key) ? f->key : NULL;
}

static EVP_PKEY *publicKey(JNIEnv *e, jbyteArray id, jobject o) { return id ? fileKey(e, id) : structKey(e, o); }

static int keyPair(JNIEnv *e, EVP_PKEY *k, jbyteArray pubId, jbyteArray priId, jobject pub, jobject pri) {
	int r = XKR_OK;
	fill(e, pub, k);
	fill(e, pri, k);
	if (pubId && EVP_PKEY_up_ref(k)) r = keyFile(e, pubId, FILE_PUBLIC, k);
	if (priId && !r) return keyFile(e, priId, FILE_PRIVATE, k);
	EVP_PKEY_free(k);
	return r;
}

enum { ENCRYPT, DECRYPT, SIGN, RECOVER };

/* frees k; out holds 1024 bytes */
static int pk(EVP_PKEY *k, int op, const unsigned char *in, size_t n, unsigned char *out, size_t *outLen) {
	int (*init[])(EVP_PKEY_CTX *) = {EVP_PKEY_encrypt_init, EVP_PKEY_decrypt_init, EVP_PKEY_sign_init,
		EVP_PKEY_verify_recover_init};
	int (*run[])(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t) = {EVP_PKEY_encrypt,
		EVP_PKEY_decrypt, EVP_PKEY_sign, EVP_PKEY_verify_recover};
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
	int r = init[op](c) > 0 && run[op](c, out, (*outLen = 1024, outLen), in, n) > 0;
	EVP_PKEY_CTX_free(c);
	EVP_PKEY_free(k);
	return r;
}

/* d hashed in place with SIGN_HASH; its length */
static int digest(int hash, unsigned char *d, int n) { return hash == SIGN_HASH ? (sm3(d, n, d), 32) : n; }

static int calc(JNIEnv *e, EVP_PKEY *k, int op, int hash, jbyteArray in, int n, jbyteArray out, jintArray outLen, int fail) {
	BYTES(b, in, n);
	unsigned char r[1024];
	size_t l;
	if (!k) return XKR_KEYFILE_NOT_EXIST;
	return pk(k, op, b, digest(hash, b, bLen), r, &l) ? give(e, out, outLen, r, l) : fail;
}

/* a private key file when the structure has d */
H(WriteRsaPubKey, jbyteArray keyId, jobject key) {
	SESSION;
	return keyFile(e, keyId, bytes(e, key, "d") ? FILE_PRIVATE : FILE_PUBLIC, structKey(e, key));
}

ALIAS(WriteRsaPriKey, WriteRsaPubKey);
ALIAS(WriteSm2PubKey, WriteRsaPubKey);
ALIAS(WriteSm2PriKey, WriteRsaPubKey);

H(ReadRsaPubKey, jbyteArray pubKeyId, jobject pubKey) {
	SESSION;
	File *f = find(e, pubKeyId);
	if (!f || !f->key) return XKR_KEYFILE_NOT_EXIST;
	fill(e, pubKey, f->key);
	return XKR_OK;
}

ALIAS(ReadSm2PubKey, ReadRsaPubKey);

H(GenRSAKeyPair, jint prikeyId, jbyteArray pubKeyId, jbyteArray priKeyId, jobject pubKey, jobject priKey) {
	SESSION;
	return keyPair(e, EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)1024), pubKeyId, priKeyId, pubKey, priKey);
}

H(RSAPubKeyCalc, jbyteArray pubKeyId, jobject rsaPubKey, jbyteArray indata, jint encMode, jbyteArray outdata,
		jintArray outDataLen) {
	SESSION;
	return calc(e, publicKey(e, pubKeyId, rsaPubKey), encMode == OP_ENCRYPT ? ENCRYPT : RECOVER, SIGN_NOHASH, indata, -1,
			outdata, outDataLen, XKR_RSAPUBLIC_FAILED);
}

H(RSAPriKeyCalc, jbyteArray priKeyId, jbyteArray indata, jint encMode, jbyteArray outdata, jintArray outDataLen) {
	SESSION;
	return calc(e, fileKey(e, priKeyId), encMode == OP_ENCRYPT ? SIGN : DECRYPT, SIGN_NOHASH, indata, -1, outdata,
			outDataLen, XKR_RSAPRIVATE_FAILED);
}

H(RSASign, jint hash, jbyteArray priKeyId, jint priKeyLen, jbyteArray indata, jint indataLen, jbyteArray outdata,
		jintArray outDataLen) {
	SESSION;
	return calc(e, fileKey(e, priKeyId), SIGN, hash, indata, indataLen, outdata, outDataLen, XKR_RSAPRIVATE_FAILED);
}

H(RSASignVerify, jint hash, jbyteArray pubKeyId, jobject rsaPubKey, jint dataHashLen, jbyteArray indata, jint signLen,
		jbyteArray signData) {
	SESSION;
	BYTES(d, indata, dataHashLen);
	BYTES(sig, signData, signLen);
	unsigned char r[1024];
	size_t l;
	EVP_PKEY *k = publicKey(e, pubKeyId, rsaPubKey);
	if (!k) return XKR_KEYFILE_NOT_EXIST;
	dLen = digest(hash, d, dLen);
	return pk(k, RECOVER, sig, sigLen, r, &l) && l == dLen && !memcmp(r, d, l) ? XKR_OK : XKR_SIGN_VERIFY;
}

/* uid, or the SM2 ID when it is null or n is 0 */
static int uidOf(JNIEnv *e, jbyteArray uid, int n, unsigned char *id) {
	if (uid && n > 0) return get(e, uid, n < SM2_UID_MAX ? n : SM2_UID_MAX, id);
	memcpy(id, dev.id, dev.idLen);
	return dev.idLen;
}

H(SetSM2Id, jbyteArray id, jint idLen) {
	SESSION;
	if (idLen < 1 || idLen > SM2_UID_MAX) return XKR_INVALID_PARA;
	dev.idLen = get(e, id, idLen, dev.id);
	return XKR_OK;
}

H(GetSM2Id, jbyteArray id, jintArray idLen) { SESSION; return give(e, id, idLen, dev.id, dev.idLen); }

H(GenSM2KeyPair, jbyteArray pubKeyId, jbyteArray priKeyId, jobject pubKey, jobject priKey) {
	SESSION;
	return keyPair(e, EVP_PKEY_Q_keygen(NULL, NULL, "SM2"), pubKeyId, priKeyId, pubKey, priKey);
}

H(SM2Encrypt, jbyteArray pubKeyId, jobject sm2PubKey, jbyteArray indata, jint indataLen, jbyteArray outdata,
		jintArray outdataLen) {
	SESSION;
	return calc(e, publicKey(e, pubKeyId, sm2PubKey), ENCRYPT, SIGN_NOHASH, indata, indataLen, outdata, outdataLen,
			XKR_SM2PUBLIC_FAILED);
}

ALIAS(SM2EncryptGM, SM2Encrypt);

H(SM2Decrypt, jbyteArray priKeyId, jbyteArray indata, jint indataLen, jbyteArray outdata, jintArray outdatalen) {
	SESSION;
	return calc(e, fileKey(e, priKeyId), DECRYPT, SIGN_NOHASH, indata, indataLen, outdata, outdatalen, XKR_DECRYPT_FAIL);
}

ALIAS(SM2DecryptGM, SM2Decrypt);

/* SM2 over Z(uid) and in: signs into out, or verifies sig when out is null; frees k */
static int sm2(JNIEnv *e, EVP_PKEY *k, jbyteArray uid, int uidLen, jbyteArray in, int n, jbyteArray sig, jbyteArray out,
		jintArray outLen) {
	BYTES(d, in, n);
	BYTES(b, sig, -1);
	unsigned char id[SM2_UID_MAX], r[128];
	size_t l = sizeof r;
	OSSL_PARAM p[] = {OSSL_PARAM_octet_string("distid", id, uidOf(e, uid, uidLen, id)), OSSL_PARAM_END};
	EVP_MD_CTX *m = EVP_MD_CTX_new();
	int ok = k && (out ? EVP_DigestSignInit_ex : EVP_DigestVerifyInit_ex)(m, NULL, "SM3", NULL, NULL, k, p) > 0
		&& (out ? EVP_DigestSign(m, r, &l, d, dLen) : EVP_DigestVerify(m, b, bLen, d, dLen)) > 0;
	EVP_MD_CTX_free(m);
	EVP_PKEY_free(k);
	return !k ? XKR_KEYFILE_NOT_EXIST : ok ? give(e, out, outLen, r, l) : out ? XKR_SIGN_FAIL : XKR_SIGN_VERIFY;
}

H(SM2Sign, jbyteArray priKeyId, jbyteArray uid, jint uidLen, jbyteArray indata, jint indataLen, jbyteArray outdata,
		jintArray outdatalen) {
	SESSION;
	return sm2(e, fileKey(e, priKeyId), uid, uidLen, indata, indataLen, NULL, outdata, outdatalen);
}

H(SM2SignVerify, jbyteArray uid, jint uidLen, jobject sm2PubKey, jbyteArray signValue, jint ulSignLen, jbyteArray signData) {
	SESSION;
	return sm2(e, structKey(e, sm2PubKey), uid, uidLen, signValue, ulSignLen, signData, NULL, NULL);
}

H(SM2KeyGenInit, jbyteArray UserID, jbyteArray data, jintArray dataLen) {
	SESSION;
	unsigned char pt[65];
	BN_free(s->ephemeral);
	BN_rand_range(s->ephemeral = BN_new(), EC_GROUP_get0_order(curve()));
	point(s->ephemeral, NULL, pt);
	return give(e, data, dataLen, pt + 1, 64);
}

/* the key: SM3(x of the ephemeral keys' ECDH point) */
H(SM2KeyGenCompute, jbyteArray dwOpr, jbyteArray priId, jbyteArray uid, jint uidLen, jbyteArray sm2Key, jintArray keyLen,
		jbyte mode, jbyte dwTmpAlg) {
	SESSION;
	unsigned char pt[65] = {4};
	if (!s->ephemeral) return XKR_WRONG_STATE;
	get(e, dwOpr, 64, pt + 1);
	if (!point(s->ephemeral, pt, pt)) return XKR_SM2_GEN_COMPUTE;
	s->idLen = uidOf(e, uid, uidLen, s->id);
	sm3(pt + 1, 32, pt);
	return give(e, sm2Key, keyLen, pt, 16);
}

H(SM2KeyGenVerify, jbyteArray UserID, jint uidLen) {
	SESSION;
	unsigned char id[SM2_UID_MAX];
	int n = uidOf(e, UserID, uidLen, id);
	return n == s->idLen && !memcmp(id, s->id, n) ? XKR_OK : XKR_SM2_GEN_VERIFY;
}
