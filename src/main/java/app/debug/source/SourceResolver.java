package app.debug.source;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.prolog.ListUtils;
import prolog.PrologClause;
import prolog.PrologFunctor;
import prolog.PrologModule;
import prolog.PrologPredicate;
import prolog.PrologStream;
import prolog.PrologSystem;
import prolog.PrologTerm;

/**
 * Maps a file line to the code address of the clause there, and a predicate's clause back to its
 * file and line. The clauses of a file are read again with the engine's reader (cached until the
 * file changes); the addresses come from the engine's clause walk.
 */
public class SourceResolver {
    private static final SourceResolver instance = new SourceResolver();
    /** Read options, as for the other term files the app reads. */
    private static final int READ_FLAGS = 2176;
    private final SymbolIndex symbolIndex = new SymbolIndex();
    private final Map<String, SourceFile> files = new HashMap<>();

    public static SourceResolver getInstance() {
        return instance;
    }

    public SymbolIndex getSymbolIndex() {
        return symbolIndex;
    }

    /**
     * @param line a 1-based line
     * @return the address of the first instruction of the clause that spans the line, or null
     */
    public LineBreakpoint findBreakpoint(PrologSystem database, String path, int line) {
        ClauseInfo clause = getFile(database, path).findAt(line);
        if (clause == null)
            return null;
        PrologPredicate predicate = findPredicate(database, clause, path);
        long address = predicate != null ? predicate.getClauseAddress(clause.number) : 0;
        return address != 0 ? new LineBreakpoint(address) : null;
    }

    /**
     * @param clauseNumber the 1-based clause of the predicate, counted over its files in load order
     */
    public SourceLocation findSourceLocation(PrologSystem database, PrologPredicate predicate, int clauseNumber, long pc, long context) {
        PrologFunctor functor = predicate.getFunctor();
        for (PrologClause source : predicate.getSourceFiles()) {
            String path = symbolIndex.lookup(source.getName());
            SourceFile file = getFile(database, path);
            ClauseInfo clause = file.find(functor.getName(), functor.getArity(), clauseNumber);
            if (clause != null)
                return new SourceLocation(path, clause.line, clause.names);
            clauseNumber -= file.count(functor.getName(), functor.getArity());
        }
        return null;
    }

    private PrologPredicate findPredicate(PrologSystem database, ClauseInfo clause, String path) {
        for (PrologModule module : database.getModules()) {
            for (PrologPredicate predicate : module.getPredicates()) {
                PrologFunctor functor = predicate.getFunctor();
                if (functor.getArity() == clause.arity && functor.getName().equals(clause.name) && isFrom(predicate, path))
                    return predicate;
            }
        }
        return null;
    }

    private boolean isFrom(PrologPredicate predicate, String path) {
        for (PrologClause source : predicate.getSourceFiles()) {
            if (path.equals(symbolIndex.lookup(source.getName())))
                return true;
        }
        return false;
    }

    private synchronized SourceFile getFile(PrologSystem database, String path) {
        // The time and length together tell a changed file, since times may be whole seconds.
        long modified = new File(path).lastModified() * 31 + new File(path).length();
        SourceFile file = files.get(path);
        if (file == null || file.modified != modified) {
            file = new SourceFile(modified, readClauses(database, path));
            files.put(path, file);
        }
        return file;
    }

    /**
     * Reads every clause of the file; directives are skipped and a grammar rule counts as the
     * predicate it compiles to. Reading stops at the end or at the first term that fails.
     */
    private static List<ClauseInfo> readClauses(PrologSystem database, String path) {
        List<ClauseInfo> clauses = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>();
        PrologStream stream = database.newStream();
        if (stream.open(path, 0, 0) != 0)
            return clauses;
        try {
            PrologTerm[] names = new PrologTerm[1];
            for (PrologTerm term = stream.readTerm(READ_FLAGS, names); !term.isEndOfFile(); term = stream.readTerm(READ_FLAGS, names)) {
                int line = stream.getMarker(0).getLineNumber();
                int extra = 0;
                PrologTerm head = term;
                if (term.hasFunctor(":-", 1) || term.hasFunctor("?-", 1))
                    continue;
                if (term.hasFunctor(":-", 2)) {
                    head = term.getArg(1);
                } else if (term.hasFunctor("-->", 2)) {
                    head = term.getArg(1);
                    extra = 2;
                }
                if (!head.isAtom() && !head.isCompound())
                    continue;
                PrologFunctor functor = head.getFunctor();
                String key = functor.getName() + '/' + (functor.getArity() + extra);
                Integer count = counts.get(key);
                counts.put(key, count = count == null ? 1 : count + 1);
                clauses.add(new ClauseInfo(functor.getName(), functor.getArity() + extra, count, line, variableNames(names[0])));
            }
        } catch (RuntimeException e) {
            // a term that cannot be read ends the list
        } finally {
            stream.close(0);
        }
        return clauses;
    }

    /** The names of a variable_names list of Name = Var pairs. */
    private static String[] variableNames(PrologTerm list) {
        List<String> names = new ArrayList<>();
        for (PrologTerm pair; list != null && (pair = ListUtils.getListElement(names.size(), list)) != null; )
            names.add(pair.getArg(1).getFunctor().getName());
        return names.toArray(new String[0]);
    }

    static class ClauseInfo {
        final String name;
        final int arity;
        /** 1-based among the clauses of name/arity in this file */
        final int number;
        final int line;
        final String[] names;

        ClauseInfo(String name, int arity, int number, int line, String[] names) {
            this.name = name;
            this.arity = arity;
            this.number = number;
            this.line = line;
            this.names = names;
        }
    }

    static class SourceFile {
        final long modified;
        final List<ClauseInfo> clauses;

        SourceFile(long modified, List<ClauseInfo> clauses) {
            this.modified = modified;
            this.clauses = clauses;
        }

        /** The clause whose lines, up to the next clause, hold the line. */
        ClauseInfo findAt(int line) {
            ClauseInfo found = null;
            for (ClauseInfo clause : clauses) {
                if (clause.line > line)
                    break;
                found = clause;
            }
            return found;
        }

        ClauseInfo find(String name, int arity, int number) {
            for (ClauseInfo clause : clauses) {
                if (clause.number == number && clause.arity == arity && clause.name.equals(name))
                    return clause;
            }
            return null;
        }

        int count(String name, int arity) {
            int count = 0;
            for (ClauseInfo clause : clauses) {
                if (clause.arity == arity && clause.name.equals(name))
                    count++;
            }
            return count;
        }
    }
}
