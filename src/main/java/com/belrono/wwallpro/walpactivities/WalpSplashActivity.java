package com.belrono.wwallpro.walpactivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.belrono.wwallpro.R;

/**
 * Shows the splash layout, then moves on to the web wall.
 */
public class WalpSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walpactivity_splash);
        // Delay in milliseconds before the next screen opens.
        int SPLASH_TIME_OUT = 500;
        // The Handler is bound to the main looper, so the runnable runs on the UI thread. It stays
        // queued even if the activity is closed first, and then does nothing.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) return;
                // This method will be executed once the timer is over
                // Start your app main activity
                startActivity(new Intent(WalpSplashActivity.this, WalpWebWallActivity.class));
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
