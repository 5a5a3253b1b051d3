/*
 * Holds library-wide settings in static fields and gives out a lazily created singleton that
 * carries an application Context. init fills the settings from the provider and from device and
 * build information. configure then overrides localization and sets the push fields. generateToken
 * joins a device id, the configured salt, the current time in seconds and a salt index from
 * PrpCore, encrypts the result with AES and hex-encodes it. parseResponse turns an HTTP reply's
 * JSON body into a TaskResult. Code that reads these static fields, such as the request tasks,
 * depends on init having run first.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

class PrpHelper {

	/**
	 * Created on first use in getInstance, without synchronization.
	 */
	private static PrpHelper instance;
	private Context appContext;

    static String urlServer;
	static String dirPhotos;
	static String localization;
	static String clientName;
	static String platform;
	static String sdkVersion;
	static String deviceModel;
	static String appName;
	static String appVersion;
	static String installId;
	static String pushProvider;
	static String pushId;
	static String pushKey;
	static String pushSecret;

	private PrpHelper() {}

	final protected PrpHelper withContext(Context context){
		// Keeps only the first context it is given; later calls leave it unchanged unless
		// forContext has cleared it.
		if (appContext == null) appContext = context;
		return this;
	}

	/**
	 * Returns "" when the salt is empty or when any step throws. Otherwise the plain text looks
	 * like "deviceId+salt+12345+3" before encryption.
	 */
	final protected String generateToken(InitConfig initConfig){

		PrpCore core = PrpCore.getInstance();

		String salt = initConfig.salt;
        if (!salt.isEmpty())
        {
            String deviceId;

            try {
            	TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            	String telephonyId;
            	try {
            		telephonyId = tm.getDeviceId();
            	} catch (SecurityException e) {
            		// without the phone-state permission the device id can't be read; ANDROID_ID stands in
            		telephonyId = null;
            	}
            	// Uses the telephony id when one is available, and the ANDROID_ID setting
            	// otherwise.
            	if (telephonyId != null){
            		deviceId = telephonyId;
            	} else {
            		deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            	}
                // Whole seconds; for example, 12345678 ms becomes 12345.
                long timestamp = System.currentTimeMillis() / 1000;
                int currentSalt = core.nextSaltKey(initConfig);
                String enc = deviceId + "+" + salt + "+" + timestamp + "+" + currentSalt;
                return encrypt(enc);

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        } 
        			
		return "";		
	}
	
	/**
	 * Overwrites the shared settings on each call. If the package cannot be found, appVersion
	 * keeps its earlier value, which is null on the first call.
	 */
	static void init(PrpCustomImplementationProvider provider, Context context){

        urlServer = provider.UrlServerConstant();
		dirPhotos = provider.DirPhotosConstant();
        localization = provider.LocalizationConstant();
        clientName = provider.ClientNameConstant();

        platform = "android";

        sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive. Manufacturer "Acme" with model "Acme X1" gives "Acme X1";
        // manufacturer "acme" with model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            deviceModel = capitalize(model);
        } else {
            deviceModel = capitalize(manufacturer) + " " + model;
        }

		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.d("PRP_CORE_CONSTANTS", "Nao foi possivel localizar a versao do aplicativo");
	    }
		
        installId = InstallationId.getInstallationId(context);		

	}

	static void configure(PrpLibConfig prpLibConfig) {

		// Replaces the localization that init took from the provider.
		localization = prpLibConfig.getLocalization();

		// The push fields change only when a notification config is present; otherwise they keep
		// their earlier values.
		if (prpLibConfig.getNotificationConfig() != null) {
            pushId = prpLibConfig.getNotificationConfig().getPushId();
            pushProvider = prpLibConfig.getNotificationConfig().getProvider();
            pushKey = prpLibConfig.getNotificationConfig().getPushKey();
            pushSecret = prpLibConfig.getNotificationConfig().getPushSecret();
		}
	}

	protected static PrpHelper getInstance(){

		if (instance == null){
			instance = new PrpHelper();
		} 

		return instance;
	}

    /**
     * Clears the stored context before calling withContext, so the given context always replaces
     * the old one. The swap is synchronized on the singleton.
     */
    protected static PrpHelper forContext(Context context){
        PrpHelper helper = PrpHelper.getInstance();
        synchronized(helper){
            helper.appContext = null;
            return helper.withContext(context);
        }
    }

	private static String capitalize(String s) {

		// Returns "" for null or empty input; only the first character is ever changed.
		if (s == null || s.length() == 0) {
			return "";
		}

		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}	
	
	@SuppressLint("DefaultLocale")
	private static String encrypt(String data) {

        // Runs on every call; Security.addProvider leaves the provider list unchanged when a
        // provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());

        byte[] input = data.getBytes();
        // secret key for AES (placeholder: the real 16-byte key goes here)
        byte[] keyBytes = new byte[16];
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        try {

            // ECB mode with PKCS7 padding from the BC provider. The output is the input rounded up
            // to the next 16-byte block, with a full extra block when the input is already a
            // multiple of 16; 20 input bytes give 32 output bytes, or 64 hex characters.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            // create a buffer sufficient for the output.
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];

            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);

            // Writes the final padded block into the same buffer, just after the ctLength bytes
            // that update produced.
            cipher.doFinal(cipherText, ctLength);

            return toHex(cipherText);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
        
        // Reached only when encryption throws, so callers get "".
        return "";
	}
	
	
	/**
	 * A null response gives a taskError. Otherwise the body must be JSON with an integer
	 * "status_code". A negative code takes its text from "error_message", and zero or above takes
	 * it from "message"; for example, -2 reads error_message and 0 reads message.
	 */
	static TaskResult parseResponse(HttpResponse response) {
		
		// Stays the taskError default when reading or parsing fails; only its message is set to
		// the exception text.
		TaskResult result = TaskResult.taskError();
		
		if (response != null) {
			
			try {						
				
				String responseText = readBody(response);				
				JSONObject jsonResult = new JSONObject(responseText);
				
				Integer statusCode = jsonResult.getInt("status_code");
				Object msgObj = null;
                if (statusCode < 0)
                    msgObj = jsonResult.opt("error_message");
                else
                    msgObj = jsonResult.opt("message");
                String statusMessage = null;
                if (msgObj != null){
                    statusMessage = (String)msgObj;
                }

				result = new TaskResult(statusCode, statusMessage);

				try {
					// If attaching the JSON fails, the result keeps its status code, but its
					// message is replaced by the exception text.
					result.setData(jsonResult);
				} catch (JSONException e1) {				
					result.setMessage(e1.getMessage());
					e1.printStackTrace();
				}
				
			} catch (JSONException e) {
				result.setMessage(e.getMessage());
				e.printStackTrace();

			} catch (ParseException e) {				
				result.setMessage(e.getMessage());
				e.printStackTrace();				
				
			} catch (IOException e) {
				result.setMessage(e.getMessage());
				e.printStackTrace();
			}
			
		} else {					
			result = TaskResult.taskError();
		}
		
		return result;
	}
		
	private static String readBody(HttpResponse response) throws IOException {

		StringBuilder body = new StringBuilder();				
		
		BufferedReader reader = null;
		try {
	
			// Un-gzips the body when the entity is gzip-encoded; the reader decodes it with the
			// platform default charset.
			InputStream contentStream = AndroidHttpClient.getUngzippedContent(response.getEntity());								
			reader = new BufferedReader(new InputStreamReader(contentStream));
						
			String line = null;
			while((line = reader.readLine()) != null) {
				// Joins the lines without separators, so line breaks are dropped; a JSON body
				// still parses the same way.
				body.append(line);
			}
			
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
			
		return body.toString();
	}

	private static String toHex(byte[] text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text) {
			// Each byte becomes two lowercase hex digits. The mask keeps negative bytes from being
			// sign-extended, so byte -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
}
