package id.co.cynonex.jonec.agent.client.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.client.JAClient;
import id.co.cynonex.jonec.agent.stub.AgentStandIn;

import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileExistsException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both forms of getData against the stand-in's file port, served from a folder made here.
 */
class FTClientTest {

    @TempDir
    static Path root;
    @TempDir
    Path dir;
    private static AgentStandIn agent;
    private static final byte[] LOG = "line 1\nline 2\n".getBytes();

    @BeforeAll
    static void startAgent() throws Exception {
        Files.createDirectories(root.resolve("APP1"));
        zip(root.resolve("APP1/logs_latest.zip"));
        zip(root.resolve("APP1/bundle.zip"));
        Files.write(root.resolve("APP1/report.txt"), LOG);
        agent = new AgentStandIn(root.toString());
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    /**
     * Each zip holds a single entry, app.log, with the LOG bytes, so unzipping yields one known
     * file.
     */
    private static void zip(Path path) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path.toFile()))) {
            out.putNextEntry(new ZipEntry("app.log"));
            out.write(LOG);
        }
    }

    @Test
    void byDataTypeAndDateKeepsOrUnzips() throws Exception {
        String kept = FTClient.getData("APP1", JAClient.DATA_TYPE_LOG, JAClient.DATA_DATE_LATEST, false, dir.toString());
        // A kept download is renamed with a 14-digit timestamp suffix; its bytes must match the
        // served zip exactly.
        assertTrue(new File(kept).getName().matches("logs_latest_\\d{14}\\.zip"), kept);
        assertArrayEquals(Files.readAllBytes(root.resolve("APP1/logs_latest.zip")), Files.readAllBytes(Path.of(kept)));

        String unzipped = FTClient.getData("APP1", JAClient.DATA_TYPE_LOG, JAClient.DATA_DATE_LATEST, true, dir.toString());
        // With unzip, getData returns the path of the first file extracted into dir, here app.log.
        assertEquals(dir.resolve("app.log").toString(), unzipped);
        assertArrayEquals(LOG, Files.readAllBytes(Path.of(unzipped)));
        // The zip downloaded into the working directory must be gone after unzipping.
        assertFalse(new File("logs_latest.zip").exists());
    }

    @Test
    void byFileNameMovesOrUnzipsAndNeverOverwrites() throws Exception {
        // A longer file left at the download name must not lend the new one its tail.
        Files.write(Path.of("report.txt"), "an older and longer report\n".getBytes());
        String moved = FTClient.getData("APP1", "report.txt", false, dir.toString());
        assertEquals(dir.resolve("report.txt").toString(), moved);
        assertArrayEquals(LOG, Files.readAllBytes(Path.of(moved)));
        try {
            // dir/report.txt now exists from the first call, so the second move must fail instead
            // of replacing it.
            assertThrows(FileExistsException.class, () -> FTClient.getData("APP1", "report.txt", false, dir.toString()));
        } finally {
            // This removes the working-directory copy the failed move leaves, so later runs start
            // clean.
            Files.deleteIfExists(Path.of("report.txt"));
        }

        String unzipped = FTClient.getData("APP1", "bundle.zip", true, dir.toString());
        assertArrayEquals(LOG, Files.readAllBytes(Path.of(unzipped)));
        assertFalse(new File("bundle.zip").exists());
    }

    @Test
    void tlsHandlerStandsFirstOnlyWithAnSslContext() throws Exception {
        String fileName = dir.resolve("out.txt").toString();
        // The channels are never registered or connected; calling initChannel directly only fills
        // their pipelines for inspection.
        NioSocketChannel plain = new NioSocketChannel();
        new FTClientInitializer(null, "APP1", fileName).initChannel(plain);
        assertFalse(plain.pipeline().first() instanceof SslHandler);

        NioSocketChannel tls = new NioSocketChannel();
        // A client context with default trust needs no key, so it can be built here without files.
        new FTClientInitializer(SslContextBuilder.forClient().build(), "APP1", fileName).initChannel(tls);
        assertTrue(tls.pipeline().first() instanceof SslHandler);
    }
}
