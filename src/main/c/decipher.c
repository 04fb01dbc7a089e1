/*
 * The native side of PDB (library "decipher"): the message store, a SQLite database of the
 * project's own with the tables device, message and contact, filled from a device's sms.db and
 * address book and read back through PDB's callbacks; the recovery of messages from saved sms.db
 * copies; the app data folder, hard links, output redirection and video stills.
 */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>
#include <sqlite3.h>
#include "PDB.h"

extern char **environ;

static const char *SCHEMA =
    "CREATE TABLE IF NOT EXISTS device (did INTEGER PRIMARY KEY, udid TEXT UNIQUE, name TEXT, type TEXT,"
    " version TEXT, number TEXT, datelong INTEGER);"
    "CREATE TABLE IF NOT EXISTS message (mid INTEGER PRIMARY KEY, did INTEGER, orig_mid INTEGER, name TEXT,"
    " incoming INTEGER, date INTEGER, text TEXT, service TEXT, chat_sender TEXT, preview TEXT, picture TEXT,"
    " deleted INTEGER NOT NULL DEFAULT 0, UNIQUE (did, orig_mid));"
    "CREATE INDEX IF NOT EXISTS message_by_name ON message (did, name, date);"
    "CREATE TABLE IF NOT EXISTS contact (did INTEGER, number TEXT, name TEXT, organization TEXT, x INTEGER,"
    " y INTEGER, w INTEGER, h INTEGER, img BLOB, UNIQUE (did, number));"
    "CREATE TABLE IF NOT EXISTS purged (did INTEGER, orig_mid INTEGER, UNIQUE (did, orig_mid));";

/* The correspondent of an sms.db message: its chat's handles joined by "|" when the chat has
 * several, else its own handle (or the chat's identifier). Shared by the load and the recovery so
 * both name a message alike. */
static const char *NAME_SQL =
    "COALESCE((SELECT group_concat(id, '|') FROM (SELECT h.id FROM chat_message_join cmj"
    " JOIN chat_handle_join chj ON chj.chat_id = cmj.chat_id JOIN handle h ON h.ROWID = chj.handle_id"
    " WHERE cmj.message_id = m.ROWID ORDER BY h.id) HAVING count(*) > 1),"
    " (SELECT id FROM handle WHERE ROWID = m.handle_id),"
    " (SELECT c.chat_identifier FROM chat_message_join cmj JOIN chat c ON c.ROWID = cmj.chat_id"
    " WHERE cmj.message_id = m.ROWID), 'Unknown')";

/* sms.db dates are Apple-epoch seconds, or nanoseconds from iOS 11 on. */
static const char *DATE_SQL = "(CASE WHEN m.date > 100000000000 THEN m.date / 1000000000 ELSE m.date END)";

static void throwPDB(JNIEnv *env, const char *what, sqlite3 *db) {
    char msg[1024];
    snprintf(msg, sizeof msg, "%s: %s", what, db ? sqlite3_errmsg(db) : "no database");
    jclass cls = (*env)->FindClass(env, "PDBException");
    if (cls)
        (*env)->ThrowNew(env, cls, msg);
}

static sqlite3 *handle(JNIEnv *env, jobject self, const char *field) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (sqlite3 *)(intptr_t)(*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, field, "J"));
}

static void setHandle(JNIEnv *env, jobject self, const char *field, sqlite3 *db) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, field, "J"), (jlong)(intptr_t)db);
}

/* A Java string from UTF-8 text (characters beyond the BMP included); null stays null. */
static jstring jstr(JNIEnv *env, const unsigned char *text) {
    if (!text)
        return NULL;
    jsize n = (jsize)strlen((const char *)text);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)text);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring s = (jstring)(*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->DeleteLocalRef(env, bytes);
    return s;
}

/* The UTF-8 bytes of a Java string, malloc'd and NUL-terminated; NULL for null. */
static char *cstr(JNIEnv *env, jstring s) {
    if (!s)
        return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)out);
    out[n] = 0;
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

static void bindText(sqlite3_stmt *st, int i, const char *text) {
    if (text)
        sqlite3_bind_text(st, i, text, -1, SQLITE_TRANSIENT);
    else
        sqlite3_bind_null(st, i);
}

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
    char *from = cstr(env, a), *to = cstr(env, b);
    int rc = link(from, to);
    free(from);
    free(to);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Sends the process's standard output and error to the file (appended). */
