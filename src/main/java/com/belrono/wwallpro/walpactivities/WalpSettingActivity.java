/*
 * Hosts the app's settings screen: onCreate inflates the layout, installs the toolbar and commits
 * a SettingFragment into the container, putting that transaction on the back stack. The fragment
 * loads its preferences from XML and wires four keyed preferences to one click handler. That
 * handler sends each click to privacy, cache clearing, opening the album folder or sharing the
 * app. Back presses are handled so that the screen closes when only the fragment's own entry is
 * left, rather than leaving an empty container.
 */
package com.belrono.wwallpro.walpactivities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walputil.StorageHelper;
import com.belrono.wwallpro.walputil.Utils;

import java.util.Objects;

public class WalpSettingActivity extends AppCompatActivity {
    public static final String TAG = "SettingActivity";
    public static final String FRAGMENT_TAG_SETTING = "settings";
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);
        // Asks for dark status-bar icons; setSystemUiVisibility sets the whole flag value, so any
        // other system UI flags are replaced, not added to.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.walpactivity_setting);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // Adding this transaction to the back stack gives an entry count of 1 once committed,
        // which onBackPressed relies on.
        transaction.replace(R.id.container, new SettingFragment(), FRAGMENT_TAG_SETTING)
                .addToBackStack("Settings")
                .commit();
    }
    @Override
    public void onBackPressed() {
        // One entry means only the settings fragment is showing, so the activity is finished
        // instead of popping back to an empty container.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }

        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // requireNonNull throws if no action bar was installed; the next line calls it unchecked
        // because this one has already passed.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Settings");
        getSupportActionBar().setHomeButtonEnabled(true);
    }
    public static void start(Context context) {
        Intent starter = new Intent(context, WalpSettingActivity.class);
        context.startActivity(starter);
    }
    /**
     * Preference list for the settings screen; it is the click listener for all four of its
     * preferences and dispatches on the preference key.
     */
    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        private String albumPath;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_setting);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.walppreference_list_fragment, container, false);
            // Kept in a field because the storage click handler opens this same path, which is
            // also shown as the storage summary.
            albumPath = StorageHelper.getAlbum(getActivity(),getResources().getString(R.string.app_name)).getAbsolutePath();
            // Each key must exist in preference_setting, since findPreference gives null for an
            // unknown key and the listener calls below would then throw.
            Preference privacy       = findPreference("Pref.Key.Privacy");
            Preference recommend    = findPreference("Pref.Key.Recommend");
            Preference storage       = findPreference("Pref.Key.Storage");
            Preference cache         = findPreference("Pref.Key.Cache");
            // Set an on preference click listener to capture when the user clicks on a preference
            recommend.setOnPreferenceClickListener(this);
            privacy.setOnPreferenceClickListener(this);
            cache.setOnPreferenceClickListener(this);
            storage.setOnPreferenceClickListener(this);

            storage.setSummary(albumPath);
            privacy.setSummary(R.string.setting_summary_privacy);
            recommend.setSummary(R.string.setting_summary_recommend);
            return rootView;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are compared to the same literals used in onCreateView; a key matching none of
            // them does nothing.
            String key = preference.getKey();
            if (key.equals("Pref.Key.Privacy")) {
                Utils.showPrivacy(getActivity());
            } else if (key.equals("Pref.Key.Cache")) {
                // The cache is cleared only when StorageHelper reports that it can be; otherwise
                // the user gets a short toast instead.
                if (StorageHelper.canClearCache(getActivity())) {
                    StorageHelper.clearCache(getActivity());
                } else {
                    Toast.makeText(getActivity(), R.string.message_cache_not_available, Toast.LENGTH_SHORT).show();
                }
            } else if (key.equals("Pref.Key.Storage")) {
                // The album folder, the path the storage summary shows.
                Uri selectedUri = Uri.parse(albumPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The path is parsed with no scheme added; the intent is started only if some app
                // resolves it, so with no match the click does nothing.
                intent.setDataAndType(selectedUri, "resource/folder");
                if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null){
                    startActivity(intent);
                }
            } else if (key.equals("Pref.Key.Recommend")) {
                Utils.shareApp(getActivity(),getString(R.string.app_name));
            }

            // Returning false reports the click as not consumed by this listener.
            return false;
        }
    }
}
