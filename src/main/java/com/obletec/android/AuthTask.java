/*
 * Runs the backend registration request off the main thread and turns its JSON reply into a
 * ServAnswer for a weakly held listener. The constructor captures the backend API, the application
 * context, an optional starting token and a screen density qualifier. doInBackground fetches the
 * device id and the reply string through the backend API, and parseJson builds the answer with a
 * map of servers. onPostExecute then hands the result, possibly null, to the listener on the main
 * thread. Each server's flag icon name combines its code with the density chosen at construction.
 */
package com.obletec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;

import com.obletec.android.app.MainModel;
import com.obletec.android.data.DataContract;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AuthTask extends AsyncTask<Void, Void, ServAnswer> {

    private static final int ATTEMPT_COUNT = 1;
    private static final String FLAGS_URL = "https://%s/app/images/";
    private static final int TIME_OUT = 5000;
    private final String mFlagIconTempl = "icon_wbz_%s_%s.png";

    /**
     * Held weakly so a pending task does not keep the listener alive; if it has been collected by
     * onPostExecute, the result is dropped.
     */
    private final WeakReference<ServDataExchanger.OnAuthListener> mOnAuthListener;
    private String mPhoneNumber;
    private String mAccount;
    private String mDeviceId;
    private String mToken = "";
    private String mFlagsBaseUrl = "";
    private final DataContract.BackendApi mBackendApi;
    Context mContext;
    private String mScreenDensity;
    private File mStorageDir;


    public AuthTask(FragmentManager fragmentManager, Context context, String token, ServDataExchanger.OnAuthListener onAuthListener) {
        mBackendApi = MainModel.getBackendApi(fragmentManager);
        mContext = context.getApplicationContext();
        // A null token leaves the field at its empty-string initializer, so mToken is never null.
        if (token != null) {
            this.mToken = token;
        }
        mOnAuthListener = new WeakReference<>(onAuthListener);
        // density qualifier used in flag icon file names
        final int density = context.getResources().getDisplayMetrics().densityDpi;
        // Densities without an exact case, such as 420 dpi or 560 dpi, fall to the default xhdpi
        // qualifier.
        switch (density) {
            case DisplayMetrics.DENSITY_MEDIUM:
                mScreenDensity = "mdpi";
                break;

            case DisplayMetrics.DENSITY_HIGH:
                mScreenDensity = "hdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                mScreenDensity = "xhdpi";
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                mScreenDensity = "xxhdpi";
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                mScreenDensity = "xxxhdpi";
                break;

            default:
                mScreenDensity = "xhdpi";
                break;
        }
        mStorageDir = context.getFilesDir();
    }

    private String getFlagUrl(String code) {
        // Example: code de with density hdpi gives icon_wbz_de_hdpi.png, appended to
        // mFlagsBaseUrl.
        return mFlagsBaseUrl + String.format(mFlagIconTempl, code, mScreenDensity);
    }

    /**
     * Returns null only when the reply is not a JSON object; a missing or mistyped field later
     * leaves a partly filled ServAnswer, because the object is created before its fields are read.
     */
    private ServAnswer parseJson(String jsonString) {
        ServAnswer servAnswer = null;
        JSONObject jsonObject = null;
        JSONArray jsonArray;
        try {
            jsonObject = new JSONObject(jsonString);
            servAnswer = new ServAnswer();
            servAnswer.token = jsonObject.getString("token");
            // Hash of the raw reply text, so identical replies give equal values.
            servAnswer.dataHash = jsonString.hashCode();
            servAnswer.premium = 1 == jsonObject.getInt("is_premium");
            servAnswer.serversMap = new HashMap<String, ServAnswer.ServerDescription>();
            jsonArray = jsonObject.getJSONArray("servers");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject el = jsonArray.getJSONObject(i);
                ServAnswer.ServerDescription serverDescription = new ServAnswer.ServerDescription();
                serverDescription.name = el.getString("name");
                serverDescription.url = el.getString("url");
                serverDescription.accessLevel = el.getInt("access_level");
                serverDescription.code = el.getString("code");
                serverDescription.flagName = getFlagUrl(serverDescription.code);
                serverDescription.num = i;
                // Servers are keyed by name, so a repeated name replaces the earlier entry, while
                // num keeps each entry's position in the servers array.
                servAnswer.serversMap.put(serverDescription.name, serverDescription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return servAnswer;
    }

    private String getJSONString() throws IOException {
        // Records the device id before the registration request; an IOException from either call
        // propagates to doInBackground.
        mDeviceId = mBackendApi.getDeviceId(mContext);
        return mBackendApi.reg(new CancellationSignal());
    }

    @Override
    protected ServAnswer doInBackground(Void... voids) {
        try {
            return parseJson(getJSONString());
        } catch (IOException e) {
            return null;
        }

    }

    @Override
    protected void onPostExecute(ServAnswer servAnswer) {
        if (mOnAuthListener != null) {
            ServDataExchanger.OnAuthListener onAuthListener = mOnAuthListener.get();
            if (onAuthListener != null) {
                onAuthListener.onAuth(servAnswer);
            }
        }
    }
}