JNIEXPORT void JNICALL Java_PDB_remapOut(JNIEnv *env, jclass cls, jstring location) {
    char *path = cstr(env, location);
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
    free(path);
    if (fd < 0)
        return;
    fflush(stdout);
    fflush(stderr);
    dup2(fd, 1);
    dup2(fd, 2);
    close(fd);
}

JNIEXPORT void JNICALL Java_PDB_flushOut(JNIEnv *env, jclass cls) {
    fflush(stdout);
    fflush(stderr);
    fsync(1);
}

JNIEXPORT void JNICALL Java_PDB_open(JNIEnv *env, jobject self, jstring path) {
    char *p = cstr(env, path);
    sqlite3 *db = NULL;
    int rc = sqlite3_open(p, &db);
    free(p);
    if (rc == SQLITE_OK)
        rc = sqlite3_exec(db, SCHEMA, NULL, NULL, NULL);
    if (rc != SQLITE_OK) {
        throwPDB(env, "The message store could not be opened", db);
        sqlite3_close(db);
        return;
    }
    sqlite3_busy_timeout(db, 5000);
    setHandle(env, self, "db", db);
}

JNIEXPORT void JNICALL Java_PDB_close(JNIEnv *env, jobject self) {
    sqlite3 *db = handle(env, self, "db");
    if (db) {
        sqlite3_close_v2(db);
        setHandle(env, self, "db", NULL);
    }
}

/*
 * Imports a device's sms.db (its -wal beside it is applied) into the store: the device row by UDID,
 * then every message not yet held or purged (by its ROWID), calling back imageInfo with that ROWID
 * for each attachment of a new message. Returns the device id.
 */
JNIEXPORT jlong JNICALL Java_PDB_syncDB(JNIEnv *env, jobject self, jstring path, jstring udid, jstring name,
                                        jstring type, jstring version, jstring number, jlong date) {
    sqlite3 *db = handle(env, self, "db");
    char *p = cstr(env, path), *u = cstr(env, udid), *n = cstr(env, name), *t = cstr(env, type),
         *v = cstr(env, version), *num = cstr(env, number);
    sqlite3_int64 did = -1;
    sqlite3 *src = NULL;
    sqlite3_stmt *st = NULL, *ins = NULL, *att = NULL;
    jmethodID imageInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "imageInfo",
                                              "(JLjava/lang/String;Ljava/lang/String;)V");

    sqlite3_prepare_v2(db, "INSERT INTO device (udid, name, type, version, number, datelong) VALUES (?1, ?2, ?3, ?4, ?5, ?6)"
                           " ON CONFLICT (udid) DO UPDATE SET name = ?2, type = ?3, version = ?4, number = ?5, datelong = ?6",
                       -1, &st, NULL);
    bindText(st, 1, u);
    bindText(st, 2, n);
    bindText(st, 3, t);
    bindText(st, 4, v);
    bindText(st, 5, num);
    sqlite3_bind_int64(st, 6, date);
    int rc = sqlite3_step(st);
    sqlite3_finalize(st);
    st = NULL;
    if (rc != SQLITE_DONE) {
        throwPDB(env, "Could not record the device", db);
        goto done;
    }
    sqlite3_prepare_v2(db, "SELECT did FROM device WHERE udid = ?", -1, &st, NULL);
    bindText(st, 1, u);
    if (sqlite3_step(st) == SQLITE_ROW)
        did = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    st = NULL;

    if (sqlite3_open_v2(p, &src, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK) {
        throwPDB(env, "Could not open the device's messages", src);
        goto done;
    }
    char sql[4096];
    snprintf(sql, sizeof sql,
             "SELECT m.ROWID, %s, NOT m.is_from_me, %s, m.text, m.service,"
             " (SELECT id FROM handle WHERE ROWID = m.handle_id) FROM message m ORDER BY m.ROWID",
             NAME_SQL, DATE_SQL);
    if (sqlite3_prepare_v2(src, sql, -1, &st, NULL) != SQLITE_OK) {
        throwPDB(env, "The device's messages could not be read", src);
        goto done;
    }
    sqlite3_prepare_v2(db, "INSERT OR IGNORE INTO message (did, orig_mid, name, incoming, date, text, service, chat_sender)"
                           " SELECT ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8"
                           " WHERE NOT EXISTS (SELECT 1 FROM purged WHERE did = ?1 AND orig_mid = ?2)", -1, &ins, NULL);
    sqlite3_prepare_v2(src, "SELECT a.filename FROM message_attachment_join maj JOIN attachment a ON a.ROWID = maj.attachment_id"
                            " WHERE maj.message_id = ?", -1, &att, NULL);
    sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
    while (sqlite3_step(st) == SQLITE_ROW) {
        sqlite3_int64 orig = sqlite3_column_int64(st, 0);
        sqlite3_bind_int64(ins, 1, did);
        sqlite3_bind_int64(ins, 2, orig);
        bindText(ins, 3, (const char *)sqlite3_column_text(st, 1));
        sqlite3_bind_int(ins, 4, sqlite3_column_int(st, 2));
        sqlite3_bind_int64(ins, 5, sqlite3_column_int64(st, 3));
        bindText(ins, 6, (const char *)sqlite3_column_text(st, 4));
        bindText(ins, 7, (const char *)sqlite3_column_text(st, 5));
        bindText(ins, 8, (const char *)sqlite3_column_text(st, 6));
        sqlite3_step(ins);
        sqlite3_reset(ins);
        if (sqlite3_changes(db) == 0 || !att)
            continue;
        sqlite3_bind_int64(att, 1, orig);
        while (sqlite3_step(att) == SQLITE_ROW) {
            jstring picture = jstr(env, sqlite3_column_text(att, 0));
            (*env)->CallVoidMethod(env, self, imageInfo, (jlong)orig, (jstring)NULL, picture);
            (*env)->DeleteLocalRef(env, picture);
        }
        sqlite3_reset(att);
    }
    sqlite3_exec(db, "COMMIT", NULL, NULL, NULL);

done:
    sqlite3_finalize(st);
    sqlite3_finalize(ins);
    sqlite3_finalize(att);
    if (src)
        sqlite3_close(src);
    free(p); free(u); free(n); free(t); free(v); free(num);
    return did;
}

