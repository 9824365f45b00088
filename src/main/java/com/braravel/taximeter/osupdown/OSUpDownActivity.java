/*
 * Shows a running outstation up-down trip: it reads the tariff and trip values from the launching
 * intent, stores the per-km fare and trip id in shared preferences, starts OSDistanceCalcService,
 * and then every 5 seconds re-reads the fare, km and duration that the service writes to
 * TariffPref. The views and strings kept as package fields are shared with the small Runnable
 * classes of this package, which do the view updates. A side menu switches between the map, which
 * marks the current GPS point and shows a route drawn by drawRoute, and an ad video. Stop opens a
 * trip-end dialog, and a long press on the panic button sends an alert.
 */
package com.braravel.taximeter.osupdown;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.braravel.qsonlinemeter.R;
import com.braravel.taximeter.dialog.TripEndAlertDialog;
import com.braravel.taximeter.helpers.PolylineDecoder;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.helpers.VideoBackground;
import com.braravel.taximeter.network.OSUpDownRouteTask;
import com.braravel.taximeter.util.DirectionsUrlBuilder;
import com.braravel.taximeter.util.ImageDecoder;

import java.util.List;

public class OSUpDownActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener{

	private ImageButton menuButton;
	private ImageButton panicButton;
	private SharedPreferences gpsPrefs,loginPrefs,tariffPrefs;
	private SharedPreferences.Editor tariffEditor,gpsEditor;
	private LatLng currentPosition;
	private CameraPosition cameraPosition;
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private MarkerOptions markerOptions;
	private Marker marker;
	private VideoView adVideo;
	private TextView mapButton,videoButton,stopButton;
	/**
	 * Package-visible so the Runnables in this package can set their text and typefaces.
	 */
	TextView totalFareView,fareView,distanceView;
	TextView driverNameView,vehicleNoView,durationView,durationTitleView,fareTitleView;
	private String driverName,vehicleNo,companyId,bookingOid,organizationId,userOid,
	tokenId;
	/**
	 * Copied from TariffPref by loadTripData and shown by DistanceTextTask.
	 */
	String totalFareText,totalKmText,durationText;
	/**
	 * tripDate and tripTime are stamped by RefreshTask on each run and stay null until its first
	 * run.
	 */
	String deviceImei,tripDate,tripTime,errorMessage,errorSource;
	private Double currentLat,currentLng,toLat,toLng,osUpDownFare,couponFare,driverBatta,outStationType;
	private int tariffId;
	private long tripId;
	private ScrollView menuScroll;
    Bitmap driverBitmap;
    ImageView driverPhoto;
    private String myLocationLabel="My Location";

    /**
     * Drives the 5-second RefreshTask loop; RefreshTask reposts itself through this handler.
     */
    Handler uiHandler;
    private Runnable refreshTask;

    TripAlertSender alertSender;

    /**
     * Re-reads the latest fix and the fare, km and duration strings written by the service; called
     * once from onCreate and then by RefreshTask, whose catch handles any exception thrown here.
     */
    final void loadTripData(){

        currentLat= Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        currentLng=Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        currentPosition=new LatLng(currentLat, currentLng);
        totalFareText=tariffPrefs.getString("TotalFareStr", "");
        totalKmText=tariffPrefs.getString("TotalKmStr", "");
        durationText=tariffPrefs.getString("Duration", "");
        // The views are updated by a posted DistanceTextTask, which runs on the UI thread.
        distanceView.post(new DistanceTextTask(this));

        // The marker is redrawn only while the map is the visible content, not while the video is
        // shown.
        if(mapFragment.getView().getVisibility()==View.VISIBLE){
            drawTripStart();
        }

    }

	/**
	 * Decodes the photo string stored at login; if decoding throws, the default driver drawable is
	 * shown instead.
	 */
	private void loadDriverPhoto(){
        String driverPhotoStr=loginPrefs.getString("DriverPhoto", "");
        try{
            driverBitmap= ImageDecoder.decodeBitmap(driverPhotoStr);
            driverPhoto.post(new DriverPhotoTask(this));
        }catch(Exception exception){
            driverPhoto.setImageResource(R.drawable.driver);
            exception.printStackTrace();
        }
    }

