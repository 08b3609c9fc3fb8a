/*
 * Startup screen that initializes the StartApp ad SDK, shows a connecting layout, then fetches a
 * ConnectModel from a remote text config through JsoupModel on a pool thread. When the load
 * succeeds and the model says to show, the model is handed to MenuCategoryActivity and this screen
 * closes. Otherwise a "fixing" message and a button appear; the button opens DownLoadFragment with
 * checkOff set to true. The ad object receives this activity's back, resume and pause events.
 */
package com.obtelio.olala;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.fragment.DownLoadFragment;
import com.obtelio.lib.model.ConnectModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;

/**
 * The HONEYCOMB target covers executeOnExecutor, used in onCreate, which exists from API 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConnectActivity extends ActionBarActivity {
	private ConnectModel model;
	private TextView tvConect;
	private Button btOff;
	/**
	 * Built with this activity at construction time and driven only by the lifecycle forwards in
	 * onBackPressed, onResume and onPause.
	 */
	private StartAppAd	startAppAd	= new StartAppAd(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized with the developer and app ids from string resources before the
		// layout is set and before any ad call.
		StartAppSDK.init(this, getResources().getString(R.string.devId),  
				getResources().getString(R.string.appId), true);
		setContentView(R.layout.activity_connect);
		
		tvConect = (TextView) findViewById(R.id.tvConnect);
		btOff = (Button) findViewById(R.id.btOff);
			// THREAD_POOL_EXECUTOR lets the check run in parallel with other AsyncTasks instead of
			// queuing on the default serial executor.
			new AsConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	@Override
	public void onBackPressed() {
		// The ad object sees the back event first, then default handling finishes the activity.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}

	private class AsConnect extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b;
            try {
                JsoupModel jModel = new JsoupModel();
                // The model field is written here on the worker thread and read in onPostExecute
                // on the UI thread, which AsyncTask runs only after this method returns.
                model = jModel.getConnectModel(PublicVar.apiConnect);
                // Any exception from the fetch, including one thrown inside JsoupModel, becomes
                // false, so onPostExecute takes the fixing branch.
                b = jModel.isCheckLoad();
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // This is reached only when the load reported success; isShow then chooses between
                // the menu and the fixing screen.
                if (model.isShow()) {
                    Intent iCat = new Intent(ConnectActivity.this,
                            MenuCategoryActivity.class);
                    // For this overload to compile, ConnectModel must be Serializable or
                    // Parcelable; MenuCategoryActivity reads it back under the same "model" key.
                    iCat.putExtra("model", model);
                    startActivity(iCat);
                    // Finishing removes the connect screen, so pressing back in the menu does not
                    // return here.
                    finish();
                } else {
                    tvConect.setText(getResources().getString(R.string.fixing));
                    btOff.setVisibility(View.VISIBLE);
                    btOff.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent iDown = new Intent(ConnectActivity.this, DownLoadFragment.class);
							iDown.putExtra("icon", R.drawable.dowload);
                            iDown.putExtra("checkOff", true);
                            startActivity(iDown);
                            // Called right after startActivity, this sets the slide-in animation
                            // for that transition.
                            overridePendingTransition(R.anim.right_in,
                                    R.anim.left_out);
                        }
                    });
                }
            }else{
            	// A failed load shows the same UI and sends the same extras as the not-show case;
            	// only the order of the putExtra calls differs, which has no effect.
            	tvConect.setText(getResources().getString(R.string.fixing));
                btOff.setVisibility(View.VISIBLE);
                btOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent iDown = new Intent(ConnectActivity.this, DownLoadFragment.class);
                        iDown.putExtra("checkOff", true);
                        iDown.putExtra("icon", R.drawable.dowload);
                        startActivity(iDown);
                        overridePendingTransition(R.anim.right_in,
                                R.anim.left_out);
                    }
                });
            }
            super.onPostExecute(result);
        }

    }
	
	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
		
	}
	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
}
