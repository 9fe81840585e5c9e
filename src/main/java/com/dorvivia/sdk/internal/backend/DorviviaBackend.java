/*
 * Sends one tracking event to a postback endpoint as a single HTTP GET, with the referrer's click
 * id and the event id as query parameters. Events whose referrer has no click id make no request
 * and raise no exception. A non-2xx status or a transport failure raises BackendException, so the
 * caller treats a normal return as success.
 */
package com.dorvivia.sdk.internal.backend;

import android.net.Uri;

import com.dorvivia.sdk.internal.InternalLogger;
import com.dorvivia.sdk.internal.model.Referrer;
import com.dorvivia.sdk.internal.model.events.AttributedInstallEvent;
import com.dorvivia.sdk.internal.model.events.ConversionEvent;
import com.dorvivia.sdk.internal.model.events.Event;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class DorviviaBackend {

    /**
     * One client per backend instance, reused by every sendEvent call; its User-Agent is set once
     * in the constructor.
     */
    private final HttpClient httpClient;
    private final String postbackUrl;

    public static final String POSTBACK_URL =
            "https://tracker.example/postback";
    public static final String POSTBACK_URL_TEST =
            "https://test-tracker.example/postback";

    public DorviviaBackend(String postbackUrl) {
        this.postbackUrl = postbackUrl;
        this.httpClient = new DefaultHttpClient();
        this.httpClient.getParams()
                .setParameter(CoreProtocolPNames.USER_AGENT, "DorviviaSDK/0.1-preview (Android)");
    }

    public void sendEvent(Event event) throws BackendException {
        InternalLogger.d("Sending event: " + event);

        // Parameters are appended after any query already in the configured URL. For example,
        // POSTBACK_URL with click id "abc" and an install event gives
        // .../postback?cid=abc&txid=<eventId>&type=install.
        Uri.Builder uriBuilder = Uri.parse(postbackUrl).buildUpon();

        Referrer referrer = event.appInfo.referrer;

        if (referrer.hasClickId()) {
            uriBuilder.appendQueryParameter("cid", referrer.getClickId());
            uriBuilder.appendQueryParameter("txid", event.eventId);

            // Only these two subclasses add a parameter; any other Event subtype is sent with just
            // cid and txid.
            if (event instanceof AttributedInstallEvent) {
                uriBuilder.appendQueryParameter("type", "install");
            } else if (event instanceof ConversionEvent) {
                ConversionEvent conversionEvent = (ConversionEvent) event;
                uriBuilder.appendQueryParameter("payout", conversionEvent.payout.toPlainString());
            }

            String url = uriBuilder.build().toString();

            InternalLogger.d("GET " + url);

            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse response = httpClient.execute(httpGet);

                HttpEntity entity = response.getEntity();

                // The body is read before the status check so it can go into the exception; a
                // missing entity leaves it null.
                String data = null;
                if (entity != null) {
                    data = EntityUtils.toString(entity);
                }

                int statusCode = response.getStatusLine().getStatusCode();
                // Accepts only 2xx: 200 and 204 pass, while 302 and 500 throw with the body
                // attached.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new BackendException("Bad status code: " + statusCode, url, data, statusCode);
                }

            } catch (ClientProtocolException e) {
                // Transport errors are wrapped with the URL and status 0 and carry no response
                // body.
                throw new BackendException(e, url);
            } catch (IOException e) {
                throw new BackendException(e, url);
            }
        } else {
            InternalLogger.w("No CID: ignoring event. Marked as SENT.");
        }
    }
}
