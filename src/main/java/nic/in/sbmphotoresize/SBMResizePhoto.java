/*
 * Takes a photo with the device camera app, stamps the latest network-provider latitude and
 * longitude onto it in red text, saves it as a JPEG in a folder on external storage, and shows it
 * on screen. onCreate seeds the location from the cached fix and wires the button, which launches
 * the camera only when ConnectionDetector reports a connection. onResume and onPause add and
 * remove live location updates, which keep the shared lastLocation field current through
 * onLocationChanged. onActivityResult reads that field when it draws the stamp, so the coordinates
 * are those of the newest fix when the photo returns.
 */
package nic.in.sbmphotoresize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class SBMResizePhoto extends Activity implements LocationListener{
	Button takeimg;
	/**
	 * Request code passed to startActivityForResult; onActivityResult handles only results
	 * carrying this code.
	 */
	static final int REQUEST_CAMERA = 1;
	ImageView setimg;
	String loc, result;
	/**
	 * Written only by onLocationChanged and read by onActivityResult; it stays null until a first
	 * fix arrives.
	 */
	Location lastLocation;
	LocationManager lm;
	File photoDir;
	File destination;

	// flag for Internet connection status
	Boolean isInternetPresent = false;
	// flag for Internet connection status
	Boolean butInternetPresent = false;

	// Connection detector class
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sbmresize_photo);

		cd = new ConnectionDetector(this);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The mkdirs result is ignored; if the folder cannot be made, opening the output file
		// later throws FileNotFoundException, which the save step catches.
		photoDir = new File(Environment.getExternalStorageDirectory()+File.separator+"/SBM Photo/");
		photoDir.mkdirs();

		takeimg = (Button) findViewById(R.id.button1);
		setimg = (ImageView) findViewById(R.id.ivImage);

		// getLastKnownLocation can throw, for example when location permission is missing, so a
		// failure here only logs and leaves lastLocation null.
		try {
			lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(lastLocation!=null) {
				Log.d("TAG", lastLocation.toString());	
				// Seeds lastLocation and loc from the cached fix before onResume starts live updates.
				this.onLocationChanged(lastLocation);

			}
		} catch(Exception e) {e.printStackTrace(); }

		// get Internet status
		isInternetPresent = cd.isConnectingToInternet();

		// check for Internet status
		if (!isInternetPresent) {
			// Internet Connection is not present
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
		}

		takeimg.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override 
			public void onClick(View v) 
			{ 
				// get Internet status
				butInternetPresent = cd.isConnectingToInternet();
				// The connection is checked again on each click, since it may have changed since
				// onCreate.
				if (butInternetPresent) {
					// Internet Connection is present
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent,REQUEST_CAMERA);

				} else {
					// Internet connection is not present
					// Ask user to connect to Internet
					Toast.makeText(SBMResizePhoto.this, "No Internet Connection", Toast.LENGTH_LONG).show();
				}
			}
		});

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) 
		{
			try{
				// The camera app returns a small bitmap in the "data" extra. If data or its extras
				// are null, the exception reaches the outer catch and shows "Couldn't load photo".
				Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
				// A mutable ARGB_8888 copy of the same size is needed because Canvas can only draw
				// onto a mutable bitmap.
				Bitmap newPhoto = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
				Random generator = new Random();
				// The result is 0 to 999, so files are Image-0.jpg to Image-999.jpg; a taken
				// number moves on to the next free one, so no earlier file is overwritten.
				int n = generator.nextInt(1000);
				destination = new File(photoDir,"Image-" + n  + ".jpg");
				// Tries up to 999 further names, wrapping modulo 1000; starting from n = 998, it
				// checks 999, then 0, then 1.
				for (int i = 1; destination.exists() && i < 1000; i++) {
					destination = new File(photoDir,"Image-" + (n + i) % 1000 + ".jpg");
				}
				FileOutputStream fo = null;
				try 
				{
					// If the loop ran out, all 1000 names are taken, and the thrown IOException is
					// reported as a save failure.
					if (destination.exists()) {
						throw new IOException("No free name in " + photoDir);
					}
					fo = new FileOutputStream(destination);
					// stamp the last known coordinates onto a copy of the photo
					Canvas canvas = new Canvas(newPhoto);
					canvas.drawBitmap(thumbnail,0, 0,null);
					Paint paint = new Paint();
					paint.setColor(Color.RED); 
					paint.setTextSize(10);
					paint.setStrokeWidth(2);
					if (lastLocation!=null) 
					{
						// Text is drawn with its baseline at y = 10 and y = 20 from the top-left,
						// at size 10, so the two lines sit one above the other.
						canvas.drawText("Lat= "+ lastLocation.getLatitude(),10,10,paint);
						canvas.drawText("Lon= "+ lastLocation.getLongitude(),10,20,paint);
					}
					else
					{
						// With no fix yet, the stamp reads 0.0 for both coordinates.
						canvas.drawText("Lat= "+ 0.0,10,10,paint);
						canvas.drawText("Lon= "+ 0.0,10,20,paint);
					}
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					newPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					fo.write(bytes.toByteArray());
					fo.flush();
					fo.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(SBMResizePhoto.this, "Couldn't save photo", Toast.LENGTH_LONG).show();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(SBMResizePhoto.this, "Couldn't save photo", Toast.LENGTH_LONG).show();
					return;
				} finally {
					try {
						if (fo != null) fo.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The photo is shown only once it is saved; the inner catches return first.
				setimg.setImageBitmap(newPhoto);
			}
			catch(Exception e){
				e.printStackTrace();
				Toast.makeText(SBMResizePhoto.this, "Couldn't load photo", Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	public void onLocationChanged(Location location) 
	{
		lastLocation = location;
		loc = "Lat= "+ location.getLatitude()+ "\n" + "Long= " + location.getLongitude();
	}
	@Override
	public void onProviderDisabled(String provider) 
	{

	}
	@Override
	public void onProviderEnabled(String provider) 
	{

	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{

	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		lm.removeUpdates(this);
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// A minimum time and distance of 0 ask for every update. Registering here and removing in
		// onPause means callbacks arrive only while the activity is in the foreground.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, this);
	}	

}
