% Book: shows the book's start page.

main :-
    write('{[url=\'asset:/help/books/learn-prolog-now.html\']}'), nl.