/* Imports the address book's people: each phone number and e-mail address with the person's name,
 * organization and thumbnail. */
JNIEXPORT void JNICALL Java_PDB_syncAB(JNIEnv *env, jobject self, jlong did, jstring abPath, jstring abImages) {
    sqlite3 *db = handle(env, self, "db");
    char *p = cstr(env, abPath), *pi = cstr(env, abImages);
    sqlite3 *ab = NULL;
    sqlite3_stmt *st = NULL, *ins = NULL;
    if (sqlite3_open_v2(p, &ab, SQLITE_OPEN_READONLY, NULL) != SQLITE_OK) {
        throwPDB(env, "Could not open the address book", ab);
        goto done;
    }
    char *attach = sqlite3_mprintf("ATTACH DATABASE %Q AS images", pi);
    int hasImages = sqlite3_exec(ab, attach, NULL, NULL, NULL) == SQLITE_OK;
    sqlite3_free(attach);
    const char *sql = hasImages
        ? "SELECT v.value, trim(coalesce(p.First, '') || ' ' || coalesce(p.Last, '')), p.Organization,"
          " (SELECT data FROM images.ABThumbnailImage t WHERE t.record_id = p.ROWID AND t.format = 0)"
          " FROM ABPerson p JOIN ABMultiValue v ON v.record_id = p.ROWID WHERE v.property IN (3, 4) AND v.value IS NOT NULL"
        : "SELECT v.value, trim(coalesce(p.First, '') || ' ' || coalesce(p.Last, '')), p.Organization, NULL"
          " FROM ABPerson p JOIN ABMultiValue v ON v.record_id = p.ROWID WHERE v.property IN (3, 4) AND v.value IS NOT NULL";
    if (sqlite3_prepare_v2(ab, sql, -1, &st, NULL) != SQLITE_OK) {
        throwPDB(env, "The address book could not be read", ab);
        goto done;
    }
    sqlite3_prepare_v2(db, "INSERT OR REPLACE INTO contact (did, number, name, organization, x, y, w, h, img)"
                           " VALUES (?, ?, ?, ?, 0, 0, 0, 0, ?)", -1, &ins, NULL);
    sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
    while (sqlite3_step(st) == SQLITE_ROW) {
        const char *name = (const char *)sqlite3_column_text(st, 1);
        const char *org = (const char *)sqlite3_column_text(st, 2);
        sqlite3_bind_int64(ins, 1, did);
        bindText(ins, 2, (const char *)sqlite3_column_text(st, 0));
        bindText(ins, 3, name && *name ? name : org);
        bindText(ins, 4, org);
        if (sqlite3_column_type(st, 3) == SQLITE_BLOB)
            sqlite3_bind_blob(ins, 5, sqlite3_column_blob(st, 3), sqlite3_column_bytes(st, 3), SQLITE_TRANSIENT);
        else
            sqlite3_bind_null(ins, 5);
        sqlite3_step(ins);
        sqlite3_reset(ins);
    }
    sqlite3_exec(db, "COMMIT", NULL, NULL, NULL);
done:
    sqlite3_finalize(st);
    sqlite3_finalize(ins);
    if (ab)
        sqlite3_close(ab);
    free(p);
    free(pi);
}

