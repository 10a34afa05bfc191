/*
 * Stand-in for libvhsmkeyex, the maker's client library, and for the VHSM (network hardware security module)
 * behind it, neither of which can be had. It holds one device in the memory of the process that loaded it and
 * does each call of com.ralvalor.vhsm.ex.VHSMEX for real, with OpenSSL's libcrypto doing the cryptography.
 * SM1 has no public implementation: SM1 and SM1KEY run SM4 in its place.
 * See ../shared/stand-in.md and README.md.
 */
#include <jni.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define XKR_OK 0
#define XKR_NO_HANDLE -1
#define XKR_NO_ROLE -6
#define XKR_DATAIN_SIZE -7
#define XKR_INVALID_PARA -9
#define XKR_PASSWORD -10
#define XKR_NO_POWER -15
#define XKR_KEY_LOCKED -16
#define XKR_FILE_NOT_EXIST -20
#define XKR_NO_FILE_SPACE -21
#define XKR_FILE_EXIST -23
#define XKR_WRONG_STATE -25
#define XKR_KEYFILE_NOT_EXIST -31
#define XKR_KEY_NOT_EXIST -32
#define XKR_BAD_PUBKEY -34
#define XKR_RSAPUBLIC_FAILED -36
#define XKR_BAD_PRIKEY -37
#define XKR_DECRYPT_FAIL -41
#define XKR_EXAUTH_FAIL -45
#define XKR_SIGN_VERIFY -50
#define XKR_NOT_SUPPORT -98
#define XKR_UNKNOWN -100
#define XKR_DEV_NOT_FOUND -101
#define XKR_FILE_TYPE -110
#define XKR_RSAPRIVATE_FAILED -111
#define XKR_SIGN_FAIL -113
#define XKR_SM2PUBLIC_FAILED -114
#define XKR_SM2_GEN_COMPUTE -116
#define XKR_SM2_GEN_VERIFY -117

#define CT_ALL 0
#define CT_VHSMNET (0x0800 | 0x10)
#define FILE_BINARY 1
#define FILE_PUBLIC 2
#define FILE_PRIVATE 3
#define PIN_MIN_LEN 3
#define PIN_MAX_LEN 16
#define KEY_SM4_EAUTH 8
#define OP_ENCRYPT 1
#define CBC_MODE 0x10
#define SIGN_HASH 0
#define CRAET_IFNOTEXIST 1
#define SM2_KEY_GENERATE_DICT_SEND 0
#define SM2_UID_MAX 64
#define SM2_BLOCK_MAX (32 * 4 + 30)
#define TMP_ALG_SM4 3
#define TRIES 5
#define FILES 32
#define SESSIONS 8

typedef struct {
	unsigned char id[2];
	int type, room; /* type 0: a free entry */
	unsigned char *data;
	EVP_PKEY *key; /* a key file's key */
} File;

typedef struct {
	int len, type;
	unsigned char key[32];
} Key;

typedef struct {
	jlong handle;
	unsigned char challenge[16], uid[SM2_UID_MAX], peer[SM2_UID_MAX];
	int uidLen, peerLen;
	BIGNUM *ephemeral; /* the private half of SM2KeyGenInit's key */
} Session;

static struct {
	int made, snLen, labelLen, pinLen[3], tries[3], idLen;
	unsigned char sn[32], label[32], pin[3][PIN_MAX_LEN], id[SM2_UID_MAX];
	File files[FILES];
	Key keys[256];
} dev;
static Session sessions[SESSIONS];
static jlong lastHandle;

#define J(name, ...) JNIEXPORT jint JNICALL Java_com_ralvalor_vhsm_ex_VHSMEX_##name(JNIEnv *e, jobject self, __VA_ARGS__)
#define SESSION Session *s = session(h); if (!s) return XKR_NO_HANDLE

static Session *session(jlong h) {
	for (int i = 0; i < SESSIONS; i++)
		if (h && sessions[i].handle == h) return &sessions[i];
	return NULL;
}

