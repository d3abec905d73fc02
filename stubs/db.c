/* Stand-in for the app's native Prolog engine (libxprolog.so): loading, messages, modules, predicates and paths of a database; the Prolog work is handed to SWI-Prolog. */
#include <stdlib.h>
#include <string.h>
#include "xprolog.h"

static __thread db_t *loading_db;
jlong open_source(JNIEnv *env, db_t *db, const char *name, int mode, int opts);

/* the Database that messages of this thread go to */
db_t *message_db(void) {
  engine_t *e = current_engine();
  return loading_db ? loading_db : e ? e->db : NULL;
}

/* '$xp_portray'(Level, Text): hands a message to Database.portrayMessage; true when handled */
static foreign_t portray(term_t level, term_t text) {
  db_t *db = message_db();
  jobject java = db ? db->java : NULL;
  int l; char *s;
  if (!java || !PL_get_integer(level, &l) || !PL_get_chars(text, &s, CVT_ATOM | REP_UTF8)) return FALSE;
  JNIEnv *env = jenv();
  jclass cl = (*env)->GetObjectClass(env, java);
  jstring js = jstr(env, s);
  jint r = (*env)->CallIntMethod(env, java, (*env)->GetMethodID(env, cl, "portrayMessage", "(JILjava/lang/String;)I"), (jlong)(intptr_t)db, l, js);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); r = 0; }
  (*env)->DeleteLocalRef(env, js);
  (*env)->DeleteLocalRef(env, cl);
  return r != 0;
}

void engine_boot(void);
jlong open_hook(JNIEnv *env, db_t *db, const char *name, int mode, int opts);

/* '$xp_open_source'(Name, Mode, Stream): a source or sink that the app's hooks open (asset:,
   content:, editor buffers); fails when they leave it to the file system */
static foreign_t open_source_hook(term_t name, term_t mode, term_t stream) {
  db_t *db = message_db();
  char *s;
  int m;
  if (!db || !PL_get_chars(name, &s, CVT_ATOM | REP_UTF8) || !PL_get_integer(mode, &m)) return FALSE;
  jlong h = open_hook(jenv(), db, s, m, 0);
  if (!(h & ~0xffffLL) || !((stream_t *)(intptr_t)h)->s) return FALSE;
  return PL_unify_stream(stream, ((stream_t *)(intptr_t)h)->s);
}

void db_boot(void) {
  char path[4096];
  const char *home = getenv("PROLOG_HOME");
  PL_register_foreign_in_module("$xp", "$xp_portray", 2, portray, 0);
  PL_register_foreign_in_module("$xp", "$xp_open_source", 3, open_source_hook, 0);
  debug_boot();
  engine_boot();
  snprintf(path, sizeof path, "%s/lib/xprolog.pl", home ? home : ".");
  term_t a = PL_new_term_ref();
  PL_put_atom_chars(a, path);
  call_pred("user", "consult", 1, a, NULL);
}

/* Loads a source through the hooks (or the file system) into the database's module. */
static int load_named(JNIEnv *env, db_t *db, const char *name, const char *cond) {
  jlong h = open_source(env, db, name, 0, 0);
  if (!(h & ~0xffffLL)) return h ? (int)h : 0x0302;
  stream_t *st = (stream_t *)(intptr_t)h;
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(4), ex = 0;
  db_t *saved = loading_db;
  loading_db = db;
  PL_put_atom(a, db->module);
  PL_put_atom_chars(a + 1, name);
  PL_unify_stream(a + 2, st->s);
  PL_put_atom_chars(a + 3, cond);
  int rc = call_pred("$xp", "load_stream", 4, a, &ex);
  loading_db = saved;
  int code = rc ? 0 : ex ? error_code(ex) : 0x0302;
  PL_discard_foreign_frame(fr);
  if (st->s) Sclose(st->s);
  return code;
}

