package id.co.cynonex.jonec.agent.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.stub.AgentStandIn;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The console's connection as main joins it, against the agent's stand-in.
 */
class JAClientInitializerTest {

    @Test
    void connectsTheNamedProcessAndPrintsWhatTheAgentSends() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        EventLoopGroup group = new NioEventLoopGroup();
        try (AgentStandIn agent = new AgentStandIn("target")) {
            // Util.print writes to System.out, so swapping the stream captures every coloured line
            // the handler prints.
            System.setOut(new PrintStream(printed, true));
            Channel ch = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new JAClientInitializer("S1", "APP1", "PROC1"))
                .connect(JAClient.JONEC_AGENT_IP, JAClient.JONEC_AGENT_PORT).sync().channel();
            ch.writeAndFlush(JAMessage.newBuilder().setSessionId("S1").setJaMessageType(JAMessage.Type.JONEC_COMMAND)
                .setJonecCommand(JAMessage.JONECCommand.newBuilder().setAppName("APP1").setProcName("PROC1").setCmdLine("ls -l")).build());
            // These are the standard ANSI foreground codes for cyan and yellow, which Util.print
            // uses for system and command messages.
            String cyan = "\u001b[36m", yellow = "\u001b[33m";
            String connect = cyan + "SYSTEM_COMMAND session_id: \"S1\" system_command { app_name: \"APP1\" proc_name: \"PROC1\" cmd_type: 3 }";
            // This polls at most 50 times at 100 ms, about five seconds, and stops early once the
            // command echo appears.
            for (int i = 0; i < 50 && !printed.toString().contains(yellow + "ls -l"); i++) {
                Thread.sleep(100);
            }
            assertTrue(printed.toString().contains(connect), printed.toString());
            assertTrue(printed.toString().contains(yellow + "ls -l"), printed.toString());
            // With a subscriber the close below does not end the JVM.
            ((JAClientHandler) ch.pipeline().last()).addSubscriber(msg -> { });
            ch.close().sync();
        } finally {
            // Standard output is restored first, so a failed assert or a failed shutdown does not
            // leave the stream captured.
            System.setOut(stdout);
            group.shutdownGracefully();
        }
    }
}
