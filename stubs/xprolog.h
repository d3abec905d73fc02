/* Stand-in for the app's native Prolog engine (libxprolog.so): shared declarations; the Prolog work is handed to SWI-Prolog. */
#ifndef XPROLOG_H
#define XPROLOG_H

#include <jni.h>
#include <stdint.h>
#include <pthread.h>
#include <SWI-Stream.h>
#include <SWI-Prolog.h>
#include "org_rennoro_processor_PL.h"

#define NSLOTS 48
enum { K_PROCESS = 1, K_DB, K_ENGINE, K_STREAM, K_MODULE, K_PRED, K_CLAUSE, K_FRAME, K_STORED };

/* Every handle points at one of these: Java reads and writes slot[i] by index. */
typedef struct obj {
  int64_t slot[NSLOTS];
  int kind;
} obj_t;

typedef struct functor {       /* an interned name/arity, the handle Java knows as a functor */
  int64_t slot[1];             /* slot 0: this, so peekPtr(f,0) on a source-file ref gives a name */
  struct functor *next;
  atom_t atom;
  int arity;
  char *name;                  /* UTF-8 */
  functor_t f;
} xfunctor_t;

typedef struct stored {        /* a term kept in a slot: its handle and heap */
  int64_t handle;
  int n;
  int64_t cells[];
} stored_t;

typedef struct db {
  obj_t o;
  jobject java;                /* the connected Database */
  jobject retired[8]; int nretired;   /* disconnected refs, deleted when the database goes */
  atom_t module;               /* the SWI module that stands for this database's user module */
  int id;
} db_t;

struct engine;

typedef struct stream {
  obj_t o;
  IOSTREAM *s;
  jobject java;                /* the Stream whose read/write/seek/close serve it, or 0 */
  char *buf; size_t len, cap, rpos;   /* buffer streams */
  int mode, opts;
  int pushback;                /* tokenizer: a character read ahead and given back, or -1 */
  int wide;                    /* tokenizer: characters read beyond U+FFFF (two Java chars each) */
} stream_t;

typedef struct engine {           /* slot 40 holds the last answer's bindings */
  obj_t o;
  db_t *db;
  jobject java;                /* the connected Engine */
  jobject retired[8]; int nretired;   /* disconnected refs, deleted once the thread has ended */
  pthread_t thread;
  pthread_mutex_t mu;
  pthread_cond_t cv;
  int cmd, quit, aborting, abort_req, halting, halt_code;
  char *goal;                  /* text of the goal to run */
  stored_t *goalterm;          /* or the goal as a term */
  int has_more;                /* the goal has more answers */
  void *run;                   /* the open query, on the engine's thread */
  int dmode, break_req, nframes;   /* debugger: how to go on, a break asked for, the frames of the stop */
  struct obj *frames[64];
  struct obj *group;               /* general registers: the stopped goal's arguments */
} engine_t;

extern JavaVM *jvm;
JNIEnv *jenv(void);
void attach(void);
obj_t *new_obj(size_t size, int kind);
xfunctor_t *functor_of(atom_t a, int arity);
xfunctor_t *functor_named(const char *utf8, int arity);
int functor_count(void);
jstring jstr(JNIEnv *env, const char *utf8);
char *cstr(JNIEnv *env, jstring s);        /* malloc'd UTF-8 copy, NULL for null */
int call_pred(const char *module, const char *name, int arity, term_t args, term_t *ex);
int error_code(term_t ex);
int run_text(const char *goal);
db_t *db_of(jlong h);
void store_slot(obj_t *o, int slot, term_t t);
void drop_refs(jobject *retired, int *n);
void retire(jobject *live, jobject *retired, int *n);

/* terms */
jlongArray heap_from_term(JNIEnv *env, term_t t, jlongArray out);
int term_from_heap(JNIEnv *env, jlong h, jlongArray heap, term_t t);
stored_t *store_term(term_t t);
int term_from_stored(stored_t *st, term_t t);
jlongArray heap_from_stored(JNIEnv *env, stored_t *st, jlongArray out);

typedef struct module { obj_t o; db_t *db; atom_t swi; struct module *next; } xmodule_t;
typedef struct clause { obj_t o; struct pred *p; int index, breakpoint; } clause_t;
typedef struct pred { obj_t o; xmodule_t *m; xfunctor_t *f; struct pred *next; clause_t **clauses; int nclauses; } pred_t;
typedef struct frame { obj_t o; engine_t *e; int64_t ref; int nargs, nvars; obj_t *args; struct frame *next; } frame_t;

int64_t module_handle(db_t *db, atom_t m);
int64_t pred_handle(void *m, xfunctor_t *f);
void run_stats(engine_t *e);
int debug_wanted(engine_t *e);
void debug_boot(void);

/* streams */
IOSTREAM *swi_stream(jlong h);
stream_t *stream_wrap(db_t *db, IOSTREAM *s, int mode);
int engine_pending(engine_t *e, stream_t *st);
engine_t *current_engine(void);
#endif
