/* Stand-in for the app's native Prolog engine (libxprolog.so): terms as a handle plus a long[] cell heap, converted to and from SWI-Prolog terms. */
#include <stdlib.h>
#include <string.h>
#include "xprolog.h"

/* A cell is value<<3 | tag; a handle is the index of a cell, times 8. Cell 0 is 0, or for a term
   read with its variable names, the handle of their Name = Var list. */
enum { T_REF, T_ATOM, T_INT, T_FLT, T_STR, T_FUN, T_LIST, T_STRG };
#define TAG(v) ((int)((v) & 7))
#define IDX(v) ((int)((uint64_t)(v) >> 3))
#define MK(i, t) (((int64_t)(i) << 3) | (t))
#define FUN(v) ((xfunctor_t *)(intptr_t)((v) & ~7LL))

typedef struct { int64_t *c; int n, cap; } cells_t;
typedef struct { term_t *t; int *at; int n, cap; } vmap_t;

static int alloc(cells_t *h, int k) {
  if (h->n + k > h->cap) { h->cap = (h->n + k) * 2 + 16; h->c = realloc(h->c, h->cap * sizeof(int64_t)); }
  memset(h->c + h->n, 0, k * sizeof(int64_t));
  h->n += k;
  return h->n - k;
}

static int deref(const int64_t *c, int i) {
  while (TAG(c[i]) == T_REF && IDX(c[i]) != i) i = IDX(c[i]);
  return i;
}

static xfunctor_t *dot2(void) {
  static xfunctor_t *f;
  if (!f) f = functor_named(".", 2);
  return f;
}

/* ---- SWI term -> cells ---- */
static void enc(cells_t *h, term_t t, int at, vmap_t *vm) {
  term_t arg = PL_new_term_ref();
  for (;;) {
    atom_t name; size_t arity; int64_t i; double d;
    switch (PL_term_type(t)) {
    case PL_VARIABLE:
      for (int k = 0; k < vm->n; k++)
        if (PL_compare(vm->t[k], t) == 0) { h->c[at] = MK(vm->at[k], T_REF); return; }
      if (vm->n == vm->cap) { vm->cap = vm->cap * 2 + 8; vm->t = realloc(vm->t, vm->cap * sizeof(term_t)); vm->at = realloc(vm->at, vm->cap * sizeof(int)); }
      vm->t[vm->n] = PL_copy_term_ref(t); vm->at[vm->n++] = at;
      h->c[at] = MK(at, T_REF);
      return;
    case PL_INTEGER:
      if (PL_get_int64(t, &i) && i < (1LL << 60) && i >= -(1LL << 60)) { h->c[at] = MK(i, T_INT); return; }
      /* fall through: big integers become floats */
    case PL_FLOAT: {
      PL_get_float(t, &d);
      int k = alloc(h, 1);
      memcpy(&h->c[k], &d, 8);
      h->c[at] = MK(k, T_FLT);
      return;
    }
    case PL_STRING: {
      char *s; size_t len;
      PL_get_nchars(t, &len, &s, CVT_STRING | REP_UTF8);
      int k = alloc(h, 1 + (len + 7) / 8);
      h->c[k] = len;
      memcpy(&h->c[k + 1], s, len);
      h->c[at] = MK(k, T_STRG);
      return;
    }
    case PL_TERM: case PL_LIST_PAIR: case PL_DICT:
      PL_get_name_arity(t, &name, &arity);
      if (arity == 2 && !strcmp(PL_atom_chars(name), ".")) {
        int k = alloc(h, 2);
        h->c[at] = MK(k, T_LIST);
        _PL_get_arg(1, t, arg);
        enc(h, arg, k, vm);
        _PL_get_arg(2, t, arg);
        t = PL_copy_term_ref(arg);
        at = k + 1;
        continue;
      } else {
        int k = alloc(h, 1 + arity);
        h->c[k] = (int64_t)(intptr_t)functor_of(name, arity) | T_FUN;
        h->c[at] = MK(k, T_STR);
        for (size_t a = 1; a <= arity; a++) { _PL_get_arg(a, t, arg); enc(h, arg, k + a, vm); }
        return;
      }
    default: /* atoms, [] and blobs */
      PL_get_atom(t, &name);
      h->c[at] = (int64_t)(intptr_t)functor_of(name, 0) | T_ATOM;
      return;
    }
  }
}

