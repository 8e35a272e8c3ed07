/*
 * Downloads a country's key archive from the backend API as a zip stream and extracts its entries
 * into the app's private files directory, reporting success as a Boolean. onPreExecute takes a
 * partial wake lock, and onPostExecute releases it before notifying the listener, so the device
 * stays awake for the whole background step. The country must be passed as the first execute
 * argument.
 */
package com.obletec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.obletec.android.app.MainModel;
import com.obletec.android.data.DataContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class DownloadKeysTask extends AsyncTask<String, Integer, Boolean> {

    private static final String OUT_FILE = "keys.zip";

    private ServDataExchanger.OnKeysDownloaded mKeysDownloadedListener;

    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private File mOutputFile;
    private final DataContract.BackendApi mBackendApi;
    private File mPrivateFilesDir;

    public DownloadKeysTask(@NonNull FragmentManager fragmentManager, Context context, ServDataExchanger.OnKeysDownloaded keysDownloadedListener) {
        mBackendApi = MainModel.getBackendApi(fragmentManager);
        this.context = context;
        mOutputFile = new File(context.getCacheDir(), OUT_FILE);
        // Removes a stale keys.zip left in the cache directory; downloadKeys deletes it again
        // after extraction.
        if (mOutputFile.exists())
            mOutputFile.delete();
        mKeysDownloadedListener = keysDownloadedListener;
        mPrivateFilesDir = context.getFilesDir();
    }

    /**
     * Returns true only when every entry has been read, and an empty archive also gives true. Any
     * IOException stops extraction and returns false, leaving files already written in place. The
     * stream is closed on both paths.
     */
    private boolean unpackZip(ZipInputStream zip) {
        ZipEntry ze;
        try {
            while ((ze = zip.getNextEntry()) != null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int b;
                String name = ze.getName();
                File outFile = new File(mPrivateFilesDir, name);
                // skip entries that would be written outside the files directory
                if (!outFile.getCanonicalPath().startsWith(mPrivateFilesDir.getCanonicalPath() + File.separator)) {
                    zip.closeEntry();
                    continue;
                }
                if (outFile.exists()) {
                    outFile.delete();
                }
                try (FileOutputStream fOut = new FileOutputStream(outFile)) {
                    while (true) {
                        b = zip.read(buffer);
                        if (b == -1)
                            break;
                        bout.write(buffer, 0, b);
                        fOut.write(bout.toByteArray());
                        bout.reset();
                    }
                }
                zip.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    private boolean downloadKeys(String country) throws IOException {
        boolean res = unpackZip(mBackendApi.config(country, new CancellationSignal()));
        if (mOutputFile.exists())
            mOutputFile.delete();
        return res;
    }

    @Override
    protected void onPreExecute() {
        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Acquired without a timeout, so it stays held until onPostExecute releases it.
        mWakeLock.acquire();
    }

    @Override
    protected void onPostExecute(Boolean b) {
        mWakeLock.release();
        if (mKeysDownloadedListener != null)
            mKeysDownloadedListener.onKeysDownloaded(b);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        Log.d("TAG", "doInBackground() called with: " + "params = [" + strings + "]");
        try {
            // Only the first argument is read; an IOException from the config request becomes
            // false.
            return downloadKeys(strings[0]);
        } catch (IOException e) {
            return false;
        }
    }
}
