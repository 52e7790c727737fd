/*
 * Stand-in for the database server's native SQL parser library behind com.dm.browsedata.DM4YACC,
 * which can't be had here. It cuts a UTF-8 script into statements and reads CONNECT statements,
 * with only the natives that DM4YACC declares. Errors come in the forms JAnalyse reads:
 * "第N行：语句没有结束" and "第N行：WORD附近有语法错误".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <stdio.h>

#define PART_MAX 256

typedef struct {
    int start, len;
    int is_connect;
    char part[3][PART_MAX + 1]; /* login, password, database */
    int part_len[3];
} stmt_t;

static char *text;
static int text_len;
static stmt_t *stmts;
static int stmt_num, stmt_cap;
static char errmsg[512];
static int err_lineno;

static int line_of(int pos)
{
    int line = 1;
    for (int i = 0; i < pos && i < text_len; i++)
        if (text[i] == '\n')
            line++;
    return line;
}

/* a line that holds only '/' (blanks aside), found from any position on it */
static int is_slash_line(int pos, int *line_start, int *next_line)
{
    int s = pos, e = pos, slashes = 0;
    while (s > 0 && text[s - 1] != '\n')
        s--;
    while (e < text_len && text[e] != '\n')
        e++;
    for (int i = s; i < e; i++) {
        if (text[i] == '/')
            slashes++;
        else if (!isspace((unsigned char)text[i]))
            return 0;
    }
    if (slashes != 1)
        return 0;
    *line_start = s;
    *next_line = e < text_len ? e + 1 : e;
    return 1;
}

static int not_ended(int opened_at)
{
    err_lineno = line_of(opened_at);
    snprintf(errmsg, sizeof errmsg, "第%d行：语句没有结束", err_lineno);
    return -1;
}

/* steps over a literal, identifier or comment that starts at pos; answers its end, or -1 when it
 * stays open to the end of the text, or pos when none starts there */
static int skip_quoted(int pos)
{
    char c = text[pos];
    if (c == '\'' || c == '"') {
        for (int i = pos + 1; i < text_len; i++)
            if (text[i] == c) {
                if (i + 1 < text_len && text[i + 1] == c)
                    i++;
                else
                    return i + 1;
            }
        return -1;
    }
    if (c == '-' && pos + 1 < text_len && text[pos + 1] == '-') {
        while (pos < text_len && text[pos] != '\n')
            pos++;
        return pos;
    }
    if (c == '/' && pos + 1 < text_len && text[pos + 1] == '*') {
        for (int i = pos + 2; i + 1 < text_len; i++)
            if (text[i] == '*' && text[i + 1] == '/')
                return i + 2;
        return -1;
    }
    return pos;
}

/* copies the word at *pos, upper-cased, and moves past it */
static int next_word(int *pos, char *buf, int size)
{
    int n = 0;
    while (*pos < text_len && isspace((unsigned char)text[*pos]))
        (*pos)++;
    while (*pos < text_len && (isalnum((unsigned char)text[*pos]) || text[*pos] == '_')) {
        if (n < size - 1)
            buf[n++] = toupper((unsigned char)text[*pos]);
        (*pos)++;
    }
    buf[n] = 0;
    return n;
}

/* CREATE [OR REPLACE] PROCEDURE, FUNCTION or TRIGGER: its body holds ';' */
static int is_block(int pos)
{
    char w[16];
    next_word(&pos, w, sizeof w);
    if (strcmp(w, "CREATE"))
        return 0;
    next_word(&pos, w, sizeof w);
    if (!strcmp(w, "OR")) {
        next_word(&pos, w, sizeof w);
        next_word(&pos, w, sizeof w);
    }
    return !strcmp(w, "PROCEDURE") || !strcmp(w, "FUNCTION") || !strcmp(w, "TRIGGER");
}

static void copy_part(stmt_t *st, int k, const char *from, int len)
{
    if (len > PART_MAX)
        len = PART_MAX;
    memcpy(st->part[k], from, len);
    st->part[k][len] = 0;
    st->part_len[k] = len;
}

/* CONNECT login/password[@database] */
static int read_connect(stmt_t *st)
{
    int pos = st->start, end = st->start + st->len, kw = pos;
    char w[16];
    next_word(&pos, w, sizeof w);
    if (strcmp(w, "CONN") && strcmp(w, "CONNECT"))
        return 0;
    st->is_connect = 1;
    while (pos < end && isspace((unsigned char)text[pos]))
        pos++;
    int tok = pos;
    while (pos < end && !isspace((unsigned char)text[pos]))
        pos++;
    char *slash = memchr(text + tok, '/', pos - tok);
    if (slash && slash > text + tok && slash + 1 < text + pos) {
        char *at = memchr(slash, '@', text + pos - slash);
        char *pend = at ? at : text + pos;
        if (pend > slash + 1) {
            copy_part(st, 0, text + tok, slash - (text + tok));
            copy_part(st, 1, slash + 1, pend - slash - 1);
            copy_part(st, 2, at ? at + 1 : pend, at ? text + pos - at - 1 : 0);
            return 0;
        }
    }
    if (tok == pos) { /* nothing follows: the keyword itself */
        tok = kw;
        pos = kw + (int)strlen(w);
    }
    err_lineno = line_of(tok);
    snprintf(errmsg, sizeof errmsg, "第%d行：%.*s附近有语法错误", err_lineno, pos - tok, text + tok);
    return -1;
}

