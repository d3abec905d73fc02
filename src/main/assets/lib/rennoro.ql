% rennoRo system module: loaded into every process's user module before its program
% (asset:/lib/rennoro.ql in the app, $PROLOG_HOME/lib/rennoro.ql for PL.getQlPath()).
% The stand-in engine reads it as Prolog source text.
