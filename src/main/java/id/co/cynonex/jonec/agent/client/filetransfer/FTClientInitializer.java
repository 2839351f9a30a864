/*
 * Builds each file-transfer channel's pipeline: optional TLS, a string encoder for the outgoing
 * request line, then a fresh FTClientHandler. The constructor used decides which fields are set
 * and, through getType, which FTClientHandler constructor is called: 0 fetches by file name, 1 by
 * data type and date. No inbound decoder is added, so received data reaches the handler as raw
 * ByteBuf chunks.
 */
package id.co.cynonex.jonec.agent.client.filetransfer;

import id.co.cynonex.jonec.agent.client.JAClient;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;

public class FTClientInitializer extends ChannelInitializer<SocketChannel> {

    private static final StringDecoder DECODER = new StringDecoder();
    /**
     * One encoder instance serves every channel, which StringEncoder allows as a sharable handler.
     */
    private static final StringEncoder ENCODER = new StringEncoder();

	private SslContext sslCtx;
	private String appName;
	private String dataType;
	private String dataDate;
	private String fileName;
	private int getType = 1;

	public FTClientInitializer(SslContext sslCtx, final String appName, final String dataType, final String dataDate) {
		this.sslCtx = sslCtx;
		this.appName = appName;
		this.dataType = dataType;
		this.dataDate = dataDate;
	}
	
	public FTClientInitializer(SslContext sslCtx, final String appName, final String fileName) {
		this.getType = 0;
		this.sslCtx = sslCtx;
		this.appName = appName;
		this.fileName = fileName;
	}

    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        if (sslCtx != null) {
            // Added first so that the encoder's output is encrypted; the agent host and port are
            // passed as the peer hint for the TLS session.
            pipeline.addLast(sslCtx.newHandler(ch.alloc(), JAClient.JONEC_AGENT_IP, JAClient.FT_AGENT_PORT));
        }

        // Add the string encoder first,
        pipeline.addLast(ENCODER);
        // and then business logic.
        // Please note we create a handler for every new channel
        // because it has stateful properties.
        if (this.getType == 0) {
	        pipeline.addLast(new FTClientHandler(appName, fileName));
        } else {
	        pipeline.addLast(new FTClientHandler(appName, dataType, dataDate));
        }
    }
}
