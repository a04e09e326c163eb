package telvorix.visualplayer.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import telvorix.visualplayer.R;

/**
 * The player's "prefs" item opens this screen. It holds only the advert placeholder; no ad
 * service fills it.
 */
public class AdvertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);
    }
}
