package fr.norvivan.naturesounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric (the README's start command): runs the stand-in media server,
 * opens the launcher, prints the playlist screens it lists and saves a screenshot of it to
 * target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws IOException
	{
		AppHost host = new AppHost();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.pump();

		ListView list = launcher.findViewById(R.id.playlist_screens);
		System.out.println(launcher.getTitle() + " lists:");

		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + list.getAdapter().getItem(i));

		View screen = launcher.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));

		try (FileOutputStream output = new FileOutputStream("target/launcher.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}

		System.out.println("Screenshot: target/launcher.png");
	}
}
