/*
 * Exposes Android services through plain methods and integer-selected getters, and passes results
 * to CDAndroidNativeCalls. HTTP requests are built on the calling thread, then started as
 * AsyncTasks from the UI thread. A POST returns its whole response in one call to
 * deliverHTTPResults; a GET streams each chunk as it arrives and then sends a final call with a
 * null body. Each GET task is registered through setHTTPProcessInstance, which is how
 * cancelHTTPProcess can later receive it. The integer getters return device, display, storage,
 * locale and network facts, and UI helpers marshal their work onto the UI thread. Accelerometer
 * samples reach native code only after createAccelerometerInstance and then enableAccelerometer.
 */
package com.dorralio.herder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Java-side utilities called from native code (HTTP requests, system queries, UI helpers).
 * Accelerometer events are relayed to the native code.
 */
public class CDAndroidJavaUtils extends Activity implements SensorEventListener
{
    private String uniqueID = null;
    protected Activity cachedActivity   = null;
    /**
     * Serves as both the SharedPreferences file name and the key inside it, so getUniqueID reads
     * and writes a single entry.
     */
    private final String PREF_UNIQUE_ID = "CD_UNIQUE_ID";

    /**
     * Selectors for getSystemInt. Each getter group below has its own switch, so the same number
     * (for example 1) means a different value in each group.
     */
    public final int ANDROID_INT_ROTATION             = 1;
    public final int ANDROID_INT_STATUS_BAR_TOP       = 2;
    public final int ANDROID_INT_TITLE_BAR_TOP        = 3;
    public final int ANDROID_INT_PADDING_TOP          = 4;
    public final int ANDROID_INT_DISPLAY_WIDTH        = 5;
    public final int ANDROID_INT_DISPLAY_HEIGHT       = 6;

    /**
     * Selector for getSystemLong; any other value makes it return -1.
     */
    public final int ANDROID_LONG_DOWNLOAD_CACHE_SIZE = 1;

    /**
     * Selectors for getSystemString; an unknown value returns an empty string.
     */
    public final int ANDROID_STR_INTERNAL_PATH        = 1;
    public final int ANDROID_STR_EXTERNAL_PATH        = 2;
    public final int ANDROID_STR_MODEL                = 3;
    public final int ANDROID_STR_PRODUCT              = 4;
    public final int ANDROID_STR_MANUFACTURER         = 5;
    public final int ANDROID_STR_ANDROID_ID           = 6;
    public final int ANDROID_STR_LANGAUGE             = 7;
    public final int ANDROID_STR_COUNTRY              = 8;
    public final int ANDROID_STR_APP_VERSION          = 9;

    /**
     * Selectors for getSystemBool; an unknown value returns false.
     */
    public final int ANDROID_BOOL_EXT_STORAGE_AVAIL = 1;
    public final int ANDROID_BOOL_EXT_STORAGE_WRITABLE = 2;
    public final int ANDROID_BOOL_NETWORK_AVAIL = 3;
    public final int ANDROID_BOOL_IS_FINISHING = 4;

    /**
     * Selectors for getSystemFloat; an unknown value returns 0.
     */
    public final int ANDROID_FLOAT_XDPI = 1;
    public final int ANDROID_FLOAT_YDPI = 2;

    /**
     * strURL is used as the host part of a new URL with an empty path, so the request goes to the
     * server root on the given port. Building the URL happens on the caller's thread; a malformed
     * value throws here and is only logged, so native code gets no delivery for it.
     */
    public void postHTTPContent( final long userPtr,
                                 String strURL,
                                 final int port,
                                 final boolean useSecure,
                                 final byte[] data,
                                 String headers )
    {

        try {
            String protocol;
            if ( useSecure ) {
                protocol = "https";
            } else {
                protocol = "http";
            }

            final HTTPParameters params = new HTTPParameters(new URL(protocol, strURL, port, ""), headers);
            // AsyncTask.execute is meant to be called from the UI thread, so the task is created
            // and started inside runOnUiThread rather than on the calling thread.
            this.runOnUiThread( new Runnable() {
               @Override
               public void run() {
                   try {
                       // The body array is kept by the task and written out later on the
                       // background thread.
                       ProcessHTTPPostTask urlDownloadTask = new ProcessHTTPPostTask( userPtr, useSecure, data );
                       urlDownloadTask.execute( params );
                   } catch ( Exception e ) {
                       Log.e( "DorraLio", "Error attempting ProcessHTTPPostTask()" + e.toString() );
                       Log.e( "DorraLio", "Stack Trace: " + Log.getStackTraceString(e) );
                   }
               }
            } );
        } catch ( Exception e ) {
            Log.e( "DorraLio", "Error in postHTTPContent()" + e.toString() );
            Log.e( "DorraLio", "Stack Trace: " + Log.getStackTraceString( e ) );
        }
    } // postHTTPContent()


