/*
 * A Netty client that sends protobuf JAMessage requests to an agent over one TCP channel. A static
 * initializer detects the operating system and loads connection settings from ja_client.properties
 * into static fields. main runs an interactive console: it reads a session id from a file,
 * connects, and sends each stdin line either as a system command or as a raw command line.
 * Programmatic callers create an instance, call start() to open the channel, call any of the
 * request methods, and finish with stop(). Every request method writes through the channel field
 * set by start(), so they need start() to have succeeded first.
 */
package id.co.cynonex.jonec.agent.client;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AddAppInstanceRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AddAppScriptRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AddIPRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AddUserRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AppConfig;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AppInstance;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AppInstanceListRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AppScript;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AppScriptListRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AuditEventRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.ChangePassword;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.DeleteAppInstanceRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.DeleteAppScriptRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.DeleteIPRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.DeleteUserRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.EditAppConfigRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.EditAppInstanceRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.EditAppScriptRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.EditIPRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.IPListRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.Logon;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.Logout;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.ResetPassRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.SwitchApp;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.SystemCommand;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.UnlockUserRequest;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.UserListRequest;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fusesource.jansi.AnsiConsole;

public final class JAClient {
    
    /**
     * Set once by the static initializer from the trimmed "user_id", "jonec_agent_ip" and
     * "jonec_agent_port" properties; start() and main connect to the IP and port given here.
     */
    public static String USER_ID;
    public static String JONEC_AGENT_IP;
    public static int JONEC_AGENT_PORT;
    /**
     * Unlike the other settings, this value is stored without trimming; main prefixes the
     * session-file path with it.
     */
    public static String JONEC_LOCAL_PATH;
    /**
     * A one-character string holding the NUL character (code 0).
     */
    public static final String MESSAGE_SEPARATOR = String.valueOf((char)0);
    
    /**
     * Read from the "ft_agent_port" property and parsed as an int in the static initializer.
     */
    public static int FT_AGENT_PORT;
    
    public static final int MESSAGE_TYPE_OUT = 0;
    public static final int MESSAGE_TYPE_ERROR = 1;
    public static final int MESSAGE_TYPE_COMMAND = 2;
    public static final int MESSAGE_TYPE_SYSTEM = 3;
    
    public static final String JONEC_PROC_NAME_ELT_SERVICE = "ELTService";
    public static final String JONEC_PROC_NAME_JONEC_STARTUP = "JONECStartup";
    public static final String JONEC_PROC_NAME_ENGINE_VIEW = "EngineView";
    public static final String JONEC_PROC_NAME_LOG_ANALYZER = "LogAnalyzer";
    
    public static final String RSA_PROC_NAME_CONSOLE = "RSAConsole";
    public static final String RSA_PROC_NAME_GUI = "RSAGUI";
    
    /**
     * main uses this to pick the binary directory: 0 gives the "32" suffix and any other value
     * gives "64".
     */
    public static int JONEC_TYPE;
    
    /**
     * Filled by the static initializer. On an OS that is neither Windows nor Unix, OS_TYPE keeps
     * its default 0, which equals OS_TYPE_WINDOWS, and OS_PREFIX stays null.
     */
    public static int OS_TYPE;
    public static String OS_PREFIX;
    public static final int OS_TYPE_WINDOWS = 0;
    public static final int OS_TYPE_UNIX = 1;
    
    public static final String DATA_TYPE_LOG = "logs";
    public static final String DATA_TYPE_DATA = "data";
    
    public static final String DATA_DATE_LATEST = "latest";
    
    public static final int CLIENT_TYPE_CONSOLE = 0;
    public static final int CLIENT_TYPE_TRAY = 1;
    