static int load_stream(JNIEnv *env, db_t *db, jlong h) {
  stream_t *st = (stream_t *)(intptr_t)h;
  if (!h || !st->s) return 0x0303;
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(4), ex = 0;
  db_t *saved = loading_db;
  loading_db = db;
  PL_put_atom(a, db->module);
  PL_put_atom(a + 1, ((xfunctor_t *)(intptr_t)st->o.slot[3])->atom);
  PL_unify_stream(a + 2, st->s);
  PL_put_atom_chars(a + 3, "true");
  int rc = call_pred("$xp", "load_stream", 4, a, &ex);
  loading_db = saved;
  PL_discard_foreign_frame(fr);
  return rc ? 0 : ex ? error_code(ex) : 0x0302;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_ensureLoaded(JNIEnv *env, jclass c, jlong db, jstring path, jint opts) {
  attach();
  char *s = cstr(env, path);
  int r = load_named(env, db_of(db), s, "not_loaded");
  free(s);
  return r;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_consult__JLjava_lang_String_2I(JNIEnv *env, jclass c, jlong db, jstring path, jint opts) {
  attach();
  char *s = cstr(env, path);
  int r = load_named(env, db_of(db), s, "true");
  free(s);
  return r;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_consult__JJI(JNIEnv *env, jclass c, jlong db, jlong h, jint opts) {
  attach();
  return load_stream(env, db_of(db), h);
}
/* the stand-in's "compiled" form is source text, so loading is consulting */
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_load(JNIEnv *env, jclass c, jlong db, jlong h, jint opts) {
  attach();
  return load_stream(env, db_of(db), h);
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_save(JNIEnv *env, jclass c, jlong db, jlong h, jint opts) {
  IOSTREAM *s = swi_stream(h);
  if (!s) return 0x0303;
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(2);
  PL_put_atom(a, db_of(db)->module);
  PL_unify_stream(a + 1, s);
  int rc = call_pred("$xp", "save", 2, a, NULL);
  PL_discard_foreign_frame(fr);
  return rc ? 0 : 0x050e;
}

/* ---- modules and predicates: cached wrappers so that handles stay stable ---- */
static xmodule_t *modules;
static pred_t *preds;
static pthread_mutex_t mlock = PTHREAD_MUTEX_INITIALIZER;

int64_t module_handle(db_t *db, atom_t m) {
  pthread_mutex_lock(&mlock);
  xmodule_t *x;
  for (x = modules; x && !(x->db == db && x->swi == m); x = x->next) ;
  if (!x) {
    x = (xmodule_t *)new_obj(sizeof(xmodule_t), K_MODULE);
    x->db = db; x->swi = m;
    PL_register_atom(m);
    x->o.slot[0] = (int64_t)(intptr_t)(m == db->module ? functor_named("user", 0) : functor_of(m, 0));
    x->next = modules; modules = x;
  }
  pthread_mutex_unlock(&mlock);
  return (int64_t)(intptr_t)x;
}

/* true when some module of the database is marked for debugging */
int any_flagged(db_t *db) {
  int n = 0;
  pthread_mutex_lock(&mlock);
  for (xmodule_t *x = modules; x; x = x->next) if (x->db == db && (x->o.slot[2] & 2)) n++;
  pthread_mutex_unlock(&mlock);
  return n;
}

int64_t pred_handle(void *mv, xfunctor_t *f) {
  xmodule_t *m = mv;
  pthread_mutex_lock(&mlock);
  pred_t *p;
  for (p = preds; p && !(p->m == m && p->f == f); p = p->next) ;
  if (!p) {
    p = (pred_t *)new_obj(sizeof(pred_t), K_PRED);
    p->m = m; p->f = f;
    p->o.slot[0] = (int64_t)(intptr_t)f;
    p->o.slot[1] = (int64_t)(intptr_t)m;
    p->next = preds; preds = p;
  }
  pthread_mutex_unlock(&mlock);
  return (int64_t)(intptr_t)p;
}

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_module(JNIEnv *env, jclass c, jlong dbh, jstring name, jint cfg) {
  attach();
  db_t *db = db_of(dbh);
  char *s = cstr(env, name);
  atom_t m = !s || !strcmp(s, "user") ? db->module : PL_new_atom_mbchars(REP_UTF8, strlen(s), s);
  free(s);
  PL_new_module(m);
  return module_handle(db, m);
}

/* A predicate visible in the module (own or inherited), or 0; one that SWI would autoload is not. */
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getPredicate(JNIEnv *env, jclass c, jlong mh, jlong fh) {
  if (!mh || !fh) return 0;
  attach();
  xmodule_t *m = (xmodule_t *)(intptr_t)mh;
  xfunctor_t *f = (xfunctor_t *)(intptr_t)fh;
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_ref(), mod = PL_new_term_ref(), pi = PL_new_term_ref();
  PL_put_atom(mod, m->swi);
  PL_unify_term(pi, PL_FUNCTOR_CHARS, "/", 2, PL_ATOM, f->atom, PL_INT, f->arity);
  PL_cons_functor(a, PL_new_functor(PL_new_atom(":"), 2), mod, pi);
  int ok = call_pred("user", "current_predicate", 1, a, NULL);
  PL_discard_foreign_frame(fr);
  return ok ? pred_handle(m, f) : 0;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_useModule(JNIEnv *env, jclass c, jlong m, jstring key, jint mask) { return 0; }

/* ---- paths ---- */
static const char *user_dir(db_t *db) { return ((xfunctor_t *)(intptr_t)db->o.slot[12])->name; }

JNIEXPORT jstring JNICALL Java_org_rennoro_processor_PL_absolutePath(JNIEnv *env, jclass c, jlong db, jstring path) {
  char *s = cstr(env, path), *r;
  if (!s) return NULL;
  if (*s == '/' || strchr(s, ':')) r = strdup(s);
  else { const char *d = user_dir(db_of(db)); r = malloc(strlen(d) + strlen(s) + 2); sprintf(r, "%s/%s", d, s); }
  jstring j = jstr(env, r);
  free(s); free(r);
  return j;
}
JNIEXPORT jstring JNICALL Java_org_rennoro_processor_PL_relativePath(JNIEnv *env, jclass c, jlong db, jstring path) {
  char *s = cstr(env, path);
  if (!s) return NULL;
  const char *d = user_dir(db_of(db));
  size_t n = strlen(d);
  jstring j = jstr(env, !strncmp(s, d, n) && s[n] == '/' ? s + n + 1 : s);
  free(s);
  return j;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_setUserDirectory(JNIEnv *env, jclass c, jlong db, jstring path) {
  attach();
  char *s = cstr(env, path);
  if (!s) return 0x0302;
  db_of(db)->o.slot[12] = (int64_t)(intptr_t)functor_named(s, 0);
  free(s);
  return 0;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_addLibraryDirectory(JNIEnv *env, jclass c, jlong db, jstring path) {
  attach();
  char *s = cstr(env, path);
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_ref();
  int ok = PL_unify_term(a, PL_FUNCTOR_CHARS, "library_directory", 1, PL_UTF8_CHARS, s) &&
    call_pred("user", "assertz", 1, a, NULL);
  PL_discard_foreign_frame(fr);
  free(s);
  return ok ? 0 : 0x0302;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_op(JNIEnv *env, jclass c, jlong db, jint prio, jint spec, jlong f) {
  static const char *types[] = {"fx", "fy", "xfx", "xfy", "yfx", "xf", "yf"};
  if (spec < 0 || spec > 6 || !f) return 0x0a00;
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(3);
  PL_put_integer(a, prio); PL_put_atom_chars(a + 1, types[spec]); PL_put_atom(a + 2, ((xfunctor_t *)(intptr_t)f)->atom);
  int ok = call_pred("user", "op", 3, a, NULL);
  PL_discard_foreign_frame(fr);
  return ok ? 0 : 0x050a;
}
