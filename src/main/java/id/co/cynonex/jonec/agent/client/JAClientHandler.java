/*
 * Receives agent messages from a Netty channel and either hands each one to the registered
 * subscribers or, when there are none, acts on it itself by closing the channel, exiting the JVM
 * or printing process output. On connect, a console client with a process name sends a connect
 * system command for its app and process. On disconnect, a built message with process status 2 is
 * pushed through the same broadcast path, so a client without subscribers exits. Subscribers sit
 * in a copy-on-write list, so one instance can be shared across channels and threads.
 */
package id.co.cynonex.jonec.agent.client;

import id.co.cynonex.jonec.agent.client.common.Util;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sharable is workable because every field except the subscriber list is final and that list is
 * thread-safe.
 */
@ChannelHandler.Sharable
public class JAClientHandler extends SimpleChannelInboundHandler<JAMessage> {
	private final String sessId;
	private final String appName;
	private final String procName;
	private final int clientType;
	/**
	 * Iteration in broadcast walks a snapshot, so a subscriber added or removed during a publish
	 * takes effect from the next message.
	 */
	private List<ProcessOutputSubscriber> subscribers = new CopyOnWriteArrayList<ProcessOutputSubscriber>();
	private static final Logger logger = LogManager.getLogger(JAClientHandler.class);
	
	public JAClientHandler(final String sessId, final String appName, final String procName, final int clientType) {
		this.sessId = sessId;
		this.appName = appName;
		this.procName = procName;
		this.clientType = clientType;
	}
	
	public void addSubscriber(final ProcessOutputSubscriber processOutputSubscriber) {
		this.subscribers.add(processOutputSubscriber);
	}
	
	public void removeSubscriber(final ProcessOutputSubscriber processOutputSubscriber) {
		this.subscribers.remove(processOutputSubscriber);
	}
	
	/**
	 * Local handling runs only with zero subscribers; with any subscriber, every message, status
	 * ones included, goes only to them and the channel stays open.
	 */
	public void broadcast(final ChannelHandlerContext ctx, final JAMessage msg) {
		if (subscribers.size() > 0) {
			for (ProcessOutputSubscriber processOutputSubscriber : subscribers) {
				processOutputSubscriber.publish(msg);
			}
		} else {
			if (msg.getJaMessageType() == JAMessage.Type.PROC_SYSTEM_INFO) {
	    		JAMessage.ProcSystemInfo procSystemInfo = msg.getProcSystemInfo();
	    		// Status 0 closes just this connection, while status 2 ends the whole process with
	    		// exit code 0.
	    		if (procSystemInfo.getProcStatus() == 0) {
	    			ctx.close();
	    		} else if (procSystemInfo.getProcStatus() == 2) {
	    			System.exit(0);
	    		}
	    	} else if (msg.getJaMessageType() == JAMessage.Type.PROC_OUT_INFO) {
	    		JAMessage.ProcOutInfo procOutInfo = msg.getProcOutInfo();
	    		Util.print(procOutInfo.getMsg(), procOutInfo.getMsgType());
	    	} else if (msg.getJaMessageType() == JAMessage.Type.PROC_OUT_INFO_LIST) {
	    		JAMessage.ProcOutInfoList procOutInfoList = msg.getProcOutInfoList();
	    		// Entries are printed in list order, each exactly as a single PROC_OUT_INFO would
	    		// be.
	    		for(JAMessage.ProcOutInfo procOutInfo : procOutInfoList.getProcOutInfoList()) {
	    			Util.print(procOutInfo.getMsg(), procOutInfo.getMsgType());
	    		}
	    	}
		}
	}

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, JAMessage msg) throws Exception {
    	this.broadcast(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
    
    @Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
    	// Only console clients with a non-empty process name announce themselves; other clients
    	// send nothing on connect and just listen.
    	if (procName != null && !procName.isEmpty() && this.clientType == JAClient.CLIENT_TYPE_CONSOLE) {
	    	JAMessage.SystemCommand.Builder bSystemCommand = JAMessage.SystemCommand.newBuilder()
	        		.setAppName(appName)
	        		.setProcName(procName)
	        		.setCmdType(JAClient.SYSTEM_COMMAND_CONNECT);
	        
	        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
	        		.setSendingTime(new Date().getTime())
	        		.setSessionId(sessId)
	        		.setJaMessageType(JAMessage.Type.SYSTEM_COMMAND)
	        		.setSystemCommand(bSystemCommand);
	        
	        ctx.writeAndFlush(bJAMessage.build());
    	}
	}
    
    @Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    	// Status 2 makes a subscriber-less client reach System.exit in broadcast; a null procName
    	// becomes "" because generated protobuf setters reject null.
    	JAMessage.ProcSystemInfo.Builder bProcSystemInfo = JAMessage.ProcSystemInfo.newBuilder()
        		.setAppName(appName)
        		.setProcName(procName == null ? "" : procName)
        		.setProcStatus(2);
        
        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
        		.setSendingTime(new Date().getTime())
        		.setJaMessageType(JAMessage.Type.PROC_SYSTEM_INFO)
        		.setProcSystemInfo(bProcSystemInfo);
        
        this.broadcast(ctx, bJAMessage.build());
	}
}