static cells_t encode(term_t t) {
  cells_t h = {0};
  vmap_t vm = {0};
  fid_t fr = PL_open_foreign_frame();
  alloc(&h, 2);
  enc(&h, t, 1, &vm);
  PL_discard_foreign_frame(fr);
  free(vm.t); free(vm.at);
  return h;
}

static jlongArray to_java(JNIEnv *env, cells_t *h, int64_t handle, jlongArray out) {
  jlongArray r = (*env)->NewLongArray(env, h->n);
  (*env)->SetLongArrayRegion(env, r, 0, h->n, (jlong *)h->c);
  if (out) { jlong v = handle; (*env)->SetLongArrayRegion(env, out, 0, 1, &v); }
  free(h->c);
  return r;
}

jlongArray heap_from_term(JNIEnv *env, term_t t, jlongArray out) {
  cells_t h = encode(t);
  return to_java(env, &h, 8, out);
}

stored_t *store_term(term_t t) {
  cells_t h = encode(t);
  stored_t *st = malloc(sizeof(stored_t) + h.n * sizeof(int64_t));
  st->handle = 8; st->n = h.n;
  memcpy(st->cells, h.c, h.n * sizeof(int64_t));
  free(h.c);
  return st;
}

/* ---- cells -> SWI term ---- */
static int dec(const int64_t *c, int i, term_t t, term_t *vars) {
  i = deref(c, i);
  int64_t v = c[i];
  switch (TAG(v)) {
  case T_REF:
    if (!vars[i]) vars[i] = PL_new_term_ref();
    return PL_put_term(t, vars[i]);
  case T_ATOM: return PL_put_atom(t, FUN(v)->atom);
  case T_INT: return PL_put_int64(t, v >> 3);
  case T_FLT: { double d; memcpy(&d, &c[IDX(v)], 8); return PL_put_float(t, d); }
  case T_STRG: return PL_put_chars(t, PL_STRING | REP_UTF8, (size_t)c[IDX(v)], (const char *)&c[IDX(v) + 1]);
  case T_STR: {
    xfunctor_t *f = FUN(c[IDX(v)]);
    term_t a = PL_new_term_refs(f->arity);
    for (int k = 0; k < f->arity; k++) if (!dec(c, IDX(v) + 1 + k, a + k, vars)) return 0;
    return PL_cons_functor_v(t, f->f, a);
  }
  case T_LIST: {
    int n = 0, cap = 16, *cells = malloc(cap * sizeof(int)), j = i;
    while (TAG(c[j]) == T_LIST) {
      if (n == cap) cells = realloc(cells, (cap *= 2) * sizeof(int));
      cells[n++] = IDX(c[j]);
      j = deref(c, IDX(c[j]) + 1);
    }
    term_t tail = PL_new_term_ref(), head = PL_new_term_ref();
    int ok = dec(c, j, tail, vars);
    while (ok && n-- > 0)
      ok = dec(c, cells[n], head, vars) && PL_cons_functor(tail, dot2()->f, head, tail);
    free(cells);
    return ok && PL_put_term(t, tail);
  }
  }
  return 0;
}

/* names, unless 0: the variable names that cell 0 points at, if any, sharing the term's variables */
static int decode(const int64_t *c, int n, int64_t handle, term_t t, term_t names) {
  term_t *vars = calloc(n, sizeof(term_t));
  int ok = dec(c, IDX(handle), t, vars) && (!names || !c[0] || dec(c, IDX(c[0]), names, vars));
  free(vars);
  return ok;
}

static int from_heap(JNIEnv *env, jlong h, jlongArray heap, term_t t, term_t names) {
  if (!heap) return 0;
  int n = (*env)->GetArrayLength(env, heap);
  jlong *c = (*env)->GetLongArrayElements(env, heap, NULL);
  int ok = decode((int64_t *)c, n, h, t, names);
  (*env)->ReleaseLongArrayElements(env, heap, c, JNI_ABORT);
  return ok;
}

int term_from_heap(JNIEnv *env, jlong h, jlongArray heap, term_t t) { return from_heap(env, h, heap, t, 0); }

int term_from_stored(stored_t *st, term_t t) { return st && decode(st->cells, st->n, st->handle, t, 0); }

