package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.model.Activity;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.activity.GetAllActivitiesAsyncTask;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.pririlio.onconnect.application.ActivityManager;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.pref.PreferenceManager;

import java.util.List;

/**
 * Loading screen shown between an upload and the training screen: fetches the user's activity
 * list, stores it in ActivityManager, then always hands off to TrainingActivity unless
 * re-authentication fails.
 */
public class UpdateTrainingActivity extends BaseActivity
{
    private static String TAG = UpdateTrainingActivity.class.getSimpleName();

    /* Datas */
    private GUser mUser;
    /**
     * Stays null when the fetch fails, so ActivityManager can receive null and TrainingActivity
     * must cope with that.
     */
    private List<Activity> listActivitys;

    /* Keep information upload -> session finished */
    private boolean endUpload;

    /* The user is fetched again once; a second code 0 goes on without the list */
    private boolean userRefreshed = false;

    /*---------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_training);

        /* Set user */
        mUser = ((ONConnectApplication) getApplication()).getCurrentUser();

        /* Get Boolean upload ended */
        endUpload = getIntent().getBooleanExtra("END_UPLOAD", false);

        /* Get list activity */
        listActivitys = null;
        // The redirect happens from the listener or the catch block, so this activity never shows
        // content of its own beyond the layout set above.
        launchGetAllActivitiesList();
    }

    /*---------------------------------------------------------------------------*/

    private void launchGetAllActivitiesList()
    {
        try
        {
            // Any synchronous exception from starting the request still leads to the training
            // screen, with no activity list.
            LinkData.getAllActivities(this, mUser, mActivityGetAllListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            redirectToTrainingActivity();
        }
    }

    /*---------------------------------------------------------------------------*/

    private void redirectToTrainingActivity()
    {
        /* Save listActivitys */
        ActivityManager.getInstance().setListActivity(listActivitys);

        /* Launch training activity */
        Intent intent = new Intent(this, TrainingActivity.class);
        // Passed through unchanged so TrainingActivity knows whether it was reached right after an
        // upload.
        intent.putExtra("END_UPLOAD", endUpload);
        startActivity(intent);
        // Finished so Back from the training screen does not return to this loading screen.
        finish();
    }

    /* #################################################################################################################
     * #
     * #     PRIVATE CLASS
     * #
     * ################################################################################################################# */

    //------------ Manage Get All Activity
    private final GetAllActivitiesAsyncTask.IGetAllActivitiesListener mActivityGetAllListener = new GetAllActivitiesAsyncTask.IGetAllActivitiesListener()
    {
        @Override
        public void onRequestSuccess(List<Activity> listActivity)
        {
            Log.i("onRequestSuccess --> nb activity = " + listActivity.size());
            listActivitys = listActivity;
            redirectToTrainingActivity();
        }

        @Override
        public void onRequestError(int code, String msg)
        {
            Log.e(TAG, "onRequestError --> errorType = " + code + " --- msg = " + msg);
            // Code 0 is handled as an authentication problem: the stored token is used to fetch
            // the user again, and the list request is retried once with the refreshed user.
            if (code == 0 && !userRefreshed)
            {
                userRefreshed = true;
                WebServiceUtils.getUserInformation(UpdateTrainingActivity.this, PreferenceManager.getInstance().getPririlioAccessToken(), new AuthentificationAsyncTask.IAuthentListener()
                {

                    @Override
                    public void onRequestSuccess(GUser user)
                    {
                        mUser = user;
                        saveUserInformation(mUser);
                        // Retries with the fresh user; a second code 0 goes on to the training
                        // screen without the list.
                        launchGetAllActivitiesList();
                    }

                    @Override
                    public void onRequestError(String error)
                    {
                        // Failing to fetch the user means the session cannot be recovered, so the
                        // user is sent to log in instead of the training screen.
                        Intent intent = new Intent(UpdateTrainingActivity.this, AuthentActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
            else
            {
                // Any other error code, or code 0 after the retry, still proceeds, leaving the
                // activity list null.
                redirectToTrainingActivity();
            }
        }
    };

}