    /**
     * Here strURL is also the host, and fileName becomes the URL path after it gets a leading
     * slash.
     */
    public void getHTTPContent( final long userPtr,
                                String strURL,
                                String fileName,
                                final int port,
                                final boolean useSecure,
                                String headers )
    {

        try {
            String protocol;
            if ( useSecure ) {
                protocol = "https";
            } else {
                protocol = "http";
            }

            final String s;
            // The slash is needed because URL joins host and file directly. For example "data.bin"
            // becomes "/data.bin", while "/a/b" stays unchanged. An empty name stays empty and
            // requests the server root.
            if ( fileName.length() > 0 && fileName.charAt( 0 ) != '/' ) {
                s = "/" + fileName;
            } else {
                s = fileName;
            }

            final HTTPParameters params = new HTTPParameters( new URL( protocol, strURL, port, s ), headers );
            this.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    try {
                        ProcessHTTPGetTask urlDownloadTask = new ProcessHTTPGetTask( userPtr, useSecure );
                        // Registers the task before it starts, so native code holds the object it
                        // will pass back to cancelHTTPProcess. onPostExecute clears this
                        // registration again.
                        CDAndroidNativeCalls.setHTTPProcessInstance( userPtr, urlDownloadTask );
                        urlDownloadTask.execute( params );
                    } catch ( Exception e ) {
                        Log.e( "DorraLio", "Error attempting ProcessHTTPGetTask()" + e.toString() );
                        Log.e( "DorraLio", "Stack Trace: " + Log.getStackTraceString( e ) );
                    }
                }
            } );

        } catch ( Exception e ) {
            Log.e( "DorraLio", "Error in postHTTPContent()" + e.toString() );
            Log.e( "DorraLio", "Stack Trace: " + Log.getStackTraceString( e ) );
        }

    } // getHTTPContent()

    /**
     * Accepts the object that was registered for a GET request. A null object is ignored. With
     * mayInterrupt true the worker thread is also interrupted. Otherwise the download loop stops
     * at its next isCancelled check, between 2048-byte chunks.
     */
    public void cancelHTTPProcess( Object process, boolean mayInterrupt ) {
        if ( process != null ) {
            ProcessHTTPGetTask task = (ProcessHTTPGetTask)process;
            task.cancel( mayInterrupt );
        }
    }

    /**
     * Holds the target URL and the raw header text for one request. The header text is parsed into
     * a map only when a task asks for it on its background thread.
     */
    private class HTTPParameters
    {
        private URL url;
        private String headers;
        /**
         * Replaced on every parseHeaders call, so repeated parsing never mixes entries from
         * earlier calls.
         */
        private HashMap<String, String> headerMap;

        private HTTPParameters() {}

        public HTTPParameters( URL argURL,
                               String argHeaders ) {
            url = argURL;
            headers = argHeaders;
            headerMap = new HashMap<String, String>();
        }// HTTPParameters() constructor

        public URL getURL() {
            return url;
        } // getURL()

        public HashMap<String, String> parseHeaders() {

            // The HTTP headers are sent in using the following format:
            //
            //   key : value (each pair is separated by a newline)
            //
            // For example:
            //
            // Accept-Charset: UTF-8
            // Content-Type: application/octet-stream
            // Content-Transfer-Encoding: binary
            // User-Agent: DorraLio
            //

            final String endOfLine = "\\n";
            final String delimiter = ":";

            // Each flag starts true and is cleared when the caller supplies that header under any
            // letter case. Any header still flagged after the loop gets its default value.
            boolean setAcceptCharset = true;
            boolean setContentType = true;
            boolean setContentTransferEncoding = true;
            boolean setUserAgent = true;

            headerMap = new HashMap<String, String>();

            // The limit of -1 keeps trailing empty strings, and these are then dropped because
            // they have no colon.
            String[] headerLines = headers.split( endOfLine, -1 );
            for ( int i = 0; i < headerLines.length; i++ ) {
                String[] components = headerLines[ i ].split( delimiter, 2 );
                if ( 2 == components.length ) {
                    // A key that appears twice keeps the value from its later line, because
                    // HashMap.put overwrites.
                    headerMap.put( components[ 0 ], components[ 1 ] );
                    if ( components[ 0 ].equalsIgnoreCase("Accept-Charset") ) {
                        setAcceptCharset = false;
                    }
                    if ( components[ 0 ].equalsIgnoreCase("Content-Type") ) {
                        setContentType = false;
                    }
                    if ( components[ 0 ].equalsIgnoreCase("Content-Transfer-Encoding") ) {
                        setContentTransferEncoding = false;
                    }
                    if ( components[ 0 ].equalsIgnoreCase("User-Agent") ) {
                        setUserAgent = false;
                    }
                }
            } // for each header line

            // Specify some defaults if the header string did not contain them
            //
            if ( setAcceptCharset ) {
                headerMap.put("Accept-Charset", "UTF-8");
            }

            if ( setContentType ) {
                headerMap.put( "Content-Type", "application/octet-stream" );
            }

            if ( setContentTransferEncoding ) {
                headerMap.put( "Content-Transfer-Encoding", "binary" );
            }

            if ( setUserAgent ) {
                headerMap.put("User-Agent", "DorraLio");
            }

            return headerMap;
        } // parseHeaders()

    } // HTTPParameters()

    /**
     * Runs one POST request on a background thread. The full response, or null, is handed to
     * native code together with the status code, status message and content type.
     */
    private class ProcessHTTPPostTask extends AsyncTask<HTTPParameters,Integer,byte[]> {

        private static final String charset = "UTF-8";

        private long cdUserPtr;
        private boolean useSecure;
        private byte[] cdBody;
        private boolean successfulRequest;
        private int responseCode;
        private String responseMessage;
        private String contentType;

        private ProcessHTTPPostTask() {}

        /**
         * The task sends the given body as the exact request payload. A null body makes
         * doInBackground fail on its length, and that failure is logged and delivered as a null
         * result.
         */
        public ProcessHTTPPostTask( final long userPtr,
                                    final boolean bSecure,
                                    final byte[] body )
        {
            this.cdUserPtr = userPtr;
            this.useSecure = bSecure;
            this.cdBody = body;
            this.successfulRequest = false;
        } // ProcessHTTPPostTask() constructor

        @Override
        protected byte[] doInBackground( HTTPParameters... parameters ) {
            HttpURLConnection connection = null;
            byte[] returnBuffer = null;

            // Reset at the start so that a failure before any response is reported as code 0 with
            // no content type.
            this.responseCode = 0;
            this.contentType = null;

            try {

                connection = (HttpURLConnection)parameters[0].getURL().openConnection();
                connection.setConnectTimeout( 30000 ); // 30 second connect timeout
                connection.setReadTimeout( 30000 ); // 30 second read timeout
                // Enabling output makes HttpURLConnection send a POST. Fixed-length streaming sets
                // Content-Length from the body size and writes without buffering the whole body
                // again.
                connection.setDoOutput( true );
                connection.setFixedLengthStreamingMode( this.cdBody.length );

                // Headers must be set before getOutputStream connects, and that is why this loop
                // comes first.
                HashMap<String, String> allHeaders = parameters[0].parseHeaders();
                for ( Map.Entry<String, String> entry : allHeaders.entrySet() ) {
                   connection.setRequestProperty( entry.getKey(), entry.getValue() );
                }

                OutputStream output = connection.getOutputStream();
                PrintWriter writer = new PrintWriter( new OutputStreamWriter( output, charset ), true );

                ByteArrayInputStream bais = new ByteArrayInputStream( this.cdBody );

                byte[] buffer = new byte[ 2048 ];
                int count = 0;
                int bytesRead = 0;
                // Copies the body in chunks of up to 2048 bytes until read returns -1. For
                // example, a 5000-byte body is written as 2048, 2048 and 904 bytes.
                while ( ( bytesRead = bais.read( buffer ) ) > 0 )
                {
                    output.write( buffer, count, bytesRead );
                }

                output.flush();
                bais.close();

                // Should be able to read response code without throwing an exception
                //
                this.responseCode = connection.getResponseCode();
                // The status line is read before the body, so the code and message are still kept
                // when getInputStream then throws for an error status.
                this.responseMessage = connection.getResponseMessage();
                this.contentType = connection.getHeaderField( "Content-type" );

                // HttpURLConnection throws an IOException from getInputStream when the status is
                // 400 or above. The catch below then leaves returnBuffer null while responseCode
                // keeps the server's value.
                InputStream responseData = new BufferedInputStream( connection.getInputStream() );

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The response is collected in memory in 2048-byte reads and then turned into one
                // array for native code.
                while ( ( bytesRead = responseData.read( buffer ) ) > 0 )
                {
                    baos.write( buffer, count, bytesRead );
                }

                baos.close();
                returnBuffer = baos.toByteArray();

                connection.disconnect();

                this.successfulRequest = true;

            } catch ( Exception e ) {
                // Connect and read timeouts come up as InterruptedIOException subclasses, which
                // are reported to native code as code 599. Other failures keep whatever
                // responseCode was set before the error, which is 0 if no response was read.
                if ( e instanceof InterruptedIOException ) {
                    this.responseCode = 599; // 'Network connect timeout error'
                    Log.e( "DorraLio", "ProcessHTTPPostTask.doInBackground: timed out!" );
                } else {
                    Log.e( "DorraLio", "Error in ProcessHTTPPostTask.doInBackground():" + e.toString() );
                    Log.e( "DorraLio", "Stack Trace: " + Log.getStackTraceString( e ) );
                }
            } finally {
                // The disconnect in finally also releases the connection on error paths, where the
                // disconnect inside the try is skipped.
                if ( connection != null ) {
                    connection.disconnect();
                }
            }

            return returnBuffer;

        } // doInBackground()

        @Override
        protected void onProgressUpdate( Integer... progress ) {
        }

        @Override
        protected void onPostExecute( byte[] result ) {
           // Runs on the UI thread after doInBackground finishes. A null result means no body
           // could be read, and the status fields tell native code why.
           CDAndroidNativeCalls.deliverHTTPResults( cdUserPtr, result, this.responseCode, this.responseMessage, this.contentType );
        } // onPostExecute()

    } // ProcessHTTPPostTask()

    /**
     * Runs one GET request on a background thread. Each chunk read is delivered to native code at
     * once, and onPostExecute then sends a final call with a null body and the real status.
     */
    private class ProcessHTTPGetTask extends AsyncTask<HTTPParameters,Integer,Boolean> {

        private static final String charset = "UTF-8";

        private long cdUserPtr;
        private boolean useSecure;
        private byte[] cdBody;
        private boolean deliverFinalResponseCode = true;
        private boolean successfulRequest;

        private int responseCode;
        private String responseMessage;
        private String contentType;

        private ProcessHTTPGetTask() {} // always force caller to use our explicit constructor

        public ProcessHTTPGetTask( final long userPtr,
                                   final boolean bSecure )
        {
            this.cdUserPtr = userPtr;
            this.useSecure = bSecure;
            this.successfulRequest = false;
        } // ProcessHTTPGetTask() constructor

        @Override
        protected Boolean doInBackground( HTTPParameters... parameters ) {
            HttpURLConnection connection = null;
            // Cleared so a request that fails before any response reports code 0 and no content
            // type.
            responseCode = 0;
            contentType = null;

            try {
                connection = (HttpURLConnection)parameters[0].getURL().openConnection();
                connection.setConnectTimeout( 30000 ); // 30 second connect timeout
                connection.setReadTimeout( 30000 ); // 30 second read timeout
                connection.setRequestMethod( "GET" );

                HashMap<String, String> allHeaders = parameters[0].parseHeaders();
                for ( Map.Entry<String, String> entry : allHeaders.entrySet() ) {
                   connection.setRequestProperty( entry.getKey(), entry.getValue() );
                }

                byte[] buffer = new byte[ 2048 ];

                // getResponseCode sends the request and reads the status line. Headers must
                // therefore be set before this call.
                this.responseCode = connection.getResponseCode();
                this.responseMessage = connection.getResponseMessage();
                this.contentType = connection.getHeaderField( "Content-type" );
                // This call throws for an error status, so no chunks are delivered. Only the final
                // call in onPostExecute reaches native code, carrying the server's code.
                InputStream responseData = new BufferedInputStream( connection.getInputStream() );

                int bytesRead = 0;
                // Reads until end of stream or until cancellation is seen. Cancellation is checked
                // once per chunk, after the read has already returned.
                while ( ( bytesRead = responseData.read( buffer ) ) > 0 )
                {
                    if ( !isCancelled() ) {
                        // Copies exactly bytesRead bytes into a fresh array, so a 700-byte read is
                        // passed on as a 700-byte array and native code never sees stale bytes
                        // from the shared buffer.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        baos.write( buffer, 0, bytesRead );
                        baos.close();

                        byte[] returnBuffer = baos.toByteArray();
                        deliverFinalResponseCode = false;
                        // Called on the background thread, unlike the final delivery in
                        // onPostExecute, which runs on the UI thread. Chunks always carry 199 in
                        // place of the real status, and this is how native code can tell them
                        // apart from the final call.
                        CDAndroidNativeCalls.deliverHTTPResults( cdUserPtr, returnBuffer, 199, this.responseMessage, this.contentType );

                    } else {
                        // A cancelled download stops after the chunks already delivered, and its
                        // final call reports 400 in place of the server's status.
                        responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
                        this.deliverFinalResponseCode = true;
                        break;
                    }
                }

                connection.disconnect();
                this.successfulRequest = true;

            } catch ( Exception e ) {
                if ( e instanceof InterruptedIOException ) {
                    this.responseCode = 599; // 'Network connect timeout error'
                    Log.e( "DorraLio", "ProcessHTTPGetTask.doInBackground: timed out!" );
                } else {
                    Log.e( "DorraLio", "Error in ProcessHTTPGetTask.doInBackground():" + e.toString() );
                    Log.e( "DorraLio", "Stack Trace: " + Log.getStackTraceString( e ) );
                }
            } finally {
                if ( connection != null ) {
                    connection.disconnect();
                }
            }

            return this.successfulRequest;

        } // doInBackground()

        @Override
        protected void onProgressUpdate( Integer... progress ) {
        }

        @Override
        protected void onPostExecute( Boolean result ) {
           CDAndroidNativeCalls.setHTTPProcessInstance( cdUserPtr, null ); // clear out our reference to prevent memory leaks
           CDAndroidNativeCalls.deliverHTTPResults( cdUserPtr, null, this.responseCode, this.responseMessage, this.contentType );
        } // onPostExecute()

        @Override
        protected void onCancelled( Boolean result ) {
           // AsyncTask calls onCancelled in place of onPostExecute once cancel() has been
           // requested. Forwarding here means a cancelled GET still clears its registration and
           // sends native code a final call.
           onPostExecute( result );
        } // onCancelled()

    } // ProcessHTTPGetTask()

    // Returns a random UUID that is generated once and then persisted in a SharedPreference,
    // so the same value is returned on later launches.
    private synchronized String getUniqueID() {
        // Uses the application context so the preferences file is the same no matter which
        // activity instance asks.
        Context context =  getApplicationContext(); // returns the context of the single, global Application object
        String uniqueID = null;

        if ( uniqueID == null ) {
           SharedPreferences sharedPrefs = context.getSharedPreferences( PREF_UNIQUE_ID,
                                                                         Context.MODE_PRIVATE );
           // A null value here means no ID has been stored yet, so a new UUID is generated and
           // saved.
           uniqueID = sharedPrefs.getString( PREF_UNIQUE_ID, null );

           if ( uniqueID == null ) {
              // Generate a unique ID and persist it
              uniqueID = UUID.randomUUID().toString();
              SharedPreferences.Editor editor = sharedPrefs.edit();
              editor.putString( PREF_UNIQUE_ID, uniqueID );
              // commit writes to disk synchronously, so a later call, even after a restart, reads
              // the same ID. The method is synchronized, so two callers cannot each generate and
              // store a different ID.
              editor.commit();
           }
        }

        return uniqueID;
    } // getUniqueID()

    /**
     * Returns -1 for a selector that matches no case.
     */
    public int getSystemInt( int idx ) {
        int ret = -1;

        switch ( idx ) {
            case ANDROID_INT_ROTATION:
                {
                    WindowManager windowMgr = (WindowManager)this.getSystemService( Context.WINDOW_SERVICE );
                    // Gives the Surface rotation constant of the default display, one of 0 to 3.
                    ret = windowMgr.getDefaultDisplay().getRotation();
                }
                break;
            case ANDROID_INT_STATUS_BAR_TOP:
                {
                    Rect r = new Rect();
                    // The top of the visible display frame is the number of pixels above the
                    // window's visible area, which is taken here as the status bar's height.
                    this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    ret = r.top;
                }
                break;
           case ANDROID_INT_TITLE_BAR_TOP:
                {
                    // Gives the content view's top offset within the window, which includes any
                    // title bar above the content.
                    ret = this.getWindow().findViewById( Window.ID_ANDROID_CONTENT ).getTop();
                }
                break;
            case ANDROID_INT_PADDING_TOP:
                {
                    View v = this.getWindow().getDecorView();
                    ret = v.getPaddingTop();
                }
                break;
            case ANDROID_INT_DISPLAY_WIDTH:
                {
                   DisplayMetrics metrics = new DisplayMetrics();
                   // Metrics of the default display are read at call time, so the width and height
                   // follow the current orientation.
                   this.getWindowManager().getDefaultDisplay().getMetrics( metrics );
                   ret = metrics.widthPixels;
                }
                break;
            case ANDROID_INT_DISPLAY_HEIGHT:
                {
                   DisplayMetrics metrics = new DisplayMetrics();
                   this.getWindowManager().getDefaultDisplay().getMetrics( metrics );
                   ret = metrics.heightPixels;
                }
                break;
        }

        return ret;
    } // getSystemInt()

    /**
     * Returns -1 for a selector that matches no case.
     */
    public long getSystemLong( int idx ) {
        long ret = -1;

        switch ( idx ) {
            case ANDROID_LONG_DOWNLOAD_CACHE_SIZE:
                {
                    File base = Environment.getDownloadCacheDirectory();
                    StatFs stat = new StatFs( base.getPath() );
                    // Four blocks are held back from the count before multiplying. The cast to
                    // long keeps the product from overflowing int. For example, 1000 free blocks
                    // of 4096 bytes gives 996 × 4096 = 4,079,616 bytes.
                    long availableBlocks = ((long) stat.getAvailableBlocks()) - 4;
                    ret = (stat.getBlockSize() * availableBlocks);
                }
                break;
        }

        return ret;
    } // getSystemLong()

    /**
     * Returns an empty string for a selector that matches no case, and also when the app version
     * lookup fails.
     */
    public String getSystemString( int idx ) {
        String ret = "";

        switch ( idx ) {
            case ANDROID_STR_INTERNAL_PATH:
                {
                    File path = this.getApplicationContext().getFilesDir();
                    ret = path.getAbsolutePath();
                }
                break;
            case ANDROID_STR_EXTERNAL_PATH:
                {
                    File path = getApplicationContext().getExternalFilesDir(null);
                    ret = path.getAbsolutePath();
                }
                break;
            case ANDROID_STR_MANUFACTURER:
                {
                    ret = Build.MANUFACTURER;
                }
                break;
            case ANDROID_STR_PRODUCT:
                {
                    ret = Build.PRODUCT;
                }
                break;
            case ANDROID_STR_MODEL:
                {
                    ret = Build.MODEL;
                }
                break;
            case ANDROID_STR_ANDROID_ID:
                {
                    ret = Settings.Secure.getString( getApplicationContext().getContentResolver(),
                                                     Settings.Secure.ANDROID_ID );
                    // Fall back to our own ID if ANDROID_ID is null, empty or the value shared by a subset of devices
                    //
                    if ( ret == null ||
                         ret.isEmpty() ||
                         "9774d56d682e549c".equals( ret ) ) {
                        // The fallback is the UUID kept in SharedPreferences. It stays the same
                        // across launches, but is created anew if the app's data is cleared.
                        ret = getUniqueID();
                    }
                }
                break;
            case ANDROID_STR_LANGAUGE:
                {
                   ret = Locale.getDefault().getLanguage();
                }
                break;
            case ANDROID_STR_COUNTRY:
                {
                    ret = Locale.getDefault().getCountry();
                }
                break;
            case ANDROID_STR_APP_VERSION:
                {
                    try {
                        // Looks up this app's own package. On failure the error is logged and the
                        // empty string is returned.
                        PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo( getPackageName(),
                                                                                                        0 );
                        ret = pinfo.versionName;
                    } catch ( Exception e ) {
                        Log.e( "DorraLio", "Error in getSystemString():" + e.toString() );
                        Log.e( "DorraLio", "Stack Trace: " + Log.getStackTraceString( e ) );
                    }
                }
                break;
        }
        return ret;
    } // getSystemString()

    public boolean isNetworkAvailable() {
        boolean ret = false;
        boolean networkStatePermission = false;

        // The permission is checked against a fixed package name rather than getPackageName(). The
        // result must be PERMISSION_GRANTED before ConnectivityManager is queried.
        networkStatePermission = ( PackageManager.PERMISSION_GRANTED ==
                                   this.getApplicationContext().getPackageManager().checkPermission( Manifest.permission.ACCESS_NETWORK_STATE,
                                                                                                     "com.dorralio.herder" ) );
        if ( networkStatePermission ) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // With no active network reported, Wi‑Fi and mobile are checked one by one, and a
            // connection on either counts as available.
            if ( networkInfo == null ) {
                // getActiveNetworkInfo() seems to break when using the built-in X86 AVD, so an additional check is necessary
                NetworkInfo wifiInfo =  cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
                NetworkInfo mobileInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
                if ( wifiInfo != null && wifiInfo.isConnected() ) {
                    ret = true;
                }
                if ( mobileInfo != null && mobileInfo.isConnected() ) {
                    ret = true;
                }
            } else {
                if ( networkInfo.isConnected() ) {
                    ret = true;
                }
            }
        } else {
            Log.e( "DorraLio", "isNetworkAvailable(): ACCESS_NETWORK_STATE permission NOT granted!" );
            // Without the permission the true result is a guess, so callers can't tell a real
            // connection from this fallback.
            ret = true; // optimistically provide the caller with an OK result
        }

        return ret;
    } // isNetworkAvailable()

    /**
     * Counts any connected network that is not one of the mobile types as Wi‑Fi, so ethernet or
     * other types also return true. No connection returns false. A missing permission returns
     * true.
     */
    public boolean isUsingWiFi() {
        boolean ret = false;
        boolean networkStatePermission = false;

        networkStatePermission = ( PackageManager.PERMISSION_GRANTED ==
                                   this.getApplicationContext().getPackageManager().checkPermission( Manifest.permission.ACCESS_NETWORK_STATE,
                                                                                                     "com.dorralio.herder" ) );
        if ( networkStatePermission ) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if ( networkInfo != null && networkInfo.isConnected() ) {
                int netType = networkInfo.getType();
                switch ( netType ) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        break;
                    default:
                        ret = true;
                        break;
                }
            }
        } else {
            Log.e( "DorraLio", "isUsingWiFi(): ACCESS_NETWORK_STATE permission NOT granted!" );
            ret = true; // optimistically provide the caller with an OK result
        }

        return ret;
    } // isUsingWiFi()

    /**
     * The storage cases repeat the static helpers below. The network case delegates to
     * isNetworkAvailable, so it shares its optimistic answer when the permission is missing.
     */
    public boolean getSystemBool( int idx ) {
        boolean ret = false;

        switch ( idx ) {
            case ANDROID_BOOL_EXT_STORAGE_AVAIL:
                {
                    String state = Environment.getExternalStorageState();

                    if ( Environment.MEDIA_MOUNTED.equals(state) ) {
                        // We can read and write the media
                        ret = true;
                    } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
                        // We can only read the media
                        ret = true;
                    }
                }
                break;
            case ANDROID_BOOL_EXT_STORAGE_WRITABLE:
                {
                    String state = Environment.getExternalStorageState();

                    if ( Environment.MEDIA_MOUNTED.equals(state) ) {
                        // We can read and write the media
                        ret = true;
                    }
                }
                break;
            case ANDROID_BOOL_NETWORK_AVAIL:
                {
                    ret = isNetworkAvailable();
                }
                break;
            case ANDROID_BOOL_IS_FINISHING:
                {
                   // Reports whether this activity is finishing, for example after triggerFinish
                   // or finish() has been called.
                   ret = isFinishing();
                }
                break;
        }

        return ret;
    } // getSystemBool()

    /**
     * Returns 0 for a selector that matches no case. The values are the display's physical pixels
     * per inch along each axis.
     */
    public float getSystemFloat( int idx ) {
        float ret = 0;

        switch ( idx ) {
            case ANDROID_FLOAT_XDPI:
                {
                   DisplayMetrics metrics = new DisplayMetrics();
                   this.getWindowManager().getDefaultDisplay().getMetrics( metrics );
                   ret = metrics.xdpi;
                }
                break;
            case ANDROID_FLOAT_YDPI:
                {
                   DisplayMetrics metrics = new DisplayMetrics();
                   this.getWindowManager().getDefaultDisplay().getMetrics( metrics );
                   ret = metrics.ydpi;
                }
                break;
        }

        return ret;
    } // getSystemFloat()

    /**
     * A static form of the storage-available check, for callers without an instance. A read-only
     * mount also counts as available.
     */
    public static boolean isExternalStorageAvailable() {
        boolean ret = false;
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            // We can read and write the media
            ret = true;
        } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            // We can only read the media
            ret = true;
        }

        return ret;
    }

    /**
     * True only when storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY gives false here.
     */
    public static boolean isExternalStorageWritable() {
        boolean ret = false;
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            // We can read and write the media
            ret = true;
        }

        return ret;
    }

    /**
     * Same result as the ANDROID_STR_INTERNAL_PATH case of getSystemString.
     */
    public String getInternalPath() {
        File path = this.getApplicationContext().getFilesDir();
        String pathString = path.getAbsolutePath();
        return pathString;
    }

    /**
     * Same result as the ANDROID_STR_EXTERNAL_PATH case of getSystemString.
     */
    public String getExternalPath() {
        File path = getApplicationContext().getExternalFilesDir(null);
        String pathString = path.getAbsolutePath();
        return pathString;
    }

    /**
     * Shows a modal dialog on the UI thread and returns at once. The only way out is the Exit
     * button, which tells native code to exit rather than closing the activity here.
     */
    public void displayFatalError( String messageArg ) {
        final String fMessage = messageArg;
        final CDAndroidJavaUtils utils = this;

        this.runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run() {

                                    AlertDialog.Builder builder = new AlertDialog.Builder( utils );
                                    builder.setMessage( fMessage );
                                    // Non-cancelable, so Back or a tap outside does not dismiss
                                    // the dialog and the exit notice is always sent through the
                                    // button.
                                    builder.setCancelable( false );
                                    builder.setPositiveButton( "Exit",
                                                               new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick( DialogInterface dialog, int id ) {
                                                                       CDAndroidNativeCalls.deliverBoolean( CDAndroidNativeCalls.ANDROID_DELIVER_EXIT_GAME, true );
                                                                   } // onClick()
                                                               } // DialogInterface.OnClickListener implementation
                                                             );

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } // run()
                            }
                          );

    } // displayFatalError()

    /**
     * finish() is posted to the UI thread. The activity may still be running when this method
     * returns, and getSystemBool with ANDROID_BOOL_IS_FINISHING can show when finishing has begun.
     */
    public void triggerFinish() {
       final CDAndroidJavaUtils utils = this;

       this.runOnUiThread( new Runnable() {
              @Override
              public void run() {
                  utils.finish();
              }
          } // run()
       );
    }

    /**
     * Returns true before the runnable runs, so the result never reflects whether an activity was
     * started.
     */
    public boolean openWebBrowser( String strURL, boolean bEmbedded ) {

        final String finalURL = strURL;
        final Uri finalUri = Uri.parse( strURL );
        final boolean finalEmbedded = bEmbedded;
        final CDAndroidJavaUtils utils = this;

        this.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    if ( finalEmbedded ) {
                                        try {
                                            // The embedded path opens CDWebViewActivity in this
                                            // app. The URL goes both as the intent data and as the
                                            // "param_url" extra, and any failure to start it is
                                            // only logged.
                                            Intent intent = new Intent( Intent.ACTION_VIEW, finalUri, utils, CDWebViewActivity.class );
                                            Bundle bundle = new Bundle();
                                            bundle.putString( "param_url", finalURL );
                                            intent.putExtras( bundle );
                                            utils.startActivity( intent );
                                        } catch ( Exception e ) {
                                            Log.e( "DorraLio", "openWebBrowser(" + finalURL + ") failed!" );
                                        }
                                    } else {
                                        // The external path asks the system for any activity that
                                        // can view the URI, usually a browser.
                                        Intent intent = new Intent( Intent.ACTION_VIEW, finalUri );
                                        utils.startActivity( intent );
                                    }
                                }
                            } // openWebBrowser() local run() method declaration in the new Runnable
                          ); // new Runnable() declaration within runOnUiThread() method call

        return true; // always send true back at this time
    } // openWebBrowser()

    public void allowDeviceToSleep( boolean bAllow ) {

        // FLAG_KEEP_SCREEN_ON should be set to *prevent* the device from going to sleep.
        // Thus, if the user wants the device to sleep, then we need to _clear_ this bit flag.
        //
        final boolean finalAllow = bAllow;
        final CDAndroidJavaUtils utils = this;

        this.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    Window wnd = utils.getWindow();

                                    if ( wnd != null ) {
                                        if ( finalAllow ) {
                                            wnd.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                                        } else {
                                            wnd.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                                        }
                                    }
                                }
                            });
    } // allowDeviceToSleep()

    /**
     * flags are passed as given to showSoftInput or hideSoftInputFromWindow. The decor view is the
     * target for showing, and its window token is used for hiding.
     */
    public void controlSoftKeyboard( final boolean show, final int flags ) {
        final CDAndroidJavaUtils utils = this;

        this.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager)utils.getSystemService( Context.INPUT_METHOD_SERVICE );
                View view = utils.getWindow().getDecorView();

                if ( show ) {
                    inputMgr.showSoftInput( view, flags );
                } else {
                    IBinder binder = view.getWindowToken();
                    inputMgr.hideSoftInputFromWindow( binder, flags );
                }
            } // run()

        } ); // new Runnable()

    } // controlSoftKeyboard()

    // Sensors section
    //
    private SensorManager mSensorManager = null;
    /**
     * Both fields stay null until createAccelerometerInstance runs. Enable and disable check them,
     * so calling those two first does nothing.
     */
    private Sensor mAccelerometer = null;

    public void createAccelerometerInstance() {
        // Creates the manager and sensor once. If the device has no accelerometer, mAccelerometer
        // stays null, enableAccelerometer does nothing, and this method will not look again
        // because the manager is already set.
        if ( null == mSensorManager && null == mAccelerometer ) {
            mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public void enableAccelerometer() {
        if ( null != mSensorManager && null != mAccelerometer ) {
            // SENSOR_DELAY_GAME asks for a rate suited to games. Registering the same listener
            // again while it is already registered does not add a second stream.
            mSensorManager.registerListener( this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME );
        }
    }

    public void disableAccelerometer() {
        if ( null != mSensorManager ) {
            // Unregisters this listener from every sensor it was registered for. Sensor creation
            // is not undone, so enableAccelerometer can register again later.
            mSensorManager.unregisterListener( this );
        }
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy ) {
        // accuracy changes are only logged
        Log.d( "DorraLio", "onAccuracyChanged(" + sensor.toString() + ", " + accuracy + ")" );
    }

    @Override
    public void onSensorChanged( SensorEvent event ) {
        // Only accelerometer events are forwarded. The timestamp is the event's nanosecond time,
        // and the three values are the accelerations along x, y and z.
        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
            CDAndroidNativeCalls.onSensorChanged( Sensor.TYPE_ACCELEROMETER, event.timestamp, event.values[0], event.values[1], event.values[2] );
        }
    }

} // CDAndroidJavaUtils class declaration