jlongArray heap_from_stored(JNIEnv *env, stored_t *st, jlongArray out) {
  if (!st) return NULL;
  cells_t h = {0};
  alloc(&h, st->n);
  memcpy(h.c, st->cells, st->n * sizeof(int64_t));
  return to_java(env, &h, st->handle, out);
}

/* ---- copying and unifying cells ---- */
static int64_t copy_in(cells_t *h, const int64_t *c, int i, int *map) {
  i = deref(c, i);
  int64_t v = c[i];
  switch (TAG(v)) {
  case T_REF:
    if (!map[i]) { map[i] = alloc(h, 1); h->c[map[i]] = MK(map[i], T_REF); }
    return MK(map[i], T_REF);
  case T_FLT: { int k = alloc(h, 1); h->c[k] = c[IDX(v)]; return MK(k, T_FLT); }
  case T_STRG: {
    int w = 1 + (int)(c[IDX(v)] + 7) / 8, k = alloc(h, w);
    memcpy(&h->c[k], &c[IDX(v)], w * 8);
    return MK(k, T_STRG);
  }
  case T_STR: {
    int ar = FUN(c[IDX(v)])->arity, k = alloc(h, 1 + ar);
    h->c[k] = c[IDX(v)];
    for (int a = 1; a <= ar; a++) { int64_t x = copy_in(h, c, IDX(v) + a, map); h->c[k + a] = x; }
    return MK(k, T_STR);
  }
  case T_LIST: {
    int k = alloc(h, 2);
    int64_t x = copy_in(h, c, IDX(v), map); h->c[k] = x;
    x = copy_in(h, c, IDX(v) + 1, map); h->c[k + 1] = x;
    return MK(k, T_LIST);
  }
  }
  return v;
}

/* appends the term of a Java Term object and returns its cell value */
static int64_t copy_java(JNIEnv *env, cells_t *h, jobject term) {
  jclass cl = (*env)->GetObjectClass(env, term);
  jlong th = (*env)->CallLongMethod(env, term, (*env)->GetMethodID(env, cl, "getHandle", "()J"));
  jlongArray heap = (*env)->CallObjectMethod(env, term, (*env)->GetMethodID(env, cl, "getLongs", "()[J"));
  if (!heap) { int k = alloc(h, 1); h->c[k] = MK(k, T_REF); return h->c[k]; }
  int n = (*env)->GetArrayLength(env, heap);
  jlong *c = (*env)->GetLongArrayElements(env, heap, NULL);
  int *map = calloc(n, sizeof(int));
  int64_t v = copy_in(h, (int64_t *)c, IDX(th), map);
  free(map);
  (*env)->ReleaseLongArrayElements(env, heap, c, JNI_ABORT);
  return v;
}

static int unify(int64_t *c, int a, int b) {
  a = deref(c, a); b = deref(c, b);
  if (a == b) return 1;
  int64_t x = c[a], y = c[b];
  if (TAG(x) == T_REF) { c[a] = MK(b, T_REF); return 1; }
  if (TAG(y) == T_REF) { c[b] = MK(a, T_REF); return 1; }
  if (TAG(x) != TAG(y)) return 0;
  switch (TAG(x)) {
  case T_FLT: return c[IDX(x)] == c[IDX(y)];
  case T_STRG: return c[IDX(x)] == c[IDX(y)] && !memcmp(&c[IDX(x) + 1], &c[IDX(y) + 1], c[IDX(x)]);
  case T_LIST: return unify(c, IDX(x), IDX(y)) && unify(c, IDX(x) + 1, IDX(y) + 1);
  case T_STR:
    if (c[IDX(x)] != c[IDX(y)]) return 0;
    for (int k = 1; k <= FUN(c[IDX(x)])->arity; k++) if (!unify(c, IDX(x) + k, IDX(y) + k)) return 0;
    return 1;
  }
  return x == y;
}

/* ---- constructors ---- */
static jlongArray single(JNIEnv *env, int64_t cell, jlongArray out) {
  cells_t h = {0};
  alloc(&h, 2);
  h.c[1] = cell;
  return to_java(env, &h, 8, out);
}

JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_putVariable(JNIEnv *env, jclass c, jlongArray out) {
  return single(env, MK(1, T_REF), out);
}
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_putAtom(JNIEnv *env, jclass c, jlong db, jstring text, jlongArray out) {
  attach();
  char *s = cstr(env, text);
  jlongArray r = single(env, (int64_t)(intptr_t)functor_named(s ? s : "", 0) | T_ATOM, out);
  free(s);
  return r;
}
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_putInteger(JNIEnv *env, jclass c, jlong v, jlongArray out) {
  return single(env, MK(v, T_INT), out);
}
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_putFloat(JNIEnv *env, jclass c, jdouble d, jlongArray out) {
  cells_t h = {0};
  alloc(&h, 3);
  h.c[1] = MK(2, T_FLT);
  memcpy(&h.c[2], &d, 8);
  return to_java(env, &h, 8, out);
}
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_putStruct(JNIEnv *env, jclass c, jlong db, jstring name, jint arity, jobjectArray args, jlongArray out) {
  attach();
  char *s = cstr(env, name);
  xfunctor_t *f = functor_named(s ? s : "", arity);
  free(s);
  if (arity == 0) return single(env, (int64_t)(intptr_t)f | T_ATOM, out);
  cells_t h = {0};
  alloc(&h, 2);
  int k = alloc(&h, 1 + arity);
  h.c[1] = MK(k, T_STR);
  h.c[k] = (int64_t)(intptr_t)f | T_FUN;
  int n = args ? (*env)->GetArrayLength(env, args) : 0;
  for (int a = 0; a < arity; a++) {
    jobject t = a < n ? (*env)->GetObjectArrayElement(env, args, a) : NULL;
    int64_t v = t ? copy_java(env, &h, t) : MK(k + 1 + a, T_REF);
    h.c[k + 1 + a] = v;
  }
  return to_java(env, &h, 8, out);
}
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_putList(JNIEnv *env, jclass c, jobjectArray args, jlongArray out) {
  attach();
  cells_t h = {0};
  alloc(&h, 2);
  int at = 1, n = args ? (*env)->GetArrayLength(env, args) : 0;
  for (int a = 0; a < n; a++) {
    int k = alloc(&h, 2);
    h.c[at] = MK(k, T_LIST);
    int64_t v = copy_java(env, &h, (*env)->GetObjectArrayElement(env, args, a));
    h.c[k] = v;
    at = k + 1;
  }
  h.c[at] = (int64_t)(intptr_t)functor_named("[]", 0) | T_ATOM;
  return to_java(env, &h, 8, out);
}

/* Parses text into a term; on a syntax error the heap is null and out[0] the error code. */
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_textTerm(JNIEnv *env, jclass c, jlong db, jstring text, jlongArray out, jint opts) {
  attach();
  char *s = cstr(env, text);
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(2), ex;
  jlongArray r = NULL;
  PL_put_variable(a);
  PL_put_chars(a + 1, PL_STRING | REP_UTF8, (size_t)-1, s ? s : "");
  if (call_pred("user", "term_string", 2, a, &ex)) r = heap_from_term(env, a, out);
  else { jlong code = error_code(ex); (*env)->SetLongArrayRegion(env, out, 0, 1, &code); }
  PL_discard_foreign_frame(fr);
  free(s);
  return r;
}

/* Writes a term as text: bit 0 of the flags quotes. */
char *write_text(term_t t, int flags) {
  char *buf = NULL; size_t size = 0;
  IOSTREAM *s = Sopenmem(&buf, &size, "w");
  s->encoding = ENC_UTF8;
  PL_write_term(s, t, 1200, PL_WRT_NUMBERVARS | (flags & 1 ? PL_WRT_QUOTED : 0));
  Sputcode(0, s);
  Sclose(s);
  return buf;
}

JNIEXPORT jstring JNICALL Java_org_rennoro_processor_PL_termText(JNIEnv *env, jclass c, jlong db, jlong h, jlongArray heap, jint flags) {
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t t = PL_new_term_ref(), names = PL_new_term_ref(), pair = PL_new_term_ref(), v = PL_new_term_ref();
  jstring r = NULL;
  if (from_heap(env, h, heap, t, flags & 128 ? names : 0)) {
    /* bit 7: the variables are written with the names they were read with */
    while (PL_get_list(names, pair, names))
      if (PL_get_arg(2, pair, v) && PL_is_variable(v) && PL_get_arg(1, pair, pair)) PL_unify_term(v, PL_FUNCTOR_CHARS, "$VAR", 1, PL_TERM, pair);
    char *s = write_text(t, flags); r = jstr(env, s); free(s);
  }
  PL_discard_foreign_frame(fr);
  return r;
}

