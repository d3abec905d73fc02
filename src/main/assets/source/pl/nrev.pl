% Naive Reverse: reverses a list of 30 elements with append/3, many times over, and reports
% the time it took and the logical inferences per second.

main :-
    range(1, 30, List),
    nrev(List, Reversed),
    write(Reversed), nl,
    Count = 2000,
    statistics(runtime, [Start|_]),
    repeat_nrev(Count, List),
    statistics(runtime, [End|_]),
    Time is End - Start,
    write(Count), write(' reversals in '), write(Time), write(' ms'), nl,
    (   Time > 0
    ->  Lips is Count * 496 * 1000 // Time,
        write(Lips), write(' LIPS'), nl
    ;   true
    ).

repeat_nrev(0, _) :- !.
repeat_nrev(N, List) :-
    nrev(List, _),
    M is N - 1,
    repeat_nrev(M, List).

nrev([], []).
nrev([H|T], R) :-
    nrev(T, RT),
    app(RT, [H], R).

app([], L, L).
app([H|T], L, [H|R]) :-
    app(T, L, R).

range(N, N, [N]) :- !.
range(I, N, [I|T]) :-
    J is I + 1,
    range(J, N, T).
