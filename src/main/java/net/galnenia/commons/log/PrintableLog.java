package net.galnenia.commons.log;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * Writes each message as the line "[level][class.method:line][time] text" to the Printable of a
 * PrintableProvider (a RollFilePrintable, for example), the form that the pool log analyser
 * reads. The class, method and line are the caller's: the first frame of the stack outside this
 * log and outside the superclasses of the class that the log was got for. A log got by name
 * belongs to no class, so it also leaves out the frames of the class that writes the line. A pool
 * logs through Pool.log, so a pool's lines name the code that called the pool. As a LogProvider
 * it hands out such logs.
 */
public class PrintableLog extends AbstractLog implements LogProvider {

    private final PrintableProvider printables;
    /**
     * Class names whose frames are passed over to find the caller.
     */
    private final Set<String> skipped = new HashSet<>();
    /** Got by name: the frames of the class that writes the line are left out too. */
    private final boolean named;

    public PrintableLog(PrintableProvider printables) {
        this(printables, null);
    }

    private PrintableLog(PrintableProvider printables, Class<?> owner) {
        this.printables = printables;
        this.named = owner == null;
        // PrintableLog and its superclasses are always skipped. For a class log, the chain above
        // that class is skipped too, but not the class itself. A null start adds nothing.
        for (Class<?> c : new Class<?>[] { PrintableLog.class, owner == null ? null : owner.getSuperclass() }) {
            for (; c != null; c = c.getSuperclass()) {
                skipped.add(c.getName());
            }
        }
    }

    private void print(String level, String s) {
        // Frame 0 is this method, which is in skipped, so the loop always moves past it.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 0;
        // Stops at the last frame, so a stack made only of skipped frames still names one.
        while (i < stack.length - 1 && skipped.contains(stack[i].getClassName())) {
            i++;
        }
        String writer = stack[i].getClassName();
        // A named log also passes over the class that first called into it, such as a helper that
        // wraps the log.
        while (named && i < stack.length - 1 && writer.equals(stack[i].getClassName())) {
            i++;
        }
        // The Printable is fetched for every line, so a rolling provider can switch files between
        // lines. Each line is flushed at once.
        Printable printable = printables.getPrintable();
        printable.println("[" + level + "][" + stack[i].getClassName() + "." + stack[i].getMethodName() + ":" + stack[i].getLineNumber() + "]["
                + DateUtils.toString(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "] " + s);
        printable.flush();
    }

    private void print(String level, String s, Throwable th) {
        // Without a message, only the throwable's text is written. Otherwise the throwable's text
        // follows on the next line.
        print(level, s == null ? ExceptionUtils.toString(th) : s + System.lineSeparator() + ExceptionUtils.toString(th));
    }

    @Override
    public Log getLog(String name) {
        // The name is not kept, so every log got by name behaves alike.
        return new PrintableLog(printables, null);
    }

    @Override
    public Log getLog(Class<?> c) {
        return new PrintableLog(printables, c);
    }

    @Override
    public void debug(String s) {
        print("debug", s);
    }

    @Override
    public void info(String s) {
        print("info", s);
    }

    @Override
    public void warn(String s) {
        print("warn", s);
    }

    @Override
    public void warn(Throwable th) {
        print("warn", null, th);
    }

    @Override
    public void warn(String s, Throwable th) {
        print("warn", s, th);
    }

    @Override
    public void error(String s) {
        print("error", s);
    }

    @Override
    public void error(Throwable th) {
        print("error", null, th);
    }

    @Override
    public void error(String s, Throwable th) {
        print("error", s, th);
    }

    @Override
    public void fatal(String s) {
        print("fatal", s);
    }

    @Override
    public void fatal(Throwable th) {
        print("fatal", null, th);
    }

    @Override
    public void fatal(String s, Throwable th) {
        print("fatal", s, th);
    }
}
