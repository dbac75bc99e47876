/*
 * Runs a startup sequence on a background thread. It extracts or checks a cache of the app's own
 * package. It then fetches a JSON descriptor carrying a version and an MD5 hash, and makes sure
 * the zip for that version is stored in internal storage, matches the hash and is extracted.
 * doInBackground drives an EState machine in which each step returns the next state, and every
 * outcome passes through Terminate, which stores the event that onPostExecute dispatches. Work
 * needing the Activity is requested with SendCommandAndWait: it publishes a command code and polls
 * until onProgressUpdate has run the command on the UI thread and left its result in shared
 * fields.
 */
package com.solderel.disneyphotofinishane;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.solderel.filesystemane.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Executed with two strings: the descriptor URL and the base URL for package downloads. The task
 * result is always null; the outcome travels only through the stored event name and message.
 */
public class StartBootAsyncTask extends AsyncTask<String, Integer, String>
{
    public static final String TAG = "DisneyFinishANE";

    /**
     * URL names.
     */
    private final String CONFIG_URL_PATH = "config/";

    private final String CONFIG_FILE_PATH = "xml/config.xml";

    /**
     * INSTALL_PATH is the folder under the files directory where the downloaded zip is extracted.
     * PACKAGE_ROOT_PATH is the entry prefix inside the app package that is extracted into
     * CACHE_PATH.
     */
    private final String INSTALL_PATH        = "assets";
    private final String PACKAGE_ROOT_PATH    = "assets/assets";
    private final String CACHE_PATH         = "cache";

    // Timeouts
    private final int READ_TIMEOUT          = 2000;
    /**
     * Defaults in milliseconds, used when the constructor received a negative timeout.
     */
    private final int CONNECTION_TIMEOUT    = 5000;

    /**
     * On the normal path the states run in declaration order. Any state may jump straight to
     * STATE_TERMINATE, and STATE_UNZIP_CONFIG_FILE is never assigned because the unzip runs inside
     * STATE_VALIDATE_CONFIG_FILE.
     */
    private enum EState
    {
        STATE_INIT,
        STATE_INIT_CONFIG_INFO,
        STATE_VALIDATE_JSONDATA,
        STATE_CHECK_FILE_EXIST,
        STATE_DOWNLOAD_PACKAGE,
        STATE_VALIDATE_CONFIG_FILE,
        STATE_UNZIP_CONFIG_FILE,
        STATE_TERMINATE
    }
    /**
     * Read and written only by the background loop and the methods it calls.
     */
    private EState mState;

    /**
     * Selects which event name Terminate stores for onPostExecute.
     */
    private enum EMsgType
    {
        DOWNLOAD_FAIL,
        DOWNLOAD_SUCCESS
    }

    /**
     * Subcommand flags.
     * These methods are called in multi-thread.
     * One of those methods must be called in the UI-thread because of using Context.
     * So there is problem in synchronization/thread-safe, so we must call those methods in the UI-thread.
     */
    private final int COMMAND_PACKAGE_FILE_EXIST        = 1000;
    private final int COMMAND_FILE_DELETE                = 1001;
    private final int COMMAND_FILE_GET_INPUT_BUFFER    = 1002;
    private final int COMMAND_FILE_GET_OUTPUT_BUFFER    = 1003;
    private final int COMMAND_FILE_GET_INSTALL_PATH    = 1004;
    private final int COMMAND_GET_PACKAGE_FILENAME    = 1005;
    /**
     * Set on the UI thread when a command throws, and polled by SendCommandAndWait. It is volatile
     * so the background thread sees the write.
     */
    private volatile Exception mException = null;
    /**
     * Handshake flag: cleared before a command is published and set by onProgressUpdate once the
     * command has run.
     */
    private volatile boolean mIsCmdExecuted = false;