/* Records the copied attachment and preview of the device's message with the sms.db ROWID mid. 1
 * when recorded; 0 when the message is unknown or already has its picture, so the caller keeps no
 * copy. Calls up to finishSyncImage run in one transaction. */
JNIEXPORT jint JNICALL Java_PDB_syncImage(JNIEnv *env, jobject self, jlong did, jlong mid, jstring preview, jstring pic) {
    sqlite3 *db = handle(env, self, "db");
    char *pr = cstr(env, preview), *pc = cstr(env, pic);
    if (sqlite3_get_autocommit(db))
        sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
    sqlite3_stmt *st = NULL;
    sqlite3_prepare_v2(db, "UPDATE message SET preview = ?, picture = ? WHERE did = ? AND orig_mid = ? AND picture IS NULL", -1, &st, NULL);
    bindText(st, 1, pr);
    bindText(st, 2, pc);
    sqlite3_bind_int64(st, 3, did);
    sqlite3_bind_int64(st, 4, mid);
    int rc = sqlite3_step(st);
    sqlite3_finalize(st);
    free(pr);
    free(pc);
    if (rc != SQLITE_DONE) {
        throwPDB(env, "Could not record an attachment", db);
        return -1;
    }
    return sqlite3_changes(db) > 0 ? 1 : 0;
}

JNIEXPORT void JNICALL Java_PDB_finishSyncImage(JNIEnv *env, jobject self, jlong did) {
    sqlite3 *db = handle(env, self, "db");
    if (!sqlite3_get_autocommit(db))
        sqlite3_exec(db, "COMMIT", NULL, NULL, NULL);
}

/* Calls back dinfo for every device. */
JNIEXPORT void JNICALL Java_PDB_devices(JNIEnv *env, jobject self) {
    sqlite3 *db = handle(env, self, "db");
    jmethodID dinfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "dinfo",
        "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;)V");
    sqlite3_stmt *st = NULL;
    sqlite3_prepare_v2(db, "SELECT did, udid, name, version, datelong, type, number FROM device ORDER BY did", -1, &st, NULL);
    while (sqlite3_step(st) == SQLITE_ROW) {
        jstring udid = jstr(env, sqlite3_column_text(st, 1)), name = jstr(env, sqlite3_column_text(st, 2)),
                version = jstr(env, sqlite3_column_text(st, 3)), type = jstr(env, sqlite3_column_text(st, 5)),
                number = jstr(env, sqlite3_column_text(st, 6));
        (*env)->CallVoidMethod(env, self, dinfo, (jlong)sqlite3_column_int64(st, 0), udid, name, version,
                               (jlong)sqlite3_column_int64(st, 4), type, number);
        (*env)->DeleteLocalRef(env, udid); (*env)->DeleteLocalRef(env, name); (*env)->DeleteLocalRef(env, version);
        (*env)->DeleteLocalRef(env, type); (*env)->DeleteLocalRef(env, number);
    }
    sqlite3_finalize(st);
}

static int countOf(sqlite3 *db, const char *sql) {
    sqlite3_stmt *st = NULL;
    int n = 0;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK && sqlite3_step(st) == SQLITE_ROW)
        n = sqlite3_column_int(st, 0);
    sqlite3_finalize(st);
    return n;
}

JNIEXPORT jint JNICALL Java_PDB_countDevices(JNIEnv *env, jobject self) {
    return countOf(handle(env, self, "db"), "SELECT count(*) FROM device");
}