static void endSession(Session *s) {
	BN_free(s->ephemeral);
	memset(s, 0, sizeof *s);
}

/* n clamped to the array's length; n < 0 means all of it */
static int len(JNIEnv *e, jbyteArray a, int n) {
	int l = a ? (*e)->GetArrayLength(e, a) : 0;
	return n < 0 || n > l ? l : n;
}

static int get(JNIEnv *e, jbyteArray a, int n, void *buf) {
	n = len(e, a, n);
	if (n) (*e)->GetByteArrayRegion(e, a, 0, n, buf);
	return n;
}

static void put(JNIEnv *e, jbyteArray a, const void *buf, int n) {
	if (a) (*e)->SetByteArrayRegion(e, a, 0, len(e, a, n), buf);
}

static void putLen(JNIEnv *e, jintArray a, jint n) {
	if (a) (*e)->SetIntArrayRegion(e, a, 0, 1, &n);
}

static jfieldID field(JNIEnv *e, jobject o, const char *name, const char *sig) {
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig);
}

static int getInt(JNIEnv *e, jobject o, const char *name) {
	return (*e)->GetIntField(e, o, field(e, o, name, "I"));
}

static void setInt(JNIEnv *e, jobject o, const char *name, int v) {
	(*e)->SetIntField(e, o, field(e, o, name, "I"), v);
}

static jbyteArray bytes(JNIEnv *e, jobject o, const char *name) {
	return (*e)->GetObjectField(e, o, field(e, o, name, "[B"));
}

static void drop(File *f) {
	free(f->data);
	EVP_PKEY_free(f->key);
	memset(f, 0, sizeof *f);
}

static int badPin(int n) {
	return n < PIN_MIN_LEN || n > PIN_MAX_LEN;
}

static int setPin(int role, JNIEnv *e, jbyteArray pin, int n) {
	if (role < 1 || role > 2) return XKR_NO_ROLE;
	if (badPin(n)) return XKR_INVALID_PARA;
	dev.pinLen[role] = get(e, pin, n, dev.pin[role]);
	dev.tries[role] = TRIES;
	return XKR_OK;
}

J(CreateDevFile, jint disk, jbyteArray serialNo, jint serialLen, jbyteArray adminPin, jint adminPinLen,
		jbyteArray userPin, jint userPinLen) {
	if (serialLen > 32 || badPin(adminPinLen) || badPin(userPinLen)) return XKR_INVALID_PARA;
	for (File *f = dev.files; f < dev.files + FILES; f++) drop(f);
	for (int i = 0; i < SESSIONS; i++) endSession(&sessions[i]);
	memset(&dev, 0, sizeof dev);
	setPin(1, e, adminPin, adminPinLen);
	setPin(2, e, userPin, userPinLen);
	dev.snLen = get(e, serialNo, serialLen, dev.sn);
	dev.idLen = 16;
	memcpy(dev.id, "1234567812345678", 16);
	dev.made = 1;
	return XKR_OK;
}

J(InitModule, jbyteArray pData, jint n, jbyteArray pKey, jint keyLen, jbyteArray authData, jint authDataLen) {
	if (n < 0 || n > 32) return XKR_INVALID_PARA;
	dev.labelLen = get(e, pData, n, dev.label);
	return XKR_OK;
}

static int text(JNIEnv *e, jbyteArray buf, jintArray n, const char *t) {
	put(e, buf, t, strlen(t));
	putLen(e, n, strlen(t));
	return XKR_OK;
}

J(GetDiskSerialNumber, jbyteArray serialNo, jintArray serialNoLen) {
	char id[64] = "";
	FILE *f = fopen("/etc/machine-id", "r");
	if (!f) return XKR_UNKNOWN;
	fscanf(f, "%63s", id);
	fclose(f);
	return text(e, serialNo, serialNoLen, id);
}

J(GetVersion, jbyteArray version, jintArray versionLen) {
	return text(e, version, versionLen, "vhsmkeyex stand-in 1.0");
}

