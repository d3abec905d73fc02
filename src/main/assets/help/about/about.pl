% About: shows the about page.

main :-
    write('{[url=\'asset:/help/about/about.html\']}'), nl.
