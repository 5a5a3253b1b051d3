/*
 * Sends each kind of RemoteDAO post to the echo script on the local server and reads the parsed
 * reply from jsonResults. The echo reports what it received: the path, form fields, the
 * Authorization header, a JSON body or multipart parts. TokenDAO is checked the same way for its
 * token registration request.
 */
package br.com.lordeto.xcommerce.efacil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import br.com.ixrinia.prp.mobile.lib.prp.core.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteDAOTest {

    private String url;

    @Before
    public void setUp() throws Exception {
        // Starting the server here also serves TokenDAO, which posts to its own path rather than
        // this echo address.
        url = AndroidHost.start().url() + "/webservice/echo.php";
    }

    @Test
    public void saveTokenRegistersTheTokenWithTheNotifyService() throws Exception {
        TokenDAO dao = new TokenDAO();
        dao.saveToken("device-token");

        // The reply still carries the path the token request reached.
        assertEquals("/webservice/registerTokenOS.php", dao.jsonResults.getString("path"));
        JSONObject form = dao.jsonResults.getJSONObject("form");
        assertEquals("device-token", form.getString("token"));
        // The os field is sent as the single letter A alongside the token.
        assertEquals("A", form.getString("os"));
    }

    @Test
    public void eachKindOfPostReachesTheServiceAndParsesItsAnswer() throws Exception {
        RemoteDAO dao = new RemoteDAO();
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("name", "caf\u00e9 com leite");

        assertTrue(dao.doPostRequest(url, form));
        assertEquals("caf\u00e9 com leite", dao.jsonResults.getJSONObject("form").getString("name"));
        // A plain post sends no Authorization header, so the echo has null there.
        assertTrue(dao.jsonResults.isNull("authorization"));

        assertTrue(dao.doPostRequestAuth(url, form, "dXNlcjpzZWNyZXQ="));
        // The auth variant sends the given value after the word basic in lowercase.
        assertEquals("basic dXNlcjpzZWNyZXQ=", dao.jsonResults.getString("authorization"));

        // The JSON variant sends the object as the request body, which the echo returns under
        // json.
        assertTrue(dao.doPostRequestJson(url, new JSONObject().put("items", 3), "t"));
        assertEquals(3, dao.jsonResults.getJSONObject("json").getInt("items"));

        HashMap<String, Object> multipart = new HashMap<String, Object>();
        multipart.put("title", "a b");
        multipart.put("image", new byte[] {1, 2, 3, 4, 5});
        assertTrue(dao.doPostRequestWithImage(url, multipart));
        // Text parts arrive URL-encoded, so the space in "a b" comes back as a plus. The byte
        // array goes as a file part, and the echoed 5 matches the five bytes sent.
        assertEquals("a+b", dao.jsonResults.getJSONObject("parts").getString("title"));
        assertEquals("5", dao.jsonResults.getJSONObject("files").getString("image"));
    }
}
