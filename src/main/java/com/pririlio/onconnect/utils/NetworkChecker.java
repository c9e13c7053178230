/*
 * Performs one HTTP GET on a background AsyncTask and hands the status code and body to a listener
 * on the UI thread. The constructor fixes the URL, the optional header map and the listener, and
 * each check() call starts a new task that reads those fields. doInBackground builds the request
 * with the headers, reads the whole body and returns a (status, body) pair. onPostExecute passes
 * that pair, with the URL and headers, to CheckerListener.
 */
package com.pririlio.onconnect.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.pririlio.onconnect.api.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkChecker {

    private static final String TAG = NetworkChecker.class.getSimpleName();

    private String mUrl;
    private CheckerListener mListener;
    private Map<String,String> mHeader;


    public NetworkChecker(String url, Map<String,String> headers, CheckerListener listener){
        mUrl = url;
        mListener = listener;
        mHeader = headers;
    }


    /**
     * Each call creates and executes its own task, so several checks can be in flight at once and
     * report independently.
     */
    public void check(){

        new AsyncTask<Void, Void, Pair<Integer, String>>(){
            @Override
            protected Pair<Integer, String> doInBackground(Void... params) {


                StringBuffer lStrbuf = new StringBuffer();
                // Stays -1 when execute or the body read throws, because the status is only read
                // after the whole body has been consumed.
                int returnCode = -1;



                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(mUrl);

                    //on met eventellement les headers dans la requete pour qu'elle soit conforme a ce qu'on va recevoir
                    if (mHeader != null) {
                        Log.e(TAG, "URL à checker : on envoi des headers");
                        for (Map.Entry<String, String> entry : mHeader.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            httpGet.addHeader(key, value);
                            Log.e(TAG, "header key : " + key);

                        }
                    }

                    // autorise les redirections circulaires
                    httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);


                    // Errors are caught below; HttpGet(String) rejects a malformed URL with
                    // IllegalArgumentException, which lands in the generic catch and yields -1.
                    HttpResponse response = httpClient.execute(httpGet);
                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    // readLine strips line terminators, so the lines are joined with nothing
                    // between them: a body "a\nb" becomes "ab".
                    while ((line = bReader.readLine()) != null) {
                        lStrbuf.append(line);
                    }
                    inputStream.close();
                    returnCode = response.getStatusLine().getStatusCode();
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException " + e.getMessage());
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    Log.e(TAG, "ClientProtocolException " + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e(TAG, "IOException " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e){
                    Log.e(TAG, "Generic Exception " + e.getMessage());
                    e.printStackTrace();
                }


                // Always returns a pair, never null, so onPostExecute can read result.first and
                // result.second without checks.
                return new Pair<Integer, String>(returnCode, lStrbuf.toString());
            }


            @Override
            protected void onPostExecute(Pair<Integer, String> result) {
                super.onPostExecute(result);


                if (mListener != null){
                    // Runs on the main thread and reports the same URL and header map given to the
                    // constructor, so one listener can tell several checkers apart.
                    mListener.onResult(mUrl, mHeader, result.first, result.second);
                }
            }
        }.execute((Void[]) null);


    }


    public interface CheckerListener {
        /**
         * returnCode is the HTTP status, or -1 when the request or body read failed; body may then
         * hold partial text.
         */
        void onResult(String urltested,Map<String,String> header, int returnCode, String body);
    }
}
