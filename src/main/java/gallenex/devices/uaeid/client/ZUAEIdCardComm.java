/*
 * Wraps one JAX-RS client that calls REST endpoints of the card service at the base URI from
 * smProperties: connecting a reader, posting and removing card data, unregistering a device, alive
 * notifications, connection checks and fetching app parameters. The constructor builds the shared
 * client through initialize(), and each endpoint method then forms its target from that base URI
 * plus its own path. Most methods read the body only on status 200 and close the response
 * afterwards, returning null, an empty string or false otherwise. Two methods turn a plain-text
 * body into a boolean that is true only when the body reads "true".
 */
package gallenex.devices.uaeid.client;

import static gallenex.devices.uaeid.ZUAEIDCardReaderProperties.smProperties;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import gallenex.devices.uaeid.ZUAEIDCardPublicData;

/**
 * This class contains methods that handle communication with UAE card SM
 */
public class ZUAEIdCardComm {
    /**
     * Shared client used by every request method; it is created once in initialize(), so requests
     * rely on the constructor having run.
     */
    Client smClient;

    public ZUAEIdCardComm() {
        initialize();

    }

    void initialize() {
        SSLContext sc = null;

        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            // With null key and trust managers, the context falls back to the platform's installed
            // default managers.
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        smClient = ClientBuilder.newBuilder().sslContext(sc).build();
    }

    /**
     * a wrapper for the card info post call
     *
     * @param deviceId the connected device id
     * @param cardData the card data to send
     */
    public boolean sendCardData(final String deviceId, final ZUAEIDCardPublicData cardData) {
        // The result is true only when the service answers with the text "true", ignoring case.
        return this.putCardInfo(deviceId, cardData);
    }

    public void removeCardData(final String deviceId) {
        // Sends a DELETE to /removeCardInfo/{deviceId}. Only the status is printed and the body is
        // never read before the response is closed.
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/removeCardInfo/" + deviceId);


        System.out.println("REMOVE card info: " + webTarget.getUri());

        Invocation.Builder invocationBuilder =
                webTarget.request(new MediaType[]{MediaType.APPLICATION_JSON_TYPE.withCharset("utf-8")});

        // The request declares JSON while the reply is accepted as UTF-8 plain text, the same
        // pairing putCardInfo and unregisterDevice use.
        invocationBuilder.accept(new MediaType[]{MediaType.TEXT_PLAIN_TYPE.withCharset("utf-8")});

        Response response = invocationBuilder
                .delete();


        System.out.println(response.getStatus());
        response.close();

    }

    /**
     * test the interface towards the SM
     *
     * @return the string form of the response
     */
    String testInterface() {
        // Sends a GET to /ping. The body is read only on status 200 and is not kept, and the
        // method returns the response object's own toString text.
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/ping");

        System.out.println("Get test interface: " + webTarget.getUri());
        Invocation.Builder invocationBuilder = webTarget.request(new String[]{MediaType.TEXT_PLAIN});

        Response response = invocationBuilder.get();

        if (response.getStatus() == 200) {
            response.readEntity(String.class);
        } else {
            System.err.println("Error status not OK: " + response.getStatus());
        }
        response.close();

        return response.toString();
    }

    public String connectDevice(String readerName) {
        // A ping goes out before each connect, and its outcome does not affect what follows.
        testInterface();
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/connectDevice/127.0.0.1");

        Invocation.Builder invocationBuilder = webTarget.request(new String[]{MediaType.TEXT_PLAIN});

        // The reader name is posted as plain text to a path that always names 127.0.0.1.
        Response response = invocationBuilder.post(Entity.entity(readerName, MediaType.TEXT_PLAIN));

        // Stays null for any status other than 200, so callers receive null when the connect
        // fails.
        String respReturn = null;
        if (response.getStatus() == 200) {
            respReturn = response.readEntity(String.class);
        } else {
            System.err.println("Error status not OK: " + response.getStatus());
        }
        response.close();

        return respReturn;
    }


