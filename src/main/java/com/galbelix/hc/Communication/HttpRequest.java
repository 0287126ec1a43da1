/*
 * Sends HTTP requests and returns the response body as a string, mostly through a shared OkHttp
 * client. The makeRequest overloads all lead to the three-argument version, which sends a GET when
 * there is no data and a gzip-compressed POST otherwise. sendFile posts bytes it is given with a
 * longer write timeout, and readJsonTextFromUrlWithDataFiscalization uses HttpURLConnection
 * directly. Clients are built lazily for each timeout pair and cached in a map guarded by the same
 * lock as the single dispatcher, so every OkHttp client shares one request queue. makeRequest and
 * the HttpURLConnection method record whether the last connection succeeded through
 * ProcessUtil.setLastConnectSucceeded.
 */
package com.galbelix.hc.Communication;

import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.logger.LogPriority;
import com.galbelix.hc.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class HttpRequest {
    private static final String TAG =  HttpRequest.class.getSimpleName();
    /**
     * Body of the last successful sendRequest call; a failed call leaves the previous value in
     * place because it is assigned only after makeRequest returns.
     */
    public String Response;
    
    /**
     * Wraps the GET form of makeRequest so callers get a Result instead of an exception;
     * unknown-host and timeout errors are logged at INFO, and all other errors at
     * recordException's default priority.
     */
    public Result sendRequest(String url){
        Result result = Result.FAIL;
        try {
            Response = makeRequest(url);
            result = Result.OK;
        } catch (UnknownHostException | SocketTimeoutException e){
            ProcessUtil.recordException(e, TAG, LogPriority.INFO);
        } catch (MalformedURLException e) {
            ProcessUtil.recordException(e, TAG);
        } catch (ProtocolException e) {
            ProcessUtil.recordException(e, TAG);
        } catch (IOException e) {
            ProcessUtil.recordException(e, TAG);
        } catch (Exception e) {
            ProcessUtil.recordException(e, TAG);
        }
        return result;
    }
    
    /**
     * Appends one char at a time until read returns -1 at end of stream, so an empty stream yields
     * an empty string.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
    
    /**
     * The shorter overloads pass null for the missing data or timeout; the three-argument version
     * turns a null timeout into 40 seconds and null or empty data into a GET.
     */
    public static String makeRequest(String url) throws Exception {
        return makeRequest(url, null, null);
    }

    public static String makeRequest(String url, Integer timeout) throws Exception {
        return makeRequest(url, null, timeout);
    }
    
    public static String makeRequest(String url, String data) throws Exception {
        return makeRequest(url, data, null);
    }
    
    /**
     * Guards both the lazily created dispatcher and the _clients cache.
     */
    private static final Object lockObject = new Object();
    private static Dispatcher _dispatcher = null;
    private static final ArrayList<Protocol> protocols = new ArrayList<>(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
    /**
     * Creates the dispatcher on the first call with a limit of 64 concurrent requests overall and
     * per host. Every later call, including each client built in getClient, gets the same
     * instance, so all clients share those limits.
     */
    public static Dispatcher dispatcher(){
        synchronized(lockObject){
            if(_dispatcher == null){
                _dispatcher = new Dispatcher();
                _dispatcher.setMaxRequests(64);
                _dispatcher.setMaxRequestsPerHost(64);
            }
            return _dispatcher;
        }
    }
    /**
     * Default client: HTTP/2 with HTTP/1.1 fallback, 40-second call, read and write timeouts, a
     * 5-second connect timeout and no response cache. Static fields initialise in textual order,
     * so lockObject and protocols must stay declared above this line for dispatcher() to work
     * here.
     */
    private final static OkHttpClient client = new  OkHttpClient.Builder()
                .protocols(protocols)
                .dispatcher(dispatcher())
                .callTimeout(Duration.ofMillis(40 * 1000))
                .readTimeout(Duration.ofMillis(40 * 1000))
                .writeTimeout(Duration.ofMillis(40 * 1000))
                .connectTimeout(Duration.ofSeconds(5))
                .cache(null)
                .build();
    /**
     * Derived clients keyed by the timeout in milliseconds, plus "_" and the write timeout when
     * one is given; entries are never removed.
     */
    private static final Map<String, OkHttpClient> _clients = new HashMap<>();    
    /**
     * Returns a client whose read and call timeouts equal timeout, and whose write timeout is
     * writeTimeout or, when that is null, the default client's 40 seconds. newBuilder keeps the
     * default client's protocols, connect timeout and cache settings. For example, sendFile's call
     * (40000, 120000) builds the key "40000_120000" once and reuses that client afterwards.
     */
    private static OkHttpClient getClient(long timeout, Long writeTimeout){
        // The common default case returns the shared client without taking the lock.
        if(timeout == 40 * 1000 && writeTimeout == null) return client;
        synchronized(lockObject){
            String key = Long.toString(timeout);
            if(writeTimeout != null){
                key += "_" + writeTimeout.toString();
            }
            if(!_clients.containsKey(key)){
                OkHttpClient.Builder builder = client.newBuilder()
                    .readTimeout(Duration.ofMillis(timeout))
                    .callTimeout(Duration.ofMillis(timeout))
                    .dispatcher(dispatcher());
                if(writeTimeout != null){
                    builder.writeTimeout(Duration.ofMillis(writeTimeout));
                }
                OkHttpClient customClient = builder.build();
                _clients.put(key, customClient);
            }
            return _clients.get(key);
        }
    }
    /**
     * Posts data as given with gzip encoding headers; unlike makeRequest, it does not compress the
     * bytes itself. Read and call timeouts stay at 40 seconds and the write timeout rises to 120.
     * Any failure, including a non-2xx status, is logged at ERROR and rethrown. It never updates
     * the last-connect flag.
     */
    public static String sendFile(String url, byte[] data, String contentType) throws Exception{
        String jsonResponse;
        Response response = null;
        try{
            Request.Builder rb = new Request.Builder()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK);
            // A missing device id is not fatal; the request is sent without the deviceid header.
            try{
                rb.header("deviceid", ProcessUtil.getDeviceID());
            }catch(Exception e){
            }
            rb.header("Content-Type", contentType);
            rb.header("Content-Encoding", "gzip");
            rb.header("Content-Transfer-Encoding", "application/gzip");
            rb.header("Cache-Control", "no-cache");
            RequestBody body = RequestBody.create(data);
            rb.post(body);
            Request request = rb.build();
            OkHttpClient client = getClient(40 * 1000, 120 * 1000L);// Timeout 40 secs read & 120 secs write
            response = client.newCall(request).execute();
            // isSuccessful covers status codes 200 to 299. Any other status becomes an exception
            // carrying the status message, which the catch below logs and rethrows.
            if(!response.isSuccessful()){
                throw new Exception(response.message());
            }
            jsonResponse = response.body().string();
            response.body().close();
        }catch (Exception ex) {
            ProcessUtil.recordException(ex, TAG, LogPriority.ERROR);
            throw ex;
        }finally{
            if(response != null){
                try{
                    response.close();
                }catch(Exception e){
                    Logger.Log(TAG, "Failed to close response", e);
                }
            }
        }
        return jsonResponse;
    }
    /**
     * Returns the body of a 2xx response and marks the last connection as succeeded. Any exception
     * other than an unknown host or a timeout clears that flag before it is rethrown.
     */
    public static String makeRequest(String url, String data, Integer timeout) throws Exception{
        String jsonResponse = "";
        Response response = null;
        try {
            if(timeout == null){
                timeout = 40 * 1000;
            }
            Request.Builder rb = new Request.Builder()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK);
            try{
                rb.header("deviceid", ProcessUtil.getDeviceID());
            }catch(Exception e){
            }
            rb.header("Content-Type", "application/json");
            if(ProcessUtil.isNullOrEmpty(data)){
                rb.get();
            }else{
                //Compress data and set with gzip header.
                byte[] bytesData = data.getBytes(StandardCharsets.UTF_8);
                byte[] block = LocalStore.compressBlockG(bytesData);
                RequestBody body = RequestBody.create(block);
                rb.post(body);
                // The encoding headers are set only on the POST branch, because a GET carries no
                // body.
                rb.header("Content-Encoding", "gzip");
                rb.header("Content-Transfer-Encoding", "application/gzip");
            }
            Request request = rb.build();
            // A null timeout became 40000 above, which getClient maps back to the shared default
            // client.
            OkHttpClient client = getClient(timeout, null);
            response = client.newCall(request).execute();
            if(!response.isSuccessful()){
                throw new Exception(response.message());
            }
            jsonResponse = response.body().string();
            response.body().close();
            ProcessUtil.setLastConnectSucceeded(true);
        } catch (UnknownHostException | SocketTimeoutException e){
            ProcessUtil.recordException(e, TAG, LogPriority.DEBUG);
            throw e;
        }catch (Exception ex) {
            ProcessUtil.recordException(ex, TAG);
            ProcessUtil.setLastConnectSucceeded(false);
            throw ex;
        }finally{
            if(response != null){
                try{
                    response.close();
                }catch(Exception e){
                    Logger.Log(TAG, "Failed to close response", e);
                }
            }
        }
        return jsonResponse;
    }
    /**
     * Uses the same value for the connect and read timeouts, and writes data as UTF-8 when it is
     * non-empty. It does not throw on HTTP status: a 200 returns the body, and any other status
     * returns the error stream's text or an empty string. Exceptions are logged and the method
     * returns whatever text was read, usually an empty string. Only the stream close in finally
     * can throw.
     */
    public static String readJsonTextFromUrlWithDataFiscalization(String urlString, String data, int timeout, String method) throws IOException, JSONException {
        InputStream is = null;
        String jsonText = "";
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type","application/json");
            // Asks the server to close the connection after this response instead of keeping it
            // alive.
            connection.setRequestProperty("Connection","Close");
            // getOutputStream can be used only after doOutput is enabled, and this method enables
            // it only for POST.
            if (method.equals("POST")) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
            }
            if(!ProcessUtil.isNullOrEmpty(data)) {                     
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));         
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
            }
            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int statusCode = connection.getResponseCode();
            
            
            if(statusCode == HttpURLConnection.HTTP_OK){
                is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                jsonText = readAll(rd);
                rd.close();
                ProcessUtil.setLastConnectSucceeded(true);
            }else{
                is = connection.getErrorStream();
                if(is != null){
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                    jsonText = readAll(rd);
                    rd.close();
                }
                ProcessUtil.setLastConnectSucceeded(false);
            }
        } catch(Exception ex){
            ProcessUtil.setLastConnectSucceeded(false);
            ProcessUtil.recordException(ex, TAG);
        }finally{
            if (is != null) {
                is.close();
            }
        }
        return jsonText;
    }
    
    
    
    /**
     * Outcome of sendRequest, with a numeric form through getNumVal: OK is 0 and FAIL is 1.
     */
    public enum Result{
        OK(0),
        FAIL(1);
        private int numVal;
        Result(int numVal){
            this.numVal = numVal;
        }
        public int getNumVal(){
            return numVal;
        }
    }
}