/* a copy of the term with its variables bound to '$VAR'(N), from start on */
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_numbervars(JNIEnv *env, jclass c, jlong db, jlong h, jlongArray heap, jint start, jlongArray out) {
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(3);
  jlongArray r = NULL;
  if (term_from_heap(env, h, heap, a) && PL_put_integer(a + 1, start) && call_pred("user", "numbervars", 3, a, NULL))
    r = heap_from_term(env, a, out);
  PL_discard_foreign_frame(fr);
  return r;
}
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_toAtom(JNIEnv *env, jclass c, jlong db, jlong h, jlongArray heap, jlongArray out) {
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(2);
  jlongArray r = NULL;
  if (term_from_heap(env, h, heap, a) && call_pred("user", "term_to_atom", 2, a, NULL)) r = heap_from_term(env, a + 1, out);
  PL_discard_foreign_frame(fr);
  return r;
}

/* Unifies source into a copy of this term's heap, keeping this term's cells where they are. */
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_match(JNIEnv *env, jclass c, jlong src, jlongArray srcHeap, jlong self, jlongArray selfHeap, jlongArray out) {
  if (!srcHeap || !selfHeap) return NULL;
  cells_t h = {0};
  int n = (*env)->GetArrayLength(env, selfHeap), sn = (*env)->GetArrayLength(env, srcHeap);
  alloc(&h, n);
  (*env)->GetLongArrayRegion(env, selfHeap, 0, n, (jlong *)h.c);
  jlong *sc = (*env)->GetLongArrayElements(env, srcHeap, NULL);
  int *map = calloc(sn, sizeof(int)), k = alloc(&h, 1);
  int64_t v = copy_in(&h, (int64_t *)sc, IDX(src), map);
  h.c[k] = v;
  free(map);
  (*env)->ReleaseLongArrayElements(env, srcHeap, sc, JNI_ABORT);
  if (!unify(h.c, IDX(self), k)) { free(h.c); return NULL; }
  return to_java(env, &h, self, out);
}

/* ---- inspectors: pure C over the Java heap ---- */
#define WITH(env, heap) if (!heap) return 0; \
  int n_ = (*env)->GetArrayLength(env, heap); (void)n_; \
  int64_t *c = (int64_t *)(*env)->GetLongArrayElements(env, heap, NULL)
#define DONE(env, heap) (*env)->ReleaseLongArrayElements(env, heap, (jlong *)c, JNI_ABORT)

static int64_t cell_at(const int64_t *c, jlong h) { return c[deref(c, IDX(h))]; }
#define TEST(name, expr) \
  JNIEXPORT jboolean JNICALL Java_org_rennoro_processor_PL_##name(JNIEnv *env, jclass cl, jlong h, jlongArray heap) { \
    WITH(env, heap); int i = deref(c, IDX(h)); int64_t v = c[i]; jboolean r = (expr); DONE(env, heap); return r; }
