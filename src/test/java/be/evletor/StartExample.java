/*
 * Launches MainActivity against the local API server, runs the requests it queued, prints what the
 * screen shows and saves a picture of it, asserting nothing. Standard output gets the title, the
 * page titles, the banner when visible, the rows of lists under the pager's child at index 0 and
 * any dialog still showing. The picture is the window with each showing dialog drawn centred on
 * top.
 */
package be.evletor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import be.evletor.activity.v2.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric, the host here, launches MainActivity with the web API stand-in
 * running, runs the fetches it starts, prints what the screen shows and saves
 * target/main-activity.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartExample {
	@Test
	public void start() throws Exception {
		Host.startServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This step is needed before the screen is read: the requests MainActivity queued with
		// STIBService run only here, followed by what they post to the main looper.
		Host.runStartedServices();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPagerMain);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Page " + i + ": " + pager.getAdapter().getPageTitle(i));
		}
		TextView banner = (TextView) activity.findViewById(R.id.textViewMessage);
		if (banner.getVisibility() == View.VISIBLE) {
			System.out.println("Banner: " + banner.getText());
		}
		print(pager.getChildAt(0), "");
		// The isShowing check skips dialogs that were dismissed; each one still showing must be an
		// AlertDialog for the casts to succeed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) dialog).getTitle() + " - "
						+ shadowOf((android.app.AlertDialog) dialog).getMessage());
			}
		}

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		// Dialogs have windows of their own, which drawing the activity's decor view leaves out,
		// so each is drawn on top.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View dialogView = dialog.getWindow().getDecorView();
				canvas.save();
				// This centres the dialog: for a 360 by 640 window and a 300 by 200 dialog the
				// offset is (30, 220). Save and restore keep it from shifting the next dialog.
				canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
				canvas.restore();
			}
		}
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream(new File("target/main-activity.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-activity.png");
	}

	/** Prints the text of each visible row of the first list under the view. */
	private static void print(View view, String indent) {
		if (view instanceof ListView list) {
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				collect(list.getChildAt(i), row);
				if (row.length() > 0) {
					System.out.println("Row: " + row.toString().trim());
				}
			}
		} else if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void collect(View view, StringBuilder row) {
		// Only the TextView's own visibility is checked, so visible text inside a hidden group
		// still counts. Each text ends with " | ", and trim leaves the last one as " |".
		if (view instanceof TextView text && view.getVisibility() == View.VISIBLE) {
			row.append(text.getText()).append(" | ");
		} else if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), row);
			}
		}
	}
}
