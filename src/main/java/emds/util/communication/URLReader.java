package emds.util.communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

/**
 * Opens URLs for reading, following HTTP redirects, including redirects between http and https
 * that {@link HttpURLConnection} does not follow by itself.
 */
public class URLReader
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** the most redirects followed for one request */
    private static final int MAX_REDIRECTS = 10;

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    private URLReader()
    {
    }

    /**
     * Opens the URL for reading. For http(s) URLs, redirects (301, 302, 303, 307, 308) are followed up to
     * a limit; other URLs (file, jar, ...) are opened directly.
     *
     * @param url the URL to read
     * @return the stream of the content; the caller closes it
     * @throws IOException if the URL cannot be read, answers with an error or redirects too often
     */
    public static InputStream readFromURLWithRedirect(URL url) throws IOException
    {
        URL current = url;
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++)
        {
            URLConnection connection = current.openConnection();
            if (!(connection instanceof HttpURLConnection))
            {
                return connection.getInputStream();
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setConnectTimeout(CONNECT_TIMEOUT);
            http.setReadTimeout(READ_TIMEOUT);
            http.setInstanceFollowRedirects(false);
            int status = http.getResponseCode();
            if (isRedirect(status))
            {
                String location = http.getHeaderField("Location");
                http.disconnect();
                if (location == null || location.length() == 0)
                {
                    throw new IOException("redirect without location from " + current);
                }
                URL target = new URL(current, location);
                String protocol = target.getProtocol();
                if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
                {
                    throw new IOException("redirect to unsupported scheme from " + current + " to " + target);
                }
                logger.fine("redirect from " + current + " to " + target);
                current = target;
                continue;
            }
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
            {
                http.disconnect();
                throw new IOException("HTTP " + status + " reading " + current);
            }
            return http.getInputStream();
        }
        throw new IOException("too many redirects reading " + url);
    }

    private static boolean isRedirect(int status)
    {
        return status == HttpURLConnection.HTTP_MOVED_PERM
            || status == HttpURLConnection.HTTP_MOVED_TEMP
            || status == HttpURLConnection.HTTP_SEE_OTHER
            || status == 307
            || status == 308;
    }
}
