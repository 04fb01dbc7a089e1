/*
 * Stand-ins for PDB's native host services that are not here: the macOS keychain that holds backup
 * passwords (there is none on this platform) and the native updater (it knows no newer version).
 */
#include <jni.h>
#include "PDB.h"

JNIEXPORT void JNICALL Java_PDB_lookupMacBackupPasswords(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_PDB_initializeUpdater(JNIEnv *env, jclass cls, jstring path, jstring userAgent) {
}

JNIEXPORT void JNICALL Java_PDB_cleanupUpdater(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_PDB_forceUpdaterCheck(JNIEnv *env, jclass cls, jboolean forceIt) {
}
