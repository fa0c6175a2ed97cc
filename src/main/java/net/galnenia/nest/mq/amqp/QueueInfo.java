package net.galnenia.nest.mq.amqp;

/**
 * A declared queue as the server reports it: its name (generated when none was asked for) and its
 * message and consumer counts at the time of the declare.
 */
public class QueueInfo {
    private String name;
    private int messageCount;
    private int consumerCount;

    /**
     * There are no setters, so the counts stay as given here and are never refreshed.
     */
    public QueueInfo(String name, int messageCount, int consumerCount) {
        this.name = name;
        this.messageCount = messageCount;
        this.consumerCount = consumerCount;
    }

    public String getName() {
        return name;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getConsumerCount() {
        return consumerCount;
    }
}
