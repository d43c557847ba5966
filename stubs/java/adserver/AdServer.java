/*
 * Stand-in for the ad-insertion servers that the sample app names (csm.example, csm.stream.example,
 * csm.cdn.example, live.stream.example), which cannot be reached from here. It is an HTTP proxy on
 * this machine that answers every request itself from a data folder: http through absolute URLs,
 * https through CONNECT with the self-signed certificate in stubs/adserver/.
 */
package adserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Serves the file at data folder/host/path for each request, whatever its query string or
 * path parameters (such as ;jsessionid=...), with a content type from the file's extension, and
 * 404 for a file it lacks. Each request it receives is printed as one line, method and full URL.
 */
public final class AdServer
{
    /** The sample streams, the default data folder. */
    public static final String DEFAULT_DATA = "stubs/csm-data";
    private static final String KEY_STORE = "stubs/adserver/server.p12";
    private static final String TRUST_STORE = "stubs/adserver/trust.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File mDataFolder;
    private final ServerSocket mServerSocket;
    private final SSLContext mSslContext;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();

    private AdServer(File dataFolder) throws IOException, GeneralSecurityException
    {
        mDataFolder = dataFolder;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE))
        {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        mSslContext = SSLContext.getInstance("TLS");
        mSslContext.init(keyManagers.getKeyManagers(), null, null);
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Start serving the data folder, and point this JVM's http and https proxy settings at the
     * server, trusting its certificate.
     *
     * @param dataFolder the folder holding a folder per host.
     * @return the running server.
     */
    public static AdServer startAsProxy(File dataFolder) throws IOException, GeneralSecurityException
    {
        final AdServer server = new AdServer(dataFolder);
        String port = Integer.toString(server.mServerSocket.getLocalPort());
        String host = server.mServerSocket.getInetAddress().getHostAddress();
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", new File(TRUST_STORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Thread acceptor = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                server.accept();
            }
        }, "AdServer");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("[ad-server] serving " + dataFolder + " as the proxy at " + host + ":" + port);
        return server;
    }

    /** @return every request received so far, as "METHOD URL" */
    public List<String> getRequests()
    {
        return mRequests;
    }

    public void stop() throws IOException
    {
        mServerSocket.close();
        mExecutor.shutdownNow();
    }

    private void accept()
    {
        while (!mServerSocket.isClosed())
        {
            try
            {
                final Socket socket = mServerSocket.accept();
                mExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        serve(socket);
                    }
                });
            }
            catch (IOException e)
            {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket client = socket)
        {
            String[] request = readRequestLine(client.getInputStream());
            if (request == null)
            {
                return;
            }
            if (request[0].equals("CONNECT"))
            {
                record("CONNECT", request[1]);
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = request[1].split(":")[0];
                try (SSLSocket tls = (SSLSocket) mSslContext.getSocketFactory().createSocket(client, host,
                        client.getPort(), true))
                {
                    tls.setUseClientMode(false);
                    String[] inner = readRequestLine(tls.getInputStream());
                    if (inner != null)
                    {
                        respond(inner[0], "https://" + host + inner[1], tls.getOutputStream());
                    }
                }
            }
            else
            {
                respond(request[0], request[1], client.getOutputStream());
            }
        }
        catch (IOException e)
        {
            System.out.println("[ad-server] connection failed: " + e);
        }
    }

    private void respond(String method, String url, OutputStream out) throws IOException
    {
        record(method, url);
        URL parsed = new URL(url);
        // Path parameters such as ;jsessionid=... do not change which file is served
        File file = new File(new File(mDataFolder, parsed.getHost()), parsed.getPath().replaceAll(";[^/]*", ""));
        byte[] body;
        String status;
        String type;
        if (file.isFile())
        {
            body = Files.readAllBytes(file.toPath());
            status = "200 OK";
            type = contentType(file.getName());
        }
        else
        {
            body = "Not found".getBytes(StandardCharsets.ISO_8859_1);
            status = "404 Not Found";
            type = "text/plain";
        }
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD"))
        {
            out.write(body);
        }
        out.flush();
    }

    private void record(String method, String url)
    {
        mRequests.add(method + " " + url);
        System.out.println("[ad-server] " + method + " " + url);
    }

    private static String contentType(String name)
    {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension)
        {
            case "m3u8":
                return "application/vnd.apple.mpegurl";
            case "mpd":
                return "application/dash+xml";
            case "xml":
                return "application/xml";
            case "ts":
                return "video/mp2t";
            case "png":
                return "image/png";
            case "html":
                return "text/html";
            default:
                return "application/octet-stream";
        }
    }

    /** Reads the request line and the headers after it: method and target, null at end of stream. */
    private static String[] readRequestLine(InputStream in) throws IOException
    {
        String line = readLine(in);
        if (line == null || line.isEmpty())
        {
            return null;
        }
        String header;
        do
        {
            header = readLine(in);
        }
        while (header != null && !header.isEmpty());
        String[] parts = line.split(" ");
        return new String[] { parts[0], parts[1] };
    }

    /** Reads a line byte by byte, so nothing after it is consumed before TLS starts. */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            if (c != '\r')
            {
                line.write(c);
            }
        }
        return (c == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
    }
}