    /**
     * Empty override, so the back key does not close the trip screen.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_menu:
                // Opening: the button drops its right alignment (a rule value of 0 removes it) and
                // moves to the left of the menu, so it slides out with the menu.
                if(menuScroll.getVisibility()==View.GONE){
                    Animation animation= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.left_right);
                    menuScroll.startAnimation(animation);
                    menuButton.startAnimation(animation);
                    RelativeLayout.LayoutParams menuParams=(RelativeLayout.LayoutParams)menuButton.getLayoutParams();
                    menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
                    menuParams.addRule(RelativeLayout.LEFT_OF, R.id.sv_menu);
                    menuScroll.setVisibility(View.VISIBLE);
                    menuButton.setLayoutParams(menuParams);
                }else{
                    hideMenu();
                }
                break;
            case R.id.tv_map:
                showContent(1);
                hideMenu();
                drawTripStart();
                break;
            case R.id.tv_video:
                showContent(2);
                hideMenu();
                break;
            case R.id.tv_stop:
                FragmentManager tripEndFragmentManager=getSupportFragmentManager();
                TripEndAlertDialog alertDialog=new TripEndAlertDialog();
                durationText=durationText+":00";
                // Outstation type 3.0 sends trip type "3" to the dialog; any other value sends
                // "4".
                if(outStationType==3.0){
                    alertDialog.setTripData(getApplicationContext(), tripId, deviceImei,
                            tripDate, tripTime, tariffId, currentLat, currentLng, bookingOid, couponFare,"3",driverBatta);
                }else{
                    alertDialog.setTripData(getApplicationContext(), tripId, deviceImei,
                            tripDate, tripTime, tariffId, currentLat, currentLng, bookingOid, couponFare,"4",driverBatta);
                }
                // Not cancelable, so pressing back or tapping outside does not dismiss the dialog.
                alertDialog.setCancelable(false);
                alertDialog.show(tripEndFragmentManager,"TripEndAlertDialog");
                break;
        }
    }

    /**
     * Shows the given distance text and draws the encoded route as a blue 5-pixel polyline; the
     * next refresh replaces that text with the metered km.
     */
    public void drawRoute(String polyline,String distance){
        distanceView.setText(distance);
        List<LatLng> routePoints=PolylineDecoder.decodePolyline(polyline);
        PolylineOptions options=new PolylineOptions();
        options.color(Color.BLUE);
        options.width(5.0F);
        options.addAll(routePoints);
        map.addPolyline(options);
    }

	private void drawTripStart(){

		try {
			LatLng myPosition=currentPosition;
			// A latitude of exactly 0 is treated as no position, and nothing is drawn.
			if (myPosition.latitude != 0){
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_trip_start)).position(myPosition).title(myLocationLabel);
				// One marker is created on the first draw and moved on later draws, so refreshes
				// do not stack markers.
				if (marker == null) {
					marker=map.addMarker(markerOptions);
				}else{
					marker.setPosition(myPosition);
				}
				cameraPosition=new CameraPosition.Builder().target(myPosition).zoom(16.0F).build();
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				map.getUiSettings().setZoomControlsEnabled(true);
				marker.showInfoWindow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideMenu(){
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.right_left);
		menuButton.startAnimation(animation);
		menuScroll.startAnimation(animation);
		RelativeLayout.LayoutParams menuParams=(RelativeLayout.LayoutParams)menuButton.getLayoutParams();
		// Restores the right alignment that opening the menu removed.
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		menuScroll.setVisibility(View.GONE);
		menuButton.setLayoutParams(menuParams);
	}

