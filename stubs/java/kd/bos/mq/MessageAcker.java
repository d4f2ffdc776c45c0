// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.mq;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Takes the acknowledgements of a consumer. */
public class MessageAcker {

    private final Set<String> acked = ConcurrentHashMap.newKeySet();

    public void ack(String messageId) {
        acked.add(messageId);
    }

    public boolean isAcked(String messageId) {
        return acked.contains(messageId);
    }
}