    /**
     * Stay empty strings if the loop ends through cancellation, because only Terminate assigns
     * them.
     */
    private String mDownloadEventToSend = "";
    private String mDownloadEventMessage = "";
    /**
     * Holds the raw descriptor response that ValidateJSON parses.
     */
    private StringBuffer mJSonBuffer = null;
    private String mVersion = "";
    /**
     * Compared character for character against the lowercase hex digest, so a hash written in
     * uppercase never matches.
     */
    private String mExpectedMD5 = "";
    /**
     * Set to "<version>.zip" before any file command, because every UI-thread file command uses
     * this name.
     */
    private String mCurDownloadingFilename = "";
    private String mInstallPath = "";
    private boolean mIsPackageFileExist = false;

    /**
     * Opened on the UI thread by commands, then read, written and closed on the background thread.
     */
    private FileInputStream mInputStream = null;
    private FileOutputStream mOutputStream = null;


    /**
     * -1 means "not given"; doInBackground replaces any negative value with the defaults.
     */
    private int mBootConnectionTimeout = -1;
    private int mBootReadTimeout = -1;
    private Messenger mMessenger = null;

    /**
     * The package code path returned by getPackageCodePath, opened as a zip archive in STATE_INIT.
     */
    private String mPackageName = "";

    /**
     * The messenger may be null, in which case loading text updates are skipped.
     */
    public StartBootAsyncTask(Messenger aMessenger, int aConnectionTimeout, int aReadTimeout)
    {
        super();
        Log.d(TAG, "StartBootAsyncTask::Ctor");
        mState = EState.STATE_INIT;

        mJSonBuffer = new StringBuffer();

        mMessenger = aMessenger;
        mBootConnectionTimeout = aConnectionTimeout;
        mBootReadTimeout = aReadTimeout;
    }

