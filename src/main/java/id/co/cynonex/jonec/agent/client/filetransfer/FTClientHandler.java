/*
 * Downloads one file as raw bytes after sending a single request line naming the app and either
 * the file or the data type and date. The first inbound chunk starts with an 8-byte big-endian
 * total size, which is stripped off; later bytes are appended until that size is reached. Then the
 * file is closed and "bye" is sent back. Counter, sizes and the open file belong to one transfer,
 * which is why FTClientInitializer builds a new instance per channel.
 */
package id.co.cynonex.jonec.agent.client.filetransfer;

import id.co.cynonex.jonec.agent.client.JAClient;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@ChannelHandler.Sharable
public class FTClientHandler extends SimpleChannelInboundHandler<Object> {
	
    private String appName;
	private String dataType;
	private String dataDate;
	private String fileOut;
	private RandomAccessFile writer;
	private FileChannel fileChannel;
	/**
	 * fileSize comes from the header; readFileSize counts payload bytes written so far, excluding
	 * the header.
	 */
	private long fileSize = 0;
	private long readFileSize = 0;
	/**
	 * Zero means the next chunk begins with the size header.
	 */
	private int counter = 0;
	/**
	 * 1 requests by data type and date, 0 by file name; it chooses the request format in
	 * channelActive.
	 */
	private int getType = 1;
	
	public FTClientHandler(final String appName, final String dataType, final String dataDate) {
		this.appName = appName;
		this.dataType = dataType;
		this.dataDate = dataDate;
		// The same name FTClient looks for once the connection closes.
		this.fileOut = dataType + "_" + dataDate + ".zip";
		try {
			this.writer = new RandomAccessFile(fileOut, "rw");
			// "rw" keeps an existing file's bytes, so a longer old file is emptied first.
			this.writer.setLength(0);
			this.fileChannel = writer.getChannel();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public FTClientHandler(final String appName, final String fileName) {
		this.getType = 0;
		this.appName = appName;
		this.fileOut = fileName;
		try {
			this.writer = new RandomAccessFile(fileOut, "rw");
			// "rw" keeps an existing file's bytes, so a longer old file is emptied first.
			this.writer.setLength(0);
			this.fileChannel = writer.getChannel();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
    	ByteBuf buf = (ByteBuf) msg;
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		int offset = 0;
		// The first chunk starts with the total file size as an 8-byte long.
		if (counter == 0) {
			// A first chunk shorter than 8 bytes makes wrap throw, and exceptionCaught then closes
			// the channel.
			fileSize = ByteBuffer.wrap(bytes, 0, 8).getLong();
			offset = 8;
		}
        fileChannel.write(ByteBuffer.wrap(bytes, offset, bytes.length - offset));
        readFileSize += (bytes.length - offset);
        // Example: a header of 1000 and a first chunk of 508 bytes write 500; a following 500-byte
        // chunk reaches 1000 and finishes.
        if (readFileSize >= fileSize) {
        	counter = 0;
            // The file is closed before replying, so its bytes are complete when FTClient goes on
            // to unzip or move it.
            writer.close();
            // Sent through the string encoder as a CRLF-ended line.
            ctx.writeAndFlush("bye\r\n");
        } else {
        	++counter;
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    	// Releases the file when the connection ends before the whole file has come.
    	if (writer != null) {
    		// Closing again after a finished transfer has no effect, since closing a closed
    		// RandomAccessFile does nothing.
    		writer.close();
    	}
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Closing the channel releases FTClient from its wait on the close future.
        ctx.close();
    }
    
    @Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
    	String msg = new StringBuilder()
    	.append(appName).append(JAClient.MESSAGE_SEPARATOR)
    	.append((getType == 0) ? fileOut : (dataType + JAClient.MESSAGE_SEPARATOR + dataDate))
    	.toString();
    	
    	ctx.writeAndFlush(msg + "\r\n");
	}
}
