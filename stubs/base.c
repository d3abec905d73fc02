/* Stand-in for the app's native Prolog engine (libxprolog.so): objects, slots, functors, process/database/engine lifecycle; the Prolog work is handed to SWI-Prolog. */
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/time.h>
#include "xprolog.h"

JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialised;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { jvm = vm; return JNI_VERSION_1_6; }

JNIEnv *jenv(void) {
  JNIEnv *env;
  if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
  return env;
}

void db_boot(void);
/* Starts SWI-Prolog once, and gives the calling thread a Prolog engine of its own. */
void attach(void) {
  static pthread_mutex_t init_lock = PTHREAD_MUTEX_INITIALIZER;
  pthread_mutex_lock(&init_lock);
  if (!initialised) {
    static char *argv[] = {"xprolog", "--no-signals", "--no-tty", "-q", "--traditional", "--no-packs", NULL};
    initialised = PL_initialise(6, argv);
    db_boot();
  } else if (PL_thread_self() < 0) PL_thread_attach_engine(NULL);
  pthread_mutex_unlock(&init_lock);
}

obj_t *new_obj(size_t size, int kind) {
  obj_t *o = calloc(1, size);
  o->kind = kind;
  return o;
}

jstring jstr(JNIEnv *env, const char *utf8) {
  /* NewStringUTF wants modified UTF-8: go through UTF-16 so that any text passes */
  size_t n = strlen(utf8), k = 0;
  jchar *u = malloc((n + 1) * sizeof(jchar));
  const unsigned char *p = (const unsigned char *)utf8;
  while (*p) {
    unsigned c = *p++;
    if (c >= 0xC0) {
      int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
      c &= 0x3F >> more;
      while (more-- && (*p & 0xC0) == 0x80) c = (c << 6) | (*p++ & 0x3F);
    }
    if (c >= 0x10000) { c -= 0x10000; u[k++] = 0xD800 + (c >> 10); u[k++] = 0xDC00 + (c & 0x3FF); }
    else u[k++] = c;
  }
  jstring s = (*env)->NewString(env, u, k);
  free(u);
  return s;
}

char *cstr(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  jsize n = (*env)->GetStringLength(env, s);
  const jchar *u = (*env)->GetStringChars(env, s, NULL);
  char *r = malloc(n * 3 + 1), *q = r;
  for (jsize i = 0; i < n; i++) {
    unsigned c = u[i];
    if (c >= 0xD800 && c < 0xDC00 && i + 1 < n) c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
    if (c < 0x80) *q++ = c;
    else if (c < 0x800) { *q++ = 0xC0 | c >> 6; *q++ = 0x80 | (c & 0x3F); }
    else if (c < 0x10000) { *q++ = 0xE0 | c >> 12; *q++ = 0x80 | ((c >> 6) & 0x3F); *q++ = 0x80 | (c & 0x3F); }
    else { *q++ = 0xF0 | c >> 18; *q++ = 0x80 | ((c >> 12) & 0x3F); *q++ = 0x80 | ((c >> 6) & 0x3F); *q++ = 0x80 | (c & 0x3F); }
  }
  *q = 0;
  (*env)->ReleaseStringChars(env, s, u);
  return r;
}

/* ---- functors: interned name/arity pairs whose address is the handle ---- */
#define FBUCKETS 4096
static xfunctor_t *ftable[FBUCKETS];
static int fcount;

xfunctor_t *functor_of(atom_t a, int arity) {
  unsigned b = (unsigned)((a >> 5) * 31 + arity) % FBUCKETS;
  pthread_mutex_lock(&lock);
  xfunctor_t *f;
  for (f = ftable[b]; f; f = f->next)
    if (f->atom == a && f->arity == arity) break;
  if (!f) {
    size_t len; char *s;
    f = calloc(1, sizeof *f);
    f->slot[0] = (int64_t)(intptr_t)f;
    f->atom = a; f->arity = arity;
    PL_register_atom(a);
    if (PL_atom_mbchars(a, &len, &s, REP_UTF8)) f->name = strdup(s); else f->name = strdup("");
    f->f = arity ? PL_new_functor(a, arity) : 0;
    f->next = ftable[b]; ftable[b] = f; fcount++;
  }
  pthread_mutex_unlock(&lock);
  return f;
}

