package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import se.evrivik.lib.menu.ViewIds;

/** Downloads from a web app: DownloadManager with cookies and user agent, the file handed on to a viewer, else offered again. */
@Config(qualifiers = "w400dp-h1600dp", shadows = DownloadTest.Downloads.class)
public class DownloadTest extends MainTestBase {

	/**
	 * The device's download service for these tests: Robolectric's DownloadManager keeps the requests, this one
	 * also fetches the file (with the request's headers) to its destination and reports its type, as the
	 * download provider's table does.
	 */
	@Implements(DownloadManager.class)
	public static class Downloads extends ShadowDownloadManager {
		static boolean withType = true;

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE});
			DownloadManager.Request request = getRequest(getRequestCount() - 1);
			ShadowRequest shadow = Shadow.extract(request);
			cursor.addRow(new Object[] {shadow.getDestination().toString(), withType ? shadow.getMimeType() : null});
			return cursor;
		}

		/** Fetches the last request's file and sends the completion broadcast. */
		static void complete(Context context) throws Exception {
			ShadowDownloadManager manager = Shadow.extract(context.getSystemService(DownloadManager.class));
			long id = manager.getRequestCount() - 1;
			ShadowRequest request = Shadow.extract(manager.getRequest(id));
			HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
			for (Pair<String, String> header : request.getRequestHeaders()) {
				c.setRequestProperty(header.first, header.second);
			}
			File file = new File(request.getDestination().getPath());
			file.getParentFile().mkdirs();
			try (InputStream in = c.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
	}

	private WebView openWebApp() {
		tapLabel("Tjänster");
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		return activity.findViewById(ViewIds.webView);
	}

	@Test
	public void aDownloadGoesToDownloadsAndOpensInAViewer() throws Exception {
		Downloads.withType = true;
		// as on a device, the public Download folder lies in the external storage (Robolectric keeps them apart)
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
		WebView webView = openWebApp();
		String url = server.baseUrl() + "/web/download/taxa.txt";
		CookieManager.getInstance().setCookie(server.baseUrl(), "session=4711");
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "Kommun-UA", "attachment; filename=\"taxa.txt\"", "text/plain", 20);
		idle();

		Downloads.complete(activity);
		idle();
		{
			stubs.server.StandInServer.Received got = server.received("/web/download/taxa.txt").get(0);
			assertEquals("session=4711", got.header("Cookie"));
			assertEquals("Kommun-UA", got.header("User-Agent"));
		}
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		assertEquals("se.torvatec.app.extern.fileprovider", uri.getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// the provider's path is the downloaded file
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "taxa.txt");
		assertEquals("/downloads/taxa.txt", uri.getPath());
		assertTrue(file.length() > 0);
	}

	@Test
	public void aDownloadWithoutAFileIsOfferedAgain() throws Exception {
		Downloads.withType = false;
		WebView webView = openWebApp();
		String url = server.baseUrl() + "/web/download/taxa.txt";
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "Kommun-UA", "attachment; filename=\"taxa.txt\"", "text/plain", 20);
		idle();
		Downloads.complete(activity);
		idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(MainTestBase.visibleTexts(dialog.getWindow().getDecorView()).toString(),
				MainTestBase.visibleTexts(dialog.getWindow().getDecorView()).toString().contains("taxa.txt"));
		ShadowDownloadManager manager = Shadow.extract(activity.getSystemService(DownloadManager.class));
		int before = manager.getRequestCount();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(before + 1, manager.getRequestCount());
	}
}
