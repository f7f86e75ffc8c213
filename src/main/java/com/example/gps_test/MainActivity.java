/*
 * Shows a live GPS and compass readout. Fixes from the GPS provider fill the latitude, longitude,
 * altitude and accuracy text. GPS status events redraw one bar per satellite PRN 1..32, whose
 * height is the signal-to-noise ratio and whose colour shows whether the satellite is used in the
 * fix. Orientation-sensor events rotate a compass image and name one of sixteen headings. onCreate
 * builds the bars and registers the location and status listeners, onResume and onPause add and
 * remove the location and sensor listeners, and onGpsStatusChanged calls clearBackColor before
 * redrawing the bars, counters and satellite text they share.
 */
package com.example.gps_test;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dratara.satellite.test.status.R;

import java.text.DecimalFormat;
import java.util.Iterator;

public class MainActivity extends Activity implements GpsStatus.Listener,SensorEventListener {

	private LocationManager locmgr = null;
	
	TextView gpsStats;
	String strGpsStats = "";
	/**
	 * Counts of satellites with PRN 1..32 seen in the latest status event and used in its fix;
	 * both are reset to zero at the start of each event.
	 */
	int totNumSats,fixedSats;
	GpsSatellite satellite;
	ImageView compass,exit;
	/**
	 * Angle the compass image was left at by the last animation, the negative of the last azimuth;
	 * the next animation starts from it so the image turns on from there instead of from zero.
	 */
	private float currentDegree = 0f;
	TextView tvHeading,gpsInfo,satInfo,accuracy;
	String satInfoText;
    private SensorManager mSensorManager;
    LinearLayout.LayoutParams lp;
    /**
     * Indexed directly by PRN, so slot 0 is never filled and the array needs 33 entries for PRNs
     * 1..32.
     */
    TextView results[];
    LinearLayout allResults,bars;
    DecimalFormat df,df1;
    int j = 0, width = 0;
    public SharedPreferences sharedPrefs;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		locmgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Asks for fixes no more often than every 2000 ms and only after at least 10 m of
		// movement.
		locmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, onLocationChange);
		locmgr.addGpsStatusListener(this);
		gpsStats = (TextView)findViewById(R.id.GPS);
		satInfo = (TextView)findViewById(R.id.satInfo);
		gpsInfo = (TextView)findViewById(R.id.gpsInfo);
		compass = (ImageView) findViewById(R.id.comp);
		tvHeading = (TextView)findViewById(R.id.compassText);
		exit = (ImageView)findViewById(R.id.exit);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		accuracy = (TextView)findViewById(R.id.accuracy);
		// df1 keeps up to three decimals for coordinates, e.g. 51.50735 prints as 51.507; df
		// rounds to a whole number for altitude and accuracy.
		df1 = new DecimalFormat("#.###");
		df = new DecimalFormat("#");
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		// Bar width so that 32 bars fit across the screen, e.g. 1080 px wide gives 1080/32 = 33 px
		// by integer division.
		width = screenWidth/32;
		allResults = (LinearLayout)findViewById(R.id.bars);
		allResults.setGravity(Gravity.BOTTOM);
		lp = new LinearLayout.LayoutParams(width, 150);
		lp.gravity = Gravity.BOTTOM;
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		results = new TextView[33];
		// one bar per satellite PRN 1..32
		for(int f = 1; f <= 32; f++) {
			// Each bar gets its own params object, starting 150 px tall until its satellite is
			// reported.
			lp = new LinearLayout.LayoutParams(width, 150);
			lp.gravity = Gravity.BOTTOM;
			results[f] = new TextView(this);
			results[f].setLayoutParams(lp);
			// The view id equals the PRN it shows.
			results[f].setId(f);
			results[f].setGravity(Gravity.BOTTOM);
			allResults.addView(results[f]);
		}
		// Keeps the screen on while the activity is shown; the exit button clears this flag before
		// ending the process.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
	    adView.loadAd(adRequest);
		
		exit.setOnClickListener(new View.OnClickListener() {
			 
            @Override
            public void onClick(View arg0) {
            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	// Ends the whole process at once rather than finishing the activity.
            	System.exit(0);
            }
        });


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			// The settings item is consumed with no action; other items fall through to the
			// default handling.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	LocationListener onLocationChange=new LocationListener() {
					    
		@Override
		public void onLocationChanged(Location loc) {
			 // Builds the multi-line text, e.g. " Lat: 51.507\n Long: -0.128\n Alt: ..." with one
			 // value per line.
			 String latlong = "";
			 latlong += " Lat: " + (df1.format(loc.getLatitude()));
			 latlong += "\n Long: " + (df1.format(loc.getLongitude()));
			 latlong += "\n Alt: " + (df.format(loc.getAltitude() - 38) ) + " m";
			 gpsInfo.setText(latlong);
			 // Accuracy radius in metres, rounded to a whole number by df.
			 String acc = df.format(loc.getAccuracy()) + " m";
			 accuracy.setText(acc);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Shows a short toast each time the GPS provider is turned off; enabling and status
			// changes are ignored.
			Toast.makeText(getApplicationContext(), "Gps Disabled",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {

		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	};

	/**
	 * GPS Listener to be used for location manager to get the GPS satellite pool data
	 */
	 @Override
	public void onGpsStatusChanged(int event) {

		 // With null, the manager returns a new GpsStatus object on each event instead of
		 // refilling an existing one.
		 GpsStatus gpsStatus = locmgr.getGpsStatus(null);
		if (gpsStatus != null) {
			Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
			Iterator<GpsSatellite> sat = satellites.iterator();
			totNumSats = 0; 
			fixedSats = 0;
			// Clears every bar's colour and the text before this event's satellites are drawn, so
			// bars of satellites no longer reported lose their colour, though they keep their last
			// height.
			clearBackColor();
			while (sat.hasNext()) {
				satellite = sat.next();
				// Only PRNs 1..32 have a bar. Higher IDs are left out of the bars and the counts,
				// but the text below still lists them.
				if(satellite.getPrn() <= 32)
				{
					totNumSats++;
					// Bar height in pixels is the SNR truncated to an int, e.g. an SNR of 38.7
					// gives a 38 px bar.
					LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(width, (int)satellite.getSnr());
					lpp.gravity = Gravity.CENTER_VERTICAL;
					results[satellite.getPrn()].setLayoutParams(lpp);
					results[satellite.getPrn()].setGravity(Gravity.BOTTOM);
					results[satellite.getPrn()].setBackgroundColor(Color.TRANSPARENT);
					// Green drawable and a fixedSats count for satellites used in the fix, blue
					// drawable for the rest.
					if(satellite.usedInFix())
					{
						results[satellite.getPrn()].setBackground(getResources().getDrawable(R.drawable.greenline));
						fixedSats++;
					}
					if(!satellite.usedInFix())
					{
						results[satellite.getPrn()].setBackground(getResources().getDrawable(R.drawable.blueline));
					}
				}
				// Ratio shown as used/seen, e.g. 6 of 9 gives "6/9"; rewritten after each
				// satellite, so the value displayed is the one after the last satellite.
				strGpsStats = fixedSats + "/" + totNumSats;
				// Appends one line per satellite, e.g. "N: 12,Fix: true,S.N: 38.7,Azi: 145.0".
				satInfoText += "N: " + satellite.getPrn() + ",Fix: " + satellite.usedInFix() + ",S.N: "
					+ satellite.getSnr() + ",Azi: " + satellite.getAzimuth() + "\n";
			}
			gpsStats.setText(strGpsStats);
			satInfo.setText(satInfoText);
		}

	}

	 /**
	  * Loops over slots 1..32 only, matching the bars built in onCreate, and resets the shared
	  * text so each status event starts from empty.
	  */
	 public void clearBackColor() {
		 for(int i = 1; i < 33; i++)
		 {
			 results[i].setBackgroundColor(Color.TRANSPARENT);
		 }
		 strGpsStats = "0/0";
		 satInfo.setText("");
		 satInfoText = "";
	 }

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] of the orientation sensor is the azimuth in degrees, rounded here to a whole
		// degree before the sector checks.
		float degree = Math.round(event.values[0]);
		String heading = "";
		// Sixteen sectors are tested in turn; the half-open ranges don't overlap, so at most one
		// sets heading, e.g. 300 falls in 281..302 and gives W-NW.
		if(degree >= 259 && degree < 281)
			heading = "W";
    	if(degree >= 281 && degree < 303)
    		heading = "W-NW";
    	if(degree >= 303 && degree < 325)
    		heading = "NW";
    	if(degree >= 325 && degree < 349)
    		heading = "N-NW";
    	// && binds tighter than ||, so this reads as 349..360 or 0..9, letting North wrap across
    	// zero.
    	if(degree >= 349 && degree <= 360 || degree >= 0 && degree < 10)
    		heading = "N";
    	if(degree >= 10 && degree < 34)
    		heading = "N-NE";
    	if(degree >= 34 && degree < 56)
    		heading = "NE";
    	if(degree >= 56 && degree < 79)
    		heading = "E-NE";
    	if(degree >= 79 && degree < 102)
    		heading = "E";
    	if(degree >= 102 && degree < 124)
    		heading = "E-SE";
    	if(degree >= 124 && degree < 146)
    		heading = "SE";
    	if(degree >= 146 && degree < 169)
    		heading = "S-SE";
    	if(degree >= 169 && degree < 191)
    		heading = "S";
    	if(degree >= 191 && degree < 213)
    		heading = "S-SW";
    	if(degree >= 213 && degree < 237)
    		heading = "SW";
    	if(degree >= 237 && degree < 259)
    		heading = "W-SW";
    	
		tvHeading.setText("Heading: " + heading);
        // create a rotation animation (reverse turn degree degrees)
        RotateAnimation ra = new RotateAnimation(
                currentDegree, 
                -degree,
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF,
                0.5f);
        // how long the animation will take place
        ra.setDuration(210);
 
        // keep the final rotation after the animation ends
        ra.setFillAfter(true);
 
        // Start the animation
        compass.startAnimation(ra);
        // Stored so the next animation starts where this one ended; fill-after keeps the image at
        // this angle in between.
        currentDegree = -degree;
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers location updates, here at most every 1000 ms, each time the activity
		// returns to the foreground; onPause removes them.
		locmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, onLocationChange);
		locmgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Orientation sensor at game rate; it is unregistered in onPause so the compass stops
		// updating while the activity is in the background.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
	}
 
	@Override
	protected void onPause() {
		super.onPause();
		locmgr.removeUpdates(onLocationChange);
		mSensorManager.unregisterListener(this);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        //Add the following line to register with Google Analytics.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Add the following line to unregister with Google Analytics.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	EasyTracker.getInstance(this).activityStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The GPS status listener added in onCreate is removed only here, so it stays registered
        // while the activity is paused.
        locmgr.removeGpsStatusListener(this);
    }

}
