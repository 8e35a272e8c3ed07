/*
 * Background task taking ServAnswer inputs whose work step does nothing and returns null.
 */
package com.obletec.android;

import android.os.AsyncTask;

public class FlagsIconsDownloader extends AsyncTask<ServAnswer, Void, Void> {

    @Override
    protected Void doInBackground(ServAnswer... servAnswers) {
        return null;
    }

}