/* Calls back abinfo for every contact number of every device. */
JNIEXPORT void JNICALL Java_PDB_phonebook(JNIEnv *env, jobject self) {
    sqlite3 *db = handle(env, self, "db");
    jmethodID abinfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "abinfo",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIII[BI)V");
    sqlite3_stmt *st = NULL;
    sqlite3_prepare_v2(db, "SELECT number, name, organization, x, y, w, h, img, did FROM contact", -1, &st, NULL);
    while (sqlite3_step(st) == SQLITE_ROW) {
        jstring number = jstr(env, sqlite3_column_text(st, 0)), name = jstr(env, sqlite3_column_text(st, 1)),
                org = jstr(env, sqlite3_column_text(st, 2));
        jbyteArray img = NULL;
        if (sqlite3_column_type(st, 7) == SQLITE_BLOB) {
            int n = sqlite3_column_bytes(st, 7);
            img = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, img, 0, n, (const jbyte *)sqlite3_column_blob(st, 7));
        }
        (*env)->CallVoidMethod(env, self, abinfo, number, name, org, sqlite3_column_int(st, 3), sqlite3_column_int(st, 4),
                               sqlite3_column_int(st, 5), sqlite3_column_int(st, 6), img, sqlite3_column_int(st, 8));
        (*env)->DeleteLocalRef(env, number); (*env)->DeleteLocalRef(env, name); (*env)->DeleteLocalRef(env, org);
        if (img)
            (*env)->DeleteLocalRef(env, img);
    }
    sqlite3_finalize(st);
}

/* Calls back process for the messages: every one, or those of one service (methodName) and/or
 * one correspondent (number); deleted ones only when deleted is set. */
JNIEXPORT void JNICALL Java_PDB__1query(JNIEnv *env, jobject self, jstring methodName, jstring number, jboolean deleted) {
    sqlite3 *db = handle(env, self, "db");
    jmethodID process = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "process",
        "(JJLjava/lang/String;ZJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;)V");
    char *method = cstr(env, methodName), *num = cstr(env, number);
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, "SELECT mid, did, name, incoming, date, text, preview, picture, orig_mid, chat_sender FROM message"
                               " WHERE (?1 IS NULL OR service = ?1) AND (?2 IS NULL OR name = ?2) AND (?3 OR deleted = 0)"
                               " ORDER BY did, date, mid", -1, &st, NULL) != SQLITE_OK) {
        throwPDB(env, "The messages could not be read", db);
    } else {
        bindText(st, 1, method);
        bindText(st, 2, num);
        sqlite3_bind_int(st, 3, deleted ? 1 : 0);
        while (sqlite3_step(st) == SQLITE_ROW && !(*env)->ExceptionCheck(env)) {
            jstring name = jstr(env, sqlite3_column_text(st, 2)), text = jstr(env, sqlite3_column_text(st, 5)),
                    preview = jstr(env, sqlite3_column_text(st, 6)), picture = jstr(env, sqlite3_column_text(st, 7)),
                    sender = jstr(env, sqlite3_column_text(st, 9));
            (*env)->CallVoidMethod(env, self, process, (jlong)sqlite3_column_int64(st, 0), (jlong)sqlite3_column_int64(st, 1),
                                   name, (jboolean)(sqlite3_column_int(st, 3) != 0), (jlong)sqlite3_column_int64(st, 4), text,
                                   preview, picture, (jlong)sqlite3_column_int64(st, 8), sender);
            (*env)->DeleteLocalRef(env, name); (*env)->DeleteLocalRef(env, text); (*env)->DeleteLocalRef(env, preview);
            (*env)->DeleteLocalRef(env, picture); (*env)->DeleteLocalRef(env, sender);
        }
    }
    sqlite3_finalize(st);
    free(method);
    free(num);
}

/* Runs one statement with up to two bound values (an integer, then a text or second integer). */
static void run(JNIEnv *env, jobject self, const char *sql, const char *what, int binds, jlong a, const char *text, jlong b) {
    sqlite3 *db = handle(env, self, "db");
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
        throwPDB(env, what, db);
        return;
    }
    if (binds > 0)
        sqlite3_bind_int64(st, 1, a);
    if (binds > 1) {
        if (text)
            bindText(st, 2, text);
        else
            sqlite3_bind_int64(st, 2, b);
    }
    if (sqlite3_step(st) != SQLITE_DONE)
        throwPDB(env, what, db);
    sqlite3_finalize(st);
}

