/* Stand-in for the app's native Prolog engine (libxprolog.so): streams fed by Java providers, buffer and null streams, term I/O and the tokenizer; the Prolog work is handed to SWI-Prolog. */
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include "xprolog.h"

static stream_t *S_(jlong h) { return (stream_t *)(intptr_t)h; }
IOSTREAM *swi_stream(jlong h) { return h ? S_(h)->s : NULL; }

/* ---- SWI stream functions over a Java Stream (read/write/seek/close callbacks) ---- */
static jint call_java(stream_t *st, jobject java, const char *name, char *buf, size_t n) {
  JNIEnv *env = jenv();
  jclass cl = (*env)->GetObjectClass(env, java);
  jmethodID m = (*env)->GetMethodID(env, cl, name, "([BI)I");
  jbyteArray b = (*env)->NewByteArray(env, (jsize)n);
  if (*name == 'w') (*env)->SetByteArrayRegion(env, b, 0, (jsize)n, (jbyte *)buf);
  jint r = (*env)->CallIntMethod(env, java, m, b, (jint)n);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = -1; }
  if (*name == 'r' && r > 0) (*env)->GetByteArrayRegion(env, b, 0, r, (jbyte *)buf);
  (*env)->DeleteLocalRef(env, b);
  (*env)->DeleteLocalRef(env, cl);
  return r;
}

static ssize_t j_read(void *h, char *buf, size_t n) {
  stream_t *st = h;
  for (;;) {
    jobject java = st->java;
    jint r = java ? call_java(st, java, "read", buf, n) : 0;
    engine_t *e;
    /* an interactive stream with no data: the reading engine waits for resume and tries again */
    if (r == 0 && (st->opts & 16) && (e = current_engine())) { if (engine_pending(e, st)) return -1; continue; }
    return r < 0 ? -1 : r;
  }
}
static ssize_t j_write(void *h, char *buf, size_t n) {
  stream_t *st = h;
  jobject java = st->java;
  return java ? call_java(st, java, "write", buf, n) : (ssize_t)n;
}
static int j_close(void *h) {
  stream_t *st = h;
  int r = 0;
  if (st->java) {
    JNIEnv *env = jenv();
    jclass cl = (*env)->GetObjectClass(env, st->java);
    r = (*env)->CallIntMethod(env, st->java, (*env)->GetMethodID(env, cl, "close", "()I"));
    (*env)->DeleteGlobalRef(env, st->java);
    st->java = NULL; st->o.slot[2] = 0;
  }
  st->s = NULL;
  return r;
}
static IOFUNCTIONS java_functions = {j_read, j_write, NULL, j_close};

/* buffer streams read back what sputs put in; null streams swallow output */
static ssize_t b_read(void *h, char *buf, size_t n) {
  stream_t *st = h;
  if (n > st->len - st->rpos) n = st->len - st->rpos;
  memcpy(buf, st->buf + st->rpos, n);
  st->rpos += n;
  return n;
}
static ssize_t b_write(void *h, char *buf, size_t n) {
  stream_t *st = h;
  if (st->len + n > st->cap) st->buf = realloc(st->buf, st->cap = (st->len + n) * 2 + 64);
  memcpy(st->buf + st->len, buf, n);
  st->len += n;
  return n;
}
static ssize_t n_read(void *h, char *buf, size_t n) { return 0; }
static ssize_t n_write(void *h, char *buf, size_t n) { return n; }
static int b_close(void *h) { stream_t *st = h; free(st->buf); st->buf = NULL; st->s = NULL; return 0; }
static IOFUNCTIONS buffer_functions = {b_read, b_write, NULL, b_close};
static IOFUNCTIONS null_functions = {n_read, n_write, NULL, b_close};

static stream_t *new_stream(db_t *db, const char *name, int mode, int opts, IOFUNCTIONS *f, int input) {
  stream_t *st = (stream_t *)new_obj(sizeof(stream_t), K_STREAM);
  int flags = SIO_FBUF | SIO_RECORDPOS | SIO_TEXT | (input ? SIO_INPUT : SIO_OUTPUT);
  st->o.slot[1] = (int64_t)(intptr_t)db;
  st->o.slot[3] = (int64_t)(intptr_t)functor_named(name ? name : "", 0);
  st->o.slot[4] = st->mode = mode;
  st->o.slot[5] = st->opts = opts;
  st->pushback = -1;
  if (f) {
    st->s = Snew(st, flags, f);
    st->s->encoding = ENC_UTF8;
    st->s->newline = SIO_NL_POSIX;
  }
  return st;
}