    /**
     * Values sent as cmdType in a SystemCommand. sendMsg maps the words start, stop, housekeeping,
     * connect, disconnect and bye onto them. main maps the same words except housekeeping.
     */
    public static final int SYSTEM_COMMAND_START_PROCESS = 0;
    public static final int SYSTEM_COMMAND_STOP_PROCESS = 1;
    public static final int SYSTEM_COMMAND_HOUSE_KEEPING = 2;
    public static final int SYSTEM_COMMAND_CONNECT = 3;
    public static final int SYSTEM_COMMAND_DISCONNECT = 4;
    public static final int SYSTEM_COMMAND_EXIT = 5;
    
    public static final int USER_TYPE_USER = 0;
    public static final int USER_TYPE_ADMIN = 1;
    public static final int USER_TYPE_SUPER_ADMIN = 2;
    
    /**
     * One pipeline initializer shared by every instance's start(). It is built with empty session
     * id, app name and process name, whereas main builds its own initializer with real values.
     */
    private static final JAClientInitializer CLIENT_INIT = new JAClientInitializer("", "", "");   
    
    /**
     * Only the one-argument constructor sets this. When it is non-null, start() registers it with
     * the pipeline's last handler so it receives process output.
     */
    private ProcessOutputSubscriber processOutputSubscriber;
    
    private static final Logger logger = LogManager.getLogger(JAClient.class);  
    
    /**
     * Both are assigned by start() and used by stop(). Every request method writes to ch, so
     * calling one before a successful start() throws a NullPointerException.
     */
    private Channel ch = null;
    private EventLoopGroup group = null;    
        