xfunctor_t *functor_named(const char *utf8, int arity) {
  atom_t a = PL_new_atom_mbchars(REP_UTF8, strlen(utf8), utf8);
  xfunctor_t *f = functor_of(a, arity);
  PL_unregister_atom(a);
  return f;
}

int functor_count(void) { return fcount; }

/* Calls module:name(args...) once, catching its exception into *ex when ex is given. */
int call_pred(const char *module, const char *name, int arity, term_t args, term_t *ex) {
  predicate_t p = PL_predicate(name, arity, module);
  qid_t q = PL_open_query(PL_new_module(PL_new_atom(module)), PL_Q_CATCH_EXCEPTION, p, args);
  int rc = PL_next_solution(q);
  if (!rc && ex) {
    term_t e = PL_exception(q);
    if (e) { *ex = PL_new_term_ref(); PL_put_term(*ex, e); }
    else *ex = 0;
  }
  PL_cut_query(q);
  return rc;
}

/* An exception as the packed (kind+1)<<8 | (type+1) number that PL.formatTerm reads. */
int error_code(term_t ex) {
  static const char *kinds[] = {"domain_error", "evaluation_error", "existence_error", "instantiation_error",
    "permission_error", "representation_error", "resource_error", "syntax_error", "system_error", "type_error", NULL};
  term_t f = PL_new_term_ref(), a = PL_new_term_ref();
  atom_t name; size_t arity; int kind = -1, type = 0;
  /* anything but error(Kind, _) is system_error(unhandled_exception) */
  if (!ex || !PL_is_functor(ex, PL_new_functor(PL_new_atom("error"), 2))) return 0x0907;
  _PL_get_arg(1, ex, f);
  if (!PL_get_name_arity(f, &name, &arity)) return 0x0907;
  for (int i = 0; kinds[i]; i++) if (!strcmp(PL_atom_chars(name), kinds[i])) kind = i;
  if (kind < 0) return 0x0907;
  if (arity > 0) {
    char *s = NULL;
    _PL_get_arg(1, f, a);
    if (PL_get_name_arity(a, &name, &arity)) s = (char *)PL_atom_chars(name);
    if (kind == 7 && s) {
      static const struct { const char *swi; int k; } map[] = {
        {"illegal_number", 0}, {"cannot_start_term", 1}, {"end_of_file_in_block_comment", 2},
        {"end_of_file_in_quoted", 4}, {"undefined_char_escape", 5}, {"operator_balance", 8},
        {"end_of_clause", 10}, {"operator_expected", 11}, {"operator_clash", 11},
        {"end_of_clause_expected", 11}, {NULL, 1}};
      int i = 0;
      while (map[i].swi && strcmp(map[i].swi, s)) i++;
      type = map[i].k + 1;
    } else if (s) {
      static const char *exist[] = {"procedure", "source_sink", "stream", "reference", "module", NULL};
      static const char *types[] = {"atom", "atomic", "byte", "callable", "character", "compound", "evaluable",
        "float", "in_byte", "in_character", "integer", "list", "number", "pair", "predicate_indicator", NULL};
      static const char *eval[] = {"float_overflow", "int_overflow", "undefined", "underflow", "zero_divisor", NULL};
      const char **t = kind == 2 ? exist : kind == 9 ? types : kind == 1 ? eval : NULL;
      for (int i = 0; t && t[i]; i++) if (!strcmp(t[i], s)) type = i + 1;
    }
  }
  return (kind + 1) << 8 | type;
}

/* Parses and runs one goal given as text, once. */
int run_text(const char *goal) {
  fid_t fr = PL_open_foreign_frame();
  term_t t = PL_new_term_ref();
  int rc = PL_chars_to_term(goal, t) && PL_call(t, NULL);
  PL_discard_foreign_frame(fr);
  return rc;
}

