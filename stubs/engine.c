/* Stand-in for the app's native Prolog engine (libxprolog.so): engines, each on its own thread, running goals asynchronously; the Prolog work is handed to SWI-Prolog. */
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/time.h>
#include "xprolog.h"

enum { CMD_NONE, CMD_RUN, CMD_NEXT, CMD_RESUME, CMD_ABORT, CMD_QUIT, CMD_STEP = 10 };
static __thread engine_t *cur_engine;
engine_t *current_engine(void) { return cur_engine; }
static engine_t *E(jlong h) { return (engine_t *)(intptr_t)h; }

/* per-engine query state, only touched on the engine's thread */
typedef struct { qid_t q; fid_t fr; term_t names; int open, waiting, tid; } run_t;
#define RUN(e) ((run_t *)(e)->run)

static void trace_status(engine_t *e, int status) {
  jobject java = e->java;
  e->o.slot[7] = status;
  if (!java) return;
  JNIEnv *env = jenv();
  jclass cl = (*env)->GetObjectClass(env, java);
  (*env)->CallIntMethod(env, java, (*env)->GetMethodID(env, cl, "traceStatus", "(JI)I"), (jlong)(intptr_t)e, status);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
  (*env)->DeleteLocalRef(env, cl);
}

static int wait_cmd(engine_t *e) {
  pthread_mutex_lock(&e->mu);
  while (!e->cmd && !e->quit) pthread_cond_wait(&e->cv, &e->mu);
  int cmd = e->quit ? CMD_QUIT : e->cmd;
  e->cmd = 0;
  pthread_mutex_unlock(&e->mu);
  return cmd;
}
static void post(engine_t *e, int cmd) {
  pthread_mutex_lock(&e->mu);
  e->cmd = cmd;
  pthread_cond_signal(&e->cv);
  pthread_mutex_unlock(&e->mu);
}

static void flush_outputs(engine_t *e) {
  for (int i = 11; i <= 13; i += 2) { IOSTREAM *s = swi_stream(e->o.slot[i]); if (s) Sflush(s); }
}

/* The engine's user and current streams become this thread's. */
static void bind_streams(engine_t *e) {
  static const char *aliases[] = {"user_input", "user_output", "user_error"};
  int64_t in = e->o.slot[12] ? e->o.slot[12] : e->o.slot[10], out = e->o.slot[13] ? e->o.slot[13] : e->o.slot[11];
  int64_t hs[] = {e->o.slot[10], e->o.slot[11], e->o.slot[11]};
  term_t a = PL_new_term_refs(2);
  for (int i = 0; i < 3; i++) {
    IOSTREAM *s = swi_stream(hs[i]);
    if (!s) continue;
    PL_put_variable(a); PL_unify_stream(a, s);
    PL_put_variable(a + 1);
    PL_unify_term(a + 1, PL_FUNCTOR_CHARS, "alias", 1, PL_CHARS, aliases[i]);
    call_pred("user", "set_stream", 2, a, NULL);
  }
  if (swi_stream(in)) { PL_put_variable(a); PL_unify_stream(a, swi_stream(in)); call_pred("user", "set_input", 1, a, NULL); }
  if (swi_stream(out)) { PL_put_variable(a); PL_unify_stream(a, swi_stream(out)); call_pred("user", "set_output", 1, a, NULL); }
}

static void close_run(engine_t *e) {
  run_t *r = RUN(e);
  if (r->open) { PL_cut_query(r->q); PL_discard_foreign_frame(r->fr); r->open = 0; run_text("notrace"); }
  e->has_more = 0;
}

void trace_status_of(engine_t *e, int status) { trace_status(e, status); }

/* At a debugger stop: waits for a step (0..3), resume (4) or abort (-1). */
void set_stopped(engine_t *e) { RUN(e)->waiting = 2; }

int wait_step(engine_t *e) {
  int cmd = wait_cmd(e);
  RUN(e)->waiting = 0;
  return cmd >= CMD_STEP ? cmd - CMD_STEP : cmd == CMD_RESUME ? 4 : -1;
}
int post_step(engine_t *e, int mode) {
  if (RUN(e)->waiting != 2) return 1;
  e->o.slot[7] = 1;
  post(e, CMD_STEP + mode);
  return 0;
}

static void set_ball(engine_t *e, term_t t) { store_slot(&e->o, 41, t); }

