package net.galnenia.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Collection;

import net.galnenia.commons.log.LogManager;

/**
 * Helpers for rethrowing, unwrapping, logging and printing exceptions.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Always throws: runtime exceptions and errors as they are, anything else wrapped in a
     * WrappedException.
     */
    public static void wrapException(Throwable th) {
        // Runtime exceptions and errors are rethrown as the same object, so their type and stack
        // trace are kept. The method never returns normally.
        if (th instanceof RuntimeException) {
            throw (RuntimeException) th;
        }
        if (th instanceof Error) {
            throw (Error) th;
        }
        throw new WrappedException(th);
    }

    /**
     * Unwraps the exception (see getRealException) and rethrows it unchecked like wrapException.
     */
    public static void handleException(Throwable th) {
        // Unwrapping comes first, so a checked exception inside an InvocationTargetException ends
        // up wrapped itself, not the reflection layer around it.
        wrapException(getRealException(th));
    }

    /**
     * Rethrows the exception thrown by the invoked method itself, unchanged when it is an Exception.
     */
    public static void handleInvocationTargetException(InvocationTargetException ex) throws Exception {
        Throwable th = getRealException(ex);
        if (th instanceof Exception) {
            throw (Exception) th;
        }
        // Only a Throwable that is not an Exception gets here: an Error is thrown as it is,
        // anything else is wrapped.
        wrapException(th);
    }

    /**
     * Strips the reflection and wrapping layers (InvocationTargetException,
     * UndeclaredThrowableException, WrappedException) and returns the exception inside them.
     */
    public static Throwable getRealException(Throwable th) {
        // Nested layers are all stripped, e.g. an UndeclaredThrowableException inside an
        // InvocationTargetException.
        while (true) {
            Throwable cause;
            if (th instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) th).getTargetException();
            } else if (th instanceof UndeclaredThrowableException) {
                cause = ((UndeclaredThrowableException) th).getUndeclaredThrowable();
            } else if (th instanceof WrappedException) {
                cause = th.getCause();
            } else {
                return th;
            }
            // A wrapper without a cause is returned itself, so a non-null argument never gives
            // null.
            if (cause == null) {
                return th;
            }
            th = cause;
        }
    }

    /**
     * Logged under the ExceptionUtils log, not under the caller's class.
     */
    public static void logException(Throwable th) {
        LogManager.getLog(ExceptionUtils.class).error(th);
    }

    public static void logException(String message, Throwable th) {
        LogManager.getLog(ExceptionUtils.class).error(message, th);
    }

    /**
     * The stack of the calling code, starting at the caller of this method.
     */
    public static StackTraceElement[] getStackTrace() {
        StackTraceElement[] es = new Throwable().getStackTrace();
        // Frame 0 is this method. Math.min keeps copyOfRange valid when the VM gives an empty
        // stack trace.
        return Arrays.copyOfRange(es, Math.min(1, es.length), es.length);
    }

    /**
     * Walks the current stack from frame start (0 is this method, 1 its caller) and returns the
     * name of the first class that lies outside all of the given packages, or null if there is none.
     */
    public static String getFirstStackTraceClass(Collection<String> packs, int start) {
        StackTraceElement[] es = new Throwable().getStackTrace();
        for (int i = start; i < es.length; i++) {
            String className = es[i].getClassName();
            boolean inside = false;
            for (String pack : packs) {
                // The appended dot keeps package "a.b" from matching classes of "a.bc".
                if (className.startsWith(pack + ".")) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                return className;
            }
        }
        return null;
    }

    /**
     * The printed stack trace of the exception.
     */
    public static String toString(Throwable th) {
        StringWriter writer = new StringWriter();
        // printStackTrace also prints the causes, so they are part of the text.
        th.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
