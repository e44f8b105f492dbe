/*
 * Builds and sends HTTP requests to one URL and keeps the outcome of the latest call. Callers add
 * headers and parameters with AddHeader and AddParam, call Execute with a RequestMethod, and then
 * read the status code, reason phrase, headers and body through the getters. Execute turns the
 * parameters into a query string for GET, a JSON body for PUT, DELETE and most POSTs, or a
 * multipart body for POSTs marked multipart/mixed. It then hands the request to executeRequest,
 * which retries once with the stored credentials after a 401. Headers and parameters build up
 * across calls and are never cleared.
 */
package com.valvivia.restaurantguide.Logic;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestClient {


    /**
     * Kept as a list, so adding the same name twice sends the header twice.
     */
    private ArrayList<NameValuePair> headers;
    /**
     * A HashMap, so query parameters and JSON keys come out in no fixed order, and adding a name
     * again replaces its value.
     */
    private HashMap<String, Object> params;

    private String url;

    /**
     * Set only when a response arrives; an exception leaves the values from the previous call in
     * place.
     */
    private int responseCode;
    private String message;
    private Header[] responseHeader;

    /**
     * Body of the last response, or the literal "401" when authentication still failed. A response
     * without an entity leaves the old value.
     */
    private String response;

    public Header[] getResponseHeader() {
        return responseHeader;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Returns the reason phrase of the last status line, which is set for successful responses as
     * well.
     */
    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    // credentials
    private String loginEmail;
    /**
     * If either credential is null, the 401 retry is turned off.
     */
    private String loginPassword;



    /**
     * The URL is used as given; GET appends the query string to it directly.
     */
    public RestClient(String url,  String loginEmail,   String loginPassword)
    {
        this.url = url;
        params = new HashMap<String, Object>();
        headers = new ArrayList<NameValuePair>();

        this.loginEmail = loginEmail;
        this.loginPassword = loginPassword;
    }

    /**
     * GET needs String values, while POST also understands HashMap, String[] and Bitmap values, as
     * handled in Execute.
     */
    public void AddParam(String name, Object object)
    {
        params.put(name, object);
    }

    public void AddHeader(String name, String value)
    {
        headers.add(new BasicNameValuePair(name, value));
    }


    /**
     * Exceptions from parameter encoding, JSON building and executeRequest all propagate to the
     * caller. A null parameter value throws NullPointerException in the GET and POST branches,
     * which encode it or call getClass on it.
     */
    @SuppressWarnings("unchecked")
    public void Execute(RequestMethod method) throws Exception
    {
        switch(method) {
            case GET:
            {
                //add parameters
                String combinedParams = "";
                // Trace with q="a b" and n="2": combinedParams goes from "?" to "?q=a+b" to
                // "?q=a+b&n=2", though HashMap order may swap the pairs.
                if(!params.isEmpty()){
                    combinedParams += "?";
                    for(Map.Entry<String, Object> p : params.entrySet())
                    {
                        // Only values are encoded and keys are used raw; a non-String value throws
                        // ClassCastException.
                        String paramString = p.getKey() + "=" + URLEncoder.encode((String) p.getValue(),"UTF-8");
                        // A length of 1 means only the "?" is there yet, so the first pair gets no
                        // "&".
                        if(combinedParams.length() > 1)
                        {
                            combinedParams  +=  "&" + paramString;
                        }
                        else
                        {
                            combinedParams += paramString;
                        }
                    }
                }

                HttpGet request = new HttpGet(url + combinedParams);

                //add headers
                for(NameValuePair h : headers)
                {
                    request.addHeader(h.getName(), h.getValue());
                }

                executeRequest(request, url);
                break;
            }
            case POST:
            {
                // boundary doubles as the multipart flag: null means a JSON body.
                String boundary = null;
                HttpPost request = new HttpPost(url);

                //add headers
                for(NameValuePair h : headers)
                {
                    // Only an exact Content-Type: multipart/mixed header switches to multipart
                    // mode. It is held back because the real header must carry the boundary, and
                    // it is added after the body is built.
                    if ("Content-Type".equals(h.getName()) && "multipart/mixed".equals(h.getValue())) {
                        // do not add a content type. we will add it later, setting the boundary string, as well...!

                        boundary = "mytable";
                    }
                    else {


                        request.addHeader(h.getName(), h.getValue());
                    }
                }


                if (boundary == null) {



                    //add parameters
                    if(!params.isEmpty()) {

                        // Values become JSON by type: HashMap to an object, String[] to an array,
                        // and anything else as JSONObject.put takes it.
                        JSONObject json = new JSONObject();
                        for(Map.Entry<String, Object> p : params.entrySet())
                        {
                            // These are exact class checks, so a LinkedHashMap or other Map
                            // subclass falls through to the plain put below. A nested map is
                            // copied one level deep.
                            if(p.getValue().getClass() == HashMap.class) {

                                JSONObject json_inner = new JSONObject();

                                for (Map.Entry<String, Object> p_inner : ((HashMap<String, Object>)(p.getValue())).entrySet()) {
                                    // add all key value pairs for inner map with unique key (key of inner map)
                                    json_inner.put(p_inner.getKey(), p_inner.getValue());
                                }

                                // add the inner object
                                json.put(p.getKey(), json_inner);


                            }
                            else if(p.getValue().getClass() == String[].class) {


                                // A String[] becomes a JSON array in element order.
                                JSONArray json_inner = new JSONArray();

                                String[] s = (String[])p.getValue();

                                for (int i=0;i<s.length;i++) {
                                    json_inner.put(s[i]);

                                }

                                // add the array
                                json.put(p.getKey(), json_inner);


                            }
                            else
                                json.put(p.getKey(), p.getValue());

                        }
                        // Encoded as UTF-8 regardless of the platform default charset.
                        ByteArrayEntity se = new ByteArrayEntity(stringToByteArray(json.toString()));
                        se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                        request.setEntity(se);
                    }
                }
                else {


                    //add all parameters including images to the request body
                    if(!params.isEmpty()) {

                        // Each part is written as CRLF, then "--" and the boundary, then CRLF, its
                        // own Content-Type line, a blank line and the data. A value that is
                        // neither a HashMap nor a Bitmap writes only the delimiter line, which
                        // leaves an empty part.
                        ByteArrayOutputStream requestBody = new ByteArrayOutputStream();

                        for(Map.Entry<String, Object> p : params.entrySet())
                        {
                            String tmpString = "\r\n--" + boundary + "\r\n";
                            requestBody.write(tmpString.getBytes(), 0, tmpString.getBytes().length);

                            if(p.getValue().getClass() == HashMap.class) {


                                // Within the HashMap branch, this local map shadows the params
                                // field.
                                HashMap<String, Object> params = ((HashMap<String, Object>)(p.getValue()));
                                JSONObject json = new JSONObject();

                                // Handles two levels of maps: an inner HashMap becomes a nested
                                // JSON object, and deeper values are put as they are.
                                for(Map.Entry<String, Object> p2 : params.entrySet())
                                {

                                    // one level of nested map
                                    if(p2.getValue().getClass() == HashMap.class) {

                                        JSONObject json_inner = new JSONObject();

                                        for (Map.Entry<String, Object> p_inner : ((HashMap<String, Object>)(p2.getValue())).entrySet()) {
                                            // add all key value pairs for inner map with unique key (key of inner map)
                                            json_inner.put(p_inner.getKey(), p_inner.getValue());
                                        }

                                        // add the inner object
                                        json.put(p2.getKey(), json_inner);


                                    }
                                    else {

                                        json.put(p2.getKey(), p2.getValue());
                                    }

                                }

                                tmpString = "Content-Type: application/json; charset=utf-8" + "\r\n\r\n";
                                requestBody.write(tmpString.getBytes(), 0, tmpString.getBytes().length);
                                tmpString = json.toString();
                                requestBody.write(tmpString.getBytes(), 0, tmpString.getBytes().length);
                            }
                            else if(p.getValue().getClass() == Bitmap.class) {

                                // Bitmaps are sent as JPEG at quality 70, compressed in memory
                                // before being appended.
                                tmpString = "Content-Type: image/jpeg" + "\r\n\r\n";
                                requestBody.write(tmpString.getBytes(), 0, tmpString.getBytes().length);
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                ((Bitmap) p.getValue()).compress(Bitmap.CompressFormat.JPEG, 70, bos);
                                byte[] data = bos.toByteArray();
                                requestBody.write(data, 0, data.length);





                            }

                        }
                        // The closing delimiter puts "--" after the boundary to end the multipart
                        // body.
                        String tmpString = "\r\n--" + boundary + "--\r\n";
                        requestBody.write(tmpString.getBytes(), 0, tmpString.getBytes().length);


                        // If params is empty in multipart mode, neither this header nor a body is
                        // set, so the POST goes out without a Content-Type.
                        request.addHeader("Content-Type", "multipart/mixed; boundary=" + boundary);
                        ByteArrayEntity se = new ByteArrayEntity(requestBody.toByteArray());
                        se.setContentEncoding(new BasicHeader("Content-Type", "multipart/mixed; boundary=" + boundary));
                        request.setEntity(se);
                    }

                }



                executeRequest(request, url);
                break;
            }
            case DELETE:
            {
                // This request type accepts an entity, which lets DELETE carry the JSON body built
                // below.
                HttpDeleteWithBody request = new HttpDeleteWithBody(url);

                //add headers
                for(NameValuePair h : headers)
                {
                    request.addHeader(h.getName(), h.getValue());
                }

                //add parameters
                if(!params.isEmpty()) {

                    JSONObject json = new JSONObject();
                    for(Map.Entry<String, Object> p : params.entrySet())
                    {
                        // DELETE and PUT put values into the JSON as they are, with no special
                        // handling for HashMap or String[].
                        json.put(p.getKey(), p.getValue());

                    }
                    ByteArrayEntity se = new ByteArrayEntity(stringToByteArray(json.toString()));
                    se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                    request.setEntity(se);
                }

                executeRequest(request, url);
                break;
            }
            case PUT:
            {
                HttpPut request = new HttpPut(url);

                //add headers
                for(NameValuePair h : headers)
                {
                    request.addHeader(h.getName(), h.getValue());
                }

                //add parameters
                if(!params.isEmpty()) {

                    JSONObject json = new JSONObject();
                    for(Map.Entry<String, Object> p : params.entrySet())
                    {
                        json.put(p.getKey(), p.getValue());

                    }
                    ByteArrayEntity se = new ByteArrayEntity(stringToByteArray(json.toString()));
                    se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                    request.setEntity(se);
                }

                executeRequest(request, url);
                break;
            }
        }
    }


    /**
     * Returns the UTF-8 bytes of the string after a decode and encode round trip, with trailing
     * zero bytes removed.
     */
    private byte[] stringToByteArray(String inputString) {
        Charset utf8charset = Charset.forName("UTF-8");

        ByteBuffer inputBuffer = null;
        try {
            inputBuffer = ByteBuffer.wrap(inputString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // decode UTF-8
        CharBuffer data = utf8charset.decode(inputBuffer);

        ByteBuffer outputBuffer = utf8charset.encode(data);

        byte[] outputData = outputBuffer.array();

        byte[] outputDataTrimmed;

        // strip trailing zero bytes left in the backing array
        int ii = outputData.length;
        // Trace for "{}" with a backing array of 7B 7D 00 00: ii is checked at 3, 2 and 1 and
        // stops at index 1, so ii+1 gives two bytes. An empty or all-zero array ends with ii at -1
        // and gives an empty result.
        while (ii-- > 0 && outputData[ii] == 0) {
        }

        outputDataTrimmed = new byte[ii + 1];
        System.arraycopy(outputData, 0, outputDataTrimmed, 0, ii+1);

        return outputDataTrimmed;

    }


    /**
     * Each call builds a fresh client, so neither credentials nor connections carry over between
     * requests. A failed connection or read is thrown on to the caller of Execute.
     */
    private void executeRequest(HttpUriRequest request, String url) throws IOException
    {


        HttpParams httpParams = new BasicHttpParams();
        HttpClient httpclient = new DefaultHttpClient(httpParams);

        // retry ends the loop, and credentialsSupplied limits the credential retry to one attempt,
        // so a second 401 response ends with response set to "401".
        boolean retry = true;
        boolean credentialsSupplied = false;

        while(retry) {

            HttpResponse httpResponse;

            try {
                // The same request object is sent again on a retry. Its ByteArrayEntity is
                // repeatable, so the body can be resent.
                httpResponse  = httpclient.execute(request);

                responseCode = httpResponse.getStatusLine().getStatusCode();
                message = httpResponse.getStatusLine().getReasonPhrase();

                responseHeader = httpResponse.getAllHeaders();

                HttpEntity entity = httpResponse.getEntity();

                if(responseCode == 401)
                {
                    // For a 401 with credentials present and not yet tried, they are set for any
                    // host and port, using AuthScope null and -1, and the loop runs again so the
                    // next execute can answer the server's challenge.
                    if(!credentialsSupplied && loginEmail !=null && loginPassword != null) {

                        // repeat the request this time with credentials
                        ((AbstractHttpClient)httpclient).getCredentialsProvider().setCredentials(
                                new AuthScope(null, -1),
                                new UsernamePasswordCredentials(loginEmail, loginPassword));
                        credentialsSupplied = true;
                        EntityUtils.consume(entity); // frees the connection for the retry
                        continue;
                    }
                    else {
                        response = "401";
                    }


                }
                else {


                    // For any status other than 401 the body is read, error statuses included.
                    if (entity != null) {

                        InputStream instream = entity.getContent();
                        response = convertStreamToString(instream);

                        instream.close();
                    }
                }

                retry=false;
                httpclient.getConnectionManager().shutdown();

            }  catch (ClientProtocolException e)  {

                // ClientProtocolException is caught before IOException, its superclass, so
                // protocol errors are printed and not thrown. Only a 401 HttpResponseException can
                // lead to a retry.
                if(e instanceof HttpResponseException) {
                    if(((HttpResponseException)e).getStatusCode() == 401) {
                        // Once credentials have been tried, this path leaves response unchanged
                        // rather than setting "401".
                        if(!credentialsSupplied) {

                            if(loginEmail !=null && loginPassword != null) {
                                // repeat the request this time with credentials
                                ((AbstractHttpClient)httpclient).getCredentialsProvider().setCredentials(
                                        new AuthScope(null, -1),
                                        new UsernamePasswordCredentials(loginEmail, loginPassword));
                                credentialsSupplied = true;
                                continue;
                            }
                            else {
                                response = "401";
                            }
                        }
                    }

                }
                retry=false;

                httpclient.getConnectionManager().shutdown();

                e.printStackTrace();
            } catch (IOException e) {
                // Shuts the client down before rethrowing so its connections are released.
                retry=false;
                httpclient.getConnectionManager().shutdown();
                e.printStackTrace();
                throw e;
            }

        }

    }



    /**
     * Lines are rejoined with "\n", so CRLF becomes LF and a trailing newline is always added. For
     * example, "a\r\nb" becomes "a\nb\n". Decoding uses the default charset, and the stream is
     * closed here. A failed read is thrown, not returned as a shortened body.
     */
    private static String convertStreamToString(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