stream_t *stream_wrap(db_t *db, IOSTREAM *s, int mode) {
  stream_t *st = new_stream(db, "", mode, 0, NULL, 0);
  st->s = s;
  return st;
}

/* keeps slots 6-9 (byte, char, line, line position) in step with the live stream */
void stream_refresh(obj_t *o) {
  stream_t *st = (stream_t *)o;
  if (st->s && st->s->position) {
    int back = st->pushback >= 0;
    o->slot[6] = st->s->position->byteno - back;
    o->slot[7] = st->s->position->charno + st->wide - back;   /* in Java chars */
    o->slot[8] = st->s->position->lineno;
    o->slot[9] = st->s->position->linepos - back;
  }
}

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_createStream(JNIEnv *env, jclass c, jlong db, jstring name, jobject java, jint mode, jint opts) {
  attach();
  char *s = cstr(env, name);
  stream_t *st = new_stream(db_of(db), s, mode, opts, &java_functions, mode == 0);
  free(s);
  if (mode != 0 && (opts & 8)) st->s->flags = (st->s->flags & ~SIO_FBUF) | SIO_LBUF;
  st->java = (*env)->NewGlobalRef(env, java);
  st->o.slot[2] = (int64_t)(intptr_t)st->java;
  return (jlong)(intptr_t)st;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_openBufferStream(JNIEnv *env, jclass c, jlong db, jstring name, jint size) {
  attach();
  char *s = cstr(env, name);
  stream_t *st = new_stream(db_of(db), s, 3, size, &buffer_functions, 1);
  free(s);
  return (jlong)(intptr_t)st;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_openNullStream(JNIEnv *env, jclass c, jlong db, jstring name, jint size) {
  attach();
  char *s = cstr(env, name);
  stream_t *st = new_stream(db_of(db), s, 1, size, &null_functions, 0);
  free(s);
  return (jlong)(intptr_t)st;
}

/* Asks the Database's hooks (Database.openSourceSink) for a stream; 0 when none opens it. */
jlong open_hook(JNIEnv *env, db_t *db, const char *name, int mode, int opts) {
  jobject java = db->java;
  if (!java) return 0;
  jclass cl = (*env)->GetObjectClass(env, java);
  jmethodID m = (*env)->GetMethodID(env, cl, "openSourceSink", "(JLjava/lang/String;II)J");
  jstring js = jstr(env, name);
  jlong h = (*env)->CallLongMethod(env, java, m, (jlong)(intptr_t)db, js, mode, opts);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); h = 0; }
  (*env)->DeleteLocalRef(env, js);
  (*env)->DeleteLocalRef(env, cl);
  return h;
}

