/*
 * Sends HTTP POST requests with Apache HttpClient and parses each response body into the protected
 * jsonResults field for subclasses to read. There are three body styles: form-encoded
 * (postRequestWithUrl), JSON (postRequestWithJson) and multipart with binary parts
 * (postRequestWithUrlAndImage). Each doPost* wrapper calls one of them, parses the returned text
 * as a JSONObject and turns any exception into a false result. On failure jsonResults keeps its
 * previous value. Each request builds a new client and reads the shared timeOut and httpContext
 * fields, so set those before calling.
 */
package br.com.lordeto.xcommerce.efacil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class RemoteDAO {

    /**
     * Read once, when the class loads, from the "notify.url" system property, with a built-in
     * default; subclasses append service paths to it.
     */
    protected final static String SECURE_URL_JSON = System.getProperty("notify.url", "https://notify.service.example");

    /**
     * Holds the most recent successfully parsed response, replaced only when a doPost* call
     * returns true.
     */
    protected JSONObject jsonResults;
    private static final String LOCAL_TAG = null;

    /**
     * The field shadows the nested class name, so every Log.v and Log.e call in this class goes
     * through this instance to standard output.
     */
    private Log Log = new Log();

    private String errorMsg = "Erro conectando ao servidor";
    /**
     * In milliseconds; used as both connect and socket timeout by the form and JSON posts, but not
     * by the multipart post.
     */
    private int timeOut = 40000;
    /**
     * Passed unchanged as the context argument of every execute call; null unless a caller sets
     * one.
     */
    private HttpContext httpContext = null;

    /**
     * Both levels print the same way, as the tag, a space and the message; a null tag prints as
     * "null".
     */
    private class Log {
        void v(String tag, String msg) {
            System.out.println(tag + " " + msg);
        }
        void e(String tag, String msg) {
            System.out.println(tag + " " + msg);
        }
    }

    public RemoteDAO() {
    }

    public RemoteDAO(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public HttpContext getHttpContext() {
        return httpContext;
    }

    public void setHttpContext(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    /**
     * Sends a form post with no Authorization header. It returns true only if the body parses as a
     * JSON object. A non-200/400 status yields the fixed error text, which does not start with
     * '{', so parsing throws and the result is false.
     */
    public boolean doPostRequest(String serverURL, HashMap<String, String> postParams) {
        String postResult = "";

        try {

            postResult = postRequestWithUrl(serverURL, postParams, null);

            Log.v("RemoteDAO", "Post " + postResult);

            jsonResults = new JSONObject(postResult);

            Log.v("RemoteDAO", "Log Result " + jsonResults.toString());

            return true;
        } catch (Exception ex) {

            Log.v("RemoteDAO", "requestFinished Error " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }



    /**
     * Same flow as doPostRequest, but tokenAuth is forwarded and becomes an Authorization header
     * when it is non-null.
     */
    public boolean doPostRequestAuth(String serverURL, HashMap<String, String> postParams, String tokenAuth) {
        String postResult = "";

        try {

            postResult = postRequestWithUrl(serverURL, postParams, tokenAuth);

            Log.v("RemoteDAO", "Post " + postResult);

            jsonResults = new JSONObject(postResult);

            Log.v("RemoteDAO", "Log Result " + jsonResults.toString());

            return true;
        } catch (Exception ex) {

            Log.v("RemoteDAO", "requestFinished Error " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sends jsonPost as the raw request body. Success still depends on the response parsing as a
     * JSON object.
     */
    public boolean doPostRequestJson(String serverURL, JSONObject jsonPost, String tokenAuth) {
        String postResult = "";

        try {

            postResult = postRequestWithJson(serverURL, jsonPost, tokenAuth);

            Log.v("RemoteDAO", "Post " + postResult);

            jsonResults = new JSONObject(postResult);

            Log.v("RemoteDAO", "Log Result " + jsonResults.toString());

            return true;
        } catch (Exception ex) {

            Log.v("RemoteDAO", "requestFinished Error " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Values must be String or byte[]. A non-200 response leaves an empty body, and parsing ""
     * throws, so the result is false.
     */
    public boolean doPostRequestWithImage(String serverURL, HashMap<String, Object> postParams) {
        String postResult = "";

        try {

            postResult = postRequestWithUrlAndImage(serverURL, postParams);

            jsonResults = new JSONObject(postResult);

            return true;
        } catch (Exception ex) {

            Log.v("RemoteDAO", "requestFinished Error " + ex.getMessage());
            setErrorMsg(errorMsg);

            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the raw body for status 200 or 400. Any other status returns the same text as the
     * default errorMsg instead of throwing. Network and protocol errors propagate as IOException
     * or ClientProtocolException.
     */
    public String postRequestWithUrl(String posturl, HashMap<String, String> postData, String tokenAuth)
            throws ClientProtocolException, IOException {

        Log.v("RemoteDAO postRequestWithUrl1", posturl);

        StringBuilder output = new StringBuilder();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
        HttpConnectionParams.setSoTimeout(httpParams, timeOut);

        HttpClient httpClient;
        // Only an https URL gets the TLS-only registry.
        if (posturl.startsWith("https")) {

            Log.v("RemoteDAO postRequestWithUrl1", "Hostname check");

            // Setting the verifier on the shared factory from getSocketFactory() changes it for
            // every user of that factory.
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            // The registry holds only the https scheme, with 443 as the port used when the URL
            // names none.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("https", socketFactory, 443));
            ClientConnectionManager mgr =
                    new ThreadSafeClientConnManager(httpParams, registry);

            httpClient = new DefaultHttpClient(mgr, httpParams);

        } else {
            // A plain http URL uses the client's default scheme registry.
            httpClient = new DefaultHttpClient(httpParams);
        }

        HttpPost httpPost = new HttpPost(posturl);

        httpPost.addHeader("Pragma", "no-cache");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // HashMap iteration order is unspecified, so the parameter order in the body can vary.
        // Every value, including the token parameter sent by subclasses, is written to the log.
        for (String key : postData.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(key, postData.get(key)));
            Log.v("RemoteDAO postRequestWithUrl param", "key:" + key + " = " + postData.get(key));
        }

        // A null token means no Authorization header. Otherwise the header value is "basic "
        // followed by the token exactly as given, with no encoding here.
        if (tokenAuth != null) {
            httpPost.addHeader("Authorization", "basic " + tokenAuth);
        }

        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        HttpResponse response = httpClient.execute(httpPost, httpContext);

        StatusLine statusLine = response.getStatusLine();

        int statusCode = statusLine.getStatusCode();
        // A 400 body is read like a success, so the server's error JSON still reaches the caller
        // and parses into jsonResults.
        if ((statusCode == 200) || (statusCode == 400)) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            // No charset is given, so the platform default decodes the body. Lines are joined
            // without separators, which is harmless for JSON.
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        } else {
            Log.v("RemoteDAO", "Erro conectando ao servidor statusCode: " + statusCode);
            Log.v("RemoteDAO", "Erro conectando ao servidor response: " + response.getStatusLine().getReasonPhrase());

            return "Erro conectando ao servidor";
        }

        return output.toString();
    }

    /**
     * Has no https branch, so an https URL uses the client's default socket factory and hostname
     * checking.
     */
    public String postRequestWithJson(String posturl, JSONObject jsonPost, String tokenAuth)
            throws ClientProtocolException, IOException {

        Log.v("RemoteDAO postRequestWithUrl", posturl);

        StringBuilder output = new StringBuilder();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
        HttpConnectionParams.setSoTimeout(httpParams, timeOut);

        HttpClient httpClient;
        httpClient = new DefaultHttpClient(httpParams);

        HttpPost httpPost = new HttpPost(posturl);

        if (tokenAuth != null) {
            httpPost.addHeader("Authorization", "basic " + tokenAuth);
        }

        // The header and the entity both declare application/json.
        httpPost.addHeader("Content-Type", "application/json");

        StringEntity entityPost = new StringEntity(jsonPost.toString(), "UTF-8");
        entityPost.setContentType("application/json");

        httpPost.setEntity(entityPost);

        HttpResponse response = httpClient.execute(httpPost, httpContext);

        StatusLine statusLine = response.getStatusLine();

        int statusCode = statusLine.getStatusCode();
        if ((statusCode == 200) || (statusCode == 400)) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        } else {
            Log.v("RemoteDAO", "Erro conectando ao servidor statusCode: " + statusCode);
            Log.v("RemoteDAO", "Erro conectando ao servidor response: " + response.getStatusLine().getReasonPhrase());

            return "Erro conectando ao servidor";
        }

        return output.toString();
    }

    public String postRequestWithUrlAndImage(String posturl, HashMap<String, Object> postData)
            throws ClientProtocolException, IOException {

        StringBuilder output = new StringBuilder();

        // Built without the timeOut parameters, so this request uses the library's default
        // timeouts.
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(posturl);

        MultipartEntity mEntity = new MultipartEntity();

        try {
            for (String key : postData.keySet()) {

                if (postData.get(key) instanceof String) {
                    // String values are URL-encoded before they go into the multipart text part.
                    // For example, "a b" is sent as "a+b".
                    mEntity.addPart(key, new StringBody(URLEncoder.encode((String) postData.get(key), "UTF-8")));
                } else {
                    // Any non-String value is cast to byte[]. Every binary part gets the file name
                    // "img.jpg".
                    mEntity.addPart(key, new ByteArrayBody((byte[]) postData.get(key), "img.jpg"));
                }
            }
        } catch (Exception ee) {
            Log.e(LOCAL_TAG, "POST failed: " + ee.toString());
        }

        httpPost.setEntity(mEntity);

        HttpResponse response = httpClient.execute(httpPost, httpContext);

        StatusLine statusLine = response.getStatusLine();

        // Unlike the other two posts, only 200 is accepted here; any other status returns an empty
        // string.
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(content));

            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }

        } else {
            Log.v("RemoteDAO", "Failed to download file");
        }

        return output.toString();
    }
}