/* Tidies the store: drops what belongs to no device and compacts the file. */
JNIEXPORT void JNICALL Java_PDB_cleanup(JNIEnv *env, jobject self) {
    run(env, self, "DELETE FROM message WHERE did NOT IN (SELECT did FROM device)", "Could not tidy the store", 0, 0, NULL, 0);
    run(env, self, "DELETE FROM contact WHERE did NOT IN (SELECT did FROM device)", "Could not tidy the store", 0, 0, NULL, 0);
    run(env, self, "VACUUM", "Could not tidy the store", 0, 0, NULL, 0);
}

JNIEXPORT void JNICALL Java_PDB_deleteMessage(JNIEnv *env, jobject self, jlong did, jlong mid) {
    run(env, self, "UPDATE message SET deleted = 1 WHERE did = ?1 AND mid = ?2", "Could not delete the message", 2, did, NULL, mid);
}

JNIEXPORT void JNICALL Java_PDB_deleteThread(JNIEnv *env, jobject self, jlong did, jstring number) {
    char *num = cstr(env, number);
    run(env, self, "UPDATE message SET deleted = 1 WHERE did = ?1 AND name = ?2", "Could not delete the thread", 2, did, num, 0);
    free(num);
}

/* Deletes the deleted messages for good; those of a loaded sms.db are remembered, so no later load
 * brings them back. */
JNIEXPORT void JNICALL Java_PDB_purgeDeleted(JNIEnv *env, jobject self) {
    run(env, self, "INSERT OR IGNORE INTO purged (did, orig_mid) SELECT did, orig_mid FROM message"
                   " WHERE deleted = 1 AND orig_mid IS NOT NULL", "Could not purge deleted messages", 0, 0, NULL, 0);
    run(env, self, "DELETE FROM message WHERE deleted = 1", "Could not purge deleted messages", 0, 0, NULL, 0);
}

JNIEXPORT void JNICALL Java_PDB_undeleteDeleted(JNIEnv *env, jobject self) {
    run(env, self, "UPDATE message SET deleted = 0 WHERE deleted = 1", "Could not undelete messages", 0, 0, NULL, 0);
}

/* Removes messages held twice (same device, correspondent, direction, date and text), keeping the
 * first. */
JNIEXPORT void JNICALL Java_PDB_nastyDBCleanup40(JNIEnv *env, jobject self) {
    run(env, self, "DELETE FROM message WHERE mid NOT IN (SELECT min(mid) FROM message"
                   " GROUP BY did, name, incoming, date, text)", "Could not remove duplicate messages", 0, 0, NULL, 0);
}

/* Opens a saved sms.db copy for recovery. */
JNIEXPORT void JNICALL Java_PDB_recoverOpen(JNIEnv *env, jobject self, jstring path) {
    char *p = cstr(env, path);
    sqlite3 *rec = NULL;
    int rc = sqlite3_open_v2(p, &rec, SQLITE_OPEN_READWRITE, NULL);
    free(p);
    if (rc != SQLITE_OK) {
        throwPDB(env, "Could not open the saved messages", rec);
        sqlite3_close(rec);
        return;
    }
    setHandle(env, self, "recoverDBTemp", rec);
}

JNIEXPORT void JNICALL Java_PDB_recoverClose(JNIEnv *env, jobject self) {
    sqlite3 *rec = handle(env, self, "recoverDBTemp");
    if (rec)
        sqlite3_close(rec);
    setHandle(env, self, "recoverDBTemp", NULL);
}

JNIEXPORT jlong JNICALL Java_PDB_lookupMaxHandle(JNIEnv *env, jobject self) {
    sqlite3 *rec = handle(env, self, "recoverDBTemp");
    return rec ? countOf(rec, "SELECT coalesce(max(ROWID), 0) FROM handle") : 0;
}

/* The address of a handle of the saved copy, or null. */
JNIEXPORT jstring JNICALL Java_PDB_lookupHandle(JNIEnv *env, jobject self, jlong h) {
    sqlite3 *rec = handle(env, self, "recoverDBTemp");
    sqlite3_stmt *st = NULL;
    jstring out = NULL;
    if (!rec || sqlite3_prepare_v2(rec, "SELECT id FROM handle WHERE ROWID = ?", -1, &st, NULL) != SQLITE_OK) {
        throwPDB(env, "Could not look up a handle", rec);
        return NULL;
    }
    sqlite3_bind_int64(st, 1, h);
    if (sqlite3_step(st) == SQLITE_ROW)
        out = jstr(env, sqlite3_column_text(st, 0));
    sqlite3_finalize(st);
    return out;
}

static jstring recoverDID(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (jstring)(*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "recoverDID", "Ljava/lang/String;"));
}

