/*
 * Fetches one file from the file-transfer agent over Netty, either by data type and date or by
 * file name, and blocks until the channel closes. FTClientInitializer and FTClientHandler send the
 * request and write the received bytes into the working directory under a predictable name. Once
 * the connection ends, the file is either unzipped into the destination directory or moved there,
 * and the resulting path is returned. Any exception from connecting or waiting propagates after
 * the event loop is shut down, so no file handling happens then.
 */
package id.co.cynonex.jonec.agent.client.filetransfer;

import id.co.cynonex.jonec.agent.client.JAClient;
import id.co.cynonex.jonec.agent.client.common.Util;
import id.co.cynonex.jonec.agent.client.util.UnzipFile;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FTClient {

    /**
     * Read once at class load; the property only has to be present, so even an empty value turns
     * SSL on.
     */
    static final boolean SSL = System.getProperty("ssl") != null;
    private static final Logger logger = LogManager.getLogger(FTClient.class);

    public static String getData(final String appName, final String dataType, final String dataDate,
    		final boolean unzip, final String destinationDir) throws Exception {
    	logger.info(new StringBuilder()
		.append("dataType: ").append(dataType)
		.append(", dataDate: ").append(dataDate)
		.toString());
    	
        // Configure SSL.
        
        final SslContext sslCtx;

        if (SSL) {
            sslCtx = SslContextBuilder.forClient().build();
        } else {
            sslCtx = null;
        }
        
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
             .channel(NioSocketChannel.class)
             .handler(new FTClientInitializer(sslCtx, appName, dataType, dataDate));
            
            // Start the connection attempt.
            Channel ch = b.connect(JAClient.JONEC_AGENT_IP, JAClient.FT_AGENT_PORT).sync().channel();

            // Wait until the connection is closed.
            ch.closeFuture().sync();
        } finally {
            // Runs even when connect fails, so the event loop threads are released before the
            // exception reaches the caller.
            group.shutdownGracefully();
        }
        
        // Must match the name FTClientHandler writes: dataType "A" and dataDate "B" give "A_B.zip"
        // in the working directory.
        final String prefix = dataType + "_" + dataDate;
        final String suffix = ".zip";
        String zipFile = prefix + suffix;
        
        String destFile = "";
        if (unzip) {
        	destFile = UnzipFile.newFile(zipFile, new File(destinationDir), true);
        } else {
        	// The timestamp keeps repeated downloads of the same type and date apart, e.g. "A_B_"
        	// plus 14 digits plus ".zip" inside destinationDir.
        	destFile = destinationDir + File.separator + prefix + "_"
        			+ Util.dateFormat(new Date(), "yyyyMMddHHmmss") + suffix;
        	// Commons IO refuses to move onto an existing file, so a clash throws instead of
        	// overwriting.
        	FileUtils.moveFile(new File(zipFile), new File(destFile));
        }
        
        return destFile;
    }
    
    public static String getData(final String appName, final String fileName, final boolean unzip,
    		final String destinationDir) throws Exception {
    	logger.info(new StringBuilder()
		.append("fileName: ").append(fileName)
		.toString());
    	
        // Configure SSL.
        
        final SslContext sslCtx;

        if (SSL) {
            sslCtx = SslContextBuilder.forClient().build();
        } else {
            sslCtx = null;
        }
        
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
             .channel(NioSocketChannel.class)
             .handler(new FTClientInitializer(sslCtx, appName, fileName));
            
            // Start the connection attempt.
            Channel ch = b.connect(JAClient.JONEC_AGENT_IP, JAClient.FT_AGENT_PORT).sync().channel();

            // Wait until the connection is closed.
            ch.closeFuture().sync();
        } finally {
            group.shutdownGracefully();
        }
        
        String destFile = "";
        if (unzip) {
        	// Whatever path UnzipFile.newFile returns is what the caller receives.
        	destFile = UnzipFile.newFile(fileName, new File(destinationDir), true);
        } else {
        	// No timestamp here, so a file of the same name already in destinationDir makes the
        	// move fail.
        	destFile = destinationDir + File.separator + fileName;
        	FileUtils.moveFile(new File(fileName), new File(destFile));
        }
        
        return destFile;
    }
}
