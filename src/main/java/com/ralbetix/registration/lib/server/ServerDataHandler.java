package com.ralbetix.registration.lib.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * For each atomic HTTP request there must exists at least one instance of this class to provide
 * previous prepared {@linkplain HttpEntity} and {@linkplain Header}s for HTTP request.
 * All subclasses must implement methods {@linkplain #requestEntity()},
 * {@linkplain #requestHeaders()} and {@linkplain #extractContent(HttpResponse)}.
 */
public abstract class ServerDataHandler {

    /**
     * @return entity for the POST request
     */
    public abstract HttpEntity requestEntity();

    /**
     * @return {@linkplain Header}s of request
     */
    public abstract Collection<Header> requestHeaders();

    /**
     * When HTTP request is ended with status 200 this method is invoked lastly to extract
     * content from HTTP {@linkplain HttpResponse} instance.
     *
     * @param aResponse response contains all data that is received from server
     * @return extracted content as string or {@code null} if content can't be extracted because of some
     * error
     */
    public abstract String extractContent(HttpResponse aResponse);

    /**
     * Uses the charset named by the entity's Content-Encoding header if the platform supports it,
     * otherwise the platform default. Compression names such as gzip are not charsets, so they
     * fall back to the default.
     */
    protected Charset getContentEncoding(HttpEntity aEntity) {
        Charset encoding;

        encoding = Charset.defaultCharset();

        Header contentEncoding = aEntity.getContentEncoding();

        if(contentEncoding != null && Charset.isSupported(contentEncoding.getValue())) {
            encoding = Charset.forName(contentEncoding.getValue());
        }

        return encoding;
    }

    /**
     * Decodes with the platform default charset, which can differ between devices.
     */
    protected String getContentFromStream(InputStream aStream) throws IOException {
        return getContentFromStream(aStream, Charset.defaultCharset());
    }

    /**
     * Reads the whole stream into memory. A null stream gives "".
     */
    protected String getContentFromStream(InputStream aStream, Charset aEncoding) throws IOException {
        String response;
        if(aStream != null) {
            Writer writer = new StringWriter();

            // Each read copies up to 1024 characters. The buffer size limits only each step, not
            // the total length.
            char[] buffer = new char[1024];
            try {
                Reader reader = new InputStreamReader(new BufferedInputStream(aStream), aEncoding);
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, count);
                }
            } finally {
                // Closes the caller's stream even when a read fails, so the caller must not use it
                // afterwards.
                aStream.close();
            }

            response = writer.toString();
        }
        else {
            response = "";
        }

        return response;

    }
}
