/*
 * Base class for AMQP methods, carrying the class and method ids that identify each one on the
 * wire. For an outgoing method the ids are looked up lazily in the AMQPMethods registry by Java
 * class, with classId 0 meaning not yet resolved. read() takes the ids from the stream and builds
 * the registered class by reflection. send wraps a method in a MethodFrame, and receive checks
 * that a frame holds exactly the requested method class.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.ExceptionUtils;

public abstract class AMQPMethod {
    private int classId;
    private int methodId;

    /**
     * Throws an unchecked error when the subclass is missing from the registry.
     */
    private void init() {
        MethodInfo method = AMQPMethods.getMethod(getClass());
        if (method == null) {
            throw new AMQPRuntimeException("undefined method " + getClass().getName());
        }
        this.classId = method.getClassId();
        this.methodId = method.getMethodId();
    }

    int getClassId() {
        if (classId == 0) {
            init();
        }
        return classId;
    }

    private void setClassId(int classId) {
        this.classId = classId;
    }

    int getMethodId() {
        if (classId == 0) {
            init();
        }
        return methodId;
    }

    private void setMethodId(int methodId) {
        this.methodId = methodId;
    }


    String getMethodName() {
        ClassInfo classInfo = AMQPMethods.getClass(this.classId);
        if (classInfo == null) return null;
        MethodInfo method = classInfo.getMethod(methodId);
        if (method == null) return null;
        return classInfo.getName() + "." + method.getName();
    }

    protected void writeArguments(OutputStream os) throws IOException, AMQPException {
        //nothing
    }

    protected void readArguments(InputStream is) throws IOException, AMQPException {
        //nothing
    }


    /**
     * Writes the class id and method id as shorts, followed by the subclass's arguments.
     */
    void write(OutputStream os) throws IOException, AMQPException {
        if (classId == 0) {
            init();
        }
        AMQPUtils.writeShort(classId, os);
        AMQPUtils.writeShort(methodId, os);
        writeArguments(os);
    }

    static AMQPMethod read(InputStream is) throws IOException, AMQPException {
        int classId = AMQPUtils.readShort(is);
        int methodId = AMQPUtils.readShort(is);
        ClassInfo classInfo = AMQPMethods.getClass(classId);
        if (classInfo == null) {
            throw new AMQPException("undefined class,classId:" + classId);
        }
        MethodInfo methodInfo = classInfo.getMethod(methodId);
        if (methodInfo == null) {
            throw new AMQPException("undefined method,classId:" + classId + ",methodId:" + methodId);
        }
        //create a method object.
        AMQPMethod method;
        try {
            @SuppressWarnings("unchecked")
            Class<AMQPMethod> c = (Class<AMQPMethod>) methodInfo.getC();
            // Every registered method class needs an accessible no-argument constructor.
            method = c.newInstance();
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
        // Ids read from the stream are set directly, so init() never runs for received methods.
        method.setClassId(classId);
        method.setMethodId(methodId);
        method.readArguments(is);
        return method;
    }

    void send(OutputStream os, int channel) throws IOException, AMQPException {
        MethodFrame frame = new MethodFrame();
        frame.setMethod(this);
        frame.setChannel(channel);
        frame.write(os);
    }

    void send(OutputStream os) throws IOException, AMQPException {
        send(os, 0);
    }

    /**
     * A method id not divisible by 10 counts as a reply, e.g. 11 gives true and 10 gives false.
     */
    protected boolean isOkMethod() {
        if (classId == 0) {
            init();
        }
        return methodId % 10 != 0;
    }

    static <M extends AMQPMethod> M receive(InputStream is, Class<M> c)
            throws IOException, AMQPException {
        AMQPFrame frame = AMQPFrame.readFrame(is);
        return receive(frame, c);
    }

    static <M extends AMQPMethod> M receive(AMQPFrame frame, Class<M> c)
            throws IOException, AMQPException {
        if (!(frame instanceof MethodFrame)) {
            throw new AMQPException("require method frame,but " + frame.getClass().getSimpleName());
        }
        AMQPMethod method = ((MethodFrame) frame).getMethod();
        // Classes are compared exactly, so a subclass of c is rejected as well.
        if (method.getClass() != c) {
            throw new AMQPException("require" + AMQPMethods.getName(c) + ",but " + method.getMethodName());
        }
        @SuppressWarnings("unchecked")
        M m = (M) method;
        return m;
    }

}
