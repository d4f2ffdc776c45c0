// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.mq;

/** Receives the messages of a queue it is registered for. */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