static int add_stmt(int start, int end)
{
    while (end > start && isspace((unsigned char)text[end - 1]))
        end--;
    if (stmt_num == stmt_cap) {
        stmt_cap = stmt_cap ? stmt_cap * 2 : 16;
        stmts = realloc(stmts, stmt_cap * sizeof(stmt_t));
    }
    stmt_t *st = &stmts[stmt_num++];
    memset(st, 0, sizeof *st);
    st->start = start;
    st->len = end - start;
    return read_connect(st);
}

static int parse(void)
{
    int pos = 0, ls, nl;
    while (pos < text_len) {
        /* leading blanks, comments, empty statements and '/' lines are no part of a statement */
        char c = text[pos];
        if (isspace((unsigned char)c) || c == ';') {
            pos++;
            continue;
        }
        int skipped = skip_quoted(pos);
        if (skipped < 0)
            return not_ended(pos);
        if (skipped != pos && c != '\'' && c != '"') {
            pos = skipped;
            continue;
        }
        if (c == '/' && is_slash_line(pos, &ls, &nl)) {
            pos = nl;
            continue;
        }
        int start = pos, block = is_block(pos), end = -1;
        while (pos < text_len && end < 0) {
            c = text[pos];
            skipped = skip_quoted(pos);
            if (skipped < 0)
                return not_ended(pos);
            if (skipped != pos) {
                pos = skipped;
            } else if (c == ';' && !block) {
                end = pos++;
            } else if (c == '/' && is_slash_line(pos, &ls, &nl)) {
                end = ls;
                pos = nl;
            } else {
                pos++;
            }
        }
        if (add_stmt(start, end < 0 ? text_len : end) < 0)
            return -1;
    }
    return stmt_num;
}

static void clear(void)
{
    free(text);
    free(stmts);
    text = NULL;
    stmts = NULL;
    text_len = stmt_num = stmt_cap = 0;
    errmsg[0] = 0;
    err_lineno = 0;
}

static int copy_out(JNIEnv *env, jbyteArray buf, const char *from, int len)
{
    int size = (*env)->GetArrayLength(env, buf);
    (*env)->SetByteArrayRegion(env, buf, 0, len < size ? len : size, (const jbyte *)from);
    return len;
}

static stmt_t *nth(int n)
{
    return n >= 0 && n < stmt_num ? &stmts[n] : NULL;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_dm_browsedata_DM4YACC_##name

NATIVE(jint, dm4_1parse_1it)(JNIEnv *env, jclass cls, jbyteArray bytes, jint len)
{
    clear();
    text = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)text);
    text[len] = 0;
    text_len = len;
    return parse();
}

/* a message's size counts its terminating NUL; no message has no size */
static int errmsg_size(void)
{
    return errmsg[0] ? (int)strlen(errmsg) + 1 : 0;
}

NATIVE(jint, dm4_1get_1errmsg)(JNIEnv *env, jclass cls, jbyteArray buf)
{
    return copy_out(env, buf, errmsg, errmsg_size());
}

NATIVE(jint, dm4_1get_1errmsg_1len)(JNIEnv *env, jclass cls)
{
    return errmsg_size();
}

NATIVE(jint, dm4_1end_1parse)(JNIEnv *env, jclass cls)
{
    clear();
    return 0;
}

NATIVE(jint, dm4_1get_1stmt_1num)(JNIEnv *env, jclass cls)
{
    return stmt_num;
}

NATIVE(jint, dm4_1get_1cur_1sql)(JNIEnv *env, jclass cls, jint n, jbyteArray buf)
{
    stmt_t *st = nth(n);
    return st ? copy_out(env, buf, text + st->start, st->len) : -1;
}

NATIVE(jint, dm4_1get_1cur_1sql_1len)(JNIEnv *env, jclass cls, jint n)
{
    stmt_t *st = nth(n);
    return st ? st->len : -1;
}

NATIVE(jboolean, dm4_1is_1cur_1sql_1connect)(JNIEnv *env, jclass cls, jint n)
{
    stmt_t *st = nth(n);
    return st && st->is_connect ? JNI_TRUE : JNI_FALSE;
}

static jint part(JNIEnv *env, jint n, int k, jbyteArray buf)
{
    stmt_t *st = nth(n);
    return st && st->is_connect ? copy_out(env, buf, st->part[k], st->part_len[k]) : -1;
}

NATIVE(jint, dm4_1get_1cur_1login)(JNIEnv *env, jclass cls, jint n, jbyteArray buf)
{
    return part(env, n, 0, buf);
}

NATIVE(jint, dm4_1get_1cur_1password)(JNIEnv *env, jclass cls, jint n, jbyteArray buf)
{
    return part(env, n, 1, buf);
}

NATIVE(jint, dm4_1get_1cur_1database)(JNIEnv *env, jclass cls, jint n, jbyteArray buf)
{
    return part(env, n, 2, buf);
}

NATIVE(jint, dm4_1get_1err_1lineno)(JNIEnv *env, jclass cls)
{
    return err_lineno;
}
