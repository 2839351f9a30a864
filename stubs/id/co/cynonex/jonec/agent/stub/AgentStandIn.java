/*
 * Runs two loopback servers on one event loop group until close() shuts the group down. The
 * message server prints each decoded request. An exit system command closes the connection with no
 * reply, and a JONEC_COMMAND returns its command line as a one-entry list. Any other request
 * returns its type and single-line text without time and type. The file server reads lines of app
 * and name, or app, type and date. It answers with an 8-byte length and the bytes, sends zero
 * bytes for a missing file, and closes on bye.
 */
package id.co.cynonex.jonec.agent.stub;

import id.co.cynonex.jonec.agent.client.JAClient;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

import com.google.protobuf.TextFormat;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;

import javax.net.ssl.SSLContext;

/**
 * A plain stand-in for the JONEC agent, not the agent itself: it starts no process and keeps no
 * users, IPs, apps, scripts or audit log. On this machine's loopback it listens on the message
 * port (jonec_agent_port), where it prints every request and answers it from what it received,
 * and on the file port (ft_agent_port), where it serves files from a folder. With -Dssl the file
 * port speaks TLS with the key in javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword.
 * Usage: AgentStandIn fileRoot
 */
public final class AgentStandIn implements AutoCloseable {

    private final EventLoopGroup group = new NioEventLoopGroup();

    public AgentStandIn(final String fileRoot) throws Exception {
        final SslContext sslCtx = System.getProperty("ssl") != null
                ? new JdkSslContext(SSLContext.getDefault(), false, ClientAuth.NONE) : null;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) {
                    ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(),
                        new ProtobufDecoder(JAMessage.getDefaultInstance()),
                        new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(), new MessageHandler());
                }
            }).bind(loopback, JAClient.JONEC_AGENT_PORT).sync();
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) {
                    if (sslCtx != null) {
                        ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                    }
                    ch.pipeline().addLast(new LineBasedFrameDecoder(4096), new StringDecoder(), new FileHandler(fileRoot));
                }
            }).bind(loopback, JAClient.FT_AGENT_PORT).sync();
    }

    @Override
    public void close() {
        group.shutdownGracefully().syncUninterruptibly();
    }

    public static void main(String[] args) throws Exception {
        new AgentStandIn(args[0]);
        System.out.println("Agent stand-in on ports " + JAClient.JONEC_AGENT_PORT + " and " + JAClient.FT_AGENT_PORT);
    }

    private static final class MessageHandler extends SimpleChannelInboundHandler<JAMessage> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, JAMessage msg) {
            System.out.println(msg);
            JAMessage.Builder answer = JAMessage.newBuilder().setSessionId(msg.getSessionId()).setSendingTime(new Date().getTime());
            if (msg.getJaMessageType() == JAMessage.Type.SYSTEM_COMMAND
                    && msg.getSystemCommand().getCmdType() == JAClient.SYSTEM_COMMAND_EXIT) {
                ctx.close();
                return;
            } else if (msg.getJaMessageType() == JAMessage.Type.JONEC_COMMAND) {
                answer.setJaMessageType(JAMessage.Type.PROC_OUT_INFO_LIST)
                    .setProcOutInfoList(JAMessage.ProcOutInfoList.newBuilder().addProcOutInfo(JAMessage.ProcOutInfo.newBuilder()
                        .setMsg(msg.getJonecCommand().getCmdLine()).setMsgType(JAClient.MESSAGE_TYPE_COMMAND)));
            } else {
                String text = msg.getJaMessageType() + " "
                    + TextFormat.printer().emittingSingleLine(true).printToString(msg.toBuilder().clearSendingTime().clearJaMessageType());
                answer.setJaMessageType(JAMessage.Type.PROC_OUT_INFO)
                    .setProcOutInfo(JAMessage.ProcOutInfo.newBuilder().setMsg(text.trim()).setMsgType(JAClient.MESSAGE_TYPE_SYSTEM));
            }
            ctx.writeAndFlush(answer.build());
        }
    }

    private static final class FileHandler extends SimpleChannelInboundHandler<String> {
        private final String fileRoot;

        FileHandler(final String fileRoot) {
            this.fileRoot = fileRoot;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) throws Exception {
            if ("bye".equals(line)) {
                ctx.close();
                return;
            }
            String[] fields = line.split(JAClient.MESSAGE_SEPARATOR);
            String name = fields.length == 2 ? fields[1] : fields[1] + "_" + fields[2] + ".zip";
            File file = new File(new File(fileRoot, fields[0]), name);
            System.out.println("File request: " + file);
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            ctx.writeAndFlush(Unpooled.buffer(8 + bytes.length).writeLong(bytes.length).writeBytes(bytes));
        }
    }
}
