package id.co.cynonex.jonec.agent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.stub.AgentStandIn;

import io.netty.channel.EventLoopGroup;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The library API against the agent's stand-in, which answers each request with its type and
 * fields.
 */
class JAClientTest {

    private static AgentStandIn agent;
    private final BlockingQueue<JAMessage> received = new LinkedBlockingQueue<>();
    private JAClient client;

    @BeforeAll
    static void startAgent() throws Exception {
        agent = new AgentStandIn("target");
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    @BeforeEach
    void start() {
        // received::add is the client's subscriber, so every message the client gets from the
        // agent lands in this queue.
        client = new JAClient(received::add);
        assertTrue(client.start());
    }

    @AfterEach
    void stop() {
        // Every test must leave a started client behind, because this stop is asserted to succeed.
        assertTrue(client.stop("S1"));
    }

    /**
     * Waits up to five seconds for the next reply. JONEC_COMMAND replies come as a
     * PROC_OUT_INFO_LIST, whose first entry holds the text; other requests come as a single
     * PROC_OUT_INFO. A timeout yields null here and fails the test on the next call.
     */
    private String answer() throws InterruptedException {
        JAMessage msg = received.poll(5, TimeUnit.SECONDS);
        return msg.getJaMessageType() == JAMessage.Type.PROC_OUT_INFO_LIST
            ? msg.getProcOutInfoList().getProcOutInfo(0).getMsg() : msg.getProcOutInfo().getMsg();
    }

    @Test
    void stopEndsTheConnectionAndTellsTheSubscriber() throws Exception {
        // Stopping makes the handler tell the subscriber with a PROC_SYSTEM_INFO of proc status 2.
        assertTrue(client.stop("S1"));
        JAMessage msg = received.poll(5, TimeUnit.SECONDS);
        assertEquals(JAMessage.Type.PROC_SYSTEM_INFO, msg.getJaMessageType());
        assertEquals(2, msg.getProcSystemInfo().getProcStatus());
        // A new started client is needed so that the stop in @AfterEach has a live connection to
        // end.
        client = new JAClient(received::add);
        assertTrue(client.start());
    }

    @Test
    void startThatCannotConnectShutsItsGroupDown() throws Exception {
        int port = JAClient.JONEC_AGENT_PORT;
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so start() cannot connect.
        try (ServerSocket free = new ServerSocket(0)) {
            // JONEC_AGENT_PORT is a mutable static, so the new JAClient below uses the port just
            // freed.
            JAClient.JONEC_AGENT_PORT = free.getLocalPort();
        }
        JAClient down = new JAClient(received::add);
        try {
            assertFalse(down.start());
        } finally {
            // The port is put back in finally, so later tests still reach the shared agent even if
            // the assert fails.
            JAClient.JONEC_AGENT_PORT = port;
        }
        // group is private, so reflection reads the event loop group that start() created for this
        // client.
        Field group = JAClient.class.getDeclaredField("group");
        group.setAccessible(true);
        assertTrue(((EventLoopGroup) group.get(down)).isShuttingDown());
    }

    @Test
    void processControl() throws Exception {
        // cmd_type is the last field, so each call below only changes the closing number: start 0,
        // stop 1, housekeeping 2, connect 3, disconnect 4.
        String cmd = "SYSTEM_COMMAND session_id: \"S1\" system_command { app_name: \"APP1\" proc_name: \"PROC1\" cmd_type: ";
        client.startProcess("S1", "APP1", "PROC1");
        assertEquals(cmd + "0 }", answer());
        client.stopProcess("S1", "APP1", "PROC1");
        assertEquals(cmd + "1 }", answer());
        client.housekeeping("S1", "APP1", "PROC1");
        assertEquals(cmd + "2 }", answer());
        client.connectProcess("S1", "APP1", "PROC1");
        assertEquals(cmd + "3 }", answer());
        client.disconnectProcess("S1", "APP1", "PROC1");
        assertEquals(cmd + "4 }", answer());
        // The text HouseKeeping becomes the same system command as housekeeping(), with cmd_type
        // 2.
        client.commandProcess("S1", "APP1", "PROC1", "HouseKeeping");
        assertEquals(cmd + "2 }", answer());
        client.commandProcess("S1", "APP1", "PROC1", "ls -l");
        JAMessage msg = received.poll(5, TimeUnit.SECONDS);
        assertEquals("ls -l", msg.getProcOutInfoList().getProcOutInfo(0).getMsg());
        assertEquals(JAClient.MESSAGE_TYPE_COMMAND, msg.getProcOutInfoList().getProcOutInfo(0).getMsgType());
    }

    @Test
    void signInAndSwitchApp() throws Exception {
        client.logon("u1", "secret", 1);
        // Logon is sent without a session id, so the echo starts straight with the logon body.
        assertEquals("LOGON logon { user_id: \"u1\" password: \"secret\" app_type: 1 }", answer());
        client.switchApp("S1", "APP1", "APP2", true);
        assertEquals("SWITCH_APP session_id: \"S1\" switch_app { from_app_name: \"APP1\" to_app_name: \"APP2\" copy_dir_data: true }", answer());
        client.changePassword("S1", "u1", "old", "new");
        assertEquals("CHANGE_PASSWORD session_id: \"S1\" change_password { user_id: \"u1\" old_password: \"old\" new_password: \"new\" }", answer());
        client.logout("S1", "u1", "secret", "done");
        // Only user_id and reason show in the echo; the password argument fills no field of the
        // logout request.
        assertEquals("LOGOUT session_id: \"S1\" logout { user_id: \"u1\" reason: \"done\" }", answer());
    }

    @Test
    void userAdministration() throws Exception {
        // USER_TYPE_ADMIN arrives as user_type 1 and, below, USER_TYPE_SUPER_ADMIN as
        // level_user_type 2.
        client.addUser("S1", "u2", "G1", JAClient.USER_TYPE_ADMIN, "tmp");
        assertEquals("ADD_USER_REQUEST session_id: \"S1\" add_user_request { user_id: \"u2\" group_code: \"G1\" user_type: 1 temp_pass: \"tmp\" }", answer());
        client.deleteUser("S1", "u2");
        assertEquals("DELETE_USER_REQUEST session_id: \"S1\" delete_user_request { user_id: \"u2\" }", answer());
        client.resetPassword("S1", "u2", "tmp2");
        assertEquals("RESET_PASSWORD_REQUEST session_id: \"S1\" reset_pass_request { user_id: \"u2\" temp_pass: \"tmp2\" }", answer());
        client.unlockUser("S1", "u2");
        assertEquals("UNLOCK_USER_REQUEST session_id: \"S1\" unlock_user_request { user_id: \"u2\" }", answer());
        client.searchUser("S1", "u", JAClient.USER_TYPE_SUPER_ADMIN);
        assertEquals("USER_LIST_REQUEST session_id: \"S1\" user_list_request { keyword: \"u\" level_user_type: 2 }", answer());
    }

    @Test
    void ipAdministration() throws Exception {
        client.addIP("S1", "127.0.0.2", "G1");
        assertEquals("ADD_IP_REQUEST session_id: \"S1\" add_IP_request { ip: \"127.0.0.2\" group_code: \"G1\" }", answer());
        client.editIP("S1", 7, "127.0.0.3", "G2");
        assertEquals("EDIT_IP_REQUEST session_id: \"S1\" edit_IP_request { id: 7 ip: \"127.0.0.3\" group_code: \"G2\" }", answer());
        client.deleteIP("S1", 7, "127.0.0.3");
        assertEquals("DELETE_IP_REQUEST session_id: \"S1\" delete_IP_request { id: 7 ip: \"127.0.0.3\" }", answer());
        client.searchIP("S1", "127");
        assertEquals("IP_LIST_REQUEST session_id: \"S1\" ip_list_request { keyword: \"127\" }", answer());
    }

    @Test
    void appConfiguration() throws Exception {
        // Dates travel as epoch milliseconds: new Date(1000L) becomes 1000 and new Date(2000L)
        // becomes 2000.
        client.updateAppConfig("S1", true, new Date(1000L), false, new Date(2000L), "G1");
        assertEquals("EDIT_APP_CONFIG_REQUEST session_id: \"S1\" edit_app_config_request { app_config { enable_daily_housekeeping_data_log: true"
            + " daily_housekeeping_data_log: 1000 enable_daily_start_process: false daily_start_process: 2000 } group_code: \"G1\" }", answer());
    }

    @Test
    void appInstances() throws Exception {
        client.addAppInstance("S1", "APP3", "desc", "/apps/3", 1, true, "G1");
        assertEquals("ADD_APP_INSTANCE_REQUEST session_id: \"S1\" add_app_instance_request { app_instance { app_name: \"APP3\" app_desc: \"desc\""
            + " app_path: \"/apps/3\" app_type: 1 active: true } group_code: \"G1\" }", answer());
        // Edit and delete carry the record id, here 3, which the add request above does not have.
        client.editAppInstance("S1", 3, "APP3", "desc2", "/apps/3b", 2, false, "G2");
        assertEquals("EDIT_APP_INSTANCE_REQUEST session_id: \"S1\" edit_app_instance_request { app_instance { id: 3 app_name: \"APP3\" app_desc: \"desc2\""
            + " app_path: \"/apps/3b\" app_type: 2 active: false } group_code: \"G2\" }", answer());
        client.deleteAppInstance("S1", 3, "APP3");
        assertEquals("DELETE_APP_INSTANCE_REQUEST session_id: \"S1\" delete_app_instance_request { id: 3 app_name: \"APP3\" }", answer());
        client.searchAppInstance("S1", "APP");
        assertEquals("APP_INSTANCE_LIST_REQUEST session_id: \"S1\" app_instance_list_request { keyword: \"APP\" }", answer());
    }

    @Test
    void appScripts() throws Exception {
        client.addAppScript("S1", "s1", "desc", "/s/1.sh", "sh", "APP1", "G1");
        assertEquals("ADD_APP_SCRIPT_REQUEST session_id: \"S1\" add_app_script_request { app_script { script_name: \"s1\" script_desc: \"desc\""
            + " script_path: \"/s/1.sh\" script_type: \"sh\" app_name: \"APP1\" } group_code: \"G1\" }", answer());
        client.editAppScript("S1", 4, "s1", "desc2", "/s/1b.sh", "bash", "APP1", "G2");
        assertEquals("EDIT_APP_SCRIPT_REQUEST session_id: \"S1\" edit_app_script_request { app_script { id: 4 script_name: \"s1\" script_desc: \"desc2\""
            + " script_path: \"/s/1b.sh\" script_type: \"bash\" app_name: \"APP1\" } group_code: \"G2\" }", answer());
        client.deleteAppScript("S1", 4, "s1");
        assertEquals("DELETE_APP_SCRIPT_REQUEST session_id: \"S1\" delete_app_script_request { id: 4 script_name: \"s1\" }", answer());
        client.searchAppScript("S1", 3, "s");
        assertEquals("APP_SCRIPT_LIST_REQUEST session_id: \"S1\" app_script_list_request { app_instance_id: 3 keyword: \"s\" }", answer());
    }

    @Test
    void auditEventSearch() throws Exception {
        // Both bounds of the search travel as epoch milliseconds, 1000 and 5000.
        client.searchAuditEventLog("S1", "u1", "admin", new Date(1000L), new Date(5000L));
        assertEquals("AUDIT_EVENT_REQUEST session_id: \"S1\" audit_event_request { user_id: \"u1\" principal: \"admin\""
            + " start_event_date: 1000 end_event_date: 5000 }", answer());
    }
}