/*
 * Calls back lostMessageCB for each message of the open saved copy that the store does not hold
 * for the device: not at all, or (when deleted is set) only as a deleted message. Handles above
 * maxHandle are passed as -1.
 */
JNIEXPORT void JNICALL Java_PDB_recoverFromFile(JNIEnv *env, jobject self, jstring path, jlong maxHandle, jboolean deleted) {
    sqlite3 *db = handle(env, self, "db"), *rec = handle(env, self, "recoverDBTemp");
    char *did = cstr(env, recoverDID(env, self));
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "lostMessageCB", "(J[BJI)V");
    sqlite3_stmt *st = NULL, *held = NULL;
    char sql[4096];
    snprintf(sql, sizeof sql, "SELECT m.handle_id, m.text, %s, NOT m.is_from_me, %s FROM message m WHERE m.text IS NOT NULL ORDER BY m.ROWID",
             DATE_SQL, NAME_SQL);
    if (!rec || sqlite3_prepare_v2(rec, sql, -1, &st, NULL) != SQLITE_OK) {
        throwPDB(env, "The saved messages could not be read", rec);
        free(did);
        return;
    }
    sqlite3_prepare_v2(db, "SELECT min(deleted) FROM message WHERE did = ? AND name = ? AND text = ? AND date = ? AND incoming = ?",
                       -1, &held, NULL);
    while (sqlite3_step(st) == SQLITE_ROW && !(*env)->ExceptionCheck(env)) {
        sqlite3_bind_int64(held, 1, did ? atoll(did) : 0);
        bindText(held, 2, (const char *)sqlite3_column_text(st, 4));
        bindText(held, 3, (const char *)sqlite3_column_text(st, 1));
        sqlite3_bind_int64(held, 4, sqlite3_column_int64(st, 2));
        sqlite3_bind_int(held, 5, sqlite3_column_int(st, 3));
        int keep = 1;
        if (sqlite3_step(held) == SQLITE_ROW && sqlite3_column_type(held, 0) != SQLITE_NULL)
            keep = deleted && sqlite3_column_int(held, 0) == 1;
        sqlite3_reset(held);
        if (!keep)
            continue;
        sqlite3_int64 h = sqlite3_column_int64(st, 0);
        int n = sqlite3_column_bytes(st, 1);
        jbyteArray text = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, text, 0, n, (const jbyte *)sqlite3_column_text(st, 1));
        (*env)->CallVoidMethod(env, self, cb, (jlong)(h > maxHandle ? -1 : h), text, (jlong)sqlite3_column_int64(st, 2),
                               (jint)sqlite3_column_int(st, 3));
        (*env)->DeleteLocalRef(env, text);
    }
    sqlite3_finalize(st);
    sqlite3_finalize(held);
    free(did);
}

/* How many messages of the store match (any deleted state); date in Apple-epoch seconds. */
JNIEXPORT jint JNICALL Java_PDB_count(JNIEnv *env, jobject self, jstring did, jstring name, jstring message, jlong date, jint incoming) {
    sqlite3 *db = handle(env, self, "db");
    char *d = cstr(env, did), *n = cstr(env, name), *m = cstr(env, message);
    sqlite3_stmt *st = NULL;
    int count = -1;
    if (sqlite3_prepare_v2(db, "SELECT count(*) FROM message WHERE did = ? AND name = ? AND text = ? AND date = ? AND incoming = ?",
                           -1, &st, NULL) == SQLITE_OK) {
        sqlite3_bind_int64(st, 1, d ? atoll(d) : 0);
        bindText(st, 2, n);
        bindText(st, 3, m);
        sqlite3_bind_int64(st, 4, date);
        sqlite3_bind_int(st, 5, incoming != 0);
        if (sqlite3_step(st) == SQLITE_ROW)
            count = sqlite3_column_int(st, 0);
    }
    if (count < 0)
        throwPDB(env, "Could not count messages", db);
    sqlite3_finalize(st);
    free(d); free(n); free(m);
    return count;
}

