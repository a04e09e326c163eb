package telvorix.visualplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.MediaScanner;
import stubs.MediaStoreProvider;
import stubs.ShadowAudioCapture;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.services.PlayerService;

/**
 * The host that a phone gives the program, for the tests and for the start (stubs.Launcher): a fresh state, the
 * media store filled from a folder, the permissions, the player service and MainActivity started as the system
 * starts them.
 */
public final class TestHost {
	private static final long TIMEOUT_MS = 30_000;
	/** Background loads of the program's loaders that have not finished yet. */
	private static final AtomicInteger loading = new AtomicInteger();
	/** Loads that wait for waitForLibrary(), while a test holds them (holdLoads()); null when none is held. */
	private static List<Runnable> held;
	private static final Executor LOADS = task -> {
		synchronized (TestHost.class) {
			if (held != null) {
				held.add(task);
				return;
			}
		}
		loading.incrementAndGet();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				task.run();
			} finally {
				loading.decrementAndGet();
			}
		});
	};
	/**
	 * Library classes whose statics the program's services fill and a phone clears when the process ends (the
	 * services of a test are never destroyed): media3 keeps each MediaSession's id, the cropper's FileProvider the
	 * folders of the first test's app.
	 */
	private static final String[] LIBRARY_STATE = {"androidx.media3.session.MediaSession", "androidx.core.content.FileProvider"};
	/** The program's static fields as they were before the first test of this JVM's sandbox changed them. */
	private static Map<Field, Object> initial;

	private TestHost() {}

	/** The sample library, stubs/music. */
	public static File music() {
		return new File("stubs/music").getAbsoluteFile();
	}

	/** A fresh host for one test: the program's statics reset, the media store filled from folder, permissions. */
	public static void install(File folder) {
		// the previous test's player would go on handing songs on in this test's App
		if (App.playerService != null) App.playerService.onDestroy();
		resetStatics();
		held = null;
		ShadowAudioCapture.reset();
		ShadowPausedAsyncTask.overrideExecutor(LOADS);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		try {
			MediaScanner.scan(app, folder);
			shadowOf(app).grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates PlayerService as the system does for the start request App.onCreate made. */
	public static PlayerService startService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).peekNextStartedService();
		if (intent == null || intent.getComponent() == null
				|| !PlayerService.class.getName().equals(intent.getComponent().getClassName()))
			intent = new Intent(app, PlayerService.class);
		return Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
	}

	/** The phone's start on the sample library. */
	public static ActivityController<MainActivity> start() {
		return start(music());
	}

	/** The phone's start on the songs of folder. */
	public static ActivityController<MainActivity> start(File folder) {
		install(folder);
		return launch();
	}

	/** After install(): the player service, then MainActivity as the launcher starts it, until the library is in. */
	public static ActivityController<MainActivity> launch() {
		startService();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitForLibrary();
		return controller;
	}

	/** Until waitForLibrary(), the program's library loads wait: a step of the test comes before the library is in. */
	public static synchronized void holdLoads() {
		held = new ArrayList<>();
	}

	/** Runs the main looper and the loaders' background work (held ones too) until the whole library is loaded. */
	public static void waitForLibrary() {
		List<Runnable> waiting;
		synchronized (TestHost.class) {
			waiting = held;
			held = null;
		}
		if (waiting != null) waiting.forEach(LOADS::execute);
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			main.idle();
			if (App.isReady && loading.get() == 0 && main.isIdle()) {
				idle();
				return;
			}
			sleep();
		} while (System.currentTimeMillis() < end);
		fail("The library did not load: App.isReady=" + App.isReady + ", loads running=" + loading.get());
	}

	/** Runs the main looper until it stays idle for a while, so that the program's background threads post. */
	public static void idle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int quiet = 0, round = 0; quiet < 3 && round < 300; round++) {
			main.idle();
			sleep();
			quiet = main.isIdle() && loading.get() == 0 ? quiet + 1 : 0;
		}
	}

	/** The items of the shown list (the RecyclerView in the fragment container): the texts of each item's row. */
	public static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<>();
		RecyclerView list = find(activity.findViewById(R.id.fragContainer));
		RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			List<String> texts = new ArrayList<>();
			texts(holder.itemView, texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	/** The first shown RecyclerView in view. */
	static RecyclerView find(View view) {
		if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			RecyclerView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** The texts of the shown TextViews in view, in layout order. */
	static void texts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Runs the main looper and the background work until done holds; fails after a timeout. */
	public static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + TIMEOUT_MS; !done.getAsBoolean(); idle())
			if (System.currentTimeMillis() > end) fail("timed out");
	}

	/** The dialog shown last. */
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Adds a playlist to the media store with the songs of these titles in this play order; returns its id. */
	public static long playlist(String name, String... titles) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
		for (int i = titles.length - 1; i >= 0; i--) { // added last to first: the play order, not the adding, counts
			values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId(titles[i]));
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
			resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
		}
		return id;
	}

	/** The media store's id of the song with this title. */
	public static long songId(String title) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?", new String[] {title}, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Puts back the program's static fields that a test changes: values, lists and maps to what they were before
	 * the first test; objects that App's creation makes (context, preferences, database) stay, each test's App
	 * makes them anew.
	 */
	@SuppressWarnings("unchecked")
	private static void resetStatics() {
		if (initial == null) {
			initial = new HashMap<>();
			for (Field field : programStatics()) {
				Object value;
				try {
					value = get(field);
				} catch (LinkageError e) {
					continue; // its class does not initialise here: it holds no state to reset
				}
				if (value == null || value instanceof Number || value instanceof Boolean || value instanceof Character
						|| value instanceof String || value instanceof Enum)
					initial.put(field, value);
				else if (value instanceof Collection || value instanceof Map || value.getClass().isArray()) {
					try {
						initial.put(field, copy(value));
					} catch (IllegalStateException e) {
						// a fixed list that cannot be copied is no state that a test changes
					}
				}
			}
		}
		for (Map.Entry<Field, Object> entry : initial.entrySet()) {
			Field field = entry.getKey();
			Object value = copy(entry.getValue());
			try {
				if (!Modifier.isFinal(field.getModifiers())) field.set(null, value);
				else if (value instanceof Collection) {
					((Collection<Object>) get(field)).clear();
					((Collection<Object>) get(field)).addAll((Collection<Object>) value);
				} else if (value instanceof Map) {
					((Map<Object, Object>) get(field)).clear();
					((Map<Object, Object>) get(field)).putAll((Map<Object, Object>) value);
				} else if (value != null && value.getClass().isArray()) {
					System.arraycopy(value, 0, get(field), 0, Array.getLength(value));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The static fields of the program's own classes (target/classes, the packages of src/main/java). */
	private static List<Field> programStatics() {
		List<Field> fields = new ArrayList<>();
		for (String name : LIBRARY_STATE) statics(name, fields);
		Path classes = Paths.get("target/classes");
		File[] packages = new File("src/main/java").listFiles(File::isDirectory);
		for (File top : packages == null ? new File[0] : packages) {
			Path root = classes.resolve(top.getName());
			if (!Files.isDirectory(root)) continue;
			try (Stream<Path> files = Files.walk(root)) {
				files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
					String name = classes.relativize(p).toString().replace(File.separatorChar, '.');
					statics(name.substring(0, name.length() - 6), fields);
				});
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return fields;
	}

	private static void statics(String className, List<Field> fields) {
		try {
			for (Field field : Class.forName(className, false, TestHost.class.getClassLoader()).getDeclaredFields()) {
				int mods = field.getModifiers();
				if (Modifier.isStatic(mods) && !field.isSynthetic() && !field.isEnumConstant()
						&& !(Modifier.isFinal(mods) && (field.getType().isPrimitive() || field.getType() == String.class))) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		} catch (ClassNotFoundException | LinkageError e) {
			// a class that does not load here holds no state to reset
		}
	}

	private static Object get(Field field) {
		try {
			return field.get(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object copy(Object value) {
		try {
			if (value instanceof Collection) {
				Collection<Object> copy = (Collection<Object>) value.getClass().getDeclaredConstructor().newInstance();
				copy.addAll((Collection<Object>) value);
				return copy;
			}
			if (value instanceof Map) {
				Map<Object, Object> copy = (Map<Object, Object>) value.getClass().getDeclaredConstructor().newInstance();
				copy.putAll((Map<Object, Object>) value);
				return copy;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy " + value.getClass(), e);
		}
		if (value != null && value.getClass().isArray()) {
			Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
			System.arraycopy(value, 0, copy, 0, Array.getLength(value));
			return copy;
		}
		return value;
	}
}
