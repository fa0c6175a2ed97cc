/*
 * Runs one numbered channel over a shared AMQPConnection, sending methods and content and routing
 * incoming frames back to callers and consumer handlers. A caller that needs a reply goes through
 * sendMethodForOk, which queues a Wait and blocks until process hands the next ok method to the
 * oldest queued Wait. Incoming content arrives as a method frame, then a header frame, then body
 * frames. process collects these in the deliver, properties, bodySize and cacheData fields, and
 * processData passes each finished message either to a handler on a job queue or to a GetResponse
 * that get is blocked on. The waits queue, the handlers map and the response field are shared
 * between calling threads and the frame-processing path, so they are guarded by the channel's
 * monitor or by the monitor of each waited-on object.
 */
package net.galnenia.nest.mq.amqp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.CacheData;

/**
 * Closeable, so try-with-resources closes the channel with reply code 0 and text "ok".
 */
public class AMQPChannel implements Closeable {
    private AMQPConnection connection;

    /**
     * Stamped on every outgoing frame and passed to the connection when the channel is released or
     * closed.
     */
    private int channelId;
    /**
     * Set when the peer sends Channel.Close or through setClosed; isClosed also reports true once
     * the connection itself is closed.
     */
    private boolean closed;
    /**
     * The peer's close method, kept so that pending sendMethodForOk calls can compare its failing
     * class and method ids with their own request.
     */
    private Channel.Close close;
    /**
     * The delivery whose header and body frames are being collected; it is set by Basic.Deliver,
     * or by Basic.GetOk when no GetResponse is pending, and cleared once the message has been
     * dispatched.
     */
    private Deliver deliver;
    private AMQPProperties properties;
    /**
     * Total body length announced by the header frame; the message is complete once cacheData
     * holds at least this many bytes.
     */
    private long bodySize;
    private CacheData cacheData;

    /**
     * One pending synchronous request: ok receives the reply, done ends the wait loop, and handler
     * carries the consume handler captured from the calling thread.
     */
    private class Wait {
        private AMQPMethod ok;
        private boolean done;
        private AMQPHandler handler;
    }

    /**
     * Pending requests in send order. Each ok reply is handed to the head of the queue, so queue
     * order must match the order in which requests went out on the wire.
     */
    private java.util.Queue<Wait> waits = new ArrayDeque<>();
    /**
     * Maps consumer tags to handlers. It is created on first registration and read when a delivery
     * carries a tag.
     */
    private Map<String, AMQPHandler> handlers;
    /**
     * Handler for deliveries that carry no consumer tag, which is the case for messages fetched by
     * get(queue, noAck, handler).
     */
    private AMQPHandler handler;
    /**
     * The GetResponse that get(queue, noAck) is blocked on; while set, a GetOk and its content are
     * routed to it instead of to a handler.
     */
    private GetResponse response;
    /**
     * Passes the consume handler from consume to sendMethodForOk on the same thread, so that
     * process can register it as soon as ConsumeOk names the tag.
     */
    private final ThreadLocal<AMQPHandler> consumeHandler = new ThreadLocal<>();

    AMQPChannel(AMQPConnection connection, int channelId) {
        this.connection = connection;
        this.channelId = channelId;
    }

