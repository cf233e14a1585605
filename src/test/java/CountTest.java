/*
 * Tests Count by pointing System.out at an in-memory buffer before each test and restoring it
 * afterwards, so the text Count prints can be checked. One test checks the usage line, another
 * runs Count.main on a background thread and relays two requests through real sockets, and the
 * last drives a Count instance directly over byte streams.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CountTest {

    private final PrintStream m_stdout = System.out;
    private final ByteArrayOutputStream m_log = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // Autoflush pushes each println into the buffer at once, so assertions also see output
        // written by the relay thread.
        System.setOut(new PrintStream(m_log, true));
    }

    @After
    public void restore() {
        System.setOut(m_stdout);
    }

    @Test
    public void printsUsageWithFewerThanThreeArguments() throws Exception {
        Count.main(new String[] { "localhost", "8888" });
        assertEquals("java -jar count.jar proxy-host proxy-port local-port", m_log.toString().trim());
    }

    @Test(timeout = 20000)
    public void relaysLogsAndCountsEachConnection() throws Exception {
        ServerSocket upstream = new ServerSocket(0);
        ServerSocket probe = new ServerSocket(0);
        String[] args = { "localhost", "" + upstream.getLocalPort(), "" + probe.getLocalPort() };
        // Binding to port 0 picks two free ports; both are closed so Count can bind the local one
        // and the upstream is absent at first.
        probe.close();
        upstream.close();
        Thread relay = new Thread(() -> {
            try {
                Count.main(args);
            } catch (Exception e) {
            }
        });
        // The relay thread is never joined, and as a daemon it cannot keep the JVM alive.
        relay.setDaemon(true);
        relay.start();
        // proxy down: that client is closed and the relay goes on
        assertEquals(-1, connect(Integer.parseInt(args[2])).getInputStream().read());
        // The upstream is bound only after that first refused attempt, so later connections reach
        // it.
        upstream = new ServerSocket(Integer.parseInt(args[1]));

        byte[] answer = "HTTP/1.1 200 OK\r\n\r\n12345".getBytes();
        for (int i = 1; i <= 2; i++) {
            byte[] request = ("GET http://example.test/" + i + " HTTP/1.1\r\n\r\n").getBytes();
            Socket client = connect(Integer.parseInt(args[2]));
            client.getOutputStream().write(request);
            Socket remote = upstream.accept();
            assertArrayEquals(request, remote.getInputStream().readNBytes(request.length));
            remote.getOutputStream().write(answer);
            assertArrayEquals(answer, client.getInputStream().readNBytes(answer.length));
        }

        // Each log entry is a running total line followed by "number :port : request line", and
        // group 3 keeps the request text up to the line break.
        Matcher m = Pattern.compile("Total bytes downloaded: (\\d+)\\R(\\d) :\\d+ : (.*)\\R")
                .matcher(m_log.toString());
        long[] totals = new long[3];
        for (int i = 1; i <= 2; i++) {
            assertTrue(m.find());
            assertEquals("" + i, m.group(2));
            assertEquals("GET http://example.test/" + i + " ", m.group(3));
            totals[i] = Long.parseLong(m.group(1));
        }
        // Totals are cumulative, so the two entries must differ by exactly one 24-byte answer.
        assertEquals(answer.length, totals[2] - totals[1]);
    }

    @Test
    public void runLogsOnlyChunksWithAVersionToken() {
        String[] chunks = { "GET /a HTTP/1.0\r\n\r\n", "no version token here" };
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Connections are numbered 7 and 8, and each chunk must come out unchanged.
            new Count(new ByteArrayInputStream(chunks[i].getBytes()), out, 7 + i).run();
            assertEquals(chunks[i], out.toString());
        }
        assertTrue(m_log.toString().contains("\n7 :"));
        assertTrue(m_log.toString().contains(" : GET /a " + System.lineSeparator()));
        assertFalse(m_log.toString().contains("\n8 :"));
    }

    private static Socket connect(int port) throws Exception {
        // Retries every 50 ms until the relay listens; the test timeout bounds this loop.
        for ( ; ; ) {
            try {
                return new Socket("localhost", port);
            } catch (ConnectException e) {
                Thread.sleep(50);
            }
        }
    }
}
