package com.ralnevan.ww.android.network.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body of file parts, held in memory so that a retry can send it again.
 */
public class SimpleMultipartEntity extends AbstractHttpEntity {

    private final String boundary = UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public SimpleMultipartEntity() {
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addPart(String key, File file, boolean isLast) {
        try {
            addPart(key, file.getName(), new FileInputStream(file), isLast);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read " + file, e);
        }
    }

    /** Adds one file part read from the stream, which is closed; the last part closes the body. */
    public void addPart(String key, String fileName, InputStream in, boolean isLast) {
        try {
            try {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Transfer-Encoding: binary\r\n\r\n").getBytes("UTF-8"));
                byte[] buffer = new byte[4096];
                int l;
                while ((l = in.read(buffer)) != -1) {
                    out.write(buffer, 0, l);
                }
                out.write("\r\n".getBytes("UTF-8"));
                if (isLast) {
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to read " + fileName, e);
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return out.size();
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        out.writeTo(outstream);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
