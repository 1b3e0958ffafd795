/*
 * Asks a remote market-information service for the latest published version of the application,
 * and reports it only after it has been out for more than two days. getApplicationMetaData fetches
 * the raw JSON with fixed connection and socket timeouts. getVersionInformation reads its
 * "version" and "published" fields, parsing the latter as a long-style US-English date, and
 * getRemoteApplicationVersion applies the age threshold. HTTP and parse failures end as an empty
 * string or null rather than an exception reaching the caller.
 */
package ru.pellatec;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationVersionReceiver {

    private static final String PUBLISHED = "published";
    private static final String VERSION = "version";
    private static final int STATUS_OK = 200;
    private static final int TIMEOUT_CONNECTION = 5000;
    private static final int TIMEOUT_SOCKET = 3000;
    private static final String SERVICE_URI = "https://androidquery.appspot.com/api/market?app=ru.pellatec";
    private static final int MINIMUM_DAYS_SINCE_UPDATE_COUNT = 2;

    /**
     * Shared by every instance, so all callers parse the "published" text in the same fixed format
     * regardless of the device locale.
     */
    private static final java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);

    public String getRemoteApplicationVersion(Context context) {
        try {
            ApplicationVersionInformation versionInformation = getVersionInformation(context);
            // The test is strictly greater than the threshold on a fractional day count: 2.5 days
            // passes, 2.0 does not, and the method returns null.
            if (versionInformation != null && getNumberOfDaysPassedSinceUpdateWasReleased(versionInformation.getTime()) > MINIMUM_DAYS_SINCE_UPDATE_COUNT) {
                Log.i("4geo", String.format("Days passed since update was released: %.2f",
                        getNumberOfDaysPassedSinceUpdateWasReleased(versionInformation.getTime())));
                return versionInformation.getName();
            }
            return null;
        } catch (Exception ex) {
            Log.w("4geo", "An error occured during getting remote application version", ex);
            return null;
        }
    }

    private double getNumberOfDaysPassedSinceUpdateWasReleased(long time) throws JSONException {
        return TimeToolKit.timeToDays(System.currentTimeMillis()) - TimeToolKit.timeToDays(time);
    }

    private ApplicationVersionInformation getVersionInformation(Context context) throws JSONException {
        String applicationMetaData = getApplicationMetaData();
        // An empty string is how getApplicationMetaData signals any failure, so a failed fetch
        // yields null here without parsing.
        if (!StringUtils.isBlank(applicationMetaData)) {
            JSONObject jsonObject = new JSONObject(applicationMetaData);
            try {
                // A date that does not match the long US format is swallowed by the empty catch
                // below, and the method falls through to null.
                long time = dateFormat.parse(jsonObject.getString(PUBLISHED)).getTime();
                return new ApplicationVersionInformation(jsonObject.getString(VERSION), time);
            } catch (java.text.ParseException e) {
            }
        }
        return null;
    }

    private String getApplicationMetaData() {
        HttpGet httpGet = new HttpGet(SERVICE_URI);
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        StringBuilder contentBuilder = null;
        BufferedReader bufferedReader = null;
        try {
            BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == STATUS_OK) {
                contentBuilder = new StringBuilder();
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String nextLine;
                // Lines are joined without separators, which keeps JSON valid but drops line
                // breaks inside string values.
                while ((nextLine = bufferedReader.readLine()) != null) {
                    contentBuilder.append(nextLine);
                }
            } else {
                // Any status other than 200 is reported as an empty response, not an error.
                return "";
            }
        } catch (ClientProtocolException e) {
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException ex) {
                // A return here replaces any result from the try block, so a failure while closing
                // the reader yields an empty string even after a full read.
                return "";
            } finally {
                // Runs on every path, so each call builds and discards its own client and
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Reached only after a 200 response, the only case where contentBuilder is created.
        return contentBuilder.toString();
    }
}
