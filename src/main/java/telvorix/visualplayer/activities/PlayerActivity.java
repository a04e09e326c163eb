/*
 * Runs the now-playing screen, with a visualizer surface, player controls handled by a
 * MusicController, and an options menu for repeat, random order, favourite, equalizer, colours,
 * help and background choice. onCreate waits on App.deferUntilReady, may start the selected song,
 * then wires the toolbar, inset padding and a tap catcher that toggles fullscreen, and shows at
 * most one tutorial hint. The fullscreen field is shared state: setFullscreen writes it and
 * changes view visibility, system UI flags and inset padding. onResume reapplies it, onBackPressed
 * leaves fullscreen before finishing, and onSaveInstanceState stores it for onCreate to restore.
 * The static refreshBackground draws the colour or image picked in BackgroundSettings, and the
 * colour and crop callbacks call it again after a change.
 */
package telvorix.visualplayer.activities;

import androidx.core.view.WindowCompat;

import models.MenuToggle;

import telvorix.visualplayer.controllers.MusicController;

import telvorix.visualplayer.dialogs.HSVColorPicker;

import settings.BackgroundSettings;

import telvorix.visualplayer.interfaces.OnIntChangeListener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.FitWindowsViewGroup;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.views.SystemFittedDummyView;
import telvorix.visualplayer.views.VisualizerSurfaceView;

public class PlayerActivity extends AppCompatActivity {
	/**
	 * True while the app bar, main layout and controls are hidden; it is saved in
	 * onSaveInstanceState and reapplied in every onResume.
	 */
	private boolean fullscreen = false;
	private VisualizerSurfaceView visualizer;

	/**
	 * Three states, picked by the stored repeat value, which onCreateOptionsMenu and
	 * onOptionsItemSelected pass to the toggle as an int.
	 */
	MenuToggle.State[] repeatStates = new MenuToggle.State[] {
			new MenuToggle.State(R.drawable.mute, Color.WHITE),
			new MenuToggle.State(R.drawable.playlist20, Color.WHITE),
			new MenuToggle.State(R.drawable.mute, Color.DKGRAY)
	};
	MenuToggle repeatToggle = new MenuToggle(repeatStates);

	MenuToggle.State[] randomStates = new MenuToggle.State[] {
			new MenuToggle.State(R.drawable.random20, Color.WHITE),
			new MenuToggle.State(R.drawable.random20, Color.DKGRAY)
	};
	MenuToggle randomToggle = new MenuToggle(randomStates);

	/**
	 * Index 0 is the outline heart, used when the current song is not a favourite, and index 1 is
	 * the filled heart.
	 */
	MenuToggle.State[] favouriteStates = new MenuToggle.State[] {
			new MenuToggle.State(R.drawable.heart_outline_white, Color.WHITE),
			new MenuToggle.State(R.drawable.heart_filled_white, Color.WHITE)
	};
	MenuToggle favouriteToggle = new MenuToggle(favouriteStates);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowCompat.enableEdgeToEdge(getWindow());

		// When this returns false, onCreate stops before any layout or field such as visualizer is
		// set up.
		if(!App.deferUntilReady(this,getIntent()))
			return;

		if(getIntent().getBooleanExtra("telvorix.visualplayer.KEY_START_PLAYING",false)){
			// The extra is cleared on the intent itself, so a later read of the same intent does
			// not start playback a second time.
			getIntent().putExtra("telvorix.visualplayer.KEY_START_PLAYING",false);
			App.playerService.playSelectedSong();
		}

		setContentView(R.layout.activity_player);
		androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		refreshBackground(this);
		// Passing true gives the toolbar the left, top and right system insets while the app bar
		// is visible.
		applyInsetPadding(true);

		visualizer = findViewById(R.id.visualizer_surface);
		View visualizerInputView = findViewById(R.id.visualizer_scroll_catcher);
		visualizer.bindTouchView(visualizerInputView,true);

