/*
 * Apache ResponseHandler that returns a GET response body as bytes and records its declared
 * charset in ApiClient.charset for fetchJsonObject to decode with.
 */
package app.net2;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public final class ByteArrayResponseHandler implements ResponseHandler<byte[]> {
    public byte[] handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // Null when there is no body or no declared charset.
        ApiClient.charset = entity != null ? EntityUtils.getContentCharSet(entity) : null;
        if (entity != null) {
            return EntityUtils.toByteArray(entity);
        } else {
            return null;
        }
    }
}