/* Runs the open query to its next answer and reports the end through traceStatus. */
static void solve(engine_t *e) {
  run_t *r = RUN(e);
  trace_status(e, 1);
  int rc = PL_next_solution(r->q);
  if (e->halting) {
    e->o.slot[5] = 3; e->o.slot[42] = e->halt_code;
    close_run(e);
  } else if (rc) {
    free((void *)(intptr_t)e->o.slot[40]);
    e->o.slot[40] = (int64_t)(intptr_t)store_term(r->names);
    e->o.slot[5] = 0;
    e->has_more = rc != PL_S_LAST;
    if (!e->has_more) close_run(e);
  } else {
    term_t ex = PL_exception(r->q);
    if (!ex) e->o.slot[5] = 1;
    else if (e->halting || e->aborting || PL_unify_atom_chars(ex, "$aborted")) {
      e->o.slot[5] = 3; e->o.slot[42] = e->halting ? e->halt_code : 1;
    } else {
      e->o.slot[5] = 2; e->o.slot[8] = error_code(ex);
      set_ball(e, ex);
    }
    close_run(e);
  }
  flush_outputs(e);
  run_stats(e);
  trace_status(e, 0);
}

static void run(engine_t *e) {
  run_t *r = RUN(e);
  close_run(e);
  r->fr = PL_open_foreign_frame();
  bind_streams(e);
  term_t a = PL_new_term_refs(3), goal = PL_new_term_ref(), mod = PL_new_term_ref(), ex = 0;
  e->o.slot[5] = e->o.slot[8] = e->o.slot[42] = e->aborting = e->halting = 0;
  set_ball(e, 0);
  int ok;
  if (e->goal) {
    PL_put_variable(a);
    PL_put_chars(a + 1, PL_STRING | REP_UTF8, (size_t)-1, e->goal);
    PL_chars_to_term("[variable_names(_)]", a + 2);
    ok = call_pred("user", "term_string", 3, a, &ex);
    r->names = PL_new_term_ref();
    if (ok) { term_t o = PL_new_term_ref(); _PL_get_arg(1, a + 2, o); _PL_get_arg(1, o, r->names); }
  } else {
    ok = term_from_stored(e->goalterm, a);
    r->names = PL_new_term_ref();
    PL_put_nil(r->names);
  }
  if (!ok) {
    e->o.slot[5] = 2; e->o.slot[8] = ex ? error_code(ex) : 0x0901;
    if (ex) set_ball(e, ex);
    PL_discard_foreign_frame(r->fr);
    trace_status(e, 1);
    trace_status(e, 0);
    return;
  }
  PL_put_atom(mod, e->db->module);
  term_t q = PL_new_term_refs(3);
  PL_put_atom(q, e->db->module); PL_put_term(q + 1, a);
  if (call_pred("$xp", "query_goal", 3, q, NULL)) PL_put_term(goal, q + 2);
  else PL_cons_functor(goal, PL_new_functor(PL_new_atom(":"), 2), mod, a);
  if (e->abort_req) {
    PL_discard_foreign_frame(r->fr);
    e->o.slot[5] = 3; e->o.slot[42] = 1;
    trace_status(e, 0);
    return;
  }
  if (debug_wanted(e)) PL_cons_functor(goal, PL_new_functor(PL_new_atom("debug_run"), 1), goal);
  r->q = PL_open_query(PL_new_module(PL_new_atom("$xp")), PL_Q_CATCH_EXCEPTION, PL_predicate("call", 1, "system"), goal);
  r->open = 1;
  solve(e);
}

/* Called inside a read of an interactive stream that has no data: idle, Pending, and wait. */
int engine_pending(engine_t *e, stream_t *st) {
  run_t *r = RUN(e);
  term_t t = PL_new_term_ref();
  if (!call_pred("$xp", "reading", 1, t, NULL)) PL_chars_to_term("read_term/3", t);
  set_ball(e, t);
  e->o.slot[5] = 4;
  flush_outputs(e);
  r->waiting = 1;
  trace_status(e, 0);
  int cmd = wait_cmd(e);
  r->waiting = 0;
  if (cmd == CMD_ABORT || cmd == CMD_QUIT) return e->aborting = 1, -1;
  e->o.slot[5] = 0;
  trace_status(e, 1);
  return 0;
}