    /**
     * arg0[0] is the descriptor URL and arg0[1] is the download base; fewer than two arguments
     * throws before the loop starts. Each loop pass runs one state, until STATE_TERMINATE sets the
     * flag or the task is cancelled.
     */
    @Override
    protected String doInBackground(String... arg0)
    {
        Log.d(TAG, "StartBootAsyncTask::doInBackground");

        String tURLName = null;
        boolean tIsTerminate = false;


        tURLName = arg0[0];
        String tConfigURL = arg0[1];


        Log.d(TAG, "doInBackground param 0 : " + tURLName);

        // For example, a task built with (-1, 3000) connects with a 5000 ms limit and reads with
        // 3000 ms.
        if(mBootConnectionTimeout < 0)
        {
            mBootConnectionTimeout = CONNECTION_TIMEOUT;
        }
        if(mBootReadTimeout < 0)
        {
            mBootReadTimeout = READ_TIMEOUT;
        }

        while(!tIsTerminate && !isCancelled())
        {
            switch(mState)
            {
                case STATE_INIT:
                    Log.d(TAG, "Prepare apk for caching");
                    // The package path must be known before ZipUtil opens it, and the install path
                    // before the cache folder is located. A break inside a catch leaves only the
                    // switch, so the next pass runs STATE_TERMINATE.
                    try { SendCommandAndWait(COMMAND_GET_PACKAGE_FILENAME); } catch (Exception e){ mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); break; }
                    try { SendCommandAndWait(COMMAND_FILE_GET_INSTALL_PATH); } catch (Exception e){ mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); break; }
                    try
                    {
                        // We're going into the archive directly
                        ZipUtil tZipUtil = new ZipUtil(mPackageName);

                        // Do we need to extract?
                        File tFile = new File(mInstallPath + File.separator + CACHE_PATH);

                        // A missing cache folder triggers a full extraction; an existing one is
                        // checked against the archive by ZipUtil.Validate.
                        if(tFile.exists() == false)
                        {
                            // We need to unzip the apk
                            Log.d(TAG, "Need to extract the apk file in the internal cache directory");
                            tZipUtil.Extract(PACKAGE_ROOT_PATH, mInstallPath + File.separator + CACHE_PATH);
                        }
                        else
                        {
                            // We need to check if the files have been corrupted
                            Log.d(TAG, "Internal cache directory exist. Launch validation.");
                            tZipUtil.Validate(PACKAGE_ROOT_PATH, mInstallPath + File.separator + CACHE_PATH);
                            Log.d(TAG, "------- Validation done");
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        Log.d(TAG, "Error : " + e.getMessage());
                        mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure");
                        e.printStackTrace();
                        break;
                    }
                    catch (IOException e)
                    {
                        Log.d(TAG, "Error : " + e.getMessage());
                        mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure");
                        e.printStackTrace();
                        break;
                    }
                    // Reached only when both commands and the extraction or validation completed
                    // without an exception.
                    mState =  EState.STATE_INIT_CONFIG_INFO;
                    break;
                case STATE_INIT_CONFIG_INFO:
                    Log.d(TAG, "Launch Boot Read timeout of : " + mBootReadTimeout);
                    Log.d(TAG, "Launch Boot Connection timeout of : " + mBootConnectionTimeout);
                    // The read timeout is passed in; the connection timeout is taken from the
                    // field inside the method.
                    mState = BootStrapperCommunication(tURLName, mBootReadTimeout);
                    break;
                case STATE_VALIDATE_JSONDATA:
                    Log.d(TAG, "Launch JSon Validation");
                    mState = ValidateJSON();
                    break;
                case STATE_CHECK_FILE_EXIST:
                    Log.d(TAG, "Need to check if the file already exist.");
                    // For example, version "12" gives "12.zip", the name used both for the file in
                    // internal storage and for the download.
                    mCurDownloadingFilename = "" + mVersion + ".zip";
                    Log.d(TAG, "Filename to check: "+ mCurDownloadingFilename );

                    try { SendCommandAndWait(COMMAND_PACKAGE_FILE_EXIST); } catch (Exception e){ mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); break; }

                    // When the file is missing, or was deleted below, control falls through to the
                    // download state.
                    if( mIsPackageFileExist )
                    {
                        // File is already in our internal file system. Let's validate its md5.
                        Log.d(TAG, "CONFIG FILE EXISTS - Need to validate md5");
                        // The input stream must be opened before IsConfigFileValid, which reads it
                        // to the end and closes it.
                        try { SendCommandAndWait(COMMAND_FILE_GET_INPUT_BUFFER); } catch (Exception e){ mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); break; }
                        if(IsConfigFileValid())
                        {
                            Log.d(TAG, "MD5 Match! Config file already installed.");

                            Log.d(TAG, "Validate config installation");

                            try
                            {
                                ZipUtil tZipUtil = new ZipUtil(mInstallPath + File.separator + mCurDownloadingFilename);
                                // The empty prefix covers every entry in the stored zip, which is
                                // checked against what was extracted earlier under the install
                                // folder.
                                tZipUtil.Validate("", mInstallPath + File.separator + INSTALL_PATH);
                            }
                            catch(Exception tError)
                            {
                                Log.d(TAG, "Can't validate config installation : " + tError.getMessage());
                                mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure");
                                tError.printStackTrace();
                                break;
                            }

                            Log.d(TAG, "------- Validation done");

                            UpdateLoadingText("Up to date!");

                            mState = Terminate(EMsgType.DOWNLOAD_SUCCESS, "");

                            break;
                        }
                        else
                        {
                            // Removing invalid file
                            Log.d(TAG, "MD5 fail! - Removing file!");
                            // After deletion, execution continues below and schedules a fresh
                            // download.
                            try { SendCommandAndWait(COMMAND_FILE_DELETE); } catch (Exception e){ mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); break; }
                        }
                    }


                    Log.d(TAG, "CONFIG FILE DOESN'T EXISTS - NEED TO DOWNLOAD FILE");
                    mState = EState.STATE_DOWNLOAD_PACKAGE;
                    break;
                case STATE_DOWNLOAD_PACKAGE:
                    Log.d(TAG, "Initiate download package");
                    UpdateLoadingText("Updating");
                    mState = DownloadConfigPackageAtURL(tConfigURL);
                    break;
                case STATE_VALIDATE_CONFIG_FILE:
                    Log.d(TAG, "Validate the config file");

                    // Reopens the file just written, so its hash is computed from what actually
                    // reached storage.
                    try { SendCommandAndWait(COMMAND_FILE_GET_INPUT_BUFFER); } catch (Exception e){ mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); break; }
                    if(IsConfigFileValid())
                    {
                        Log.d(TAG, "MD5 Match! Finish Install");
                        // On success UnzipConfigPackage returns the terminate state itself,
                        // carrying its own success or failure event.
                        mState = UnzipConfigPackage();
                    }
                    else
                    {
                        Log.d(TAG, "MD5 fail!");
                        UpdateLoadingText("Unable to update");

                        mState = Terminate(EMsgType.DOWNLOAD_FAIL, "MD5 failure.");
                        break;
                    }
                    break;
                case STATE_TERMINATE:
                    // Every outcome that ends in Terminate passes here, so this text is sent after
                    // failures as well as successes.
                    UpdateLoadingText("Starting up!");
                    tIsTerminate = true;
                    break;
                default:
                    Log.d(TAG, "ERROR - Invalid case");
                    break;
            }
        }

        return null;
    }

    /**
     * Always returns STATE_TERMINATE, so callers assign its result to mState to end the loop after
     * one more pass.
     */
    private EState Terminate(EMsgType aMsgType, String aMessage)
    {
        switch(aMsgType)
        {
            case DOWNLOAD_FAIL:
                mDownloadEventToSend = "CONFIG_DOWNLOAD_FAILED";
                break;
            case DOWNLOAD_SUCCESS:
                mDownloadEventToSend = "CONFIG_DOWNLOAD_SUCCESS";
                break;
            default:
                break;
        }
        mDownloadEventMessage = aMessage;

        return EState.STATE_TERMINATE;
    }

    /**
     * Reads the whole descriptor body into a new buffer. A non-HTTP URL fails the cast and reaches
     * the outer catch. The finally block disconnects and stores whatever was read even when
     * reading failed, but that path still ends in DOWNLOAD_FAIL, so the partial text is never
     * parsed.
     */
    private EState BootStrapperCommunication(String aURLName, int aTimeout)
    {
        try
        {
            StringBuffer tBuffer = null;


            URL tUrl = new URL(aURLName);

            Log.d(TAG, "URL : " + aURLName);

            HttpURLConnection tUrlConnection = (HttpURLConnection) tUrl.openConnection();
            tUrlConnection.setConnectTimeout(mBootConnectionTimeout);
            tUrlConnection.setReadTimeout(aTimeout);
            tUrlConnection.setInstanceFollowRedirects(true);

            tBuffer = new StringBuffer();

            try
            {
                Reader tInStream = new InputStreamReader(new BufferedInputStream(tUrlConnection.getInputStream()), "UTF-8");

                int tChar = 0;
                // Each byte is appended as a single character
                while ((tChar = tInStream.read()) != -1)
                {
                    tBuffer.append((char)tChar);
                }
                tInStream.close();
            }
            catch (Exception tError)
            {
                Log.d(TAG, "Connection error! " + tError.getMessage());
                tError.printStackTrace();
                return Terminate(EMsgType.DOWNLOAD_FAIL, "initial download failure");
            }
            finally
            {
                tUrlConnection.disconnect();
                mJSonBuffer = tBuffer;

                Log.d(TAG, "URL Response : " + tBuffer.toString());
            }
        }

        catch (Exception tError)
        {
            Log.d(TAG, "Connection error! " + tError.getMessage());
            tError.printStackTrace();
            return Terminate(EMsgType.DOWNLOAD_FAIL, "initial download failure");
        }

        return EState.STATE_VALIDATE_JSONDATA;
    }

    /**
     * The top-level value must be an object with string fields "version" and "hash". Any failure
     * counts as success with "No update available.", so startup continues on the installed
     * content: an empty body, a missing key, or a non-object value whose cast throws
     * ClassCastException and lands in the last catch.
     */
    private EState ValidateJSON()
    {
        try
        {
            JSONTokener tJSONToken = new JSONTokener(mJSonBuffer.toString());
            JSONObject tObject = (JSONObject) tJSONToken.nextValue();
            mVersion = tObject.getString("version");
            mExpectedMD5 = tObject.getString("hash");

            Log.d(TAG, "version: " + mVersion);
            Log.d(TAG, "   hash: " + mExpectedMD5);
        }
        catch (JSONException tError)
        {
            Log.d(TAG, "JSON error! " + tError.getMessage());
            return Terminate(EMsgType.DOWNLOAD_SUCCESS, "No update available.");
        }
        catch(NullPointerException tError)
        {
            Log.d(TAG, "Error parsing JSON: " + tError.getMessage());
            return Terminate(EMsgType.DOWNLOAD_SUCCESS, "No update available.");
        }
        catch (Exception tError)
        {
            Log.d(TAG, "Connection error! " + tError.getMessage());
            return Terminate(EMsgType.DOWNLOAD_SUCCESS, "No update available.");
        }

        return EState.STATE_CHECK_FILE_EXIST;
    }

    /**
     * Opens the output file through the UI thread first; MODE_PRIVATE replaces any existing file
     * with that name. The URL is plain concatenation, so the base must end with a slash: for
     * version "12", a base "X/" gives "X/config/12.zip".
     */
    private EState DownloadConfigPackageAtURL(String aConfigURL)
    {
        Log.d(TAG, "StartBootAsyncTask::DownloadConfigPackageAtURL()");

        try { SendCommandAndWait(COMMAND_FILE_GET_OUTPUT_BUFFER); } catch (Exception e){ return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); }

        try
        {
            String tConfigURL = aConfigURL+ CONFIG_URL_PATH + mCurDownloadingFilename;
            URL tUrl = new URL(tConfigURL);
            Log.d(TAG, "DownloadPath: " + tConfigURL);

            URLConnection tUrlConnection = tUrl.openConnection();
            tUrlConnection.setReadTimeout(mBootReadTimeout);
            tUrlConnection.setConnectTimeout(mBootConnectionTimeout);

            try
            {
                InputStream tInStream = new BufferedInputStream(tUrlConnection.getInputStream());

                // Copies the body to the file in chunks of up to 4096 bytes, writing only the
                // count each read returned.
                byte[] tBuffer = new byte[4096];
                int tByteCount= 0;

                while ((tByteCount = tInStream.read(tBuffer)) != -1)
                {
                    mOutputStream.write(tBuffer, 0, tByteCount);
                }

                tInStream.close();
                // Closing here completes the file before STATE_VALIDATE_CONFIG_FILE reopens it for
                // hashing.
                mOutputStream.close();
            }
            catch (SocketTimeoutException tError)
            {
                Log.d(TAG, "Connection Timeout! " + tError.getMessage());

                mOutputStream.close();

                return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure");
            }
            catch (Exception tError)
            {
                Log.d(TAG, "Connection error! " + tError.getMessage());
                mOutputStream.close();

                return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure");
            }

        }

        catch (IOException tError)
        {
            Log.d(TAG, "Connection error! " + tError.getMessage());

            return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure");
        }

        return EState.STATE_VALIDATE_CONFIG_FILE;
    }


    /**
     * Consumes mInputStream, so a fresh stream must be opened before every call. Returns false
     * when the digest differs, the MD5 algorithm is unavailable or reading fails.
     */
    private boolean IsConfigFileValid()
    {
        boolean tIsFileValid = true;
        String tMD5String;

        Log.d(TAG, "----------------------------");
        Log.d(TAG, "-------- Validate Config File : " + mCurDownloadingFilename);
        byte[] buffer = new byte[512];

        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            int tByteReads = 0;
            while( (tByteReads = mInputStream.read(buffer)) > 0)
            {
                digest.update(buffer, 0, tByteReads);
            }
            mInputStream.close();
            byte[] tMD5bytes = digest.digest();

            // convert the bytes to hex format
            StringBuffer tHexString = new StringBuffer();
            for (int i = 0; i < tMD5bytes.length; i++)
            {
                // Masking turns the signed byte into 0 to 255: byte -1 gives "ff", and byte 10
                // gives "a", which the loop pads to "0a". Every byte therefore adds exactly two
                // characters, 32 for MD5.
                String tHex = Integer.toHexString(0xff & tMD5bytes[i]);
                while(tHex.length() < 2)
                {
                    tHex = "0" + tHex;
                }
                tHexString.append(tHex);
            }

            tMD5String = tHexString.toString();

            Log.d(TAG, "                 MD5: " + tMD5String);
            Log.d(TAG, "         ExpectedMD5: " + mExpectedMD5);


            if( !tMD5String.toString().equals(mExpectedMD5) )
            {
                Log.d(TAG, "MD5 invalid!");
                tIsFileValid = false;
            }
        }
        catch (NoSuchAlgorithmException tError)
        {
            Log.d(TAG, "MD5 Algorithm error! " + tError.getMessage());
            tIsFileValid = false;
        }
        catch (IOException tError)
        {
            Log.d(TAG, "File error! " + tError.getMessage());
            tIsFileValid = false;
        }

        return tIsFileValid;
    }

    /**
     * The input stream is opened and closed again at once, because ZipUtil reads the zip by path.
     * The install path is requested again before that path is built.
     */
    private EState UnzipConfigPackage()
    {
        Log.d(TAG, "-------- UnzipConfigPackage --------");

        try { SendCommandAndWait(COMMAND_FILE_GET_INPUT_BUFFER); } catch (Exception e){ return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); }
        try { SendCommandAndWait(COMMAND_FILE_GET_INSTALL_PATH); } catch (Exception e){ return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure"); }

        try
        {
            mInputStream.close();
            ZipUtil tZipUtil = new ZipUtil(mInstallPath + File.separator + mCurDownloadingFilename);

            // The empty prefix extracts every entry of the downloaded zip into the install folder.
            tZipUtil.Extract("", mInstallPath + File.separator + INSTALL_PATH);

        }
        catch (Exception tError) {
            Log.d(TAG, "Decompress error : " + tError.getMessage());
            UpdateLoadingText("Starting up!");

            return Terminate(EMsgType.DOWNLOAD_FAIL, "Unzip failure");
        }

        Log.d(TAG, "------ Zip file done. ------");

        return Terminate(EMsgType.DOWNLOAD_SUCCESS, "");
    }


    /**
     * Must run on the background thread: publishProgress hands the command to the UI thread, so
     * waiting on the UI thread would block the command it waits for. Polls every 10 ms, throwing
     * when the task is cancelled or when an exception recorded by the command is seen during a
     * poll.
     */
    private void SendCommandAndWait(int aCommand) throws Exception
    {
        mException = null;
        mIsCmdExecuted = false;

        publishProgress(aCommand);

        while( !mIsCmdExecuted )
        {
            Sleep(10);

            if( isCancelled() ) throw new Exception("StartAsyncTask is canceled in waiting the UIThread.");
            if( mException != null ) throw mException;
        }

        // Left cleared so the next command starts from a known state.
        mIsCmdExecuted = false;
    }

    private void Sleep(long aTime) throws Exception
    {
        Thread.sleep(aTime);
    }

    /**
     * After a RemoteException the messenger is dropped, so all later updates are skipped.
     */
    private void UpdateLoadingText(String aText)
    {
        if(mMessenger != null)
        {
            Message tMessage = Message.obtain();

            // Command id for updating the progress bar text
            tMessage.what = 1100;
            tMessage.obj = aText;
            try
            {
                mMessenger.send(tMessage);
            }
            catch (RemoteException tError)
            {
                tError.printStackTrace();
                mMessenger = null;
            }
        }
    }

    /**
     * Runs on the UI thread after a normal finish. AsyncTask does not call it after cancellation,
     * so a cancelled run dispatches no event.
     */
    @Override
    protected void onPostExecute(String result)
    {
        Log.d(TAG, "StartBootAsyncTask::onPostExecute()");

        DisneyPhotoFinishANEExtension.Context.dispatchStatusEventAsync(mDownloadEventToSend, mDownloadEventMessage);

        super.onPostExecute(result);
    }

    /**
     * Executes the command code published by SendCommandAndWait and leaves its result in a shared
     * field. The done flag is set on every path, including failures, whose exception has been
     * stored first.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        Log.d(TAG, "StartBootAsyncTask::onProgressUpdate()");

        File tFile;

        switch(values[0])
        {
            case COMMAND_PACKAGE_FILE_EXIST:
                Log.d(TAG, "Executing COMMAND_PACKAGE_FILE_EXIST");
                try
                {
                    // getFileStreamPath resolves the name inside the app's files directory, the
                    // same place openFileInput and openFileOutput use.
                    tFile = DisneyPhotoFinishANEExtension.Context.getActivity().getFileStreamPath(mCurDownloadingFilename);
                    mIsPackageFileExist = tFile.exists();
                }
                catch (Exception tError)
                {
                    Log.d(TAG, "COMMAND_PACKAGE_FILE_EXIST error! " + tError.getMessage());
                    mException = tError;
                }
                break;
            case COMMAND_FILE_DELETE:
                Log.d(TAG, "Executing COMMAND_FILE_DELETE");
                DisneyPhotoFinishANEExtension.Context.getActivity().deleteFile(mCurDownloadingFilename);
                break;
            case COMMAND_FILE_GET_INPUT_BUFFER:
                Log.d(TAG, "Executing COMMAND_FILE_GET_INPUT_BUFFER");
                try
                {
                    // Closes any earlier stream so that repeated requests never leave an older
                    // handle open.
                    if (mInputStream != null) mInputStream.close();
                    mInputStream = DisneyPhotoFinishANEExtension.Context.getActivity().openFileInput(mCurDownloadingFilename);

                }
                catch (Exception tError)
                {
                    Log.d(TAG, "COMMAND_FILE_GET_INPUT_BUFFER error! " + tError.getMessage());
                    mException = tError;
                }
                break;


            case COMMAND_FILE_GET_OUTPUT_BUFFER:
                Log.d(TAG, "Executing COMMAND_FILE_GET_OUTPUT_BUFFER");
                try
                {
                    mOutputStream = DisneyPhotoFinishANEExtension.Context.getActivity().openFileOutput(mCurDownloadingFilename, Context.MODE_PRIVATE);

                }
                catch (Exception tError)
                {
                    Log.d(TAG, "COMMAND_FILE_GET_OUTPUT_BUFFER error! " + tError.getMessage());
                    mException = tError;
                }
                break;
            case COMMAND_FILE_GET_INSTALL_PATH:
                Log.d(TAG, "Executing COMMAND_FILE_GET_INSTALL_PATH");
                try
                {
                    tFile = DisneyPhotoFinishANEExtension.Context.getActivity().getFilesDir();
                    // All install, cache and zip paths in the background steps are built from this
                    // files directory path.
                    mInstallPath = tFile.getPath();

                }
                catch (Exception tError)
                {
                    Log.d(TAG, "COMMAND_FILE_GET_INSTALL_PATH error! " + tError.getMessage());
                    mException = tError;
                }
                break;
            case COMMAND_GET_PACKAGE_FILENAME:
                Log.d(TAG, "Executing COMMAND_GET_PACKAGE_FILENAME");
                mPackageName = DisneyPhotoFinishANEExtension.Context.getActivity().getPackageCodePath();
                break;
            default:
                break;
        }

        // Written last, so the background thread sees the command's results once it observes the
        // flag.
        mIsCmdExecuted = true;

        super.onProgressUpdate(0);
    }
}
