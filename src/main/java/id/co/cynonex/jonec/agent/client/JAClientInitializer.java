package id.co.cynonex.jonec.agent.client;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

/**
 * Sets up the client pipeline for the agent connection: JAMessage framed by a varint32 length
 * both ways, and a JAClientHandler last, as start() expects.
 */
public class JAClientInitializer extends ChannelInitializer<SocketChannel> {

	private final String sessionId;
	private final String appName;
	private final String procName;

	public JAClientInitializer(final String sessionId, final String appName, final String procName) {
		this.sessionId = sessionId;
		this.appName = appName;
		this.procName = procName;
	}

    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        pipeline.addLast(new ProtobufVarint32FrameDecoder());
        pipeline.addLast(new ProtobufDecoder(JAMessage.getDefaultInstance()));
        pipeline.addLast(new ProtobufVarint32LengthFieldPrepender());
        pipeline.addLast(new ProtobufEncoder());
        // A new handler per channel, so each connection has its own subscriber list.
        pipeline.addLast(new JAClientHandler(sessionId, appName, procName, JAClient.CLIENT_TYPE_CONSOLE));
    }
}
