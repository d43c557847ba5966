package com.velnodex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * The ad-server stand-in for the tests, serving a copy of the sample streams to which tests add
 * their own documents, and a main looper kept in step with real time while the SDK's threads run.
 */
public final class Streams
{
    private static AdServer sServer;
    private static Path sData;

    private Streams() {}

    /** The stand-in, started on first use as this JVM's http and https proxy. */
    public static synchronized AdServer server() throws Exception
    {
        // Started once and shared by every test in this JVM. The method is synchronized so
        // concurrent callers cannot start two servers or copy the data twice.
        if (sServer == null)
        {
            // The sample streams are copied to a temporary folder, so write() and delete() never
            // change the files under AdServer.DEFAULT_DATA.
            sData = Files.createTempDirectory("csm-data");
            Path source = Paths.get(AdServer.DEFAULT_DATA);
            try (Stream<Path> files = Files.walk(source))
            {
                // Files.walk yields each directory before its contents, so a file's folder exists
                // before the file is copied. The first path is the source itself, which maps to
                // sData.
                for (Path file : (Iterable<Path>) files::iterator)
                {
                    Path target = sData.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file))
                    {
                        Files.createDirectories(target);
                    }
                    else
                    {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            sServer = AdServer.startAsProxy(sData.toFile());
        }
        return sServer;
    }

    /** Serve the text at http(s)://path, path starting with the host. */
    public static void write(String path, String text) throws Exception
    {
        server();
        // Relies on server() having set sData just above.
        Path file = sData.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Stop serving the file at path. */
    public static void delete(String path) throws Exception
    {
        server();
        Files.deleteIfExists(sData.resolve(path));
    }

    /** @return the text of a file of the sample streams */
    public static String read(String path) throws IOException
    {
        // This reads the original samples, not the served copy, so it does not see text added by
        // write().
        return new String(Files.readAllBytes(new File(AdServer.DEFAULT_DATA, path).toPath()), StandardCharsets.UTF_8);
    }

    /** @return the first request received whose "METHOD URL" starts with the prefix, or null */
    public static String request(String prefix) throws Exception
    {
        // getRequests() is a CopyOnWriteArrayList, so this can iterate while server threads keep
        // adding requests.
        for (String request : server().getRequests())
        {
            if (request.startsWith(prefix))
            {
                return request;
            }
        }
        return null;
    }

    /** @return how many requests received start with the prefix */
    public static int count(String prefix) throws Exception
    {
        int count = 0;
        for (String request : server().getRequests())
        {
            count += request.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    /** Wait until a request starting with the prefix is received, and return it. */
    public static String awaitRequest(final String prefix, long timeoutMillis) throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return request(prefix) != null;
            }
        }, timeoutMillis);
        // Gives null when the wait timed out, since waitFor's result is not checked.
        return request(prefix);
    }

    /** Run the main looper in step with real time. */
    public static void run(long millis) throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Never true, so the looper runs for the whole time.
                return false;
            }
        }, millis);
    }

    /**
     * Run the main looper in step with real time until the condition holds.
     *
     * @return whether the condition held within the time.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception
    {
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        // The condition is checked before any wait, so one already true returns at once without
        // advancing the looper. A zero timeout still checks it once.
        while (!condition.call())
        {
            if (System.currentTimeMillis() >= end)
            {
                return false;
            }
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Advances the Robolectric main looper by the real time elapsed since the last step,
            // so delayed main-thread tasks fire in step with the SDK's own threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }
}
