/*
 * Drives MainActivity and WebUpdaterActivity under Robolectric against a local MockWebServer that
 * answers version checks and serves zipped web packages. setUp points WebUpdaterActivity.serverURL
 * at that server and resets its static check fields, so each test starts from the same state.
 * Responses are queued with answer or servePackage and are consumed in request order: the native
 * app check first, then the web check, then any package download. Background work is awaited by
 * waitFor, and results are read back from the files directory, the WebView's last loaded URL,
 * shadowed dialogs and started intents.
 */
package com.garnodor.tms;

import static java.util.concurrent.TimeUnit.SECONDS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// 通过宿主启动的 Activity 走完各项任务, 更新服务器是本机的 MockWebServer
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Not final because the retry test replaces it with a new server on the same port.
	 */
	private MockWebServer server = new MockWebServer();

	private final File files = RuntimeEnvironment.getApplication().getFilesDir();

	@Before
	public void setUp() throws IOException {
		server.start();
		// These statics outlive each activity and test in the same JVM, so they are reset before
		// every test.
		WebUpdaterActivity.serverURL = server.url("/").toString();
		WebUpdaterActivity.latestAppCheck = 0;
		WebUpdaterActivity.latestWebCheck = 0;
		// One minute here; the use-old-version test expects this to grow to one hour.
		WebUpdaterActivity.delayWebCheck = 60 * 1000;
	}

	@After
	public void tearDown() throws IOException {
		server.shutdown();
	}

	private void answer(String json) {
		// MockWebServer's default queue hands these out one per request, whatever path is asked
		// for.
		server.enqueue(new MockResponse().setBody(json));
	}

	// 网页更新包: 依次为文件名和内容
	private void servePackage(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Bytes are read only after the try block closes the stream, since closing writes the
		// zip's central directory.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments must come in name and content pairs: an odd count throws
			// ArrayIndexOutOfBoundsException on the missing content.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(UTF_8));
			}
		}
		server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
	}

	/**
	 * Seeds an installed package whose version.json says old, so tests can see it kept after a
	 * failure or moved to old_www.
	 */
	private void writeOldWww() throws IOException {
		new File(files, "www").mkdirs();
		Files.write(new File(files, "www/version.json").toPath(), "{\"version\": \"old\"}".getBytes(UTF_8));
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(files, path).toPath()), UTF_8);
	}

	private static WebUpdaterActivity startUpdater(String packageURL) {
		Intent intent = new Intent().putExtra("packageURL", packageURL);
		// setup drives create, start, postCreate, resume and visible, so the returned activity is
		// already resumed.
		return Robolectric.buildActivity(WebUpdaterActivity.class, intent).setup().get();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart, so about 10 s before failing; idling the main
		// looper runs callbacks posted by background threads, without which the condition may
		// never turn true.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 1000);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	// Cordova 载入的页面
	private static String loadedUrl(Activity activity) {
		// Any first child other than a WebView gives null, so waitFor keeps polling.
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
	}

	private static Intent startedActivity(Activity activity) throws InterruptedException {
		// A one-element array lets the lambda hand the intent out; getNextStartedActivity also
		// consumes it.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void startWithoutUpdatesLoadsBundledPage() throws Exception {
		answer("{\"version\": \"1.0.0\", \"url\": \"http://example.invalid/app.apk\"}");
		// Second answer serves the web check, as the path asserts below confirm.
		answer("{\"version\": \"1.0.0\", \"url\": \"http://example.invalid/www.zip\"}");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Both checks carry this device's IPv4 address as the ip query parameter.
		String ip = "?ip=" + Utils.getIPAddress(true);
		assertEquals("/app-android-native.json" + ip, server.takeRequest(5, SECONDS).getPath());
		assertEquals("/app-web.json" + ip, server.takeRequest(5, SECONDS).getPath());
		waitFor(() -> "file:///android_asset/www/index.html".equals(loadedUrl(activity)));
	}

	@Test
	public void startInBackgroundMovesTaskToBack() {
		Intent intent = new Intent().putExtra("cdvStartInBackground", true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
		// create alone is enough, since the task is expected to be moved back during creation.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void newerAppIsOfferedThenWebCheckFollows() throws Exception {
		// The positive button is expected to open the robolectric entry rather than url.
		answer("{\"version\": \"2.0.0\", \"url\": \"http://example.invalid/app.apk\", \"robolectric\": \"http://example.invalid/robolectric.apk\"}");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("示例商城有新功能更新了，v2.0.0", shadowOf(dialog).getMessage().toString());

		// 马上更新: 打开本机品牌的安装包地址
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent view = startedActivity(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.invalid/robolectric.apk", view.getDataString());

		// 稍后更新: 继续检查网页更新
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// This request is the app check; the next must be the web check, compared by encoded path
		// so the ip query is ignored.
		server.takeRequest(5, SECONDS);
		assertEquals("/app-web.json", server.takeRequest(5, SECONDS).getRequestUrl().encodedPath());
	}

	@Test
	public void newerWebPackageStartsUpdater() throws Exception {
		answer("{\"version\": \"1.0.0\", \"url\": \"http://example.invalid/app.apk\"}");
		answer("{\"version\": \"1.0.1\", \"url\": \"http://example.invalid/www.zip\"}");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = startedActivity(activity);
		assertEquals(WebUpdaterActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://example.invalid/www.zip", intent.getStringExtra("packageURL"));
	}

	@Test
	public void badAnswersStillLoadThePage() throws Exception {
		// An unparseable app answer and a web answer without a version must both be ignored
		// without a dialog or updater.
		answer("not json");
		answer("{\"url\": \"http://example.invalid/www.zip\"}");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> "file:///android_asset/www/index.html".equals(loadedUrl(activity)));
		// Exactly two requests means neither bad answer caused a retry or a download.
		assertEquals(2, server.getRequestCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void webPackageIsInstalledAndLoaded() throws Exception {
		writeOldWww();
		answer("{\"version\": \"1.0.0\", \"url\": \"http://example.invalid/app.apk\"}");
		// The package URL points at the mock server, so the download takes the third queued
		// response.
		answer("{\"version\": \"new\", \"url\": \"" + server.url("/www.zip") + "\"}");
		servePackage("index.html", "<p>new</p>", "version.json", "{\"version\": \"new\"}", "js/app.js", "app();");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

		Intent intent = startedActivity(main.get());
		// Robolectric only records started intents, so the updater is built by hand from the
		// captured one.
		WebUpdaterActivity updater = Robolectric.buildActivity(WebUpdaterActivity.class, intent).setup().get();
		waitFor(updater::isFinishing);
		assertEquals("<p>new</p>", read("www/index.html"));
		assertEquals("app();", read("www/js/app.js"));
		// These runtime files are not in the zip, yet the test expects them under www after
		// install.
		for (String runtime : new String[] {"cordova.js", "cordova_plugins.js", "cordova-js-src/android/nativeapiprovider.js", "plugins/README.txt"})
			assertTrue(runtime, new File(files, "www/" + runtime).isFile());
		// The previous www is expected to survive as old_www.
		assertEquals("{\"version\": \"old\"}", read("old_www/version.json"));

		// The load from the files directory is expected only after this pause and resume.
		main.pause().resume();
		waitFor(() -> ("file://" + files + "/www/index.html").equals(loadedUrl(main.get())));
	}

	@Test
	public void failedDownloadShowsFailViewAndRetryInstalls() throws Exception {
		// The port is kept so the new server later answers the same packageURL.
		int port = server.getPort();
		String packageURL = server.url("/www.zip").toString();
		// With the server down, the download fails on connection and the fail view should appear.
		server.shutdown();
		WebUpdaterActivity updater = startUpdater(packageURL);
		waitFor(() -> updater.fail.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, updater.updating.getVisibility());

		// 重试
		server = new MockWebServer();
		servePackage("index.html", "<p>new</p>");
		server.start(port);
		((ViewGroup) updater.fail).getChildAt(0).performClick();
		waitFor(updater::isFinishing);
		assertEquals("<p>new</p>", read("www/index.html"));
	}

	@Test
	public void notFoundPackageFailsAndUseOldPutsWebCheckOffForAnHour() throws Exception {
		writeOldWww();
		// A 404 must count as failure and leave www untouched.
		server.enqueue(new MockResponse().setResponseCode(404));
		WebUpdaterActivity updater = startUpdater(server.url("/www.zip").toString());
		waitFor(() -> updater.fail.getVisibility() == View.VISIBLE);
		assertEquals("{\"version\": \"old\"}", read("www/version.json"));

		// 使用旧版
		((ViewGroup) updater.fail).getChildAt(1).performClick();
		// Checked without waiting, so the use-old button is expected to finish the activity
		// synchronously.
		assertTrue(updater.isFinishing());
		// 3600 * 1000 = 3,600,000 ms, one hour, up from the 60,000 set in setUp.
		assertEquals(3600 * 1000, WebUpdaterActivity.delayWebCheck);
	}

	@Test
	public void packageClimbingOutOfItsFolderIsRefused() throws Exception {
		writeOldWww();
		servePackage("index.html", "<p>new</p>", "../x", "x");
		WebUpdaterActivity updater = startUpdater(server.url("/www.zip").toString());
		waitFor(() -> updater.fail.getVisibility() == View.VISIBLE);
		assertFalse(new File(files, "x").exists());
		assertEquals("{\"version\": \"old\"}", read("www/version.json"));
	}

}
