// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process queues: a consumer registered for a queue gets what is published to it, at once
 * and on the publishing thread. A message its consumer does not ack is delivered once more with
 * resend = true.
 */
public class MessageQueues {

    private static final Map<String, List<MessageConsumer>> CONSUMERS = new ConcurrentHashMap<>();

    public static void register(String queue, MessageConsumer consumer) {
        CONSUMERS.computeIfAbsent(queue, q -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    /** Delivers the message; returns its id. */
    public static String publish(String queue, Object message) {
        String messageId = UUID.randomUUID().toString();
        for (MessageConsumer consumer : CONSUMERS.getOrDefault(queue, List.of())) {
            MessageAcker acker = new MessageAcker();
            consumer.onMessage(message, messageId, false, acker);
            if (!acker.isAcked(messageId)) {
                consumer.onMessage(message, messageId, true, acker);
            }
        }
        return messageId;
    }
}