	/**
	 * 1 shows the map and hides the video; 2 does the reverse and starts the intro video; other
	 * values change nothing.
	 */
	public void showContent(int itemId) {
		switch (itemId) {
		case 1: mapFragment.getView().setVisibility(View.VISIBLE);
		adVideo.setVisibility(View.INVISIBLE);
		break;
		case 2: mapFragment.getView().setVisibility(View.INVISIBLE);
		adVideo.setVisibility(View.VISIBLE);
		new VideoBackground().playIntroVideo(this, adVideo);
		break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on for the whole trip.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.os_updown_tariff);

        totalFareView=(TextView)findViewById(R.id.tv_total_fare);
        fareView=(TextView)findViewById(R.id.tv_fare);
        distanceView=(TextView)findViewById(R.id.tv_distance);
        driverNameView=(TextView)findViewById(R.id.tv_driver_name);
        durationView=(TextView)findViewById(R.id.tv_duration);
        mapButton=(TextView)findViewById(R.id.tv_map);
        videoButton=(TextView)findViewById(R.id.tv_video);
        stopButton=(TextView)findViewById(R.id.tv_stop);
        menuButton=(ImageButton)findViewById(R.id.ib_menu);
        panicButton=(ImageButton)findViewById(R.id.ib_panic);
        panicButton.setOnLongClickListener(this);
        driverPhoto=(ImageView)findViewById(R.id.iv_driver);
        adVideo=(VideoView)findViewById(R.id.vv_ads);
        menuScroll=(ScrollView)findViewById(R.id.sv_menu);
        durationTitleView=(TextView)findViewById(R.id.tv_duration_title);
        fareTitleView=(TextView)findViewById(R.id.tv_fare_title);
        vehicleNoView=(TextView)findViewById(R.id.tv_veh_no);

		gpsPrefs=getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		loginPrefs=getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
		tariffPrefs=getSharedPreferences("TariffPref", Context.MODE_PRIVATE);
		gpsEditor=gpsPrefs.edit();
		tariffEditor=tariffPrefs.edit();
		// Duration is reset to "00:00" before the service starts writing it on each tick.
		tariffEditor.putString("Duration", "00:00");
		tariffEditor.commit();
		deviceImei=gpsPrefs.getString("DeviceImeiNo", "");
		driverName=loginPrefs.getString("DriverName", "");
		vehicleNo=loginPrefs.getString("VehicleNo", "");
		companyId=loginPrefs.getString("CompanyID", "");
		organizationId=loginPrefs.getString("OrganzId","");
		userOid=loginPrefs.getString("UserOID","");
		tokenId=loginPrefs.getString("TokenID","");
		markerOptions=new MarkerOptions();

		driverNameView.setText(driverName);
		vehicleNoView.setText(vehicleNo);
		durationView.setText(durationText);

		// Already on the UI thread here, so the fonts are applied at once.
		runOnUiThread(new FontLoadTask(this));

        mapFragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.google_map);
		map=mapFragment.getMap();

		// Trip and tariff values come from the launching intent's extras; missing numeric keys
		// read as 0.
		Bundle bundle=getIntent().getExtras();
		tariffId=bundle.getInt("tariffId");
		tripId=bundle.getLong("tripId");
		osUpDownFare=bundle.getDouble("OSUpDownFare");
		couponFare=bundle.getDouble("CouponFare");
		driverBatta=bundle.getDouble("DriverBatta");
		outStationType=bundle.getDouble("OutStationType");
		bookingOid=bundle.getString("BookingOID");
		toLat=bundle.getDouble("toLat");
		toLng=bundle.getDouble("toLng");

        // Fare per km and trip id are committed before startService, because the service reads
        // both from preferences in its onCreate.
        tariffEditor.putLong("OSUpDownFare",Double.doubleToLongBits(osUpDownFare));
        tariffEditor.commit();

		gpsEditor.putLong("RunningTripID", tripId);
		gpsEditor.commit();

        // Shows the per-km rate, e.g. 12.5 gives "Rs 12.5/km".
        fareView.setText("Rs "+osUpDownFare+"/km");

        alertSender =new TripAlertSender();

		Intent intent = new Intent(getApplicationContext(), OSDistanceCalcService.class);
		startService(intent);

		// First refresh right away; the texts may be empty until the service writes them.
		loadTripData();

		requestRoute();

        uiHandler=new Handler();
        refreshTask=new RefreshTask(this);
		// onResume, which follows onCreate, removes this post and reposts it, so only one refresh
		// chain runs.
		uiHandler.postDelayed(refreshTask, 5000);
		loadDriverPhoto();

		menuButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		videoButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
	}

	private void requestRoute(){
		// The route is requested only when both the destination and the current latitude are
		// non-zero.
		if (toLat != 0 && currentLat != 0){
			DirectionsUrlBuilder builder=new DirectionsUrlBuilder();
			String url=builder.buildDirectionsUrl(currentLat, currentLng, toLat, toLng);
			OSUpDownRouteTask downRouteTask=new OSUpDownRouteTask(this);
			// Runs the directions request asynchronously with the built URL.
			downRouteTask.execute(new String[]{url});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the refresh loop while the screen is not visible; the service keeps ticking on its
		// own handler.
		uiHandler.removeCallbacks(refreshTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing first keeps a single chain even if a post is still pending.
		uiHandler.removeCallbacks(refreshTask);
		uiHandler.postDelayed(refreshTask, 5000);
	}

    @Override
    public boolean onLongClick(View view) {
        Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
        // A 250 ms vibration confirms the long press.
        vibrator.vibrate(250);
        alertSender.sendPanicAlert(getApplicationContext(), tripId, deviceImei, tripDate, tripTime,
                currentLat, currentLng, companyId, userOid, tokenId, organizationId);
        Toast.makeText(getApplicationContext(),"Panic Alert Sent",Toast.LENGTH_LONG).show();
        // Returning true consumes the long press, so no click follows.
        return true;
    }

}
