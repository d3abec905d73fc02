/* Stand-in for the app's native Prolog engine (libxprolog.so): debugger stops, frames, registers, breakpoints, statistics and the object browser's walks; the Prolog work is handed to SWI-Prolog. */
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "xprolog.h"

enum { DM_RUN, DM_INTO, DM_TO };
static int breakpoints;
static clause_t *target;      /* run to line: until reached, or the next step or resume */

/* ---- callbacks into the Database that owns a walk ---- */
static int db_call(db_t *db, const char *name, const char *sig, ...) {
  jobject java = db->java;
  if (!java) return 1;
  JNIEnv *env = jenv();
  va_list ap;
  va_start(ap, sig);
  jclass cl = (*env)->GetObjectClass(env, java);
  jint r = (*env)->CallIntMethodV(env, java, (*env)->GetMethodID(env, cl, name, sig), ap);
  va_end(ap);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); r = 1; }
  (*env)->DeleteLocalRef(env, cl);
  return r;
}

/* a list slot: {n, items...} */
static void set_list(obj_t *o, int slot, term_t list) {
  term_t head = PL_new_term_ref(), l = PL_copy_term_ref(list);
  int64_t buf[256];
  int n = 0;
  atom_t a;
  while (n < 255 && PL_get_list(l, head, l))
    if (PL_get_atom(head, &a)) buf[++n] = (int64_t)(intptr_t)functor_of(a, 0);
  buf[0] = n;
  int64_t *old = (int64_t *)(intptr_t)o->slot[slot], *copy = malloc((n + 1) * sizeof(int64_t));
  memcpy(copy, buf, (n + 1) * sizeof(int64_t));
  o->slot[slot] = (int64_t)(intptr_t)copy;
  free(old);
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachModule(JNIEnv *env, jclass c, jlong h) {
  attach();
  db_t *db = db_of(h);
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(2), m = PL_new_term_ref(), f = PL_new_term_refs(2);
  int r = 0;
  PL_put_atom(a, db->module);
  if (call_pred("$xp", "modules", 2, a, NULL)) {
    term_t l = PL_copy_term_ref(a + 1);
    atom_t name;
    while (!r && PL_get_list(l, m, l) && PL_get_atom(m, &name)) {
      obj_t *mo = (obj_t *)(intptr_t)module_handle(db, name);
      PL_put_atom(f, name); PL_put_variable(f + 1);
      if (call_pred("$xp", "module_files", 2, f, NULL)) set_list(mo, 3, f + 1);
      r = db_call(db, "forEachModule", "(J)I", (jlong)(intptr_t)mo);
    }
  }
  PL_discard_foreign_frame(fr);
  return r;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachPredicate(JNIEnv *env, jclass c, jlong h) {
  if (!h) return 0;
  attach();
  xmodule_t *m = (xmodule_t *)(intptr_t)h;
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(2), item = PL_new_term_ref(), x = PL_new_term_ref(), y = PL_new_term_ref();
  int r = 0;
  PL_put_atom(a, m->swi);
  if (call_pred("$xp", "predicates", 2, a, NULL)) {
    term_t l = PL_copy_term_ref(a + 1);
    while (!r && PL_get_list(l, item, l)) {
      /* N/A-Flags-Files */
      atom_t name; int arity, flags;
      _PL_get_arg(1, item, x); _PL_get_arg(2, item, y);       /* x = N/A-Flags, y = Files */
      term_t pi = PL_new_term_ref(), fl = PL_new_term_ref(), t = PL_new_term_ref();
      _PL_get_arg(1, x, pi); _PL_get_arg(2, x, fl);
      _PL_get_arg(1, pi, t); PL_get_atom(t, &name);
      _PL_get_arg(2, pi, t); PL_get_integer(t, &arity);
      PL_get_integer(fl, &flags);
      pred_t *p = (pred_t *)(intptr_t)pred_handle(m, functor_of(name, arity));
      p->o.slot[4] = flags;
      set_list(&p->o, 2, y);
      r = db_call(m->db, "forEachPredicate", "(J)I", (jlong)(intptr_t)p);
    }
  }
  PL_discard_foreign_frame(fr);
  return r;
}

static clause_t *clause_obj(pred_t *p, int index) {
  if (index > p->nclauses) {
    p->clauses = realloc(p->clauses, index * sizeof(clause_t *));
    memset(p->clauses + p->nclauses, 0, (index - p->nclauses) * sizeof(clause_t *));
    p->nclauses = index;
  }
  clause_t *cl = p->clauses[index - 1];
  if (!cl) {
    cl = p->clauses[index - 1] = (clause_t *)new_obj(sizeof(clause_t), K_CLAUSE);
    cl->p = p; cl->index = index;
    cl->o.slot[1] = (int64_t)(intptr_t)cl;
  }
  return cl;
}

static int pred_goal(pred_t *p, term_t pi) {
  term_t m = PL_new_term_ref(), na = PL_new_term_ref();
  return PL_put_atom(m, p->m->swi) &&
    PL_unify_term(na, PL_FUNCTOR_CHARS, "/", 2, PL_ATOM, p->f->atom, PL_INT, p->f->arity) &&
    PL_cons_functor(pi, PL_new_functor(PL_new_atom(":"), 2), m, na);
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachClause(JNIEnv *env, jclass c, jlong h) {
  if (!h) return 0;
  attach();
  pred_t *p = (pred_t *)(intptr_t)h;
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(2), n = PL_new_term_ref();
  int count = 0, r = 0;
  if (pred_goal(p, a) && PL_put_atom_chars(a + 1, "number_of_clauses")) {
    term_t q = PL_new_term_refs(2), mh = PL_new_term_ref(), head = PL_new_term_ref();
    PL_put_atom(mh, p->m->swi);
    if (p->f->arity) PL_put_functor(head, p->f->f); else PL_put_atom(head, p->f->atom);
    PL_cons_functor(q, PL_new_functor(PL_new_atom(":"), 2), mh, head);
    PL_unify_term(q + 1, PL_FUNCTOR_CHARS, "number_of_clauses", 1, PL_TERM, n);
    if (call_pred("user", "predicate_property", 2, q, NULL)) PL_get_integer(n, &count);
  }
  PL_discard_foreign_frame(fr);
  for (int i = 1; !r && i <= count; i++) r = db_call(p->m->db, "forEachClause", "(J)I", (jlong)(intptr_t)clause_obj(p, i));
  return r;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_sizeOfCode(JNIEnv *env, jclass c, jlong h) {
  clause_t *cl = (clause_t *)(intptr_t)h;
  if (!h || cl->o.kind != K_CLAUSE) return 0;
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(3);
  int size = 0;
  if (pred_goal(cl->p, a) && PL_put_integer(a + 1, cl->index) && call_pred("$xp", "clause_size", 3, a, NULL)) PL_get_integer(a + 2, &size);
  PL_discard_foreign_frame(fr);
  return size;
}

/* walks that no job of the app reaches */
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachBlock(JNIEnv *env, jclass c, jlong h, jlong a) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachOperand(JNIEnv *env, jclass c, jlong h, jlong a) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachKey(JNIEnv *env, jclass c, jlong h) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachFunctor(JNIEnv *env, jclass c, jlong h) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachOperator(JNIEnv *env, jclass c, jlong h) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachStream(JNIEnv *env, jclass c, jlong h) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachEngine(JNIEnv *env, jclass c, jlong h) { return 0; }
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachRecord(JNIEnv *env, jclass c, jlong h, jlong k, jlongArray heap) { return 0; }

/* ---- breakpoints and code addresses (an address is a clause) ---- */
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_toggleBreakpoint(JNIEnv *env, jclass c, jlong a, jboolean on) {
  clause_t *cl = (clause_t *)(intptr_t)a;
  if (!a || cl->o.kind != K_CLAUSE) return 1;
  if (cl->breakpoint != (on != 0)) breakpoints += on ? 1 : -1;
  cl->breakpoint = on != 0;
  return 0;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getDebugInfo(JNIEnv *env, jclass c, jlong db, jlong a, jlong ctx, jlongArray out) {
  clause_t *cl = (clause_t *)(intptr_t)a;
  if (!a || cl->o.kind != K_CLAUSE) return 0;
  jlong v[2] = {cl->index - 1, a};
  (*env)->SetLongArrayRegion(env, out, 0, 2, v);
  return (jlong)(intptr_t)cl->p;
}

/* ---- stops ---- */
int any_flagged(db_t *db);
static __thread int flagged_only;

/* frames of modules marked for debugging, or of the program's own modules when none is marked */
static int debuggable(engine_t *e, atom_t m) {
  xmodule_t *mo = (xmodule_t *)(intptr_t)module_handle(e->db, m);
  if (flagged_only) return (mo->o.slot[2] & 2) != 0;
  if (m == e->db->module) return 1;
  term_t a = PL_new_term_ref();
  PL_put_atom(a, m);
  return call_pred("$xp", "user_module", 1, a, NULL);
}

int debug_wanted(engine_t *e) {
  flagged_only = any_flagged(e->db) > 0;
  e->dmode = (e->o.slot[6] & 6) ? DM_INTO : DM_RUN;
  e->break_req = 0;
  return (e->o.slot[6] & 6) || breakpoints > 0;
}

void run_stats(engine_t *e) {
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(5);
  if (call_pred("$xp", "stats", 5, a, NULL)) {
    int64_t v;
    static const int slots[] = {15, 18, 21, 31, 33};
    for (int i = 0; i < 5; i++) if (PL_get_int64(a + i, &v)) e->o.slot[slots[i]] = v;
  }
  PL_discard_foreign_frame(fr);
}

static frame_t *frame_obj(engine_t *e, int64_t ref) {
  static frame_t *all;
  static pthread_mutex_t fl = PTHREAD_MUTEX_INITIALIZER;
  pthread_mutex_lock(&fl);
  frame_t *f;
  for (f = all; f && !(f->e == e && f->ref == ref); f = f->next) ;
  if (!f) { f = (frame_t *)new_obj(sizeof(frame_t), K_FRAME); f->e = e; f->ref = ref; f->next = all; all = f; }
  pthread_mutex_unlock(&fl);
  return f;
}

/* The frames of the stop, top first, keeping only those of debuggable modules. */
static int snapshot(engine_t *e, term_t frame) {
  term_t a = PL_new_term_refs(7), arg = PL_new_term_ref();
  int64_t ref;
  e->nframes = 0;
  PL_get_int64(frame, &ref);
  while (ref && e->nframes < 64) {
    for (int i = 0; i < 7; i++) PL_put_variable(a + i);
    PL_put_int64(a, ref);
    if (!call_pred("$xp", "frame_info", 7, a, NULL)) break;
    atom_t m, n; int arity, index; int64_t parent = 0;
    PL_get_atom(a + 1, &m); PL_get_atom(a + 2, &n); PL_get_integer(a + 3, &arity); PL_get_integer(a + 4, &index);
    PL_get_int64(a + 6, &parent);
    xmodule_t *mo = (xmodule_t *)(intptr_t)module_handle(e->db, m);
    if (debuggable(e, m)) {
      frame_t *f = frame_obj(e, ref);
      pred_t *p = (pred_t *)(intptr_t)pred_handle(mo, functor_of(n, arity));
      if (!p->o.slot[2]) {          /* source files, for a predicate no walk has met yet */
        term_t q = PL_new_term_refs(4);
        PL_put_term(q, a + 1); PL_put_term(q + 1, a + 2); PL_put_term(q + 2, a + 3);
        if (call_pred("$xp", "predicate_files", 4, q, NULL)) set_list(&p->o, 2, q + 3);
      }
      f->o.slot[1] = (int64_t)(intptr_t)clause_obj(p, index);
      f->nargs = arity > 40 ? 40 : arity;
      if (!f->args) f->args = new_obj(sizeof(obj_t), K_STORED);
      term_t l = PL_copy_term_ref(a + 5), v = PL_new_term_refs(3);
      for (int i = 0; i < f->nargs && PL_get_list(l, arg, l); i++) store_slot(f->args, i, arg);
      /* slots from 2: the variables of the frame's clause, last first (the goal's arguments while no clause is chosen) */
      PL_put_int64(v, ref); PL_put_term(v + 1, a + 5);
      l = call_pred("$xp", "frame_vars", 3, v, NULL) ? v + 2 : PL_copy_term_ref(a + 5);
      for (f->nvars = 0; f->nvars < 40 && PL_get_list(l, arg, l); f->nvars++) store_slot(&f->o, 2 + f->nvars, arg);
      e->frames[e->nframes++] = &f->o;
    } else if (!e->nframes && !e->break_req) return 0;   /* the port's own frame must be debuggable, but a break stops anywhere */
    ref = parent;
  }
  for (int i = 0; i + 1 < e->nframes; i++) e->frames[i]->slot[0] = (int64_t)(intptr_t)e->frames[i + 1];
  if (e->nframes) e->frames[e->nframes - 1]->slot[0] = 0;
  return e->nframes;
}

static int port_code(term_t port) {
  atom_t name; size_t arity;
  static const struct { const char *name; int code; } ports[] = {
    {"call", 1}, {"exit", 2}, {"fail", 4}, {"redo", 8}, {"exception", 16}, {"unify", 0}, {NULL, -1}};
  if (!PL_get_name_arity(port, &name, &arity)) return -1;
  int i = 0;
  while (ports[i].name && strcmp(ports[i].name, PL_atom_chars(name))) i++;
  return ports[i].code;
}

int wait_step(engine_t *e);
void set_stopped(engine_t *e);
void trace_status_of(engine_t *e, int status);

/* '$xp_stop'(Port, Frame, Action): stops the engine at a port when stepping, at a breakpoint or on a break */
static foreign_t xp_stop(term_t port, term_t frame, term_t action) {
  engine_t *e = current_engine();
  int code = port_code(port), signal = 0;
  if (!e || code < 0) return PL_unify_atom_chars(action, "continue");
  if (code == 0) {
    if (!breakpoints && !target) return PL_unify_atom_chars(action, "continue");
    term_t a = PL_new_term_refs(7);
    PL_put_term(a, frame);
    if (!call_pred("$xp", "frame_info", 7, a, NULL)) return PL_unify_atom_chars(action, "continue");
    atom_t m, n; int arity, index;
    PL_get_atom(a + 1, &m); PL_get_atom(a + 2, &n); PL_get_integer(a + 3, &arity); PL_get_integer(a + 4, &index);
    pred_t *p = (pred_t *)(intptr_t)pred_handle((xmodule_t *)(intptr_t)module_handle(e->db, m), functor_of(n, arity));
    clause_t *cl = clause_obj(p, index);
    if (!cl->breakpoint && cl != target) return PL_unify_atom_chars(action, "continue");
    if (cl == target) target = NULL;
    code = 1; signal = 1;
  } else if (e->break_req) signal = 2;
  else if (e->dmode == DM_INTO && (!e->o.slot[44] || (e->o.slot[44] & code))) signal = 4;
  if (!signal) return PL_unify_atom_chars(action, e->dmode == DM_RUN && !breakpoints && !target ? "nodebug" : "continue");
  if (!snapshot(e, frame) && signal != 2) return PL_unify_atom_chars(action, "continue");
  e->break_req = 0;
  e->o.slot[9] = code;
  e->o.slot[6] = signal;
  e->o.slot[5] = 5;
  run_stats(e);
  set_stopped(e);
  trace_status_of(e, 0);
  int step = wait_step(e);      /* -1 abort, 0..3 step, 4 resume */
  e->o.slot[5] = 0;
  trace_status_of(e, 1);
  const char *act = "continue";
  e->dmode = DM_INTO;
  if (step != 3) target = NULL;
  switch (step) {
  case -1: e->aborting = 1; act = "abort"; break;
  case 1: if (code == 1 || code == 8) act = "skip"; break;
  case 2: act = "up"; break;
  case 3: e->dmode = DM_TO; break;
  case 4: e->dmode = DM_RUN; act = breakpoints || target ? "continue" : "nodebug"; break;
  }
  /* skip and up (over, out) set SWI's skip level, which continue keeps: the other steps reset it */
  if (!strcmp(act, "continue")) run_text("prolog_skip_level(_, very_deep)");
  return PL_unify_atom_chars(action, act);
}

void debug_boot(void) { PL_register_foreign_in_module("$xp", "$xp_stop", 3, xp_stop, 0); }

/* ---- natives ---- */
int post_step(engine_t *e, int mode);

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_step(JNIEnv *env, jclass c, jlong h, jint mode, jlong address, jint once) {
  engine_t *e = (engine_t *)(intptr_t)h;
  if (e->o.slot[7] != 0 || e->o.slot[5] != 5) return 1;
  if (mode == 3) {
    clause_t *cl = (clause_t *)(intptr_t)address;
    if (!address || cl->o.kind != K_CLAUSE) return 1;
    target = cl;
  }
  if (post_step(e, mode)) return 1;
  /* back once the engine has stopped again (or ended), bounded */
  for (int i = 0; i < 5000 && e->o.slot[7] != 0; i++) usleep(1000);
  return 0;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_forEachFrame(JNIEnv *env, jclass c, jlong h) {
  engine_t *e = (engine_t *)(intptr_t)h;
  jobject java = e->java;
  if (!java || e->o.slot[7] != 0 || e->o.slot[5] != 5) return 0;
  jclass cl = (*env)->GetObjectClass(env, java);
  jmethodID m = (*env)->GetMethodID(env, cl, "forEachFrame", "(JIIJ)I");
  int r = 0;
  for (int i = 0; !r && i < e->nframes; i++) {
    frame_t *f = (frame_t *)e->frames[i];
    r = (*env)->CallIntMethod(env, java, m, (jlong)(intptr_t)f, 2 + f->nvars, 1 | (i == e->nframes - 1 ? 0x40 : 0), (jlong)f->o.slot[1]);
  }
  (*env)->DeleteLocalRef(env, cl);
  return r;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getCBP(JNIEnv *env, jclass c, jlong h) { return h ? ((obj_t *)(intptr_t)h)->slot[0] : 0; }

JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getRegisterGroup(JNIEnv *env, jclass c, jlong h, jint group) {
  engine_t *e = (engine_t *)(intptr_t)h;
  if (!e->group) e->group = new_obj(sizeof(obj_t), K_STORED);
  frame_t *top = e->nframes ? (frame_t *)e->frames[0] : NULL;
  for (int i = 0; i < NSLOTS; i++) {
    free((void *)(intptr_t)e->group->slot[i]);
    e->group->slot[i] = 0;
    if (top && i < top->nargs) {
      stored_t *s = (stored_t *)(intptr_t)top->args->slot[i];
      stored_t *copy = malloc(sizeof(stored_t) + s->n * sizeof(int64_t));
      memcpy(copy, s, sizeof(stored_t) + s->n * sizeof(int64_t));
      e->group->slot[i] = (int64_t)(intptr_t)copy;
    }
  }
  return (jlong)(intptr_t)e->group;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_getRegister(JNIEnv *env, jclass c, jlong h, jint group, jint index) {
  engine_t *e = (engine_t *)(intptr_t)h;
  frame_t *top = e->nframes ? (frame_t *)e->frames[0] : NULL;
  if (!top) return 0;
  if ((group == 1 && index == 5) || (group == 2 && index == 9)) return (jlong)(intptr_t)top;
  if ((group == 1 && index == 6) || (group == 2 && index == 8)) return top->o.slot[1];
  if (group == 1 && index == 8) return top->nargs;
  if (group == 1 && index == 9) return 2 + top->nvars;
  return 0;
}
