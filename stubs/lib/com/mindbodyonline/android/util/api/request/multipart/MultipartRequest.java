// Stand-in for the maker's upload request: posts files as multipart/form-data and parses a JSON answer.
package com.mindbodyonline.android.util.api.request.multipart;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.mindbodyonline.android.util.api.request.GsonRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MultipartRequest<T> extends GsonRequest<T> {

    private static final String BOUNDARY = "fma-part-boundary";

    private final String[] partNames;
    private final String[] fileNames;
    private final byte[][] data;

    public MultipartRequest(int method, String url, Class<T> type, Map<String, String> headers,
                            Response.Listener<T> listener, Response.ErrorListener errorListener,
                            String[] partNames, String[] fileNames, byte[][] data) {
        super(method, url, type, headers, listener, errorListener);
        this.partNames = partNames;
        this.fileNames = fileNames;
        this.data = data;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < partNames.length; i++) {
            String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + partNames[i]
                    + "\"; filename=\"" + fileNames[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8), 0, head.length());
            out.write(data[i], 0, data[i].length);
            out.write('\r');
            out.write('\n');
        }
        byte[] tail = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }
}
