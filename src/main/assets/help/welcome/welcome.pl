% Welcome: shows the welcome page, tells it whether the device is online, and answers the
% queries typed into the page's query box.

main(Connectivity) :-
    write('{[url=\'asset:/help/welcome/welcome.html\']}'), nl,
    write('{[connectivity='), write(Connectivity), write(']}'), nl,
    serve.

serve :-
    read(Message),
    (   Message == end_of_file
    ->  true
    ;   reply(Message),
        serve
    ).

reply({[goal=Text]}) :-
    !,
    catch(answer(Text, Answer), Error, (term_to_atom(Error, Atom), atom_concat('error: ', Atom, Answer))),
    write('{[answer='), writeq(Answer), write(']}'), nl.
reply(_).

answer(Text, Answer) :-
    term_to_atom(Goal, Text),
    (   call(Goal)
    ->  term_to_atom(Goal, Answer)
    ;   Answer = false
    ).
