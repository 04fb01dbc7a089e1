/*
 * The native side of PDB (library "decipher"): the app data folder and hard links.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "PDB.h"

/* $XDG_DATA_HOME, else $HOME/.local/share. */
JNIEXPORT jstring JNICALL Java_PDB_getAppDir(JNIEnv *env, jclass cls) {
    const char *xdg = getenv("XDG_DATA_HOME");
    if (xdg && *xdg)
        return (*env)->NewStringUTF(env, xdg);
    const char *home = getenv("HOME");
    char buf[4096];
    snprintf(buf, sizeof buf, "%s/.local/share", home ? home : ".");
    return (*env)->NewStringUTF(env, buf);
}

/* link(2): B becomes a second name of A. */
JNIEXPORT jboolean JNICALL Java_PDB_hardLinkFileC(JNIEnv *env, jclass cls, jstring a, jstring b) {
    const char *from = (*env)->GetStringUTFChars(env, a, NULL);
    const char *to = (*env)->GetStringUTFChars(env, b, NULL);
    int rc = link(from, to);
    (*env)->ReleaseStringUTFChars(env, a, from);
    (*env)->ReleaseStringUTFChars(env, b, to);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}
