package org.rennoro.xp.process;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import app.prolog.StreamFactory;
import prolog.*;

public class ScratchProcessTest {
    final StringBuilder output = new StringBuilder(), input = new StringBuilder();
    final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    final PrologStreamProvider console = new PrologStreamProvider() {
        public int control(int a, int b, int c, int d) { return -1; }
        public synchronized int write(byte[] data, int n) { output.append(new String(data, 0, n, StandardCharsets.UTF_8)); if (output.length() > 2000) throw new RuntimeException("too much"); return n; }
        public synchronized int read(byte[] data, int n) {
            byte[] bytes = input.toString().getBytes(StandardCharsets.UTF_8);
            int k = Math.min(n, bytes.length);
            System.arraycopy(bytes, 0, data, 0, k);
            input.delete(0, new String(bytes, 0, k, StandardCharsets.UTF_8).length());
            return k;
        }
        public int close() { return 0; }
    };
    @Test
    public void scratch() throws Exception {
        PrologRunner p = new org.rennoro.processor.Factory().createProcess();
        System.out.println("exec " + p.execute(12, 75, 0, 1));
        PrologSystem db = p.getDatabase(); PrologEngine e = p.getEngine();
        StreamFactory.setupUserStreams(db, e, console, console, true);
        e.addListener(new PrologEngine.EngineListener() {
            public int handleStep(PrologEngine s, int ev) { if (ev == 0) results.add(s.getResult()); return 0; }
            public int handleRetry(PrologEngine s, int ev) { return 1; }
        });
        System.out.println("load " + db.ensureLoaded("src/main/assets/source/pl/toplevel.pl", 0));
        System.out.println("query " + e.query("main"));
        System.out.println("result " + results.poll(10, TimeUnit.SECONDS) + " out=[" + output + "] ball=" + e.getBall());
        synchronized (console) { input.append("X is 6*7.\n"); }
        System.out.println("resume " + e.resume());
        System.out.println("result " + results.poll(10, TimeUnit.SECONDS) + " out=[" + output + "]");
        p.destroy();
    }
}