    static {        
        // Runs when the class is first used, so the static settings are in place before main or
        // any instance method reads them.
        try {
            if(SystemUtils.IS_OS_WINDOWS){
                JAClient.OS_TYPE = JAClient.OS_TYPE_WINDOWS;
                JAClient.OS_PREFIX = "win";
            }else if(SystemUtils.IS_OS_UNIX){
                JAClient.OS_TYPE = JAClient.OS_TYPE_UNIX;
                JAClient.OS_PREFIX = "linux";
            }else {
                logger.warn("Failed resolve OS Type!");
            }            
            
            InputStream input = null;
            
            // The working directory is tried first. If FileInputStream throws, for example because
            // the file is missing, the classpath resource of the same name is tried next.
            try{
                input = new FileInputStream("ja_client.properties");
            }catch (Exception e) {
                logger.warn("Failed load file config from file => "+e.getMessage());
                try{
                    // getResourceAsStream returns null rather than throwing when the resource is
                    // absent, so input can still be null after this line.
                    input = JAClient.class.getClassLoader().getResourceAsStream("ja_client.properties");
                }catch (Exception ee) {
                    logger.warn("Failed load file config from resource => "+ee.getMessage());
                }
            }                    
            
            Properties prop = new Properties();
            
            if (input == null) {
                System.out.println("Sorry, unable to find ja_client.properties");
            }
            
            prop.load(input);
            input.close();

            // Only IOException is caught below. A missing key (null, then trim) or a non-numeric
            // port or type (NumberFormatException) escapes the initializer and surfaces as
            // ExceptionInInitializerError on first use of the class.
            JAClient.USER_ID = prop.getProperty("user_id").trim();
            JAClient.JONEC_AGENT_IP = prop.getProperty("jonec_agent_ip").trim();
            JAClient.JONEC_AGENT_PORT = Integer.parseInt(prop.getProperty("jonec_agent_port").trim());
            JAClient.FT_AGENT_PORT = Integer.parseInt(prop.getProperty("ft_agent_port").trim());
            JAClient.JONEC_TYPE = Integer.parseInt(prop.getProperty("jonec_type").trim());
            JAClient.JONEC_LOCAL_PATH = prop.getProperty("jonec_local_path");

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Creates a client with no output subscriber; start() then attaches nothing to the handler.
     */
    public JAClient(){
        
    }
    
    public JAClient( ProcessOutputSubscriber processOutputSubscriber ){
        this.processOutputSubscriber = processOutputSubscriber;
    }

    /**
     * Interactive console entry point. It connects with the session id from disk and forwards
     * stdin lines until EOF or "bye".
     */
    public static void main(String[] args) throws Exception {      
        
        String appName, procName;
        appName = "";
        procName = "";
        
        // Both names are taken only when at least two arguments are given; with zero or one
        // argument, both stay empty strings.
        if(args.length > 1){
            appName = args[0];
            procName = args[1];        
        }
        
        // For example, local path "/opt/jonec", prefix "linux" and type 0 give
        // "/opt/jonec/linux32/bin/". With type 1 the directory would be "/opt/jonec/linux64/bin/".
        String sessionDir = JAClient.JONEC_LOCAL_PATH+"/"+JAClient.OS_PREFIX+(JAClient.JONEC_TYPE == 0 ? 32 : 64)+"/bin/";        
        // The whole file content becomes the session id as-is, including any trailing newline. If
        // the file is absent, FileUtils throws an IOException before any connection is made.
        String sessionId = FileUtils.readFileToString(new File(sessionDir+"sessid"), Charset.defaultCharset());    
        
        // Configure the client.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            
            // Installs the Jansi ANSI-aware console streams. The matching systemUninstall in
            // finally restores them even if connecting fails.
            AnsiConsole.systemInstall();
            
            Bootstrap b = new Bootstrap();
            // A fresh initializer carrying the session id and the app and process names, so the
            // pipeline for this connection is built with them.
            b.group(group)
             .channel(NioSocketChannel.class)             
             .handler(new JAClientInitializer(sessionId, appName, procName));

            // Start the connection attempt.
            Channel ch = b.connect(JAClient.JONEC_AGENT_IP, JAClient.JONEC_AGENT_PORT).sync().channel();

            // Read commands from the stdin.
            ChannelFuture lastWriteFuture = null;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Runs until readLine returns null (end of input) or the user types "bye".
            for (;;) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }                    
                
                // Each line becomes its own message, stamped with the session id and the current
                // time in epoch milliseconds.
                JAMessage.Builder bJAMessage = JAMessage.newBuilder()
                    .setSessionId(sessionId)
                    .setSendingTime(new Date().getTime());
                
                // Defaults assume a system command; the else branch below clears the flag for any
                // unrecognised line.
                boolean systemCommand = true;
                int cmdType = JAClient.SYSTEM_COMMAND_START_PROCESS;
                
                // Matching is case-insensitive through toLowerCase, so "STOP" maps to
                // SYSTEM_COMMAND_STOP_PROCESS (1). "housekeeping" is not matched here and would be
                // sent as a raw command line.
                if("bye".equals(line.toLowerCase())){
                    cmdType = JAClient.SYSTEM_COMMAND_EXIT;
                }else if("start".equals(line.toLowerCase())){
                    cmdType = JAClient.SYSTEM_COMMAND_START_PROCESS;
                }else if("stop".equals(line.toLowerCase())){
                    cmdType = JAClient.SYSTEM_COMMAND_STOP_PROCESS;
                }else if("connect".equals(line.toLowerCase())){
                    cmdType = JAClient.SYSTEM_COMMAND_CONNECT;
                }else if("disconnect".equals(line.toLowerCase())){
                    cmdType = JAClient.SYSTEM_COMMAND_DISCONNECT;
                }else{
                    systemCommand = false;
                }
                
                // A system command carries only a numeric cmdType. Any other line is sent verbatim
                // as cmdLine inside a JONECCommand.
                if(systemCommand){
                    JAMessage.SystemCommand.Builder bSystemCommand = JAMessage.SystemCommand.newBuilder()
                        .setAppName(appName)
                        .setProcName(procName)
                        .setCmdType(cmdType);

                    bJAMessage.setJaMessageType(JAMessage.Type.SYSTEM_COMMAND)
                        .setSystemCommand(bSystemCommand);  
                }else{
                    JAMessage.JONECCommand.Builder bJONECCommand = JAMessage.JONECCommand.newBuilder()
                        .setAppName(appName)
                        .setProcName(procName)
                        .setCmdLine(line);

                    bJAMessage.setJaMessageType(JAMessage.Type.JONEC_COMMAND)
                        .setJonecCommand(bJONECCommand);                  
                }                
                
                // Only the most recent write future is kept; waiting on it later covers the final
                // message, which is the last one queued.
                lastWriteFuture = ch.writeAndFlush(bJAMessage.build());
                
                // If user typed the 'bye' command, wait until the server closes
                // the connection.
                if ("bye".equals(line.toLowerCase())) {   
                    // Blocks until the server closes the connection after receiving the exit
                    // command, then leaves the loop.
                    ch.closeFuture().sync();
                    break;
                }
            }

            // Wait until all messages are flushed before closing the channel.
            if (lastWriteFuture != null) {
                // Makes sure the final write has completed before the event loop group is shut
                // down in finally.
                lastWriteFuture.sync();
            }
        } finally {
            // The connection is closed automatically on shutdown.
            group.shutdownGracefully();
            AnsiConsole.systemUninstall();
        }
        
        
    }
    
    /**
     * These wrappers pass a fixed keyword to sendMsg, which turns it into the matching
     * SystemCommand cmdType.
     */
    public void startProcess(String sessionId, String appName, String procName){
        sendMsg(sessionId, appName, procName, "start");
    }
    
    public void stopProcess(String sessionId, String appName, String procName){
        sendMsg(sessionId, appName, procName, "stop");
    }
    
    public void connectProcess(String sessionId, String appName, String procName){
        sendMsg(sessionId, appName, procName, "connect");
    }
    
    public void disconnectProcess(String sessionId, String appName, String procName){
        sendMsg(sessionId, appName, procName, "disconnect");
    }
    
    /**
     * sendMsg maps this keyword to SYSTEM_COMMAND_HOUSE_KEEPING (2).
     */
    public void housekeeping(String sessionId, String appName, String procName){
        sendMsg(sessionId, appName, procName, "housekeeping");
    }

    /**
     * Echoes the request to stderr, then forwards it. A command that equals one of the reserved
     * words (for example "Stop") is still sent as a system command, not as a raw line.
     */
    public void commandProcess(String sessionId, String appName, String procName, String command){
        System.err.println("procName: "+procName+", command: "+command);        
        sendMsg(sessionId, appName, procName, command);
    }
    
    /**
     * The logon request carries no session id, unlike the other requests built in this class.
     */
    public void logon(String userId, String password, int appType){
        Logon.Builder bLogon = Logon.newBuilder()
            .setUserId(userId)
            .setPassword(password)
            .setAppType(appType);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.LOGON)
            .setLogon(bLogon);        
        
        // Fire-and-forget: the write future is not awaited, so a failed send is not reported to
        // the caller here.
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * copyDirData is passed through as a boolean flag in the SwitchApp payload.
     */
    public void switchApp(String sessionId, String fromAppName, String toAppName, boolean copyDirData){
        SwitchApp.Builder bSwitchApp = SwitchApp.newBuilder()
            .setFromAppName(fromAppName)
            .setToAppName(toAppName)
            .setCopyDirData(copyDirData);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.SWITCH_APP)
            .setSwitchApp(bSwitchApp);        
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * The Logout payload carries only userId and reason.
     */
    public void logout(String sessionId, String userId, String password, String reason){
        Logout.Builder bLogout = Logout.newBuilder()
            .setUserId(userId)
            .setReason(reason);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.LOGOUT)
            .setLogout(bLogout);        
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    public void changePassword(String sessionId, String userId, String oldPassword, String newPassword){
        ChangePassword.Builder bChangePassword = ChangePassword.newBuilder()
            .setUserId(userId)
            .setOldPassword(oldPassword)
            .setNewPassword(newPassword);
        
        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.CHANGE_PASSWORD)
            .setChangePassword(bChangePassword);       
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * userType is sent as a plain int; the USER_TYPE_* constants give the values 0 (user), 1
     * (admin) and 2 (super admin).
     */
    public void addUser(String sessionId, String userId, String groupCode, int userType, String tempPassword){
        
        AddUserRequest.Builder bAddUserRequest = AddUserRequest.newBuilder()
            .setUserId(userId)
            .setGroupCode(groupCode)
            .setUserType(userType)
            .setTempPass(tempPassword);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.ADD_USER_REQUEST)
            .setAddUserRequest(bAddUserRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    public void deleteUser(String sessionId, String userId){
        
        DeleteUserRequest.Builder bDeleteUserRequest = DeleteUserRequest.newBuilder()
            .setUserId(userId);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.DELETE_USER_REQUEST)
            .setDeleteUserRequest(bDeleteUserRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }    
    
    public void resetPassword(String sessionId, String userId, String tempPass){
        
        ResetPassRequest.Builder bResetPassRequest = ResetPassRequest.newBuilder()
            .setUserId(userId)
            .setTempPass(tempPass);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.RESET_PASSWORD_REQUEST)
            .setResetPassRequest(bResetPassRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }    
    
    public void unlockUser(String sessionId, String userId){
        
        UnlockUserRequest.Builder bUnlockUserRequest = UnlockUserRequest.newBuilder()
            .setUserId(userId);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.UNLOCK_USER_REQUEST)
            .setUnlockUserRequest(bUnlockUserRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }    
    
    public void addIP(String sessionId, String ip, String groupCode){
        
        AddIPRequest.Builder bAddIPRequest = AddIPRequest.newBuilder()
            .setIp(ip)
            .setGroupCode(groupCode);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.ADD_IP_REQUEST)
            .setAddIPRequest(bAddIPRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * The numeric id identifies the record to edit; ip and groupCode carry the new values.
     */
    public void editIP(String sessionId, long id, String ip, String groupCode){
        
        EditIPRequest.Builder bEditIPRequest = EditIPRequest.newBuilder()
            .setId(id)
            .setIp(ip)            
            .setGroupCode(groupCode);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.EDIT_IP_REQUEST)
            .setEditIPRequest(bEditIPRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    public void deleteIP(String sessionId, long id, String ip){
        
        DeleteIPRequest.Builder bDeleteIPRequest = DeleteIPRequest.newBuilder()
            .setId(id)
            .setIp(ip);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.DELETE_IP_REQUEST)
            .setDeleteIPRequest(bDeleteIPRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * Both dates are sent as epoch milliseconds through getTime(), so passing a null date throws a
     * NullPointerException before anything is written.
     */
    public void updateAppConfig(String sessionId, boolean enableDailyHousekeepingDataLog, Date dailyHousekeepingDate, boolean enableDailyStartProcess, Date dailyStartDate, String groupCode){
        
        AppConfig.Builder bAppConfig = AppConfig.newBuilder()
            .setEnableDailyHousekeepingDataLog(enableDailyHousekeepingDataLog)
            .setDailyHousekeepingDataLog(dailyHousekeepingDate.getTime())
            .setEnableDailyStartProcess(enableDailyStartProcess)
            .setDailyStartProcess(dailyStartDate.getTime());
        
        EditAppConfigRequest.Builder bEditAppConfigRequest = EditAppConfigRequest.newBuilder()
            .setAppConfig(bAppConfig)
            .setGroupCode(groupCode);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.EDIT_APP_CONFIG_REQUEST)
            .setEditAppConfigRequest(bEditAppConfigRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * Builds the same AppInstance payload as editAppInstance but without an id. defaultActive goes
     * into the active flag.
     */
    public void addAppInstance(String sessionId, String appName, String appDesc, String appPath, int appType, boolean defaultActive, String groupCode){
        
        AppInstance.Builder bAppInstance = AppInstance.newBuilder()
            .setAppName(appName)
            .setAppDesc(appDesc)
            .setAppPath(appPath)
            .setAppType(appType)
            .setActive(defaultActive);
        
        AddAppInstanceRequest.Builder bAddAppInstanceRequest = AddAppInstanceRequest.newBuilder()
            .setAppInstance(bAppInstance)
            .setGroupCode(groupCode);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.ADD_APP_INSTANCE_REQUEST)
            .setAddAppInstanceRequest(bAddAppInstanceRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * Identical to addAppInstance except that the id is set, which selects the record to change.
     */
    public void editAppInstance(String sessionId, long id, String appName, String appDesc, String appPath, int appType, boolean defaultActive, String groupCode){
        
        AppInstance.Builder bAppInstance = AppInstance.newBuilder()
            .setId(id)
            .setAppName(appName)
            .setAppDesc(appDesc)
            .setAppPath(appPath)
            .setAppType(appType)
            .setActive(defaultActive);
        
        EditAppInstanceRequest.Builder bEditAppInstanceRequest = EditAppInstanceRequest.newBuilder()
            .setAppInstance(bAppInstance)
            .setGroupCode(groupCode);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.EDIT_APP_INSTANCE_REQUEST)
            .setEditAppInstanceRequest(bEditAppInstanceRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    public void deleteAppInstance(String sessionId, long id, String appName){
        
        DeleteAppInstanceRequest.Builder bDeleteAppInstanceRequest = DeleteAppInstanceRequest.newBuilder()
            .setId(id)
            .setAppName(appName);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.DELETE_APP_INSTANCE_REQUEST)
            .setDeleteAppInstanceRequest(bDeleteAppInstanceRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    public void searchAppInstance(String sessionId, String keyword){
        
        AppInstanceListRequest.Builder bAppInstanceListRequest = AppInstanceListRequest.newBuilder()
            .setKeyword(keyword);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.APP_INSTANCE_LIST_REQUEST)
            .setAppInstanceListRequest(bAppInstanceListRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * The script is tied to an application by appName inside the AppScript payload. groupCode is
     * sent alongside it in the request wrapper.
     */
    public void addAppScript(String sessionId, String scriptName, String scriptDesc, String scriptPath, String scriptType, String appName, String groupCode){
        
        AppScript.Builder bAppScript = AppScript.newBuilder()
            .setScriptName(scriptName)
            .setScriptDesc(scriptDesc)
            .setScriptPath(scriptPath)
            .setScriptType(scriptType)
            .setAppName(appName);
        
        AddAppScriptRequest.Builder bAddAppScriptRequest = AddAppScriptRequest.newBuilder()
            .setAppScript(bAppScript)
            .setGroupCode(groupCode);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.ADD_APP_SCRIPT_REQUEST)
            .setAddAppScriptRequest(bAddAppScriptRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    public void editAppScript(String sessionId, long id, String scriptName, String scriptDesc, String scriptPath, String scriptType, String appName, String groupCode){
        
        AppScript.Builder bAppScript = AppScript.newBuilder()
            .setId(id)
            .setScriptName(scriptName)
            .setScriptDesc(scriptDesc)
            .setScriptPath(scriptPath)
            .setScriptType(scriptType)
            .setAppName(appName);
        
        EditAppScriptRequest.Builder bEditAppScriptRequest = EditAppScriptRequest.newBuilder()
            .setAppScript(bAppScript)
            .setGroupCode(groupCode);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.EDIT_APP_SCRIPT_REQUEST)
            .setEditAppScriptRequest(bEditAppScriptRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    public void deleteAppScript(String sessionId, long id, String scriptName){
        
        DeleteAppScriptRequest.Builder bDeleteAppScriptRequest = DeleteAppScriptRequest.newBuilder()
            .setId(id)
            .setScriptName(scriptName);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.DELETE_APP_SCRIPT_REQUEST)
            .setDeleteAppScriptRequest(bDeleteAppScriptRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * The listing is narrowed by both the owning app instance id and the keyword.
     */
    public void searchAppScript(String sessionId, long appInstanceId, String keyword){
        
        AppScriptListRequest.Builder bAppScriptListRequest = AppScriptListRequest.newBuilder()
            .setAppInstanceId(appInstanceId)    
            .setKeyword(keyword);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.APP_SCRIPT_LIST_REQUEST)
            .setAppScriptListRequest(bAppScriptListRequest);
        
        ch.writeAndFlush(bJAMessage.build());  
    }
    
    /**
     * Shared by the process-control wrappers and commandProcess. Like main's loop, it classifies
     * the command case-insensitively, but it also recognises "housekeeping". For example,
     * "disconnect" becomes SystemCommand cmdType 4, while "status" would be sent as JONECCommand
     * cmdLine "status".
     */
    private void sendMsg(String sessionId, String appName, String procName, String command){
        // Defaults assume a start command; only the final else branch clears the flag.
        boolean systemCommand = true;
        int cmdType = JAClient.SYSTEM_COMMAND_START_PROCESS;

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime());                
        
        if("bye".equals(command.toLowerCase())){
            cmdType = JAClient.SYSTEM_COMMAND_EXIT;
        }else if("start".equals(command.toLowerCase())){
            cmdType = JAClient.SYSTEM_COMMAND_START_PROCESS;
        }else if("stop".equals(command.toLowerCase())){
            cmdType = JAClient.SYSTEM_COMMAND_STOP_PROCESS;
        }else if("housekeeping".equals(command.toLowerCase())){
            cmdType = JAClient.SYSTEM_COMMAND_HOUSE_KEEPING;
        }else if("connect".equals(command.toLowerCase())){
            cmdType = JAClient.SYSTEM_COMMAND_CONNECT;
        }else if("disconnect".equals(command.toLowerCase())){
            cmdType = JAClient.SYSTEM_COMMAND_DISCONNECT;
        }else{
            systemCommand = false;
        }
        
        if(systemCommand){
            JAMessage.SystemCommand.Builder bSystemCommand = JAMessage.SystemCommand.newBuilder()
                .setAppName(appName)
                .setProcName(procName)
                .setCmdType(cmdType);

            bJAMessage.setJaMessageType(JAMessage.Type.SYSTEM_COMMAND)
                .setSystemCommand(bSystemCommand);
        }else{
            JAMessage.JONECCommand.Builder bJONECCommand = JAMessage.JONECCommand.newBuilder()
                .setAppName(appName)
                .setProcName(procName)
                .setCmdLine(command);

            bJAMessage.setJaMessageType(JAMessage.Type.JONEC_COMMAND)
                .setJonecCommand(bJONECCommand);
        }  
        
        // Logs the builder's field contents before sending, which helps trace what was actually
        // sent to the agent.
        logger.info("bJAMessage => "+bJAMessage);         
        ch.writeAndFlush(bJAMessage.build());  
        
    }
    
    /**
     * levelUserType is passed through as an int alongside the search keyword.
     */
    public void searchUser(String sessionId, String keyword, int levelUserType){        
        UserListRequest.Builder bUserListRequest = UserListRequest.newBuilder()
            .setKeyword(keyword)
            .setLevelUserType(levelUserType);

        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.USER_LIST_REQUEST)
            .setUserListRequest(bUserListRequest);
        
        ch.writeAndFlush(bJAMessage.build());
    }
    
    public void searchIP(String sessionId, String keyword){        
        IPListRequest.Builder bIPListRequest = IPListRequest.newBuilder()
            .setKeyword(keyword);
        
        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.IP_LIST_REQUEST)
            .setIpListRequest(bIPListRequest);      
        
        ch.writeAndFlush(bJAMessage.build());
    }
    
    /**
     * The date range is sent as two epoch-millisecond values; a null date throws a
     * NullPointerException before any write.
     */
    public void searchAuditEventLog(String sessionId, String userId, String principal, Date startDate, Date endDate){      
                
        AuditEventRequest.Builder bAuditEventRequest = AuditEventRequest.newBuilder()            
            .setUserId(userId)
            .setPrincipal(principal)
            .setStartEventDate(startDate.getTime())
            .setEndEventDate(endDate.getTime());
        
        JAMessage.Builder bJAMessage = JAMessage.newBuilder()
            .setSessionId(sessionId)
            .setSendingTime(new Date().getTime())
            .setJaMessageType(JAMessage.Type.AUDIT_EVENT_REQUEST)
            .setAuditEventRequest(bAuditEventRequest);      
        
        ch.writeAndFlush(bJAMessage.build());
    }
    
    /**
     * Opens the connection and stores the channel and event loop group in instance fields for the
     * request methods and stop(). Returns true only when the connect completed and the channel
     * reports active; any exception is logged and gives false.
     */
    public boolean start(){
        boolean ret = false;
        try {

            this.group = new NioEventLoopGroup();
            Bootstrap b = new Bootstrap();
            // Uses the shared static initializer, so the pipeline is built without the session,
            // app or process names that main supplies.
            b.group(this.group)
             .channel(NioSocketChannel.class)             
             .handler(JAClient.CLIENT_INIT);

            // Start the connection attempt.
            this.ch = b.connect(JAClient.JONEC_AGENT_IP, JAClient.JONEC_AGENT_PORT).sync().channel();
            
            if(this.processOutputSubscriber != null){
                // Takes the last handler in the pipeline and casts it to JAClientHandler. If the
                // shared initializer's pipeline ends with another type, this throws a
                // ClassCastException, which the catch below turns into a false return.
                JAClientHandler clientHandler = ((JAClientHandler)this.ch.pipeline().last());
                clientHandler.addSubscriber(this.processOutputSubscriber);
            }
            
            ret = ( this.ch != null && this.ch.isActive() );

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A failed connect leaves no channel for stop(), so the group made above is shut down here.
            if (this.group != null) {
                this.group.shutdownGracefully();
            }
        }
        
        return ret;
    }
    
    /**
     * Sends an exit SystemCommand, waits for the server to close the connection, then shuts down
     * the event loop group. Returns false if start() never set a channel or if any step throws.
     */
    public boolean stop(String sessionId){
        boolean ret = false;
        logger.info("trying stop JAClient ...");    
        
        if(this.ch != null){
            ChannelFuture lastWriteFuture = null;

            try {
                // Only cmdType is set; the app and process names are left at their protobuf
                // defaults.
                SystemCommand.Builder bSystemCommand = SystemCommand.newBuilder()
                    .setCmdType(JAClient.SYSTEM_COMMAND_EXIT);

                JAMessage.Builder bJAMessage = JAMessage.newBuilder()
                    .setSessionId(sessionId)
                    .setSendingTime(new Date().getTime())
                    .setJaMessageType(JAMessage.Type.SYSTEM_COMMAND)
                    .setSystemCommand(bSystemCommand);

                lastWriteFuture = this.ch.writeAndFlush(bJAMessage.build());
                
                // Blocks until the remote side closes the channel, so stop() does not return while
                // the agent keeps the connection open.
                this.ch.closeFuture().sync();

                // Wait until all messages are flushed before closing the channel.
                if (lastWriteFuture != null) {
                    lastWriteFuture.sync();
                }
                
                // Reached only after the channel has closed and the exit write has completed.
                ret = true;
                
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                // The connection is closed automatically on shutdown.
                try{
                    // Runs after a successful send and after a failure alike, so the event loop
                    // threads are released either way; errors during shutdown are only logged.
                    this.group.shutdownGracefully();
                }catch(Exception ee){
                    logger.error(ee.getMessage(), ee);
                }
            }
        }
        
        // Logged whenever stop() returns, including the cases that return false.
        logger.info("Stop JAClient success...");
        return ret;
    }
}