    private boolean putCardInfo(String deviceId, ZUAEIDCardPublicData cardData) {

        // Card data is posted as UTF-8 JSON to /senCardInfo/{deviceId}, and the body is read
        // whatever the status.
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/senCardInfo/" + deviceId);

        System.out.println("PUT card info: " + webTarget.getUri());

        Invocation.Builder invocationBuilder =
                webTarget.request(new MediaType[]{MediaType.APPLICATION_JSON_TYPE.withCharset("utf-8")});


        invocationBuilder.accept(new MediaType[]{MediaType.TEXT_PLAIN_TYPE.withCharset("utf-8")});

        Response response = invocationBuilder
                .post(Entity.entity(cardData, MediaType.APPLICATION_JSON_TYPE.withCharset("utf-8")));

        System.out.println(response.getStatus());

        String value = response.readEntity(String.class);


        // Boolean(String) yields true only for "true" in any case; any other text, including an
        // error body or null, yields false.
        boolean val = new Boolean(value);

        //TODO check error handling
        return val;
    }

    public String unregisterDevice(String deviceId) {

        // Sends a GET to /unregisterDevice/{deviceId} and returns the body whatever the status,
        // without closing the response first.
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/unregisterDevice/" + deviceId);

        System.out.println("Unregister device: " + webTarget.getUri());

        Invocation.Builder invocationBuilder =
                webTarget.request(new MediaType[]{MediaType.APPLICATION_JSON_TYPE.withCharset("utf-8")});

        invocationBuilder.accept(new MediaType[]{MediaType.TEXT_PLAIN_TYPE.withCharset("utf-8")});

        Response response = invocationBuilder
                .get();

        System.out.println(response.getStatus());

        //TODO check error handling
        return response.readEntity(String.class);
    }

    public String sendAliveNotification(String aliveNotification) {
        // The notification text becomes part of the URL path. Any status other than 200 returns an
        // empty string.
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/sendAliveNotification/" + aliveNotification);


        Invocation.Builder invocationBuilder = webTarget.request(new String[]{MediaType.TEXT_PLAIN});

        Response response = invocationBuilder.get();
        String respReturn = "";

        if (response.getStatus() == 200) {
            respReturn = response.readEntity(String.class);
        } else {
            System.err.println("Error status not OK: " + response.getStatus());
        }
        response.close();

        return respReturn;
    }

    /**
     * Returns false at once on any status other than 200. On 200 it returns true only when the
     * body reads "true", ignoring case.
     */
    public boolean checkDeviceConnected(String smid) {
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/checkDeviceConnected/" + smid);


        Invocation.Builder invocationBuilder = webTarget.request(new String[]{MediaType.TEXT_PLAIN});

        Response response = invocationBuilder.get();
        String respReturn = null;

        if (response.getStatus() == 200) {
            respReturn = response.readEntity(String.class);
        } else {
            System.err.println("Error status not OK: " + response.getStatus());
            response.close();
            return false;
        }

        boolean val = new Boolean(respReturn);

        return val;
    }

    /**
     * Sends a GET to /getCardReaderAppParameters and returns the body on 200, or an empty string
     * otherwise.
     */
    public String getAppParameters() {
        WebTarget webTarget = smClient.target(smProperties.getRestUri()).path("/getCardReaderAppParameters");


        Invocation.Builder invocationBuilder = webTarget.request(new String[]{MediaType.TEXT_PLAIN});

        Response response = invocationBuilder.get();
        String respReturn = "";

        if (response.getStatus() == 200) {
            respReturn = response.readEntity(String.class);
        } else {
            System.err.println("Error status not OK: " + response.getStatus());
        }
        response.close();

        return respReturn;
    }


    public static class InsecureTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }


    public class InsecureHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public interface Notifier {
        void NotifyEvent(String event);
    }
}
