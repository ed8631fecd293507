/*
 * The single test starts the servers through StandInServer, builds BaiduSearch through create,
 * start and resume, and runs the main looper until idle. printTexts then walks the visible view
 * tree depth first, and the decor view is drawn into a bitmap that is saved as a PNG.
 */
package com.baidu.search;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the app: the stand-in servers, then BaiduSearch as the launcher would. Prints the texts
 * of the visible views and writes target/app.png. Run it by name: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		StandInServer.start();
		BaiduSearch activity = Robolectric.buildActivity(BaiduSearch.class).setup().get();
		// Runs the tasks posted during startup, so the texts and the drawing show the settled
		// window.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The decor view must already be laid out, because createBitmap rejects a width or height
		// of 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must exist.
		try (FileOutputStream out = new FileOutputStream("target/app.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/app.png");
	}

	private static void printTexts(View v) {
		// A hidden view ends the walk for its whole subtree.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