/* Adds a recovered message to the store. */
JNIEXPORT void JNICALL Java_PDB_insertMessage(JNIEnv *env, jobject self, jstring did, jstring name, jstring message,
                                              jstring realDate, jint incoming) {
    sqlite3 *db = handle(env, self, "db");
    char *d = cstr(env, did), *n = cstr(env, name), *m = cstr(env, message), *date = cstr(env, realDate);
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, "INSERT INTO message (did, name, incoming, date, text) VALUES (?, ?, ?, ?, ?)", -1, &st, NULL) != SQLITE_OK) {
        throwPDB(env, "Could not insert the message", db);
    } else {
        sqlite3_bind_int64(st, 1, d ? atoll(d) : 0);
        bindText(st, 2, n);
        sqlite3_bind_int(st, 3, incoming != 0);
        sqlite3_bind_int64(st, 4, date ? atoll(date) : 0);
        bindText(st, 5, m);
        if (sqlite3_step(st) != SQLITE_DONE)
            throwPDB(env, "Could not insert the message", db);
    }
    sqlite3_finalize(st);
    free(d); free(n); free(m); free(date);
}

/*
 * Adds to results (a java.util.List) a PDB.RecoveredMessage for every message of the sms.db at
 * inFileLocation, for the device deviceID: correspondent, text, direction and date.
 */
JNIEXPORT void JNICALL Java_PDB_genericRecovery(JNIEnv *env, jclass pdb, jobject results, jstring deviceID, jstring udid,
                                                jstring inFileLocation) {
    char *p = cstr(env, inFileLocation);
    sqlite3 *src = NULL;
    sqlite3_stmt *st = NULL;
    char sql[4096];
    snprintf(sql, sizeof sql, "SELECT %s, m.text, NOT m.is_from_me, %s FROM message m WHERE m.text IS NOT NULL ORDER BY m.ROWID",
             NAME_SQL, DATE_SQL);
    if (sqlite3_open_v2(p, &src, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK || sqlite3_prepare_v2(src, sql, -1, &st, NULL) != SQLITE_OK) {
        jclass ex = (*env)->FindClass(env, "java/lang/RuntimeException");
        (*env)->ThrowNew(env, ex, src ? sqlite3_errmsg(src) : "Could not open the messages");
    } else {
        jclass msgCls = (*env)->FindClass(env, "PDB$RecoveredMessage");
        jmethodID init = (*env)->GetMethodID(env, msgCls, "<init>", "()V");
        jmethodID setDate = (*env)->GetStaticMethodID(env, pdb, "setDate", "(LPDB$Message;J)V");
        jfieldID fDevice = (*env)->GetFieldID(env, msgCls, "device", "Ljava/lang/String;");
        jfieldID fName = (*env)->GetFieldID(env, msgCls, "name", "Ljava/lang/String;");
        jfieldID fMessage = (*env)->GetFieldID(env, msgCls, "message", "Ljava/lang/String;");
        jfieldID fIncoming = (*env)->GetFieldID(env, msgCls, "incoming", "Z");
        jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
        while (sqlite3_step(st) == SQLITE_ROW && !(*env)->ExceptionCheck(env)) {
            jobject m = (*env)->NewObject(env, msgCls, init);
            jstring name = jstr(env, sqlite3_column_text(st, 0)), text = jstr(env, sqlite3_column_text(st, 1));
            (*env)->SetObjectField(env, m, fDevice, deviceID);
            (*env)->SetObjectField(env, m, fName, name);
            (*env)->SetObjectField(env, m, fMessage, text);
            (*env)->SetBooleanField(env, m, fIncoming, (jboolean)(sqlite3_column_int(st, 2) != 0));
            (*env)->CallStaticVoidMethod(env, pdb, setDate, m, (jlong)sqlite3_column_int64(st, 3));
            (*env)->CallBooleanMethod(env, results, add, m);
            (*env)->DeleteLocalRef(env, m); (*env)->DeleteLocalRef(env, name); (*env)->DeleteLocalRef(env, text);
        }
    }
    sqlite3_finalize(st);
    if (src)
        sqlite3_close(src);
    free(p);
}

/* A still of the video's first frame written to dst, made by ffmpeg. */
JNIEXPORT jboolean JNICALL Java_PDB_nativeGenerateVideoThumb(JNIEnv *env, jclass cls, jstring video, jstring dst) {
    char *in = cstr(env, video), *out = cstr(env, dst);
    char *argv[] = { "ffmpeg", "-y", "-loglevel", "error", "-i", in, "-frames:v", "1", out, NULL };
    pid_t pid;
    int status = -1;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    if (posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ) == 0)
        waitpid(pid, &status, 0);
    posix_spawn_file_actions_destroy(&actions);
    int ok = status == 0 && access(out, R_OK) == 0;
    free(in);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}
