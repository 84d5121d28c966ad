/*
 * Robolectric tests that start the app's launcher activity, which must be an SBMResizePhoto, and
 * check its startup, the camera button, saving a returned photo and following location updates.
 * Each test starts the activity through launch(), after goOffline() or a faked last known fix
 * where startup must see them. takePhoto() clicks the button and answers the started intent with
 * RESULT_OK, and hasRed() finds where a red stamp landed. The activity's lastLocation and photoDir
 * fields are read directly.
 */
package nic.in.sbmphotoresize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SBMResizePhotoTest {
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of this service feeds the fixes the activity receives.
	 */
	LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/**
	 * Only latitude and longitude are set; for example, fix(28.6, 77.2) is the fix openTheApp
	 * expects to see at startup.
	 */
	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	void goOffline() {
		// A null active network makes isConnectingToInternet return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	// starts the manifest's launcher activity, as a launcher does
	ActivityController<? extends SBMResizePhoto> launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Reading the class from the manifest tests whatever activity is really launched;
		// asSubclass throws if it is not an SBMResizePhoto.
		Class<?> c = Class.forName(intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so startup work is done on
		// return.
		return Robolectric.buildActivity(c.asSubclass(SBMResizePhoto.class), intent).setup();
	}

	@Test
	public void openTheApp() throws Exception {
		// Both must be in place before launch, because the test expects them to be read during
		// startup.
		goOffline();
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(28.6, 77.2));
		SBMResizePhoto a = launch().get();
		assertNotNull(a.findViewById(R.id.button1));
		assertNotNull(a.findViewById(R.id.ivImage));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SBM Photo").isDirectory());
		assertEquals(28.6, a.lastLocation.getLatitude(), 0);
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void takePhotoOpensCameraOnlyOnline() throws Exception {
		SBMResizePhoto a = launch().get();
		// Robolectric starts online, so launching shows no toast.
		assertNull(ShadowToast.getLatestToast());
		a.findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(SBMResizePhoto.REQUEST_CAMERA, started.requestCode);

		goOffline();
		a.findViewById(R.id.button1).performClick();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stampSaveAndShowPhoto() throws Exception {
		SBMResizePhoto a = launch().get();
		Bitmap photo = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		// without the folder nothing is saved, so nothing is shown
		a.photoDir.delete();
		takePhoto(a, new Intent().putExtra("data", photo));
		assertEquals("Couldn't save photo", ShadowToast.getTextOfLatestToast());
		assertNull(((ImageView) a.findViewById(R.id.ivImage)).getDrawable());
		a.photoDir.mkdirs();
		takePhoto(a, new Intent().putExtra("data", photo));

		File[] saved = a.photoDir.listFiles();
		assertEquals(1, saved.length);
		// One to three digits, so indexes stay within 0 to 999, as the loop below relies on.
		assertTrue(saved[0].getName().matches("Image-\\d{1,3}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(120, back.getWidth());
		// The stamp is expected in the top 22 of the 40 rows; rows 25 to 39 must hold no red.
		assertTrue(hasRed(back, 0, 0, 120, 22));
		assertFalse(hasRed(back, 0, 25, 120, 40));
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
		assertTrue(hasRed(shown, 0, 0, 120, 22));

		// A result without a data extra gives a load error instead of a save.
		takePhoto(a, new Intent());
		assertEquals("Couldn't load photo", ShadowToast.getTextOfLatestToast());

		// a taken name is not overwritten
		saved[0].delete();
		// Empty files Image-0 to Image-998 leave Image-999 as the only free name; a nonzero length
		// shows the JPEG went there.
		for (int i = 0; i < 999; i++) {
			new File(a.photoDir, "Image-" + i + ".jpg").createNewFile();
		}
		takePhoto(a, new Intent().putExtra("data", photo));
		assertTrue(new File(a.photoDir, "Image-999.jpg").length() > 0);
	}

	static void takePhoto(SBMResizePhoto a, Intent result) {
		a.findViewById(R.id.button1).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
	}

	static boolean hasRed(Bitmap b, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int p = b.getPixel(x, y);
				// Loose thresholds allow for JPEG blur: a pixel counts as red when red is above
				// 180 and green and blue are below 120.
				if (Color.red(p) > 180 && Color.green(p) < 120 && Color.blue(p) < 120) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void followLocationWhileResumed() throws Exception {
		ActivityController<? extends SBMResizePhoto> c = launch();
		shadowOf(lm).simulateLocation(fix(19.0, 72.8));
		// Idling the main looper delivers the simulated fix to listeners.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(72.8, c.get().lastLocation.getLongitude(), 0);

		// After pause no update is expected, so the 13.0, 80.2 fix must leave longitude at 72.8.
		c.pause();
		shadowOf(lm).simulateLocation(fix(13.0, 80.2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(72.8, c.get().lastLocation.getLongitude(), 0);
	}
}
