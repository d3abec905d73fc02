% Top-level Loop: reads a query from the console, runs it and prints its first answer.
% An end of file ends the loop.

main :-
    repeat,
    write('?- '), flush_output,
    catch(read_term(Goal, [variable_names(Bindings)]), error(syntax_error(Error), _),
          (report(syntax_error(Error)), fail)),
    (   Goal == end_of_file
    ->  !
    ;   solve(Goal, Bindings),
        fail
    ).

solve(Goal, Bindings) :-
    catch(( call(Goal) -> answer(Bindings) ; write(false), nl ), Error, report(Error)).

answer([]) :-
    !,
    write(true), nl.
answer(Bindings) :-
    forall(member(Name = Value, Bindings),
           ( write(Name), write(' = '), writeq(Value), nl )).

report(Error) :-
    write('Error: '), writeq(Error), nl.
