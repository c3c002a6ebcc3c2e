package se.torvatec.app.extern;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app headless under Robolectric against the stand-in server on
 * default_server_url's port, prints the screen's texts, writes target/screenshot.png, then taps the texts given
 * in -Dtaps (comma separated), printing the screen after each. Not matched by Surefire's includes;
 * run it with:  mvn -q test -Dtest=RunApp -Dtaps="Om appen"
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends MainTestBase {

	@Override
	protected int serverPort() {
		return Uri.parse(app().getString(R.string.default_server_url)).getPort();
	}

	@Test
	public void run() throws Exception {
		print("start");
		String taps = System.getProperty("taps", "");
		for (String tap : taps.split(",")) {
			if (!tap.trim().isEmpty()) {
				tapLabel(tap.trim());
				print("after tapping \"" + tap.trim() + "\"");
			}
		}
	}

	private void print(String when) throws Exception {
		System.out.println("== screen " + when + ": " + visibleTexts());
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 320;
		int h = root.getHeight() > 0 ? root.getHeight() : 470;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String out = System.getProperty("screenshot", "target/screenshot.png");
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("   screenshot " + w + "x" + h + " -> " + out);
	}
}