		visualizerInputView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore taps while the visualizer is being scrolled
				if(Math.abs(visualizer.scrollOffset)<0.05f){
					setFullscreen(!fullscreen);
				}
			}
		});

		// The controller is built with this activity and the service, and no reference to it is
		// kept here.
		new MusicController(this, App.playerService);

		App.setSecondIndexListener(new OnIntChangeListener() {
			@Override
			public void onChange(int newIndex) {
				// Re-runs onCreateOptionsMenu, so the favourite heart and the toggles are redrawn
				// for the new current song.
				supportInvalidateOptionsMenu();
			}
		});

		if(savedInstanceState!=null){
			// Restores the mode from before recreation; onResume applies the same field again
			// afterwards.
			setFullscreen(savedInstanceState.getBoolean("telvorix.visualplayer.KEY_IS_FULLSCREEN",false));
		}

		// With an existing visualizer on the service the equalizer is enabled; otherwise the
		// visualizer is.
		if(App.playerService.visualizer!=null){
			App.playerService.enableEqualizer();
		}
		else {
			App.playerService.enableVisualizer();
		}

		// Only one hint shows per launch: the swipe hint first, and the fullscreen hint only once
		// the swipe key is stored as shown.
		if(!isTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN")){
			showTutorial("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN");
		}
		else {
			if(!isTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN")){
				showTutorial("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_player,menu);

		MenuItem themeItem = menu.findItem(R.id.prefs);
		SpannableString themeTitle = new SpannableString(themeItem.getTitle());
		// The span covers the whole title, from 0 to its length, so all of the preferences entry
		// is drawn in light grey.
		themeTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_color_grey_100)),0,themeTitle.length(),0);
		themeItem.setTitle(themeTitle);

		// Each toggle is set from its stored int; the favourite toggle gets 1 when the favourites
		// contain the current song and 0 otherwise.
		repeatToggle.apply(menu.findItem(R.id.ab_action_repeat),
				App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT",0));
		randomToggle.apply(menu.findItem(R.id.ab_action_random),
				App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER",0));
		favouriteToggle.apply(menu.findItem(R.id.favourite),
				App.getFavorites().contains(App.getCurrentSong()) ? 1 : 0);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Edits from the repeat and random cases are gathered here and written by one apply at the
		// end; the other cases leave the editor empty.
		SharedPreferences sharedPrefs = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = sharedPrefs.edit();

		switch(item.getItemId()){
			default:
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.equalizer:
				startActivity(new Intent(this,EqualizerActivity.class));
				break;
			case R.id.colors:
				visualizer.renderer.cycleColors();
				break;
			case R.id.fullscreen:
				setFullscreen(true);
				break;
			case R.id.ab_action_repeat: {
				// The next mode is worked out from the stored one, saved, and shown on the same
				// menu item.
				int newMode = repeatToggle.next(
						sharedPrefs.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT",0));
				prefsEdit.putInt("telvorix.visualplayer.KEY_PLAYER_REPEAT",newMode);
				repeatToggle.apply(item,newMode);
				break;
			}
			case R.id.ab_action_random: {
				int newMode = randomToggle.next(
						sharedPrefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER",0));
				prefsEdit.putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER",newMode);
				randomToggle.apply(item,newMode);
				break;
			}
			case R.id.prefs: {
				startActivity(new Intent(this,AdvertActivity.class));
				break;
			}
			case R.id.help: {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Help");
				dialogBuilder.setMessage(getResources().getString(R.string.vizswipe_help) + "\n\n"
						+ getResources().getString(R.string.vizswipe_fullscreen_help) + "\n\n"
						+ getResources().getString(R.string.vizswipe_general_help));
				dialogBuilder.setPositiveButton("Close", null);
				dialogBuilder.show();
				break;
			}
			case R.id.favourite: {
				// The current membership, 1 or 0, goes through a toggle's next; a result of 0
				// removes the song from the favourites, anything else adds it, and the heart is
				// set to match.
				int toggleButtonValue = randomToggle.next(
						App.getFavorites().contains(App.getCurrentSong()) ? 1 : 0
				);
				if(toggleButtonValue==0){
					App.removeFromFavorites(App.getCurrentSong());
				}
				else {
					App.addToFavorites(App.getCurrentSong());
				}
				favouriteToggle.apply(item,toggleButtonValue);
				break;
			}
			case R.id.background_picker:{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Set Background:");
				dialogBuilder.setNegativeButton("Cancel", null);

				// Kept final so the nested dialog, colour and crop listeners can use the activity.
				final PlayerActivity activity = this;

				dialogBuilder.setItems(
						new String[]{"Solid color", "Image (Portrait)", "Image (Landscape)"},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int btIndex) {
								// The indexes follow the item array: 0 solid colour, 1 portrait
								// image, 2 landscape image.
								switch(btIndex) {
									case 0:{
										HSVColorPicker colorPickerDialog = new HSVColorPicker(activity,
												BackgroundSettings.getBackgroundColor());
										colorPickerDialog.setOnColorSelectedListener(new HSVColorPicker.OnColorSelectedListener() {
											@Override
											public void onColorSelected(int color) {
												BackgroundSettings.setColor(color);
												// Mode 0 makes refreshBackground draw the chosen
												// colour and clear any image.
												BackgroundSettings.setMode(0);
												refreshBackground(activity);
											}
										}).show();
										break;
									}
									case 1:
									case 2:
										try {
											Display display = getWindowManager().getDefaultDisplay();
											Point size = new Point();
											display.getSize(size);

											int width = size.x,
													height = size.y;

											boolean landscape = getResources().getConfiguration().orientation
													== Configuration.ORIENTATION_LANDSCAPE,

													settingLandscape = (btIndex == 2);

											// crop to the screen size of the orientation the image is meant for
											if(settingLandscape != landscape){
												int oldwidth = width,
														oldheight = height;

												width = oldheight;
												height = oldwidth;
											}

											String filename = (btIndex==2) ? "vizbg_land.jpg" : "vizbg.jpg";

											ImageManagerActivity.startCrop(activity, filename,
													width, height, new ImageManagerActivity.ResultCallback() {
														@Override
														public void onResult(String path) {
															// A null path means no image was produced, so the
															// mode stays as it was and a toast is shown instead.
															if(path!=null){
																BackgroundSettings.setMode(1);
																// forceUpdate true is passed on to
																// BackgroundSettings.applyImage after the new file
																// has been written.
																refreshBackground(activity, true);
															}
															else {
																Toast.makeText(activity,
																		"Couldn't load new background.", Toast.LENGTH_LONG).show();
															}
														}
													});
										} catch (ActivityNotFoundException e) {
											// Reached when startCrop cannot find an activity to
											// pick an image; the dialog closes and only a toast is
											// shown.
											e.printStackTrace();
											Toast.makeText(activity,
													"You don't have an app for choosing images installed.",
													Toast.LENGTH_SHORT).show();
										}
										break;
								}
							}
						}
				);

				dialogBuilder.show();
				break;
			}
		}

		prefsEdit.apply();

		return true;
	}

	/**
	 * Each call sets a new listener on the dummy view, which must be a SystemFittedDummyView for
	 * the cast to work. top decides whether the toolbar gets the left, top and right insets or no
	 * padding at all. The main layout always gets the left, right and bottom insets.
	 */
	private void applyInsetPadding(boolean top){
		View dummy = findViewById(R.id.system_fitted_view_dummy);

		FitWindowsViewGroup.OnFitSystemWindowsListener listener = new FitWindowsViewGroup.OnFitSystemWindowsListener() {
			@Override
			public void onFitSystemWindows(Rect insets) {
				int t = insets.top,
						b = insets.bottom,
						r = insets.right,
						l = insets.left;

				View toolbar = findViewById(R.id.toolbar);
				// Both views are null-checked, so a layout without them is skipped rather than
				// failing.
				if(toolbar!=null){
					toolbar.setPadding(
							top ? l : 0,
							top ? t : 0,
							top ? r : 0,
							0
					);
				}

				View relLayout = findViewById(R.id.main_rel_layout);
				if(relLayout!=null){
					relLayout.setPadding(l,0,r,b);
				}
			}
		};
		((SystemFittedDummyView)dummy).setOnFitSystemWindowsListener(listener);
	}

	private void setFullscreen(boolean enable){
		fullscreen = enable;

		int visibility = enable ? View.GONE : View.VISIBLE;

		View[] views = new View[]{
				findViewById(R.id.player_appbar),
				findViewById(R.id.main_rel_layout),
				findViewById(R.id.player_controls)
		};
		// Views missing from the layout are skipped.
		for(int i=0;i<views.length;i++){
			if(views[i]!=null)
				views[i].setVisibility(visibility);
		}

		Window window = getWindow();
		View decorView = window.getDecorView();

		if(enable){
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Hides the status and navigation bars; with immersive sticky, a swipe shows them only
			// for a while and does not clear these flags.
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(flags);

			// False gives the toolbar no padding while the app bar is hidden.
			applyInsetPadding(false);
		}
		else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(flags);

			applyInsetPadding(true);
		}

		// Entering fullscreen counts as having seen the fullscreen hint, which hides the help text
		// and stores the key.
		if(enable && !isTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN")){
			markTutorialShown("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN", false);
		}
	}

	/**
	 * Mode 0 sets the background colour and clears the image; mode 1 leaves the image to
	 * BackgroundSettings for the current orientation; any other mode changes nothing. The view
	 * main_rel_view_2 must be an ImageView for both casts.
	 */
	public static void refreshBackground(Activity activity, boolean forceUpdate){
		View backgroundView = activity.findViewById(R.id.main_rel_view_2);
		int mode = BackgroundSettings.getMode();
		switch(mode){
			case 0:{
				int color = BackgroundSettings.getBackgroundColor();
				backgroundView.setBackgroundColor(color);

				((ImageView)backgroundView).setImageDrawable(null);
				break;
			}
			case 1:{
				int orientation = activity.getResources().getConfiguration().orientation;
				BackgroundSettings.applyImage(activity, orientation, (ImageView)backgroundView, forceUpdate);
				break;
			}
		}
	}
	public static void refreshBackground(Activity activity){
		refreshBackground(activity, false);
	}

	@Override
	public void onBackPressed(){
		// Back leaves fullscreen first, and only a second back finishes the activity.
		if(fullscreen){
			setFullscreen(false);
		}
		else {
			finish();
		}
	}

	@Override
	public void onPause(){
		super.onPause();

		// Rendering stops while the activity is paused; onResume restarts it.
		visualizer.stopVisualizer();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Renderers are reloaded and rendering restarted only when the player service exists.
		if(App.playerService!=null){
			visualizer.reloadRenderers();
			visualizer.startRendering();
		}

		// Applies view visibility, system UI flags and padding again for the stored mode.
		setFullscreen(fullscreen);
	}

	@Override
	protected  void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("telvorix.visualplayer.KEY_IS_FULLSCREEN",fullscreen);
	}

	public void markTutorialShown(String key, boolean permanent){
		// A key already stored returns early unless permanent is true, in which case the help text
		// is hidden and the key is written again.
		if(isTutorialShown(key) && !permanent){
			return;
		}

		TextView helpText = findViewById(R.id.player_help_tv);
		helpText.setVisibility(View.GONE);

		App.prefs.edit().putBoolean(key, true).apply();
	}

	/**
	 * Only the swipe and fullscreen keys show text; any other key leaves the help view as it was.
	 * Nothing is stored here, so a hint comes back on every launch until markTutorialShown stores
	 * its key.
	 */
	public void showTutorial(String key){
		TextView helpText = findViewById(R.id.player_help_tv);

		if(key.equals("telvorix.visualplayer.KEY_TUTORIAL_VIZSWIPE_SHOWN")){
			helpText.setText(getResources().getString(R.string.vizswipe_help));
			helpText.setVisibility(View.VISIBLE);
		}
		else if(key.equals("telvorix.visualplayer.KEY_TUTORIAL_FULLSCREEN_SHOWN")){
			helpText.setText(getResources().getString(R.string.vizswipe_fullscreen_help));
			helpText.setVisibility(View.VISIBLE);
		}
	}

	public boolean isTutorialShown(String key){
		// A key never stored reads as false, meaning not shown.
		return App.prefs.getBoolean(key, false);
	}
}
