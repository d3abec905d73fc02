% Stand-in for the app's native Prolog engine (libxprolog.so): the Prolog side of the stand-in,
% loaded by the library at start-up; the Prolog work is handed to SWI-Prolog.
:- module('$xp', []).

% halt/0,1 end the goal (as an abort that catch/3 passes on), not the process that hosts the JVM;
% open/3,4 ask the app's hooks first. SWI binds compiled calls of its ISO predicates to its own, so
% the programs' goals are expanded as well as the predicates redefined.
:- redefine_system_predicate(user:halt(_)).
:- redefine_system_predicate(user:halt).
:- redefine_system_predicate(user:open(_, _, _)).
:- redefine_system_predicate(user:open(_, _, _, _)).
user:halt :- '$xp_halt'(0).
user:halt(Code) :- '$xp_halt'(Code).
user:open(Name, Mode, Stream) :- open_hooked(Name, Mode, Stream, []).
user:open(Name, Mode, Stream, Options) :- open_hooked(Name, Mode, Stream, Options).

:- multifile user:goal_expansion/2.
:- dynamic user:goal_expansion/2.
user:goal_expansion(halt, '$xp':'$xp_halt'(0)).
user:goal_expansion(halt(Code), '$xp':'$xp_halt'(Code)).
user:goal_expansion(open(N, M, S), '$xp':open_hooked(N, M, S, [])).
user:goal_expansion(open(N, M, S, O), '$xp':open_hooked(N, M, S, O)).

% what still reaches SWI's halt fails instead of ending the process
:- at_halt(( '$xp_halt_marked', cancel_halt(stand_in) )).

query_goal(Module, Goal0, Module:Goal) :-
    expand_goal(Goal0, Goal).

% messages go to the Database of the loading or running thread first
:- multifile user:message_hook/3.
:- dynamic user:message_hook/3.
user:message_hook(Term, Kind, Lines) :-
    memberchk(Kind-Level, [error-2, warning-1, informational-0]),
    message_text(Term, Lines, Text),
    '$xp_portray'(Level, Text).

message_text(Term, Lines, Text) :-
    message_position(Term, File, Line, Start, End),
    with_output_to(atom(Message), print_message_lines(current_output, '', Lines)),
    format(atom(Text), 'file_name(~q), line_number(~d), char_start(~d), char_end(~d), message(~q)',
           [File, Line, Start, End, Message]).

message_position(error(_, file(File, Line, _, Char)), File, Line, Char, End) :- !, End is Char + 1.
message_position(error(_, stream(S, Line, _, Char)), File, Line, Char, End) :- !,
    ( stream_property(S, file_name(File)) -> true ; source_location(File, _) -> true ; File = user ),
    End is Char + 1.
message_position(_, File, Line, -1, -1) :- source_location(File, Line), !.
message_position(_, user, 0, 0, 0).

% loading from a stream the app opened, into the database's module
% (SWI knows one set of loaded files: what a database has loaded is kept in its module, and a
% file that another database loaded moves into this one)
load_stream(Module, Id, _, not_loaded) :-
    current_predicate(Module:'$xp_loaded'/1),
    Module:'$xp_loaded'(Id), !.
load_stream(Module, Id, Stream, _) :-
    retractall(system:'$load_context_module'(Id, _, _)),
    load_files(Module:Id, [stream(Stream)]),
    ( current_predicate(Module:'$xp_loaded'/1), Module:'$xp_loaded'(Id) -> true
    ; assertz(Module:'$xp_loaded'(Id)) ).

% programs' own loads (consult/1, [File]) go through the app's hooks first
:- multifile user:prolog_load_file/2.
:- dynamic user:prolog_load_file/2.
user:prolog_load_file(Module:Spec, Options) :-
    atom(Spec),
    \+ memberchk(stream(_), Options),
    '$xp_open_source'(Spec, 0, Stream),
    setup_call_cleanup(true, load_files(Module:Spec, [stream(Stream)|Options]), close(Stream)).

open_hooked(Name, Mode, Stream, Options) :-
    atom(Name),
    memberchk(Mode-Code, [read-0, write-1, append-2, update-3]),
    '$xp_open_source'(Name, Code, S), !,
    forall(memberchk(alias(Alias), Options), set_stream(S, alias(Alias))),
    Stream = S.
open_hooked(Name, Mode, Stream, Options) :-
    system:open(Name, Mode, Stream, Options).

