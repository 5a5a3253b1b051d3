/*
 * Registers a device push token by form-posting it, with fixed app, client-code and OS fields, to
 * the notification service.
 */
package br.com.lordeto.xcommerce.efacil;

import java.util.HashMap;

public class TokenDAO extends RemoteDAO {

    public void saveToken(String token) {

        String serverURL = SECURE_URL_JSON + "/webservice/registerTokenOS.php";

        String app = "YOUR_APP_ID";
        String cod = "YOUR_CLIENT_CODE";
        String os = "A";

        HashMap<String, String> postParams = new HashMap<String, String>();

        postParams.put("token", token);
        postParams.put("app", app);
        postParams.put("cod", cod);
        postParams.put("os", os);

        // The boolean result is ignored; callers can only inspect jsonResults.
        doPostRequest(serverURL, postParams);
    }

}