/* ---- slots ---- */
static obj_t *O(jlong h) { return (obj_t *)(intptr_t)h; }
void stream_refresh(obj_t *o);

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_peekInt(JNIEnv *env, jclass c, jlong h, jint i) {
  if (!h) return 0;
  if (O(h)->kind == K_STREAM) stream_refresh(O(h));
  return (jint)O(h)->slot[i];
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_peekLong(JNIEnv *env, jclass c, jlong h, jint i) { return h ? O(h)->slot[i] : 0; }
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_peekPtr(JNIEnv *env, jclass c, jlong h, jint i) { return h ? O(h)->slot[i] : 0; }
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_pokeInt(JNIEnv *env, jclass c, jlong h, jint i, jint v) { if (h) O(h)->slot[i] = v; }
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_pokePtr(JNIEnv *env, jclass c, jlong h, jint i, jlong v) { if (h) O(h)->slot[i] = v; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_peekByte(JNIEnv *env, jclass c, jlong h, jint i, jint b) {
  return h ? ((unsigned char *)&O(h)->slot[i])[b] : 0;
}
JNIEXPORT jobject JNICALL Java_org_rennoro_processor_PL_peekObject(JNIEnv *env, jclass c, jlong h, jint i) {
  return h && O(h)->slot[i] ? (*env)->NewLocalRef(env, (jobject)(intptr_t)O(h)->slot[i]) : NULL;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_peekInteger(JNIEnv *env, jclass c, jlong p) { return *(int64_t *)(intptr_t)p; }
JNIEXPORT jdouble JNICALL Java_org_rennoro_processor_PL_peekFloat(JNIEnv *env, jclass c, jlong p) { return *(double *)(intptr_t)p; }
/* a list slot points at {n, item...} */
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_peekList(JNIEnv *env, jclass c, jlong h, jint i) {
  int64_t *l = h ? (int64_t *)(intptr_t)O(h)->slot[i] : NULL;
  jlongArray r = (*env)->NewLongArray(env, l ? l[0] : 0);
  if (l) (*env)->SetLongArrayRegion(env, r, 0, l[0], (jlong *)l + 1);
  return r;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_getSizeofCell(JNIEnv *env, jclass c) { return 8; }

void store_slot(obj_t *o, int slot, term_t t) {
  free((void *)(intptr_t)o->slot[slot]);
  o->slot[slot] = t ? (int64_t)(intptr_t)store_term(t) : 0;
}

/* ---- functors ---- */
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_addFunctor(JNIEnv *env, jclass c, jlong db, jstring name, jint arity) {
  attach();
  char *s = cstr(env, name);
  xfunctor_t *f = functor_named(s ? s : "", arity);
  free(s);
  return (jlong)(intptr_t)f;
}
JNIEXPORT jstring JNICALL Java_org_rennoro_processor_PL_getFunctorName(JNIEnv *env, jclass c, jlong f) {
  return f ? jstr(env, ((xfunctor_t *)(intptr_t)f)->name) : NULL;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_getFunctorArity(JNIEnv *env, jclass c, jlong f) {
  return f ? ((xfunctor_t *)(intptr_t)f)->arity : 0;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_getFunctorCount(JNIEnv *env, jclass c, jlong db) { return functor_count(); }

/* ---- process, database, engine ---- */
db_t *db_of(jlong h) { return (db_t *)(intptr_t)h; }
int64_t module_handle(db_t *db, atom_t m);
void db_boot(void);
void engine_start(engine_t *e);
void engine_stop(engine_t *e);

static int64_t fname(const char *s) { return (int64_t)(intptr_t)functor_named(s, 0); }

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_createDatabase(JNIEnv *env, jclass c, jint cells, jint config) {
  static int ids;
  char name[32], cwd[4096];
  attach();
  db_t *db = (db_t *)new_obj(sizeof(db_t), K_DB);
  pthread_mutex_lock(&lock);
  db->id = ++ids;
  pthread_mutex_unlock(&lock);
  snprintf(name, sizeof name, "xprolog_db%d", db->id);
  db->module = PL_new_atom(name);
  char goal[64];
  snprintf(goal, sizeof goal, "set_module('%s':base(user))", name);
  run_text(goal);
  static const char *flags[] = {"off", "on", "off", "on", "codes", "on", "on", "error"};
  for (int i = 0; i < 8; i++) db->o.slot[4 + i] = fname(flags[i]);
  db->o.slot[12] = fname(getcwd(cwd, sizeof cwd) ? cwd : "/");
  db->o.slot[16] = module_handle(db, PL_new_atom("system"));
  db->o.slot[17] = module_handle(db, db->module);
  db->o.slot[18] = 1;
  return (jlong)(intptr_t)db;
}

JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_connectDatabase(JNIEnv *env, jclass c, jlong h, jobject java) {
  db_t *db = db_of(h);
  if (!db->java) db->java = (*env)->NewGlobalRef(env, java);
}
/* A disconnected Java object stays referenced until no thread of the stand-in can be calling it. */
void retire(jobject *live, jobject *retired, int *n) {
  if (!*live) return;
  if (*n == 8) drop_refs(retired, n);
  retired[(*n)++] = *live;
  *live = NULL;
}
void drop_refs(jobject *retired, int *n) {
  JNIEnv *env = jenv();
  while (*n > 0) (*env)->DeleteGlobalRef(env, retired[--*n]);
}

JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_disconnectDatabase(JNIEnv *env, jclass c, jlong h, jobject java) {
  db_t *db = db_of(h);
  retire(&db->java, db->retired, &db->nretired);
}
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_destroyDatabase(JNIEnv *env, jclass c, jlong h) {
  /* the SWI module stays (SWI has one database per process); its clauses are wiped */
  attach();
  db_t *db = db_of(h);
  char goal[200];
  snprintf(goal, sizeof goal, "forall((current_predicate('%s':N/A), functor(H,N,A), \\+ predicate_property('%s':H, imported_from(_))), abolish('%s':N/A))",
           PL_atom_chars(db->module), PL_atom_chars(db->module), PL_atom_chars(db->module));
  run_text(goal);
  retire(&db->java, db->retired, &db->nretired);
  drop_refs(db->retired, &db->nretired);
}

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_createEngine(JNIEnv *env, jclass c, jlong dbh, jint heap, jint stack, jint trail) {
  engine_t *e = (engine_t *)new_obj(sizeof(engine_t), K_ENGINE);
  struct timeval tv;
  e->db = db_of(dbh);
  e->o.slot[1] = dbh;
  e->o.slot[14] = db_of(dbh)->o.slot[17];
  e->o.slot[15] = heap; e->o.slot[18] = stack; e->o.slot[21] = trail;
  e->o.slot[28] = fname("on"); e->o.slot[29] = fname("off");
  gettimeofday(&tv, NULL);
  e->o.slot[36] = (int64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
  engine_start(e);
  return (jlong)(intptr_t)e;
}
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_connectEngine(JNIEnv *env, jclass c, jlong h, jobject java) {
  engine_t *e = (engine_t *)(intptr_t)h;
  if (!e->java) e->o.slot[4] = (int64_t)(intptr_t)(e->java = (*env)->NewGlobalRef(env, java));
}
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_disconnectEngine(JNIEnv *env, jclass c, jlong h, jobject java) {
  engine_t *e = (engine_t *)(intptr_t)h;
  e->o.slot[4] = 0;
  retire(&e->java, e->retired, &e->nretired);
}
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_destroyEngine(JNIEnv *env, jclass c, jlong dbh, jlong h) {
  engine_stop((engine_t *)(intptr_t)h);
}

typedef struct { obj_t o; db_t *db; engine_t *e; } process_t;

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_createProcess(JNIEnv *env, jclass c, jint argc, jint argv, jint mode, jint flags) {
  process_t *p = (process_t *)new_obj(sizeof(process_t), K_PROCESS);
  p->db = (db_t *)(intptr_t)Java_org_rennoro_processor_PL_createDatabase(env, c, 10, 0);
  p->e = (engine_t *)(intptr_t)Java_org_rennoro_processor_PL_createEngine(env, c, (jlong)(intptr_t)p->db, 0, 0, 0);
  return (jlong)(intptr_t)p;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getProcessDatabase(JNIEnv *env, jclass c, jlong h) { return (jlong)(intptr_t)((process_t *)(intptr_t)h)->db; }
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getProcessEngine(JNIEnv *env, jclass c, jlong h) { return (jlong)(intptr_t)((process_t *)(intptr_t)h)->e; }
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_destroyProcess(JNIEnv *env, jclass c, jlong h) {
  process_t *p = (process_t *)(intptr_t)h;
  engine_stop(p->e);
  Java_org_rennoro_processor_PL_destroyDatabase(env, c, (jlong)(intptr_t)p->db);
}

/* plain values: the stand-in has no memory of its own to tidy or lock */
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_coalesce(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_trim(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL Java_org_rennoro_processor_PL_reset(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_lock(JNIEnv *env, jclass c, jlong h, jint l) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_unlock(JNIEnv *env, jclass c, jlong h) { return 0; }