/* Opens a source or sink: the Database's hooks first, then the file system. */
jlong open_source(JNIEnv *env, db_t *db, const char *name, int mode, int opts) {
  jlong h = open_hook(env, db, name, mode, opts);
  if (h) return h;
  static const char *modes[] = {"r", "w", "a", "u"};
  IOSTREAM *s = Sopen_file(name, modes[mode & 3]);
  if (!s) return errno == ENOENT ? 0x0302 : 0x050b;
  s->encoding = ENC_UTF8;
  if (!s->position) { s->flags |= SIO_RECORDPOS; s->position = &s->posbuf; }
  stream_t *st = stream_wrap(db, s, mode);
  st->o.slot[3] = (int64_t)(intptr_t)functor_named(name, 0);
  st->o.slot[5] = st->opts = opts;
  return (jlong)(intptr_t)st;
}

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_open(JNIEnv *env, jclass c, jlong db, jstring name, jint mode, jint opts) {
  attach();
  char *s = cstr(env, name);
  jlong h = open_source(env, db_of(db), s ? s : "", mode, opts);
  free(s);
  return h;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_close(JNIEnv *env, jclass c, jlong h, jint opts) {
  if (!h || !S_(h)->s) return 0;
  attach();
  return Sclose(S_(h)->s) < 0 ? 0x0303 : 0;
}
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_destroyStream(JNIEnv *env, jclass c, jlong h) {
  Java_org_rennoro_processor_PL_close(env, c, h, 0);
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_closeAll(JNIEnv *env, jclass c, jlong db) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_flushOutput(JNIEnv *env, jclass c, jlong h) {
  IOSTREAM *s = swi_stream(h);
  return s && (s->flags & SIO_OUTPUT) && Sflush(s) < 0 ? 0x050e : 0;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_sputs(JNIEnv *env, jclass c, jstring text, jlong h) {
  stream_t *st = S_(h);
  if (!h || !st->s) return 0x0303;
  attach();
  char *s = cstr(env, text);
  int r = 0;
  if (st->s->functions == &buffer_functions) b_write(st, s, strlen(s));
  else if (Sfputs(s, st->s) < 0) r = 0x050e;
  free(s);
  return r;
}

/* Moves the stream to a position: the provider (or buffer) seeks, and SWI's buffer is dropped. */
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_setStreamPosition(JNIEnv *env, jclass c, jlong h, jint byte, jint chr, jint line, jint linepos) {
  stream_t *st = S_(h);
  if (!h || !st->s) return 1;
  Slock(st->s);                 /* not while a read, write or close is under way */
  if (st->java) {
    jclass cl = (*env)->GetObjectClass(env, st->java);
    int refused = (*env)->CallIntMethod(env, st->java, (*env)->GetMethodID(env, cl, "seek", "(IIII)I"), byte, chr, line, linepos);
    (*env)->DeleteLocalRef(env, cl);
    if (refused) { Sunlock(st->s); return 1; }
  } else if (st->s->functions == &buffer_functions) st->rpos = byte < 0 ? 0 : (size_t)byte > st->len ? st->len : (size_t)byte;
  else { Sunlock(st->s); return Sseek64(st->s, byte, SIO_SEEK_SET) < 0 ? 1 : 0; }
  st->s->bufp = st->s->limitp = st->s->buffer;
  st->s->flags &= ~(SIO_FEOF | SIO_FEOF2 | SIO_FERR);
  st->pushback = -1;
  st->wide = 0;
  if (st->s->position) {
    st->s->position->byteno = byte; st->s->position->charno = chr;
    st->s->position->lineno = line; st->s->position->linepos = linepos;
  }
  Sunlock(st->s);
  return 0;
}

/* ---- tokenizer: one token per call, layout and comments included ---- */
enum { TK_ERROR, TK_NAME, TK_INT, TK_FLOAT, TK_VAR, TK_QUOTED, TK_STRING, TK_PUNCT, TK_END, TK_EOF, TK_LAYOUT, TK_LINE_COMMENT, TK_BLOCK_COMMENT };

typedef struct { char *b; size_t n, cap; } text_t;
static void put(text_t *t, int c) {
  if (t->n + 5 > t->cap) t->b = realloc(t->b, t->cap = t->cap * 2 + 64);
  if (c < 0x80) t->b[t->n++] = c;
  else if (c < 0x800) { t->b[t->n++] = 0xC0 | c >> 6; t->b[t->n++] = 0x80 | (c & 0x3F); }
  else if (c < 0x10000) { t->b[t->n++] = 0xE0 | c >> 12; t->b[t->n++] = 0x80 | ((c >> 6) & 0x3F); t->b[t->n++] = 0x80 | (c & 0x3F); }
  else { t->b[t->n++] = 0xF0 | c >> 18; t->b[t->n++] = 0x80 | ((c >> 12) & 0x3F); t->b[t->n++] = 0x80 | ((c >> 6) & 0x3F); t->b[t->n++] = 0x80 | (c & 0x3F); }
}
static int tpeek(stream_t *st) { return st->pushback >= 0 ? st->pushback : Speekcode(st->s); }
static int tget(stream_t *st, text_t *t) {
  int c = st->pushback;
  if (c >= 0) st->pushback = -1; else c = Sgetcode(st->s);
  if (c >= 0) put(t, c);
  if (c >= 0x10000) st->wide++;
  return c;
}
static int is_symbol(int c) { return c > 0 && c < 128 && strchr("+-*/\\^<>=~:.?@#&$", c); }
static int is_alnum(int c) { return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c >= 0xC0; }
static int is_digit(int c) { return c >= '0' && c <= '9'; }
static int is_layout(int c) { return c >= 0 && (c <= ' ' || c == 0x7F || c == 0xA0); }

static int quoted(stream_t *st, text_t *t, int q) {
  for (;;) {
    int c = tget(st, t);
    if (c < 0) return TK_ERROR;
    if (c == '\\') { if (tget(st, t) < 0) return TK_ERROR; }
    else if (c == q) { if (tpeek(st) == q) tget(st, t); else return q == '\'' ? TK_QUOTED : TK_STRING; }
  }
}

static int scan(stream_t *st, text_t *t) {
  int c = tget(st, t), d;
  if (c < 0) return TK_EOF;
  if (is_layout(c)) { while (is_layout(tpeek(st))) tget(st, t); return TK_LAYOUT; }
  if (c == '%') { while ((d = tpeek(st)) >= 0 && d != '\n') tget(st, t); return TK_LINE_COMMENT; }
  if (c == '/' && tpeek(st) == '*') {
    tget(st, t);
    int prev = 0;
    while ((d = tget(st, t)) >= 0 && !(prev == '*' && d == '/')) prev = d;
    return TK_BLOCK_COMMENT;
  }
  if (is_digit(c)) {
    if (c == '0' && tpeek(st) == '\'') {
      tget(st, t);
      d = tget(st, t);
      if (d == '\\') tget(st, t);
      else if (d == '\'' && tpeek(st) == '\'') tget(st, t);
      return d < 0 ? TK_ERROR : TK_INT;
    }
    if (c == '0' && (tpeek(st) == 'x' || tpeek(st) == 'o' || tpeek(st) == 'b')) {
      tget(st, t);
      while (is_alnum(tpeek(st))) tget(st, t);
      return TK_INT;
    }
    while (is_digit(tpeek(st)) || tpeek(st) == '_') tget(st, t);
    if (tpeek(st) != '.') return TK_INT;
    tget(st, t);
    if (!is_digit(tpeek(st))) { st->pushback = '.'; t->n--; return TK_INT; }
    while (is_digit(tpeek(st))) tget(st, t);
    if (tpeek(st) == 'e' || tpeek(st) == 'E') {
      tget(st, t);
      if (tpeek(st) == '+' || tpeek(st) == '-') tget(st, t);
      while (is_digit(tpeek(st))) tget(st, t);
    }
    return TK_FLOAT;
  }
  if (c == '_' || (c >= 'A' && c <= 'Z')) { while (is_alnum(tpeek(st))) tget(st, t); return TK_VAR; }
  if (is_alnum(c)) { while (is_alnum(tpeek(st))) tget(st, t); return TK_NAME; }
  if (c == '\'') return quoted(st, t, c);
  if (c == '"' || c == '`') return quoted(st, t, c);
  if (c == '.' && (d = tpeek(st), d < 0 || is_layout(d) || d == '%')) return TK_END;
  if (is_symbol(c)) { while (is_symbol(tpeek(st))) tget(st, t); return TK_NAME; }
  if (c == '!' || c == ';') return TK_NAME;
  if (c < 128 && strchr("()[]{},|", c)) return TK_PUNCT;
  return TK_ERROR;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_getToken(JNIEnv *env, jclass c, jlong h) {
  if (!h || !S_(h)->s) return -1;
  attach();
  text_t t = {0};
  int k = scan(S_(h), &t);
  free(t.b);
  return k;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_scanToken(JNIEnv *env, jclass c, jlong h, jobjectArray text) {
  if (!h || !S_(h)->s) return -1;
  attach();
  text_t t = {0};
  int k = scan(S_(h), &t);
  put(&t, 0);
  (*env)->SetObjectArrayElement(env, text, 0, jstr(env, t.b));
  free(t.b);
  return k;
}
/* 0 (true) when nothing is left to read */
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_atEndOfStream(JNIEnv *env, jclass c, jlong h) {
  if (!h || !S_(h)->s) return 0;
  attach();
  return S_(h)->pushback < 0 && Speekcode(S_(h)->s) < 0 ? 0 : 1;
}

/* ---- term I/O ---- */
static int stream_term(term_t t, IOSTREAM *s) { return PL_unify_stream(t, s); }

JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_readTerm(JNIEnv *env, jclass c, jlong h, jlongArray out, jint opts) {
  if (!swi_stream(h)) return NULL;
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(3), ex, r = PL_new_term_ref(), pos = PL_new_term_ref();
  jlongArray heap = NULL;
  stream_t *st = S_(h);
  stream_term(a, st->s);
  PL_chars_to_term("[variable_names(_),term_position(_)]", a + 2);
  if (call_pred("user", "read_term", 3, a, &ex)) {
    term_t o = PL_new_term_ref(), names = PL_new_term_ref();
    _PL_get_arg(1, a + 2, o); _PL_get_arg(1, o, names);
    _PL_get_arg(2, a + 2, o); _PL_get_arg(1, o, o); _PL_get_arg(1, o, pos);
    term_t q = PL_new_term_refs(3);
    PL_put_atom_chars(q, "line_count"); PL_put_term(q + 1, pos);
    if (call_pred("user", "stream_position_data", 3, q, NULL)) {
      int64_t l = 0, ch = 0; PL_get_int64(q + 2, &l);
      PL_put_atom_chars(q, "char_count"); PL_put_variable(q + 2);
      if (call_pred("user", "stream_position_data", 3, q, NULL)) PL_get_int64(q + 2, &ch);
      st->o.slot[10] = ch; st->o.slot[11] = ch; st->o.slot[12] = l; st->o.slot[13] = 0;
    }
    PL_cons_functor(r, PL_new_functor(PL_new_atom("t"), 2), a + 1, names);
    heap = heap_from_term(env, r, NULL);
    /* t/2 sits at cell 2: the term is cell 3, the variable names cell 4 */
    jlong hs[2] = {3 << 3, 4 << 3};
    if (opts & 128) (*env)->SetLongArrayRegion(env, heap, 0, 1, hs + 1);   /* bit 7: cell 0 keeps the names with the term */
    (*env)->SetLongArrayRegion(env, out, 0, (*env)->GetArrayLength(env, out) > 1 ? 2 : 1, hs);
  } else {
    jlong code = error_code(ex);
    (*env)->SetLongArrayRegion(env, out, 0, 1, &code);
  }
  PL_discard_foreign_frame(fr);
  return heap;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_writeTerm(JNIEnv *env, jclass c, jlong h, jlong th, jlongArray heap, jint prio, jint flags) {
  IOSTREAM *s = swi_stream(h);
  if (!s) return 0x0303;
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t t = PL_new_term_ref();
  int r = term_from_heap(env, th, heap, t) &&
    PL_write_term(s, t, prio ? prio : 1200, PL_WRT_NUMBERVARS | (flags & 1 ? PL_WRT_QUOTED : 0)) &&
    (!(flags & 8) || Sfputs(".", s) >= 0);
  PL_discard_foreign_frame(fr);
  return r ? 0 : 0x050e;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_format(JNIEnv *env, jclass c, jlong h, jstring text, jobjectArray args) {
  IOSTREAM *s = swi_stream(h);
  if (!s) return 0x0303;
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(3), list = PL_new_term_ref(), item = PL_new_term_ref(), ex;
  int n = args ? (*env)->GetArrayLength(env, args) : 0;
  PL_put_nil(list);
  for (int i = n - 1; i >= 0; i--) {
    jobject t = (*env)->GetObjectArrayElement(env, args, i);
    jclass cl = (*env)->GetObjectClass(env, t);
    jlong th = (*env)->CallLongMethod(env, t, (*env)->GetMethodID(env, cl, "getHandle", "()J"));
    jlongArray heap = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, cl, "getLongs", "()[J"));
    term_from_heap(env, th, heap, item);
    PL_cons_list(list, item, list);
  }
  char *f = cstr(env, text);
  stream_term(a, s);
  PL_put_chars(a + 1, PL_STRING | REP_UTF8, (size_t)-1, f);
  PL_put_term(a + 2, list);
  int r = call_pred("user", "format", 3, a, &ex);
  free(f);
  PL_discard_foreign_frame(fr);
  return r ? 0 : 0x050e;
}
