/*
 * Relays TCP traffic: it listens on a local port and, for each accepted client, opens a socket to
 * the given proxy host and port, then copies bytes both ways on two threads. The client-to-proxy
 * thread logs the text before an HTTP version token in each chunk it reads, while the
 * proxy-to-client thread adds chunk sizes to one static total that every log line prints.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Count implements Runnable {

    private final InputStream m_in;
    private final OutputStream m_out;
    private final int m_id;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("java -jar count.jar proxy-host proxy-port local-port");

            return;
        }

        String rhost = args[0];
        int rport = Integer.parseInt(args[1]);
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[2]));
        int id = 1;

        for ( ; ; ) {
            Socket client = ss.accept();
            InputStream cin = client.getInputStream();
            OutputStream cout = client.getOutputStream();
            Socket remote;

            try {
                remote = new Socket(rhost, rport);
            } catch (IOException e) {
                // If the proxy is unreachable, the client is dropped and id is not advanced.
                client.close();

                continue;
            }

            InputStream rin = remote.getInputStream();
            OutputStream rout = remote.getOutputStream();

            // positive id: client to proxy (requests), negative id: proxy to client (downloads)
            new Thread(new Count(cin, rout, id)).start();
            new Thread(new Count(rin, cout, -id)).start();

            // Each connection pair gets the next id, starting at 1.
            ++id;
        }
    }

    Count(InputStream in, OutputStream out, int id) {
        m_in = in;
        m_out = out;
        m_id = id;
    }

    void logit(String s) {
        System.out.println("Total bytes downloaded: " + m_size);
        System.out.println(m_id + " :" + System.currentTimeMillis() + " : " + s);
    }

    public void run() {
        byte[] b = new byte[32768];

        try {
            int nread;

            // Any thrown error ends copying silently; both streams are then closed.
            while ((nread = m_in.read(b)) > 0) {
                if (m_id > 0) {
                    // This constructor maps each byte to a char with high byte 0, so "GET /a
                    // HTTP/1.1" logs "GET /a ".
                    String r = new String(b, 0, 0, nread);
                    // Only the current chunk is searched.
                    int idx = r.indexOf("HTTP/1.0");

                    if (idx < 0) {
                        idx = r.indexOf("HTTP/1.1");
                    }

                    if (idx >= 0) {
                        logit(r.substring(0, idx));
                    }
                } else {
                    incSize(nread);
                }

                m_out.write(b, 0, nread);
            }
        } catch (Throwable th) {
        }

        try {
            m_in.close();
        } catch (Throwable t) {
        }

        // Closing a socket stream closes the socket, which also ends the other thread's read.
        try {
            m_out.close();
        } catch (Throwable t) {
        }
    }


    /**
     * Static and synchronized, so download threads of every connection add to one shared total.
     */
    private static final synchronized void incSize(int v) {
        m_size += v;
    }

    private static volatile long m_size = 0;
}