% saving a database's module as source text
save(Module, Stream) :-
    current_output(Old),
    setup_call_cleanup(set_output(Stream), listing(Module:_), set_output(Old)).

% the debugger: every port of a traced goal goes to the stand-in, which stops or goes on
:- multifile user:prolog_trace_interception/4.
:- dynamic user:prolog_trace_interception/4.
user:prolog_trace_interception(Port, Frame, _Choice, Action) :-
    '$xp_stop'(Port, Frame, Action).

debug_run(Goal) :-
    visible(+unify),
    trace,
    Goal.

frame_info(Frame, M, N, A, I, Args, Parent) :-
    prolog_frame_attribute(Frame, goal, Goal0),
    ( Goal0 = M:Goal -> true ; M = user, Goal = Goal0 ),
    functor(Goal, N, A),
    ( compound(Goal) -> Goal =.. [_|Args] ; Args = [] ),
    ( prolog_frame_attribute(Frame, clause, Ref), nth_clause(_, I, Ref) -> true ; I = 1 ),
    ( prolog_frame_attribute(Frame, parent, Parent) -> true ; Parent = 0 ).

% the values of the variables of the frame's clause in reading order, last first (as the app reads
% a frame's slots), but for the voids (_), which have no slot; the goal's arguments while no clause
% is chosen
frame_vars(Frame, _, Vars) :-
    prolog_frame_attribute(Frame, clause, Ref),
    '$clause'(H, B, Ref, Offsets), !,
    term_variables(H-B, Vs),
    foldl(frame_var(Frame, Offsets), Vs, [], Vars).
frame_vars(_, Args, Args).

frame_var(Frame, Offsets, V, Vars0, Vars) :-
    (   member(O=W, Offsets), W == V, S is O + 1
    ->  prolog_frame_attribute(Frame, argument(S), X), Vars = [X|Vars0]
    ;   Vars = Vars0
    ).

% the object browser's walks
modules(Db, Ms) :-
    findall(M, ( M = Db
               ; current_module(M), user_module(M) ), Ms).

module_files(M, Fs) :-
    findall(F, ( source_file_property(F, module(M)) ; source_file(M:_, F) ), L),
    sort(L, Fs).

predicates(M, Ps) :-
    findall(N/A-Flags-Files,
            ( current_predicate(M:N/A), \+ sub_atom(N, 0, _, _, '$'), functor(H, N, A),
              predicate_property(M:H, implementation_module(M)),
              predicate_flags(M:H, Flags),
              predicate_files(M, N, A, Files) ), Ps).

predicate_files(M, N, A, Files) :-
    functor(H, N, A),
    findall(F, predicate_property(M:H, file(F)), Files).

predicate_flags(P, Flags) :-
    ( predicate_property(P, number_of_clauses(C)), C > 0 -> F0 = 0x30 ; F0 = 0x10 ),
    ( predicate_property(P, dynamic) -> Flags is F0 \/ 1 ; Flags = F0 ).

clause_size(M:N/A, I, Size) :-
    functor(H, N, A),
    nth_clause(M:H, I, Ref),
    clause_property(Ref, size(Size)).

% the predicate of the read that waits for input, as Name/Arity
reading(PI) :-
    prolog_current_frame(Frame),
    reading(Frame, PI).

reading(Frame, N/A) :-
    prolog_frame_attribute(Frame, parent, Parent),
    prolog_frame_attribute(Parent, goal, Goal0),
    ( Goal0 = M:Goal -> true ; M = user, Goal = Goal0 ),
    functor(Goal, N0, A0),
    ( ( M == '$xp' ; sub_atom(N0, 0, _, _, '$') ) -> reading(Parent, N/A) ; N/A = N0/A0 ).

stats(Global, Local, Trail, GCs, GCTime) :-
    statistics(globalused, Global),
    statistics(localused, Local),
    statistics(trailused, Trail),
    statistics(garbage_collection, [GCs, _, GCTime|_]).

% a module of a program: one that a file outside the Prolog home defines (each database's own
% module stands for its user module)
user_module(M) :-
    M \== user,
    module_property(M, file(File)),
    \+ ( current_prolog_flag(home, Home), sub_atom(File, 0, _, _, Home) ),
    \+ sub_atom(M, 0, _, _, '$'),
    \+ sub_atom(M, 0, _, _, xprolog_db),
    \+ module_property(M, class(system)),
    \+ module_property(M, class(library)).