J(GetDateTime, jbyteArray dateTime, jintArray dateTimeLen) {
	char t[16];
	time_t now = time(NULL);
	strftime(t, sizeof t, "%Y%m%d%H%M%S", localtime(&now));
	return text(e, dateTime, dateTimeLen, t);
}

J(EnumDev, jint devType, jintArray count) {
	putLen(e, count, dev.made && (devType == CT_ALL || devType == CT_VHSMNET));
	return XKR_OK;
}

J(OpenDev, jint index, jlongArray handle) {
	for (int i = 0; dev.made && index == 0 && i < SESSIONS; i++)
		if (!sessions[i].handle) {
			sessions[i].handle = ++lastHandle;
			(*e)->SetLongArrayRegion(e, handle, 0, 1, &lastHandle);
			return XKR_OK;
		}
	return XKR_DEV_NOT_FOUND;
}

J(CloseDev, jlong h) {
	SESSION;
	endSession(s);
	return XKR_OK;
}

J(LockDev, jlong h) {
	SESSION;
	return XKR_OK;
}

J(UnlockDev, jlong h) {
	SESSION;
	return XKR_OK;
}

J(GetDevInfo, jlong h, jobject info) {
	SESSION;
	setInt(e, info, "type", CT_VHSMNET);
	put(e, bytes(e, info, "sn"), dev.sn, dev.snLen);
	put(e, bytes(e, info, "label"), dev.label, dev.labelLen);
	return XKR_OK;
}

J(GetServerInfo, jlong h, jobject info) {
	SESSION;
	char host[256] = "";
	gethostname(host, sizeof host - 1);
	put(e, bytes(e, info, "ip"), "127.0.0.1", 9);
	put(e, bytes(e, info, "dn"), host, strlen(host));
	setInt(e, info, "serverType", CT_VHSMNET);
	return XKR_OK;
}

J(CardReset, jlong h) {
	SESSION;
	jlong keep = s->handle;
	endSession(s);
	s->handle = keep;
	return XKR_OK;
}

static int verify(int role, JNIEnv *e, jbyteArray pin, int n) {
	unsigned char b[PIN_MAX_LEN];
	if (role < 1 || role > 2) return XKR_NO_ROLE;
	if (!dev.tries[role]) return XKR_KEY_LOCKED;
	if (n == dev.pinLen[role] && get(e, pin, n, b) == n && !memcmp(b, dev.pin[role], n)) {
		dev.tries[role] = TRIES;
		return XKR_OK;
	}
	return --dev.tries[role] ? XKR_PASSWORD : XKR_KEY_LOCKED;
}

/* verifies pin as role "by", then sets role's PIN */
static int resetPin(int by, JNIEnv *e, jbyteArray pin, int n, int role, jbyteArray newPin, int newLen) {
	int r = verify(by, e, pin, n);
	return r ? r : setPin(role, e, newPin, newLen);
}

J(VerifyPIN, jlong h, jint role, jbyteArray pin, jint pinLen) {
	SESSION;
	return verify(role, e, pin, pinLen);
}

J(GetPinTryCount, jlong h, jint role) {
	SESSION;
	return role < 1 || role > 2 ? XKR_NO_ROLE : dev.tries[role];
}

J(ChangePIN, jlong h, jint role, jbyteArray oldPin, jint oldPinLen, jbyteArray newPin, jint newPinLen) {
	SESSION;
	return resetPin(role, e, oldPin, oldPinLen, role, newPin, newPinLen);
}

J(UnlockPIN, jlong h, jint role, jbyteArray pinU, jint pinLenU, jbyteArray pinA, jint pinLenA) {
	SESSION;
	return resetPin(1, e, pinA, pinLenA, role, pinU, pinLenU);
}

J(ReloadPIN, jlong h, jint role, jbyteArray pinU, jint pinLenU, jbyteArray pinB, jint pinLenB) {
	SESSION;
	return resetPin(2, e, pinB, pinLenB, role, pinU, pinLenU);
}

