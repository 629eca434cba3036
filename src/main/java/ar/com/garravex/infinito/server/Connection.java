/*
 * Sends a JSON body to a service path under the base URL stored in the SessionManager and returns
 * the reply parsed as a JSONObject. Both overloads open an HttpURLConnection, set a JSON content
 * type and timeouts, and write the body. They read the reply only on HTTP 200 and disconnect in
 * finally. They return null when the status is not 200 or when sending, reading or parsing throws.
 * The overload taking a token adds Token and RequestID headers, with the RequestID chosen from the
 * session's retry flag and transaction numbers.
 */
package ar.com.garravex.infinito.server;

import android.util.Log;

import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Connection {	
	
	/**
	 * The path is concatenated directly onto the stored base URL, so any separator between them
	 * must already be in one of the two strings; callers must expect null.
	 */
	public static JSONObject executeMethod(JSONObject obj, String urlWS, String method, SessionManager session){
		JSONObject jsonObject = null;
		HttpURLConnection urlConnection = null;
		URL url;
		try {
			String prodUrl = session.getUrlAmbiente();
			String pathURL = prodUrl + urlWS;
			
			// Writes the full URL to the file log through the session's Context before connecting.
			Util.writeFileLog(session.getContext(), "INFO - Connection - executeMethod - URL: " + pathURL);
			
			url = new URL(pathURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestMethod(method);
			  
		    // Cuando no hay conexion o no hay resultado
		    urlConnection.setConnectTimeout(10000);
		    // Connect timeout 10 s and read timeout 12 s; exceeding either throws, which lands in
		    // the catch and leaves the result null.
		    urlConnection.setReadTimeout(12000);
	
	       	// getOutputStream starts the request; the JSON text is written and flushed here.
	       	OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
	        wr.write(obj.toString());
	        wr.flush();

	        StringBuilder sb = new StringBuilder();
	        // getResponseCode waits for the reply. Any status other than 200 skips reading, so the
	        // error body is dropped and null is returned.
	        int HttpResult = urlConnection.getResponseCode();
	        urlConnection.getResponseMessage();
			if (HttpResult == HttpURLConnection.HTTP_OK) {
			    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
			    String line = null;
			    while ((line = br.readLine()) != null) {
			        // Lines are rejoined with "\n" before parsing. A body that is not a JSON
			        // object makes the JSONObject constructor throw, and the method returns null.
			        sb.append(line + "\n");
			    }
			    br.close();
			    jsonObject = new JSONObject(sb.toString());
			}  
			
			Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
	        Log.i("MSG" , urlConnection.getResponseMessage());
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are written to the file log only in this overload; the token overload just
			// prints the stack trace.
			Util.writeFileLog(session.getContext(), "ERROR - Connection - executeMethod: " + e);
		} finally {
			if (urlConnection != null) {
				// disconnect runs on success and failure alike.
				urlConnection.disconnect();
			}
		} 
		return jsonObject;
	}
	
	/**
	 * Works like the first overload, with Token and RequestID headers added and longer timeouts.
	 */
	public static JSONObject executeMethod(JSONObject obj, String urlWS, String method, String token, SessionManager session){
		JSONObject jsonObject = null;
		HttpURLConnection urlConnection = null;
		URL url;
		try {
			String prodUrl = session.getUrlAmbiente();
			String pathURL = prodUrl + urlWS;

			url = new URL(pathURL);			
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Token", token);
			
			String requestID = "";
			// When the stored retry flag is "true", the last saved transaction number is sent as
			// RequestID instead of a new one.
			if(session.isAPiRetry().equals("true")){
				// Reintento: se reutiliza el nroTransaccion de la transaccion anterior como RequestID.
				try {
					requestID = session.getLastNroTransaccion();
				} catch (Exception e) {
					// se envia un RequestID vacio
				}
				
				urlConnection.setRequestProperty("RequestID", requestID);
				// The flag is cleared before the request goes out, so it covers exactly one call
				// whether or not that call succeeds.
				session.setIsApiRetry("false");	
			} else {
				// Flujo normal: se obtiene el nroTransaccion y se lo pasa por header.
				try {
					// The normal path asks Util for a transaction number; if that throws, the
					// header is sent with the empty string set above.
					requestID = Util.getNroTransaccion(session);
				} catch (Exception e) {
					// se envia un RequestID vacio
				}

				urlConnection.setRequestProperty("RequestID", requestID);
			}
			
		  	urlConnection.setRequestMethod(method);
		    // Cuando no hay conexion o no hay resultado
		    urlConnection.setConnectTimeout(20000);
		    // 20 s connect and 22 s read, longer than the 10 s and 12 s of the other overload.
		    urlConnection.setReadTimeout(22000);
		    
       		OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
       		wr.write(obj.toString());
       		wr.flush();

       		StringBuilder sb = new StringBuilder();
       		int HttpResult = urlConnection.getResponseCode();
       		urlConnection.getResponseMessage();
       		if (HttpResult == HttpURLConnection.HTTP_OK) {
       			urlConnection.getHeaderField("Content-Encoding");
       			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
       			String line = null;
		    while ((line = br.readLine()) != null) {
		        sb.append(line + "\n");
		    }
		    br.close();
		    jsonObject = new JSONObject(sb.toString());
		}  
		
			Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
	        Log.i("MSG" , urlConnection.getResponseMessage());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return jsonObject;
	}
}
