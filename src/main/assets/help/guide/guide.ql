% User Guide: shows the guide page.

main :-
    write('{[url=\'asset:/help/guide/guide.html\']}'), nl.
