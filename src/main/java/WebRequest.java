/*
 * Reads a whole HTTP response into memory through the MIDP generic connection framework and
 * decodes it as UTF-8. Once the connection is open, the stream and the connection are closed
 * whether reading succeeds or throws.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class WebRequest {

    // Fetches the url and returns the whole answer body; a failure throws
    public static final String fetch(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        InputStream input = null;
        try {
            input = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            while ((b = input.read()) != -1) {
                body.write(b);
            }
            return new String(body.toByteArray(), "UTF-8");
        }
        finally {
            // input is null when openInputStream threw, so only the connection is closed then.
            if (input != null) {
                input.close();
            }
            connection.close();
        }
    }
}
