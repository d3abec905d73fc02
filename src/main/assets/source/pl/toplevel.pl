% Top-level Loop: reads a query from the console, runs it and prints its answers: after one that
% may have more, ';' then Enter asks for the next and Enter alone ends the query.
% An end of file ends the loop.

main :-
    repeat,
    write('?- '), flush_output,
    catch(read_term(Goal, [variable_names(Bindings)]), error(syntax_error(Error), _),
          (report(syntax_error(Error)), fail)),
    (   Goal == end_of_file
    ->  !
    ;   get_char(C), skip_line(C),
        solve(Goal, Bindings),
        fail
    ).

solve(Goal, Bindings) :-
    catch(( call_cleanup(Goal, Det = true), answer(Bindings, Det) -> true ; write(false), nl ), Error, report(Error)).

answer([], _) :-
    !,
    write(true), nl.
answer(Bindings, Det) :-
    forall(member(Name = Value, Bindings),
           ( write(Name), write(' = '), writeq(Value), nl )),
    ( Det == true -> true ; \+ more ).

more :-
    get_char(C), skip_line(C),
    C == (;).

skip_line(C) :-
    ( C == '\n' ; C == end_of_file ), !.
skip_line(_) :-
    get_char(C), skip_line(C).

report(Error) :-
    write('Error: '), writeq(Error), nl.