/* '$xp_abort': run by a signal, throws out of the engine's goal once that has started */
static foreign_t xp_abort(void) {
  engine_t *e = cur_engine;
  term_t ex = PL_new_term_ref();
  if (!e || !e->abort_req || !RUN(e)->open) return TRUE;
  PL_put_atom_chars(ex, "$aborted");
  return PL_raise_exception(ex);
}
/* '$xp_halt'(Code): ends the engine's goal with result Halt and that code */
static foreign_t xp_halt(term_t code) {
  engine_t *e = cur_engine;
  term_t ex = PL_new_term_ref();
  int c = 0;
  PL_get_integer(code, &c);
  if (e) { e->halting = 1; e->halt_code = c; }
  PL_put_atom_chars(ex, "$aborted");
  return PL_raise_exception(ex);
}

/* '$xp_halt_marked': a halt that reached SWI's own ends the engine's goal with result Halt */
static foreign_t xp_halt_marked(void) {
  if (cur_engine) cur_engine->halting = 1;
  return TRUE;
}

void engine_boot(void) {
  PL_register_foreign_in_module("$xp", "$xp_abort", 0, xp_abort, 0);
  PL_register_foreign_in_module("$xp", "$xp_halt_marked", 0, xp_halt_marked, 0);
  PL_register_foreign_in_module("$xp", "$xp_halt", 1, xp_halt, 0);
}

static void *engine_main(void *arg) {
  engine_t *e = arg;
  attach();
  cur_engine = e;
  pthread_mutex_lock(&e->mu);
  RUN(e)->tid = PL_thread_self();
  pthread_cond_broadcast(&e->cv);
  pthread_mutex_unlock(&e->mu);
  for (;;) {
    int cmd = wait_cmd(e);
    if (cmd == CMD_QUIT) break;
    if (cmd == CMD_RUN) run(e);
    else if (cmd == CMD_NEXT && RUN(e)->open) solve(e);
    else if (cmd == CMD_ABORT) { close_run(e); e->o.slot[5] = 3; e->o.slot[42] = 1; trace_status(e, 0); }
  }
  close_run(e);
  PL_thread_destroy_engine();
  (*jvm)->DetachCurrentThread(jvm);   /* a thread may not end attached to the JVM */
  return NULL;
}

void engine_start(engine_t *e) {
  pthread_mutex_init(&e->mu, NULL);
  pthread_cond_init(&e->cv, NULL);
  e->run = calloc(1, sizeof(run_t));
  RUN(e)->tid = -1;
  pthread_create(&e->thread, NULL, engine_main, e);
  /* ready once its Prolog thread exists, so that signals can reach it */
  pthread_mutex_lock(&e->mu);
  while (RUN(e)->tid < 0) pthread_cond_wait(&e->cv, &e->mu);
  pthread_mutex_unlock(&e->mu);
}
void engine_stop(engine_t *e) {
  if (!e || e->quit) return;
  pthread_mutex_lock(&e->mu);
  e->quit = 1;
  pthread_cond_signal(&e->cv);
  pthread_mutex_unlock(&e->mu);
  if (!pthread_equal(pthread_self(), e->thread)) {
    pthread_join(e->thread, NULL);
    e->o.slot[4] = 0;
    retire(&e->java, e->retired, &e->nretired);
    drop_refs(e->retired, &e->nretired);
  }
}

/* ---- natives ---- */
static int start(engine_t *e, int cmd) {
  if (e->o.slot[7] != 0 || RUN(e)->waiting) return 0x0503;
  e->o.slot[7] = 1;
  post(e, cmd);
  return 0;
}

JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_query(JNIEnv *env, jclass c, jlong h, jintArray out, jstring goal) {
  engine_t *e = E(h);
  if (e->o.slot[7] != 0 || RUN(e)->waiting) return 0x0503;
  free(e->goal); free(e->goalterm);
  e->goalterm = NULL;
  e->goal = cstr(env, goal);
  e->abort_req = 0;
  return start(e, CMD_RUN);
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_search(JNIEnv *env, jclass c, jlong h, jintArray out, jlong th, jlongArray heap) {
  engine_t *e = E(h);
  if (e->o.slot[7] != 0 || RUN(e)->waiting) return 0x0503;
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t t = PL_new_term_ref();
  int ok = term_from_heap(env, th, heap, t);
  if (ok) { free(e->goal); free(e->goalterm); e->goal = NULL; e->goalterm = store_term(t); e->abort_req = 0; }
  PL_discard_foreign_frame(fr);
  return ok ? start(e, CMD_RUN) : 0x0a04;
}
/* Retries a pending read, or fetches the next answer. */
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_resume(JNIEnv *env, jclass c, jlong h) {
  engine_t *e = E(h);
  if (RUN(e)->waiting) { e->o.slot[7] = 1; post(e, CMD_RESUME); return 0; }   /* a pending read or a debugger stop */
  if (e->has_more) return start(e, CMD_NEXT);
  return 0x0503;
}
JNIEXPORT jboolean JNICALL Java_org_rennoro_processor_PL_isExecutable(JNIEnv *env, jclass c, jlong h, jint i) {
  return E(h)->o.slot[7] == 0 && (E(h)->has_more || RUN(E(h))->waiting == 2);
}
/* level 1 aborts the goal; level 0 breaks into the debugger */
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_suspend(JNIEnv *env, jclass c, jlong h, jint level) {
  engine_t *e = E(h);
  char goal[96];
  if (level && (RUN(e)->waiting || (e->o.slot[7] == 0 && e->has_more))) { post(e, CMD_ABORT); return 0; }
  if (e->o.slot[7] == 0 || RUN(e)->tid < 0) return 0;
  if (!level) e->break_req = 1;
  attach();
  if (level) e->abort_req = 1;
  snprintf(goal, sizeof goal, level ? "thread_signal(%d, '$xp':'$xp_abort')" : "thread_signal(%d, trace)", RUN(e)->tid);
  return run_text(goal) ? 0 : 0x0503;
}
/* the bindings of the last answer, as a list of Name = Value */
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_result(JNIEnv *env, jclass c, jlong h, jint i, jlongArray out) {
  return heap_from_stored(env, (stored_t *)(intptr_t)E(h)->o.slot[40], out);
}
/* n < 0: the term in the slot; else a list of the terms in n slots from there */
JNIEXPORT jlongArray JNICALL Java_org_rennoro_processor_PL_peekTerm(JNIEnv *env, jclass c, jlong h, jint slot, jint n, jlongArray out) {
  if (!h) return NULL;
  obj_t *o = (obj_t *)(intptr_t)h;
  if (n < 0) return heap_from_stored(env, (stored_t *)(intptr_t)o->slot[slot], out);
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t list = PL_new_term_ref(), item = PL_new_term_ref();
  PL_put_nil(list);
  for (int i = n - 1; i >= 0; i--) {
    PL_put_variable(item);
    if (slot + i < NSLOTS) term_from_stored((stored_t *)(intptr_t)o->slot[slot + i], item);
    PL_cons_list(list, item, list);
  }
  jlongArray r = heap_from_term(env, list, out);
  PL_discard_foreign_frame(fr);
  return r;
}
JNIEXPORT jlong JNICALL Java_org_rennoro_processor_PL_clock(JNIEnv *env, jclass c, jlong h, jlongArray cnt) {
  struct timeval tv;
  struct timespec ts;
  clockid_t cid;
  gettimeofday(&tv, NULL);
  jlong v[2] = {0, 0};
  if (h && !pthread_getcpuclockid(E(h)->thread, &cid) && !clock_gettime(cid, &ts)) v[1] = ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
  v[0] = v[1];
  if (cnt) (*env)->SetLongArrayRegion(env, cnt, 0, (*env)->GetArrayLength(env, cnt) < 2 ? 1 : 2, v);
  return (jlong)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}
JNIEXPORT jint JNICALL Java_org_rennoro_processor_PL_setProgramArguments(JNIEnv *env, jclass c, jlong h, jobjectArray args) {
  attach();
  fid_t fr = PL_open_foreign_frame();
  term_t a = PL_new_term_refs(2), list = PL_new_term_ref(), item = PL_new_term_ref();
  int n = args ? (*env)->GetArrayLength(env, args) : 0;
  PL_put_nil(list);
  for (int i = n - 1; i >= 0; i--) {
    char *s = cstr(env, (*env)->GetObjectArrayElement(env, args, i));
    PL_put_chars(item, PL_ATOM | REP_UTF8, (size_t)-1, s ? s : "");
    PL_cons_list(list, item, list);
    free(s);
  }
  PL_put_atom_chars(a, "argv");
  PL_put_term(a + 1, list);
  int ok = call_pred("user", "set_prolog_flag", 2, a, NULL);
  PL_discard_foreign_frame(fr);
  return ok ? 0 : 0x0101;
}