    public AMQPConnection getConnection() {
        return connection;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isClosed() {
        return closed || connection.isClosed();
    }

    void setClosed() {
        closed = true;
    }

    /**
     * Throws for a closed channel first, then defers to the connection's own closed check.
     */
    void checkClosed() throws AMQPException {
        if (closed)
            throw new AMQPException("channel is closed");
        connection.checkClosed();
    }

    /**
     * Wakes every queued Wait with done set and ok left null, which sends sendMethodForOk into its
     * closed-channel error path. Entries are not removed from waits. Also wakes a get blocked on
     * its response so that it can recheck isClosed.
     */
    synchronized void relaease() {
        for (Wait wait : waits) {
            synchronized (wait) {
                wait.done = true;
                wait.notify();
            }
        }
        if (response != null) {
            synchronized (response) {
                response.notify();
            }
        }
    }

    /**
     * A second registration under the same tag replaces the earlier handler.
     */
    private synchronized void setConsumer(String tag, AMQPHandler handler) {
        if (handlers == null)
            handlers = new HashMap<>();
        handlers.put(tag, handler);
    }

    /**
     * Returns null when no handler has been registered yet or the tag is unknown.
     */
    private synchronized AMQPHandler getConsumer(String tag) {
        if (handlers != null) {
            return handlers.get(tag);
        }
        return null;
    }

    /**
     * Handles one frame addressed to this channel. Method frames close the channel, start a
     * delivery or complete a pending request; header and body frames build up message content
     * until processData can dispatch it.
     */
    void process(AMQPFrame frame) throws IOException, AMQPException {
        if (frame instanceof MethodFrame) {
            AMQPMethod method = ((MethodFrame) frame).getMethod();
            // The peer closed the channel: mark it closed, free the id at the connection, then
            // wake all waiters so they raise the close reason instead of blocking forever.
            if (method instanceof Channel.Close) {
                this.close = (Channel.Close) method;
                this.closed = true;
                this.connection.releaseChannel(channelId);
                relaease();
            } else if (method instanceof Basic.Deliver) {
                this.deliver = new Deliver(this, (Basic.Deliver) method);
                bodySize = 0;
                properties = null;
                cacheData = null;
            } else if (method.isOkMethod()) {
                // With no GetResponse pending, the fetched message is treated like a pushed
                // delivery and later goes to this.handler; otherwise the delivery and message
                // count are attached to the response that get is waiting on.
                if (method instanceof Basic.GetOk) {
                    Basic.GetOk getOk = (Basic.GetOk) method;
                    Deliver deliver = new Deliver(this, getOk);
                    if (response == null) {
                        this.deliver = deliver;
                    } else {
                        response.setDeliver(deliver);
                        response.setMessageCount(getOk.getMessageCount());
                    }
                    bodySize = 0;
                    properties = null;
                    cacheData = null;
                } else if (method instanceof Basic.GetEmpty) {
                    response = null;
                }

                // The oldest pending request receives this reply, whatever its type; polling under
                // the channel lock keeps this in step with sendMethodForOk's add-and-send.
                Wait wait;
                synchronized (this){
                    wait = waits.poll();
                }
                if(wait!=null) {
                    // The handler is registered before the waiter is woken, so it is already in
                    // the map when deliveries for the new tag arrive on later frames.
                    if (method instanceof Basic.ConsumeOk && wait.handler != null)
                        setConsumer(((Basic.ConsumeOk) method).getConsumerTag(), wait.handler);
                    // ok and done are written under the Wait's monitor, which the waiting loop
                    // also holds, so the woken thread sees both values.
                    synchronized (wait) {
                        wait.ok = method;
                        wait.done = true;
                        wait.notify();
                    }
                }
            }
        } else if (frame instanceof HeaderFrame) {
            HeaderFrame headerFrame = (HeaderFrame) frame;
            // A new header starts a fresh buffer, and any partial body from before is discarded. A
            // zero body size has no body frames, so the message is dispatched here.
            bodySize = headerFrame.getBodySize();
            properties = headerFrame.getProperties();
            cacheData = new CacheData();
            if (bodySize == 0) {
                processData();

                properties = null;
                cacheData = null;
                this.deliver = null;
            }
        } else if (frame instanceof BodyFrame) {
            // Each body chunk is appended to the buffer. For example, a 300000-byte body sent in
            // 131064-byte chunks reaches 131064, then 262128, then 300000, and is dispatched on
            // the third frame.
            BodyFrame bodyFrame = (BodyFrame) frame;
            // Assumes a header frame has already created cacheData for this message.
            bodyFrame.writeTo(cacheData);
            if (cacheData.size() >= bodySize) {
                processData();

                bodySize = 0;
                properties = null;
                cacheData = null;
                this.deliver = null;
            }
        }
    }

    /**
     * Only BasicProperties content is dispatched. The fields are copied into locals first because
     * process resets them right after this returns, while the handler job may run later.
     */
    private void processData() {
        if (properties instanceof BasicProperties) {
            BasicProperties properties = (BasicProperties) this.properties;
            Inputable data = cacheData;
            if (deliver != null) {
                Deliver deliver = this.deliver;
                String tag = deliver.getConsumerTag();
                AMQPHandler handler;
                // An untagged delivery came from a get with a handler; a tagged one is looked up
                // among registered consumers, which may return null for an unknown tag.
                if (tag == null)
                    handler = this.handler;
                else
                    handler = getConsumer(tag);
                // Handler work is queued through Jobs rather than run inline, and any Throwable it
                // raises is reported to SystemConfig.error instead of reaching frame processing.
                Jobs.runWithQueue(() -> {
                    try {
                        handler.handle(deliver, properties, data);
                    } catch (Throwable ex) {
                        SystemConfig.error(ex);
                    }
                });
            } else if (response != null) {
                GetResponse response = this.response;
                this.response = null;
                response.setData(data);
                response.setProperties(properties);
                synchronized (response) {
                    response.notify();
                }
            }
        }
    }

    /**
     * Fails fast on a closed channel or connection before anything is written.
     */
    void sendMethod(AMQPMethod method) throws IOException, AMQPException {
        checkClosed();
        connection.sendMethod(method, channelId);
    }

    /**
     * Sends a method and blocks until its reply or a close. The Wait is queued and the method sent
     * under the channel lock so that queue order equals send order; the wait itself happens
     * outside that lock so process can poll the queue meanwhile.
     */
    AMQPMethod sendMethodForOk(AMQPMethod method) throws IOException, AMQPException{
        Wait wait;
        synchronized (this) {
            wait = new Wait();
            wait.handler = consumeHandler.get();
            waits.add(wait);
            sendMethod(method);
        }
        // An interrupt does not end the wait; it is recorded and restored on the thread after the
        // reply or close arrives.
        boolean interrupted = false;
        synchronized (wait){
            while (!wait.done) {
                try {
                    wait.wait();
                }catch (InterruptedException ex){
                    interrupted = true;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        AMQPMethod ok = wait.ok;
        // A null ok means relaease woke the call. A channel close whose fail ids are zero fails
        // every pending call; otherwise only the call whose class and method ids match is failed
        // with the close reason.
        if(ok  == null){
            if(closed &&  this.close != null) {
                int classId = this.close.getFailClassId();
                int methodId = this.close.getFailMethodId();
                if(classId == 0 || methodId == 0) {
                    throw new AMQPException(this.close);
                }
                if(classId == method.getClassId() && methodId == method.getMethodId()){
                    throw new AMQPException(this.close);
                }
            }

            // For a connection close, the request that matches the fail ids gets the
            // Connection.Close reason, while other requests get checkClosed's generic error.
            if(connection.isClosed()){
                Connection.Close close = connection.getClose();
                if(close != null){
                    int classId = close.getFailClassId();
                    int methodId = close.getFailMethodId();

                    if(classId != method.getClassId() || methodId != method.getMethodId()){
                        checkClosed();
                        return null;
                    }

                    throw new AMQPException(close);
                }
            }
            // Throws if either the channel or the connection is marked closed; null is returned
            // only when neither is.
            checkClosed();
            return null;
        }
        return ok;
    }

    <M extends AMQPMethod> M sendMethodForOk(AMQPMethod method,Class<M> c) throws IOException, AMQPException {
        AMQPMethod ok = sendMethodForOk(method);
        if(ok != null && ok.getClass() != c){
            throw new AMQPException("require"+ AMQPMethods.getName(c) +",but "+ok.getMethodName());
        }
        @SuppressWarnings("unchecked")
        M _ok = (M) ok;
        return _ok;
    }

    /**
     * Sets the channel id on the frame before handing it to the connection.
     */
    private void sendFrame(AMQPFrame frame) throws IOException, AMQPException {
        checkClosed();
        frame.setChannel(channelId);
        connection.sendFrame(frame);
    }

    /**
     * Sends one header frame carrying the total size and properties, then body frames read from
     * the input. A single buffer of frameMax minus 8 bytes and a single BodyFrame are reused for
     * every chunk, with setSize marking the valid bytes. For example, frameMax 4096 sends 10000
     * bytes as 4088, 4088 and 1824; empty data sends the header alone.
     */
    private void sendData(Inputable data, int classId, AMQPProperties properties) throws IOException, AMQPException {
        HeaderFrame headerFrame = new HeaderFrame();
        headerFrame.setClassId(classId);
        headerFrame.setBodySize(data.size());
        headerFrame.setProperties(properties);
        sendFrame(headerFrame);

        int frameMax = connection.getFrameMax();

        byte[] bs = new byte[frameMax - 8];
        BodyFrame bodyFrame = new BodyFrame();
        bodyFrame.setData(bs);
        int size;
        InputStream in = data.getInputStream();
        while ((size = in.read(bs)) > 0) {
            bodyFrame.setSize(size);
            sendFrame(bodyFrame);
        }
    }

    /**
     * Does nothing when the channel is already closed; otherwise the connection carries out the
     * close for this channel id.
     */
    public void close(int replyCode, String replyText) {
        if (!this.closed) {
            connection.closeChannel(channelId, replyCode, replyText);
        }
    }

    @Override
    public void close() {
        close(0, "ok");
    }

    /**
     * The exchange type is sent as the enum constant's name in lower case, and the call waits for
     * Exchange.DeclareOk.
     */
    public void declareExchange(String name, ExchangeType type, boolean durable, Map<String, Object> arguments) throws AMQPException, IOException {
        Exchange.Declare declare = new Exchange.Declare();
        declare.setName(name);
        declare.setType(type.name().toLowerCase());
        declare.setDurable(durable);
        declare.setArguments(arguments);
        sendMethodForOk(declare,Exchange.DeclareOk.class);
    }
    public void declareExchange(AMQPExchange exchange) throws AMQPException, IOException {
        declareExchange(exchange.getName(), exchange.getType(), exchange.isDurable(), exchange.getArguments());
    }

    /**
     * The shorter overloads fill in durable as false and arguments as null.
     */
    public void declareExchange(String name, ExchangeType type, boolean durable) throws AMQPException, IOException {
        declareExchange(name, type, durable, null);
    }

    public void declareExchange(String name, ExchangeType type, Map<String, Object> arguments) throws AMQPException, IOException {
        declareExchange(name, type, false, arguments);
    }

    public void declareExchange(String name, ExchangeType type) throws AMQPException, IOException {
        declareExchange(name, type, false, null);
    }

    /**
     * NoWait variants set the no-wait flag and use sendMethod, so nothing is queued in waits and
     * the call returns as soon as the frame is sent.
     */
    public void declareExchangeNoWait(String name, ExchangeType type, boolean durable, Map<String, Object> arguments) throws AMQPException, IOException {
        Exchange.Declare declare = new Exchange.Declare();
        declare.setName(name);
        declare.setType(type.name().toLowerCase());
        declare.setDurable(durable);
        declare.setNoWait(true);
        declare.setArguments(arguments);
        sendMethod(declare);
    }

    public void declareExchangeNoWait(String name, ExchangeType type, boolean durable) throws AMQPException, IOException {
        declareExchangeNoWait(name, type, durable, null);
    }

    public void declareExchangeNoWait(String name, ExchangeType type, Map<String, Object> arguments) throws AMQPException, IOException {
        declareExchangeNoWait(name, type, false, arguments);
    }

    public void declareExchangeNoWait(String name, ExchangeType type) throws AMQPException, IOException {
        declareExchangeNoWait(name, type, false, null);
    }

    public void declareExchangeNoWait(AMQPExchange exchange) throws AMQPException, IOException {
        declareExchangeNoWait(exchange.getName(), exchange.getType(), exchange.isDurable(), exchange.getArguments());
    }

    /**
     * Waits for Exchange.DeleteOk; ifUnused defaults to false in the one-argument overload.
     */
    public void deleteExchange(String name, boolean ifUnused) throws AMQPException, IOException {
        Exchange.Delete delete = new Exchange.Delete();
        delete.setName(name);
        delete.setIfUnused(ifUnused);
        sendMethodForOk(delete,Exchange.DeleteOk.class);
    }

    public void deleteExchange(String name) throws AMQPException, IOException {
        deleteExchange(name, false);
    }

    public void deleteExchangeNoWait(String name, boolean ifUnused) throws AMQPException, IOException {
        Exchange.Delete delete = new Exchange.Delete();
        delete.setName(name);
        delete.setIfUnused(ifUnused);
        delete.setNoWait(true);
        sendMethod(delete);
    }

    public void deleteExchangeNoWait(String name) throws AMQPException, IOException {
        deleteExchangeNoWait(name, false);
    }

    /**
     * Returns the name, message count and consumer count read back from DeclareOk, which is how
     * declareQueue(), passing a null name, learns the queue's name.
     */
    public QueueInfo declareQueue(String name, boolean durable, boolean exclusive, boolean autoDelete, Map<String, Object> arguments) throws AMQPException, IOException {
        Queue.Declare declare = new Queue.Declare();
        declare.setName(name);
        declare.setDurable(durable);
        declare.setExclusive(exclusive);
        declare.setAutoDelete(autoDelete);
        declare.setArguments(arguments);

        Queue.DeclareOk ok = sendMethodForOk(declare,Queue.DeclareOk.class);
        return new QueueInfo(ok.getName(), ok.getMessageCount(), ok.getConsumerCount());
    }

    public QueueInfo declareQueue(AMQPQueue queue) throws AMQPException, IOException {
        return declareQueue(queue.getName(), queue.isDurable(), queue.isExclusive(), queue.isAutoDelete(), queue.getArguments());
    }

    public QueueInfo declareQueue(String name, boolean durable, boolean exclusive, boolean autoDelete) throws AMQPException, IOException {
        return declareQueue(name, durable, exclusive, autoDelete, null);
    }

    public QueueInfo declareQueue(String name) throws AMQPException, IOException {
        return declareQueue(name, false, false, false, null);
    }

    public QueueInfo declareQueue() throws AMQPException, IOException {
        return declareQueue((String) null);
    }

    public void declareQueueNoWait(String name, boolean durable, boolean exclusive, boolean autoDelete, Map<String, Object> arguments) throws AMQPException, IOException {
        Queue.Declare declare = new Queue.Declare();
        declare.setName(name);
        declare.setDurable(durable);
        declare.setExclusive(exclusive);
        declare.setAutoDelete(autoDelete);
        declare.setNoWait(true);
        declare.setArguments(arguments);
        sendMethod(declare);
    }

    public void declareQueueNoWait(String name, boolean durable, boolean exclusive, boolean autoDelete) throws AMQPException, IOException {
        declareQueueNoWait(name, durable, exclusive, autoDelete, null);
    }

    public void declareQueueNoWait(String name) throws AMQPException, IOException {
        declareQueueNoWait(name, false, false, false, null);
    }

    public void declareQueueNoWait(AMQPQueue queue) throws AMQPException, IOException {
        declareQueueNoWait(queue.getName(), queue.isDurable(), queue.isExclusive(), queue.isAutoDelete(), queue.getArguments());
    }

    /**
     * Blocks until Queue.BindOk; arguments default to null in the shorter overload.
     */
    public void bind(String queue, String exchange, String routingKey, Map<String, Object> arguments) throws IOException, AMQPException {
        Queue.Bind bind = new Queue.Bind();
        bind.setQueue(queue);
        bind.setExchange(exchange);
        bind.setRoutingKey(routingKey);
        bind.setArguments(arguments);
        sendMethodForOk(bind,Queue.BindOk.class);
    }

    public void bind(String queue, String exchange, String routingKey) throws IOException, AMQPException {
        bind(queue, exchange, routingKey, null);
    }


    public void bindNoWait(String queue, String exchange, String routingKey, Map<String, Object> arguments) throws IOException, AMQPException {
        Queue.Bind bind = new Queue.Bind();
        bind.setQueue(queue);
        bind.setExchange(exchange);
        bind.setRoutingKey(routingKey);
        bind.setNoWait(true);
        bind.setArguments(arguments);
        sendMethod(bind);
    }

    public void bindNoWait(String queue, String exchange, String routingKey) throws IOException, AMQPException {
        bindNoWait(queue, exchange, routingKey, null);
    }

    /**
     * Blocks until Queue.UnbindOk.
     */
    public void unbind(String queue, String exchange, String routingKey, Map<String, Object> arguments) throws IOException, AMQPException {
        Queue.Unbind unbind = new Queue.Unbind();
        unbind.setQueue(queue);
        unbind.setExchange(exchange);
        unbind.setRoutingKey(routingKey);
        unbind.setArguments(arguments);
        sendMethodForOk(unbind,Queue.UnbindOk.class);
    }

    public void unbind(String queue, String exchange, String routingKey) throws IOException, AMQPException {
        unbind(queue, exchange, routingKey, null);
    }

    /**
     * Returns the message count carried by PurgeOk.
     */
    public int purge(String queue) throws AMQPException, IOException{
        Queue.Purge purge = new Queue.Purge();
        purge.setQueue(queue);
        return sendMethodForOk(purge,Queue.PurgeOk.class).getMessageCount();
    }

    public void purgeNoWait(String queue) throws AMQPException, IOException{
        Queue.Purge purge = new Queue.Purge();
        purge.setQueue(queue);
        purge.setNoWait(true);
        sendMethod(purge);
    }

    /**
     * Returns the message count from DeleteOk; the one-argument overload sets both ifUnused and
     * ifEmpty to false.
     */
    public int deleteQueue(String queue,boolean ifUnused,boolean ifEmpty) throws AMQPException, IOException{
        Queue.Delete delete = new Queue.Delete();
        delete.setName(queue);
        delete.setIfUnused(ifUnused);
        delete.setIfEmpty(ifEmpty);
        return sendMethodForOk(delete,Queue.DeleteOk.class).getMessageCount();
    }


    public int deleteQueue(String queue) throws AMQPException, IOException{
        return deleteQueue(queue,false,false);
    }

    public void deleteQueueNoWait(String queue,boolean ifUnused,boolean ifEmpty) throws AMQPException, IOException{
        Queue.Delete delete = new Queue.Delete();
        delete.setName(queue);
        delete.setIfUnused(ifUnused);
        delete.setIfEmpty(ifEmpty);
        delete.setNoWait(true);
        sendMethod(delete);
    }

    public void deleteQueueNoWait(String queue) throws AMQPException, IOException{
        deleteQueueNoWait(queue,false,false);
    }

    /**
     * Blocks until Basic.QosOk; global defaults to false in the two-argument overload.
     */
    public void qos(int prefetchSize,int prefetchCount,boolean global) throws AMQPException, IOException{
        Basic.Qos qos = new Basic.Qos();
        qos.setPrefetchSize(prefetchSize);
        qos.setPrefetchCount(prefetchCount);
        qos.setGlobal(global);
        sendMethodForOk(qos,Basic.QosOk.class);
    }

    public void qos(int prefetchSize,int prefetchCount) throws AMQPException, IOException{
        qos(prefetchSize, prefetchCount,false);
    }

    /**
     * When acks are on, the handler is wrapped in AutoDeliverHandler before it is registered. The
     * synchronous path publishes the handler through the thread-local only around sendMethodForOk,
     * and clears it in finally so later requests on this thread do not pick it up.
     */
    private String consume(Basic.Consume consume, AMQPHandler handler) throws AMQPException, IOException {
        if(!consume.isNoAck()){
            handler = new AutoDeliverHandler(handler);
        }
        String tag;
        if(!consume.isNoWait()){
            consumeHandler.set(handler);
            try {
                Basic.ConsumeOk ok = sendMethodForOk(consume,Basic.ConsumeOk.class);
                tag = ok.getConsumerTag();
            } finally {
                consumeHandler.remove();
            }
        }else{
            // With no reply coming back, the tag given in the request is the one that will be used
            // for deliveries.
            tag = consume.getConsumerTag();
        }
        // The handler is registered only after the tag is known. For a synchronous consume, process
        // registers it when ConsumeOk arrives, before any delivery for that tag.
        setConsumer(tag, handler);
        return tag;
    }

    /**
     * Returns the consumer tag confirmed by ConsumeOk, which applies when consumerTag is null.
     */
    public String consume(String queue, String consumerTag, boolean noLocal, boolean noAck, boolean exclusive, Map<String, Object> arguments, AMQPHandler handler) throws AMQPException, IOException {
        Basic.Consume consume = new Basic.Consume();
        consume.setQueue(queue);
        consume.setConsumerTag(consumerTag);
        consume.setNoLocal(noLocal);
        consume.setNoAck(noAck);
        consume.setExclusive(exclusive);
        consume.setArguments(arguments);
        return consume(consume,handler);
    }

    public String consume(String queue,String consumerTag,AMQPConsume consume,AMQPHandler handler) throws AMQPException, IOException {
        return consume(queue, consumerTag, consume.isNoLocal(), consume.isNoAck(), consume.isExclusive(), consume.getArguments(), handler);
    }

    public String consume(String queue,AMQPConsume consume,AMQPHandler handler) throws AMQPException, IOException {
        return consume(queue, null, consume, handler);
    }


    public String consume(String queue, String consumerTag, boolean noLocal, boolean noAck, boolean exclusive, AMQPHandler handler) throws AMQPException, IOException {
        return consume(queue, consumerTag, noLocal, noAck, exclusive, null, handler);
    }

    public String consume(String queue, boolean noLocal, boolean noAck, boolean exclusive, AMQPHandler handler) throws AMQPException, IOException {
        return consume(queue, null, noLocal, noAck, exclusive, null, handler);
    }

    public String consume(String queue, boolean noLocal, boolean noAck, boolean exclusive, Map<String, Object> arguments, AMQPHandler handler) throws AMQPException, IOException {
        return consume(queue, null, noLocal, noAck, exclusive, arguments, handler);
    }

    public String consume(String queue, String consumerTag, AMQPHandler handler) throws AMQPException, IOException {
        return consume(queue, consumerTag, false, false, false, null, handler);
    }

    public String consume(String queue, AMQPHandler handler) throws AMQPException, IOException {
        return consume(queue, (String) null, handler);
    }

    /**
     * A tag is required because no ConsumeOk returns one; the handler is registered under it right
     * after the request is sent.
     */
    public void consumeNoWait(String queue, String consumerTag, boolean noLocal, boolean noAck, boolean exclusive, Map<String, Object> arguments, AMQPHandler handler) throws AMQPException, IOException {
        if(StringUtils.isEmpty(consumerTag)){
            throw new IllegalArgumentException("consumerTag cannot be null");
        }
        Basic.Consume consume = new Basic.Consume();
        consume.setQueue(queue);
        consume.setConsumerTag(consumerTag);
        consume.setNoLocal(noLocal);
        consume.setNoAck(noAck);
        consume.setExclusive(exclusive);
        consume.setNoWait(true);
        consume.setArguments(arguments);

        consume(consume,handler);
    }

    public void consumeNoWait(String queue, String consumerTag, boolean noLocal, boolean noAck, boolean exclusive,AMQPHandler handler) throws AMQPException, IOException {
        consumeNoWait(queue, consumerTag, noLocal, noAck, exclusive, null, handler);
    }

    public void consumeNoWait(String queue, String consumerTag, AMQPHandler handler) throws AMQPException, IOException {
        consumeNoWait(queue, consumerTag, false, false, false, null, handler);
    }

    public void consumeNoWait(String queue, String consumerTag, AMQPConsume consume, AMQPHandler handler) throws AMQPException, IOException {
        consumeNoWait(queue, consumerTag, consume.isNoLocal(), consume.isNoAck(), consume.isExclusive(), consume.getArguments(), handler);
    }

    /**
     * Requires a non-empty tag and blocks until Basic.CancelOk.
     */
    public void cancelConsume(String consumerTag) throws AMQPException, IOException {
        if(StringUtils.isEmpty(consumerTag)){
            throw new IllegalArgumentException("consumerTag cannot be null");
        }
        Basic.Cancel cancel = new Basic.Cancel();
        cancel.setConsumerTag(consumerTag);
        sendMethodForOk(cancel,Basic.CancelOk.class);
    }

    public void cancelConsumeNoWait(String consumerTag) throws AMQPException, IOException {
        if(StringUtils.isEmpty(consumerTag)){
            throw new IllegalArgumentException("consumerTag cannot be null");
        }
        Basic.Cancel cancel = new Basic.Cancel();
        cancel.setConsumerTag(consumerTag);
        cancel.setNoWait(true);
        sendMethod(cancel);
    }

    /**
     * Sends Basic.Publish, then the content header and body frames on this channel; null
     * properties are replaced by an empty BasicProperties so a header can always be written.
     */
    public void publish(Inputable data, String exchange, String routingKey, boolean mandatory, boolean immediate, BasicProperties properties) throws AMQPException, IOException{
        if(properties == null)
            properties = new BasicProperties();
        Basic.Publish publish = new Basic.Publish();
        publish.setExchange(exchange);
        publish.setRoutingKey(routingKey);
        publish.setMandatory(mandatory);
        publish.setImmediate(immediate);
        sendMethod(publish);
        // class id of Basic
        sendData(data, 0x003C, properties);
    }

    /**
     * Wraps the byte array as an Inputable so that it is streamed through sendData in frame-sized
     * chunks.
     */
    public void publish(byte[] data, String exchange, String routingKey, boolean mandatory, boolean immediate, BasicProperties properties) throws AMQPException, IOException {
        publish(new Inputable.ByteInput(data), exchange, routingKey, mandatory, immediate, properties);
    }

    public void publish(byte[] data, String exchange, String routingKey, BasicProperties properties) throws AMQPException, IOException {
        publish(data, exchange, routingKey, false, false, properties);
    }

    public void publish(Inputable data, String exchange, String routingKey, BasicProperties properties) throws AMQPException, IOException {
        publish(data, exchange, routingKey, false, false, properties);
    }

    public void publish(byte[] data, String exchange, String routingKey) throws AMQPException, IOException {
        publish(data, exchange, routingKey, false, false, new BasicProperties());
    }

    public void publish(Inputable data, String exchange, String routingKey) throws AMQPException, IOException {
        publish(data, exchange, routingKey, false, false, new BasicProperties());
    }

    /**
     * The handler is stored in this.handler before sending, because the GetOk delivery has no
     * consumer tag and processData falls back to it. The handler runs on the job queue and may run
     * after this returns. The result is the message count from GetOk, or 0 for GetEmpty.
     */
    public int get(String queue, boolean noAck, AMQPHandler handler) throws AMQPException, IOException {
        Basic.Get get = new Basic.Get();
        get.setQueue(queue);
        get.setNoAck(noAck);
        if(!noAck)
            handler = new AutoDeliverHandler(handler);
        this.handler = handler;
        AMQPMethod ok = sendMethodForOk(get);
        if(ok instanceof Basic.GetEmpty){
            return 0;
        }
        if(ok instanceof Basic.GetOk){
            Basic.GetOk getOk = (Basic.GetOk) ok;
            return getOk.getMessageCount();
        }
        throw new AMQPException("require Basic.GetEmpty or Basic.GetOk,but "+ok.getMethodName());
    }

    public int get(String queue, AMQPHandler handler) throws AMQPException, IOException {
        return get(queue, false, handler);
    }

    /**
     * The response is registered before sending so process attaches the GetOk to it instead of to
     * a handler. The call returns null for GetEmpty; otherwise it blocks until processData fills
     * in the data or the channel closes.
     */
    public GetResponse get(String queue, boolean noAck) throws AMQPException, IOException {
        Basic.Get get = new Basic.Get();
        get.setQueue(queue);
        get.setNoAck(noAck);
        GetResponse response = new GetResponse();
        this.response = response;
        AMQPMethod ok = sendMethodForOk(get);
        if(ok instanceof Basic.GetEmpty){
            return null;
        }
        if(ok instanceof Basic.GetOk){
            synchronized (response){
                // Any exception from wait is swallowed and the loop rechecks; relaease's notify
                // lets it exit on close, and checkClosed then raises the close error.
                while (response.getData() == null && !isClosed()) {
                    try {
                        response.wait();
                    }catch (Throwable ex){}
                }
            }
            if (response.getData() == null)
                checkClosed();
            return response;
        }
        throw new AMQPException("require Basic.GetEmpty or Basic.GetOk,but "+ok.getMethodName());
    }

    public GetResponse get(String queue) throws AMQPException, IOException {
        return get(queue,false);
    }

    /**
     * Blocks until Basic.RecoverOk; recoverAsync sends Basic.RecoverAsync without waiting for any
     * reply.
     */
    public void recover(boolean requeue) throws AMQPException, IOException {
        Basic.Recover recover = new Basic.Recover();
        recover.setRequeue(requeue);
        sendMethodForOk(recover,Basic.RecoverOk.class);
    }

    public void recoverAsync(boolean requeue) throws AMQPException, IOException {
        Basic.RecoverAsync recoverAsync = new Basic.RecoverAsync();
        recoverAsync.setRequeue(requeue);
        sendMethod(recoverAsync);
    }


    /**
     * select, commit and rollback each block for their matching Transaction ok method.
     */
    public void select() throws AMQPException, IOException {
        sendMethodForOk(new Transaction.Select(),Transaction.SelectOk.class);
    }

    public void commit() throws AMQPException, IOException {
        sendMethodForOk(new Transaction.Commit(),Transaction.CommitOk.class);
    }

    public void rollback() throws AMQPException, IOException {
        sendMethodForOk(new Transaction.Rollback(),Transaction.RollbackOk.class);
    }
}
