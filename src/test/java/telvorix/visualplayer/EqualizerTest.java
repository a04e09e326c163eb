/*
 * Drives the equalizer screen end to end under Robolectric. It starts the main screen, taps the
 * song title into the player screen, and opens the equalizer from the player's menu. It then
 * checks the band sliders, the enable switch and the Bass preset against the player service's
 * Equalizer and the saved preferences. Each screen is built from the intent its predecessor
 * started, taken with PlaybackTest.nextActivity, so the steps only work in this order.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telvorix.visualplayer.activities.EqualizerActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;

/** The equalizer screen, opened from the player screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

	@Test
	public void oneSliderPerBandTheSwitchAndThePresets() {
		MainActivity main = TestHost.start().get();
		main.findViewById(R.id.playercontrols_songtitle).performClick();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, PlaybackTest.nextActivity()).setup().get();
		shadowOf(player).clickMenuItem(R.id.equalizer);
		Intent opened = PlaybackTest.nextActivity();
		assertEquals(EqualizerActivity.class.getName(), opened.getComponent().getClassName());
		EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class, opened).setup().get();
		TestHost.idle();
		// Band levels are read straight from the service's Equalizer, so each check covers the
		// audio effect as well as the slider shown for it.
		Equalizer equalizer = App.playerService.equalizer;
		ViewGroup bands = screen.findViewById(R.id.band_container);
		CompoundButton enable = screen.findViewById(R.id.equalizer_enable_switch);

		List<String> frequencies = new ArrayList<>();
		for (int i = 0; i < bands.getChildCount(); i++)
			frequencies.add(((TextView) bands.getChildAt(i).findViewById(R.id.equalizer_bar_freq_text)).getText().toString());
		// Five bands, labelled from left to right; the highest label uses a k suffix instead of
		// four digits.
		assertEquals(List.of("60", "230", "910", "3600", "14k"), frequencies);
		assertFalse(enable.isChecked());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.text_equalizer_disabled).getVisibility());
		// Progress 50 is the middle of the slider and stands for level 0: the mapping seen below
		// is 30 level units per progress step.
		assertEquals(50, slider(bands, 0).getProgress());

		enable.setChecked(true);
		// Half the width at y 0 is the top of the vertical slider, its maximum: band 0 goes to
		// 1500 and that level is also saved under the band's key.
		PlaybackTest.touch(slider(bands, 0), slider(bands, 0).getWidth() / 2f, 0); // the top of the slider
		assertEquals(1500, equalizer.getBandLevel((short) 0));
		assertEquals(1500, App.prefs.getInt("telvorix.visualplayer.KEY_EQUALIZER_BAND_0", 0));
		// Switching off puts band 0 at level 0 and its slider back to 50, but switching on again
		// brings back 1500 and progress 100 (50 + 1500 / 30).
		enable.setChecked(false);
		assertEquals(0, equalizer.getBandLevel((short) 0));
		assertEquals(50, slider(bands, 0).getProgress());
		assertFalse(App.prefs.getBoolean("telvorix.visualplayer.KEY_EQUALIZER_ENABLED", true));
		enable.setChecked(true);
		assertEquals(1500, equalizer.getBandLevel((short) 0));
		assertEquals(100, slider(bands, 0).getProgress());
		assertTrue(App.prefs.getBoolean("telvorix.visualplayer.KEY_EQUALIZER_ENABLED", false));

		PlayerScreenTest.button(screen.findViewById(R.id.suitcase), "Presets").performClick();
		AlertDialog presets = TestHost.dialog();
		assertEquals("Bass", presets.getListView().getItemAtPosition(1));
		shadowOf(presets.getListView()).performItemClick(1);
		// Bass sets band 0 to 600, shown as 50 + 600 / 30 = 70, while band 4's slider stays at the
		// middle, 50.
		assertEquals(600, equalizer.getBandLevel((short) 0));
		assertEquals(70, slider(bands, 0).getProgress());
		assertEquals(50, slider(bands, 4).getProgress());
	}

	/**
	 * Each band row's first child is its SeekBar; band counts from 0 in the order the rows sit in
	 * the container.
	 */
	static SeekBar slider(ViewGroup bands, int band) {
		return (SeekBar) ((ViewGroup) bands.getChildAt(band)).getChildAt(0);
	}
}
