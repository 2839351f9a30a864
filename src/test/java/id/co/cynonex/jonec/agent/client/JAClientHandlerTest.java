/*
 * Checks, with an EmbeddedChannel and no network, what JAClientHandler hands its subscribers. One
 * test has a subscriber remove itself while it is handed a message, and expects the other
 * subscriber still to get it. The other expects closing the channel to send a message with proc
 * status 2, even when the handler has a null process name.
 */
package id.co.cynonex.jonec.agent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the handler hands its subscribers.
 */
class JAClientHandlerTest {

    private final List<JAMessage> received = new ArrayList<>();

    @Test
    void aSubscriberLeavingMidBroadcastCostsTheOthersNothing() {
        JAClientHandler handler = new JAClientHandler("S1", "APP1", "PROC1", JAClient.CLIENT_TYPE_CONSOLE);
        // publish removes this subscriber from the handler, so the handler's subscriber list
        // changes during its own broadcast.
        handler.addSubscriber(new ProcessOutputSubscriber() {
            public void publish(JAMessage msg) {
                handler.removeSubscriber(this);
            }
        });
        handler.addSubscriber(received::add);
        EmbeddedChannel ch = new EmbeddedChannel(handler);
        ch.writeInbound(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.PROC_OUT_INFO).build());
        // The list-backed subscriber was added after the one that leaves, so one entry here means
        // the broadcast went on past the removal.
        assertEquals(1, received.size());
        ch.close();
    }

    @Test
    void closingWithoutAProcessNameStillTellsTheSubscriber() {
        JAClientHandler handler = new JAClientHandler("S1", "APP1", null, JAClient.CLIENT_TYPE_CONSOLE);
        handler.addSubscriber(received::add);
        new EmbeddedChannel(handler).close();
        // The subscriber's only message is the one sent on close.
        assertEquals(2, received.get(0).getProcSystemInfo().getProcStatus());
    }
}