TEST(isVar, TAG(v) == T_REF)
TEST(isAtom, TAG(v) == T_ATOM)
TEST(isInteger, TAG(v) == T_INT)
TEST(isFloat, TAG(v) == T_FLT)
TEST(isStruct, TAG(v) == T_STR || TAG(v) == T_LIST)
TEST(isList, TAG(v) == T_LIST)
TEST(isCallable, TAG(v) == T_ATOM || TAG(v) == T_STR || TAG(v) == T_LIST)

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getFunctor(JNIEnv *env, jclass cl, jlong h, jlongArray heap) {
  WITH(env, heap);
  int64_t v = cell_at(c, h), r = 0;
  if (TAG(v) == T_ATOM) r = v & ~7LL;
  else if (TAG(v) == T_STR) r = c[IDX(v)] & ~7LL;
  else if (TAG(v) == T_LIST) r = (int64_t)(intptr_t)dot2();
  DONE(env, heap);
  return r;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getInteger(JNIEnv *env, jclass cl, jlong h, jlongArray heap) {
  WITH(env, heap);
  int64_t v = cell_at(c, h), r = 0;
  if (TAG(v) == T_INT) r = v >> 3;
  else if (TAG(v) == T_FLT) { double d; memcpy(&d, &c[IDX(v)], 8); r = (int64_t)d; }
  DONE(env, heap);
  return r;
}
JNIEXPORT jdouble JNICALL Java_org_rennoro_processor_PL_getFloat(JNIEnv *env, jclass cl, jlong h, jlongArray heap) {
  WITH(env, heap);
  int64_t v = cell_at(c, h);
  double d = 0;
  if (TAG(v) == T_FLT) memcpy(&d, &c[IDX(v)], 8);
  else if (TAG(v) == T_INT) d = (double)(v >> 3);
  DONE(env, heap);
  return d;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_length(JNIEnv *env, jclass cl, jlong h, jlongArray heap) {
  WITH(env, heap);
  int i = deref(c, IDX(h)), len = 0;
  while (TAG(c[i]) == T_LIST && len <= n_) { len++; i = deref(c, IDX(c[i]) + 1); }
  if (!(TAG(c[i]) == T_ATOM && !strcmp(FUN(c[i])->name, "[]"))) len = -1;
  DONE(env, heap);
  return len;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_arg(JNIEnv *env, jclass cl, jint a, jlong h, jlongArray heap) {
  WITH(env, heap);
  int64_t v = cell_at(c, h), r = 0;
  if (TAG(v) == T_STR && a >= 1 && a <= FUN(c[IDX(v)])->arity) r = MK(IDX(v) + a, 0);
  else if (TAG(v) == T_LIST && (a == 1 || a == 2)) r = MK(IDX(v) + a - 1, 0);
  DONE(env, heap);
  return r;
}
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_univ(JNIEnv *env, jclass cl, jlong h, jlongArray heap) {
  WITH(env, heap);
  int64_t v = cell_at(c, h), args[256];
  int n = -1;
  if (TAG(v) == T_ATOM) n = 0;
  else if (TAG(v) == T_LIST) { n = 2; args[0] = MK(IDX(v), 0); args[1] = MK(IDX(v) + 1, 0); }
  else if (TAG(v) == T_STR) { n = FUN(c[IDX(v)])->arity; for (int k = 0; k < n && k < 256; k++) args[k] = MK(IDX(v) + 1 + k, 0); }
  DONE(env, heap);
  if (n < 0) return NULL;
  jlongArray r = (*env)->NewLongArray(env, n);
  (*env)->SetLongArrayRegion(env, r, 0, n, (jlong *)args);
  return r;
}

static unsigned hash(const int64_t *c, int i, int depth) {
  i = deref(c, i);
  int64_t v = c[i];
  if (depth > 64) return 0;
  switch (TAG(v)) {
  case T_REF: return 7;
  case T_FLT: return (unsigned)(c[IDX(v)] ^ (c[IDX(v)] >> 32));
  case T_STRG: { unsigned x = 5; for (int k = 0; k < c[IDX(v)]; k++) x = x * 31 + ((char *)&c[IDX(v) + 1])[k]; return x; }
  case T_LIST: return 31 * hash(c, IDX(v), depth + 1) + hash(c, IDX(v) + 1, depth + 1) + 3;
  case T_STR: {
    unsigned x = (unsigned)(c[IDX(v)] >> 3);
    for (int k = 1; k <= FUN(c[IDX(v)])->arity; k++) x = x * 31 + hash(c, IDX(v) + k, depth + 1);
    return x;
  }
  }
  return (unsigned)(v ^ (v >> 32));
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_termHash(JNIEnv *env, jclass cl, jlong h, jlongArray heap) {
  WITH(env, heap);
  jint r = (jint)hash(c, IDX(h), 0);
  DONE(env, heap);
  return r;
}

static int acyclic(const int64_t *c, int i, char *path) {
  i = deref(c, i);
  int64_t v = c[i];
  if (TAG(v) != T_STR && TAG(v) != T_LIST) return 1;
  if (path[i]) return 0;
  path[i] = 1;
  int ar = TAG(v) == T_LIST ? 2 : FUN(c[IDX(v)])->arity, base = TAG(v) == T_LIST ? IDX(v) : IDX(v) + 1, ok = 1;
  for (int k = 0; ok && k < ar; k++) ok = acyclic(c, base + k, path);
  path[i] = 0;
  return ok;
}
JNIEXPORT jboolean JNICALL Java_org_rennoro_processor_PL_acyclicTerm(JNIEnv *env, jclass cl, jlong h, jlongArray heap) {
  WITH(env, heap);
  char *path = calloc(n_, 1);
  jboolean r = acyclic(c, IDX(h), path);
  free(path);
  DONE(env, heap);
  return r;
}