J(CoVerifyPIN, jlong h, jint type, jbyteArray dir, jint dirLen, jbyteArray hash, jint hashLen, jbyteArray pin, jint pinLen) {
	SESSION;
	return dirLen > 8 ? XKR_INVALID_PARA : verify(type, e, pin, pinLen);
}

static File *find(JNIEnv *e, jbyteArray id) {
	unsigned char b[2] = {0};
	get(e, id, 2, b);
	for (File *f = dev.files; f < dev.files + FILES; f++)
		if (f->type && !memcmp(f->id, b, 2)) return f;
	return NULL;
}

/* makes file id anew, empty; NULL when all entries are taken */
static File *make(JNIEnv *e, jbyteArray id, int type, int room) {
	File *f = find(e, id);
	for (File *g = dev.files; !f && g < dev.files + FILES; g++)
		if (!g->type) f = g;
	if (!f) return NULL;
	drop(f);
	get(e, id, 2, f->id);
	f->type = type;
	f->room = room;
	f->data = calloc(room, 1);
	return f;
}

J(CreateFile, jlong h, jobject xdjaFile) {
	SESSION;
	int type = getInt(e, xdjaFile, "type"), room = getInt(e, xdjaFile, "room");
	jbyteArray id = bytes(e, xdjaFile, "id");
	if (type < FILE_BINARY || type > FILE_PRIVATE) return XKR_FILE_TYPE;
	if (room <= 0) return XKR_INVALID_PARA;
	if (find(e, id) && getInt(e, xdjaFile, "flag") == CRAET_IFNOTEXIST) return XKR_FILE_EXIST;
	return make(e, id, type, room) ? XKR_OK : XKR_NO_FILE_SPACE;
}

J(SelectFile, jlong h, jbyteArray fileId) {
	SESSION;
	return find(e, fileId) ? XKR_OK : XKR_FILE_NOT_EXIST;
}

J(DeleteFile, jlong h, jbyteArray fileId) {
	SESSION;
	File *f = find(e, fileId);
	if (!f) return XKR_FILE_NOT_EXIST;
	drop(f);
	return XKR_OK;
}

J(GetFileInfo, jlong h, jbyteArray fileId, jobject xdjaFile) {
	SESSION;
	File *f = find(e, fileId);
	if (!f) return XKR_FILE_NOT_EXIST;
	put(e, bytes(e, xdjaFile, "id"), f->id, 2);
	setInt(e, xdjaFile, "type", f->type);
	setInt(e, xdjaFile, "room", f->room);
	return XKR_OK;
}

J(ReadFile, jlong h, jbyteArray fileId, jint offset, jint length, jbyteArray buffer) {
	SESSION;
	File *f = find(e, fileId);
	if (!f) return XKR_FILE_NOT_EXIST;
	if (f->type == FILE_PRIVATE) return XKR_NO_POWER;
	if (offset < 0 || length < 0 || offset + length > f->room) return XKR_INVALID_PARA;
	put(e, buffer, f->data + offset, length);
	return XKR_OK;
}

J(WriteFile, jlong h, jbyteArray fileId, jint offset, jint length, jbyteArray buffer) {
	SESSION;
	File *f = find(e, fileId);
	if (!f) return XKR_FILE_NOT_EXIST;
	if (offset < 0 || length < 0 || offset + length > f->room) return XKR_NO_FILE_SPACE;
	get(e, buffer, length, f->data + offset);
	return XKR_OK;
}

J(WriteCert, jlong h, jbyteArray certId, jbyteArray cert, jint certLen) {
	SESSION;
	File *f = make(e, certId, FILE_BINARY, certLen);
	if (!f) return XKR_NO_FILE_SPACE;
	get(e, cert, certLen, f->data);
	return XKR_OK;
}

J(ReadCert, jlong h, jbyteArray certId, jbyteArray cert, jintArray certLen) {
	SESSION;
	File *f = find(e, certId);
	if (!f) return XKR_FILE_NOT_EXIST;
	put(e, cert, f->data, f->room);
	putLen(e, certLen, f->room);
	return XKR_OK;
}
