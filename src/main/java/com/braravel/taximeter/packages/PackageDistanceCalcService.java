/*
 * Runs in the background during a package trip and, every five seconds, turns the latest stored
 * GPS position into distance, fare and package text. onCreate loads the package terms and optional
 * tier list from shared preferences, which the trip screen fills before starting the service. It
 * then calls updateFare once and schedules ServiceTickTask, which calls updateFare again and
 * reposts itself. Each pass reads the position and elapsed seconds from preferences, adds a
 * plausible step to the distance, and prices the trip by kilometres or hours past the current
 * tier. It writes the results back for the screen to show and sends the position on alternate
 * passes.
 */
package com.braravel.taximeter.packages;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.braravel.taximeter.helpers.TimeUtil;
import com.braravel.taximeter.helpers.TripAlertSender;
import com.braravel.taximeter.util.BearingCalculator;
import com.braravel.taximeter.util.DateTimeUtil;
import com.braravel.taximeter.util.DistanceCalculator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PackageDistanceCalcService extends Service
{

    private SharedPreferences tariffPrefs;
    private SharedPreferences.Editor tariffEditor;
    private SharedPreferences gpsPrefs;
    private SharedPreferences loginPrefs;
    private SharedPreferences packageInfoPrefs;
    private Double addtKmRate;
    /**
     * Reference point that distance steps are measured from; it moves only when a step is accepted
     * or is too large, never on small drift.
     */
    private LatLng lastAcceptedLocation;
    private LatLng currentLocation;
    private Double currentLat;
    private Double currentLng;
    private Double prevLat = 0.0;
    private Double prevLng = 0.0;
    private Double lastSegmentDistance = 0.0;
    private Double totalKm = 0.0;
    private LatLng previousLocation;
    private Double stepKm = 0.0;
    private Double totalFare = 0.0;
    private Double bearing = 0.0;
    /**
     * Posted on handler and removed in onDestroy; ServiceTickTask reposts it after each pass.
     */
    Runnable tickTask;
    private TripAlertSender dataSender;

    private int tickCounter = 0;
    private Double speed;

    private String imeiNo;
    private String dateStamp;
    private String timeStamp;

    private long runningTripId;
    private long travelledSeconds;

    private String distanceDisplay;
    private String companyId;
    private String totalFareStr;

    private Double packageFare = 0.0;
    private Double baseKm;
    List hourList;
    List kmList;
    List amountList;
    /**
     * Kilometre ceiling of the current tier. It starts equal to baseKm, so the first time the
     * package distance is exceeded, tier 0 loads at once.
     */
    private Double kmLimit = 0.0;
    /**
     * hourLimitSec is the current tier's time ceiling; previousHourLimitSec is the allowance
     * beyond which extra time is charged per hour.
     */
    private long hourLimitSec;
    private long previousHourLimitSec;
    private int packageHours;
    /**
     * Rounded kilometre total last seen; each time the rounded value changes, updateFare adds 0.02
     * to totalKm.
     */
    private long roundedKm = 0;
    private Double baseFare = 0.0;
    private String packageDisplay;
    private Double addtHourRate;
    /**
     * Next entry of hourList, kmList and amountList to load; tiers stop advancing once it reaches
     * tierCount.
     */
    private int tierIndex = 0;
    private int tierCount = 0;
    /**
     * Used only without tiers: the first rate to pass its allowance clears the other flag, so that
     * rate alone prices the rest of the trip.
     */
    boolean kmRateActive = true;
    boolean hourRateActive = true;
    private String packStatus;
    private int batteryStatus;
    Handler handler;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Loads the package terms from shared preferences, so the trip screen must commit them before
     * starting the service. Doubles are stored as their long bit patterns because preferences have
     * no double type, and a missing key reads back as 0.0.
     */
    @Override
    public void onCreate()
    {
        int id;
        super.onCreate();
        gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
        tariffPrefs = getSharedPreferences("TariffPref", MODE_PRIVATE);
        loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
        packageInfoPrefs = getSharedPreferences("PackageInfo", MODE_PRIVATE);

        imeiNo = gpsPrefs.getString("DeviceImeiNo", "");
        runningTripId = tariffPrefs.getLong("RunningTripID", 0L);
        companyId = loginPrefs.getString("CompanyID", "");

        totalKm = Double.longBitsToDouble(tariffPrefs.getLong("TotalKm", 0L));
        packageFare = Double.longBitsToDouble(tariffPrefs.getLong("packageFares", 0L));
        baseKm = Double.longBitsToDouble(tariffPrefs.getLong("packageKm", 0L));

        previousHourLimitSec = tariffPrefs.getLong("SelectedHourinSec", 0L);
        packageHours = tariffPrefs.getInt("packageHrs", 0);
        addtKmRate = Double.longBitsToDouble(tariffPrefs.getLong("addtFare", 0L));
        addtHourRate = Double.longBitsToDouble(tariffPrefs.getLong("addtHour", 0L));

        // The fare starts at the package price, and the tier limits start equal to the package's
        // own limits until updateFare advances a tier.
        totalFare = packageFare;
        baseFare = packageFare;
        kmLimit = baseKm;
        hourLimitSec = previousHourLimitSec;

        packStatus = packageInfoPrefs.getString("PackStatus", null);

        hourList = new ArrayList();
        kmList = new ArrayList();
        amountList = new ArrayList();
        // Tiers are read only when PackStatus is "1". Entries are kept as strings under PackHour0,
        // PackKm0, PackAmount0 and so on, and are parsed only when a tier loads, so each must be
        // numeric text.
        final int packSize = packageInfoPrefs.getInt("PackSize", 0);
        if((packStatus.equals("1")) && (packSize > 0))
        {
            this.tierCount = packSize;
            for(id = 0; id < packSize; id++)
            {
                hourList.add(packageInfoPrefs.getString("PackHour"+id, ""));
                kmList.add(packageInfoPrefs.getString("PackKm"+id, ""));
                amountList.add(packageInfoPrefs.getString("PackAmount"+id, ""));
            }
        }

        tariffEditor = tariffPrefs.edit();
        dataSender = new TripAlertSender();

        // Seeds the current position so the first updateFare pass has a previous point; if the
        // stored position has not changed, that first segment is zero.
        currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0L));
        currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0L));

        updateFare();

        handler = new Handler();
        tickTask= new ServiceTickTask(this);
        // The first scheduled pass comes 5 seconds after the immediate one above.
        handler.postDelayed(tickTask, 5000);
    }

    /**
     * Stops the loop and wipes every TariffPref entry, including the elapsed time and totals the
     * trip screen reads, so the next trip starts from the defaults.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(tickTask);
        tariffEditor.clear();
        tariffEditor.commit();
    }

    final void updateFare()
    {
        if (currentLat != null)
        {
            // The fix of the last tick becomes the previous point for speed and bearing.
            prevLat = currentLat;
            prevLng = currentLng;
        }
        currentLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0L));
        currentLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0L));
        lastSegmentDistance = (DistanceCalculator.calculateDistance(prevLat, prevLng, currentLat, currentLng));
        // The divisor equals 5/3600, the 5-second tick expressed in hours, so the result is
        // distance per hour: 0.05 per tick gives 36.
        speed = lastSegmentDistance / 0.001388888888888889;

        // Elapsed seconds come from the trip screen's one-second timer, which stores them under
        // this key.
        travelledSeconds = tariffPrefs.getLong("TravelledHourinSec", 0L);
        // Starts from the stored text so the display survives passes that load no tier.
        packageDisplay = tariffPrefs.getString("PackageDisplay", "");
        batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);

        // The first pass seeds the reference point with the current position, so its step is zero
        // and adds no distance.
        if(lastAcceptedLocation == null)
        {
            lastAcceptedLocation = new LatLng(currentLat, currentLng);
            previousLocation = lastAcceptedLocation;
        } else
        {
            previousLocation = lastAcceptedLocation;
        }
        currentLocation = new LatLng(currentLat, currentLng);
        stepKm = DistanceCalculator.calculateDistance(previousLocation.latitude, previousLocation.longitude, currentLocation.latitude, currentLocation.longitude);
        // Only steps between the two thresholds add to the distance; larger jumps just move the reference point
        if((stepKm > TimeUtil.MIN_STEP_KM) && (stepKm < TimeUtil.MAX_STEP_KM))
        {
            totalKm += stepKm;
            // Example: at 0.48, a step of 0.05 makes 0.53, which rounds to 1 instead of 0, so
            // totalKm becomes 0.55 and roundedKm becomes 1.
            if(Math.round(totalKm) != roundedKm)
            {
                roundedKm = Math.round(totalKm += 0.02);
            }
            lastAcceptedLocation = currentLocation;
        } else
        {
            // A step below the minimum keeps the old reference point, so slow drift is measured
            // cumulatively and counts once it passes the minimum. A step exactly at the minimum
            // also leaves the reference unchanged.
            if(stepKm < TimeUtil.MIN_STEP_KM)
            {
                lastAcceptedLocation = previousLocation;
            } else
            {
                if(stepKm >= TimeUtil.MAX_STEP_KM)
                {
                    lastAcceptedLocation = currentLocation;
                }
            }
        }

        // Bearing uses the raw previous and current positions, not the accepted reference point.
        bearing = BearingCalculator.calculateBearing(prevLat, prevLng, currentLat, currentLng);
        if(packStatus.equals("1"))
        {
            // Move on to the next package tier once the current limit is passed
            if(totalKm > baseKm)
            {
                // Example: a 40 km package costs 1000 with 10 per extra km, and tier 0 is 8 h, 80
                // km, 1800. At 41 km the fare is 1000 + 1 × 10 = 1010, and since 41 exceeds
                // kmLimit 40, tier 0 loads: baseKm 40, baseFare 1800, kmLimit 80. At 42 km the
                // next pass gives 1800 + 2 × 10 = 1820.
                totalFare = baseFare + (totalKm - baseKm) * addtKmRate;
                if((totalKm > kmLimit) && (tierIndex >= 0) && (tierIndex < tierCount))
                {
                    baseKm = kmLimit;
                    // The outgoing tier's time ceiling becomes the allowance that hourly charges
                    // count from, so both limits move to the same tier together.
                    previousHourLimitSec = hourLimitSec;
                    baseFare = Double.parseDouble((String)amountList.get(tierIndex));
                    packageHours = Integer.parseInt((String)hourList.get(tierIndex));
                    hourLimitSec = (packageHours * 3600);
                    kmLimit = Double.parseDouble((String)kmList.get(tierIndex));
                    packageDisplay = packageHours + " Hrs - " + kmLimit + " Kms " + "(Rs " + addtKmRate + "/addtKm - Rs " + addtHourRate + "/addtHr)";
                    tierIndex++;
                }
            }
            if(travelledSeconds > previousHourLimitSec)
            {
                // Once time runs past the limit, the fare is recomputed with addtHourRate applied
                // to the hours beyond it, and this replaces the kilometre-based figure set just
                // above.
                totalFare = baseFare + (travelledSeconds - previousHourLimitSec) / 3600.0 * addtHourRate;
                // Advances a tier by time in the same way the kilometre branch does, so either
                // limit can move the package up.
                if((travelledSeconds > hourLimitSec) && (tierIndex >= 0) && (tierIndex < tierCount))
                {
                    previousHourLimitSec = hourLimitSec;
                    baseKm = kmLimit;
                    baseFare = Double.parseDouble((String)amountList.get(tierIndex));
                    packageHours = Integer.parseInt((String)hourList.get(tierIndex));
                    hourLimitSec = (packageHours * 3600);
                    kmLimit = Double.parseDouble((String)kmList.get(tierIndex));
                    packageDisplay = packageHours + " Hrs - " + kmLimit + " Kms " + "(Rs " + addtKmRate + "/addtKm - Rs " + addtHourRate + "/addtHr)";
                    tierIndex++;
                }
            }
        } else
        {
            // The two rates exclude each other: if both allowances are passed on the same pass,
            // the kilometre rate wins, because it clears hourRateActive before the hour check
            // runs.
            if((kmRateActive == true) && (totalKm > baseKm))
            {
                totalFare = baseFare + (totalKm - baseKm) * addtKmRate;
                hourRateActive = false;
            }
            if((hourRateActive == true) && (travelledSeconds > previousHourLimitSec))
            {
                // Example: a 5-hour allowance of 18000 s, 19800 s travelled, base 1000 and 100 per
                // extra hour give 1000 + 1800 / 3600 × 100 = 1050.
                totalFare = baseFare + (travelledSeconds - previousHourLimitSec) / 3600.0 * addtHourRate;
                kmRateActive = false;
            }
        }



        // Shows up to two decimals with no trailing zeros, so 3.0 becomes "3" and 3.456 becomes
        // "3.46"; the whole part is never cut.
        distanceDisplay = new DecimalFormat("##.##").format(totalKm);
        totalFareStr = "Rs." + new DecimalFormat("##.##").format(totalFare);

        // The trip screen reads these keys on each refresh. TotalFare and TotalKm keep the exact
        // doubles as bits, and TotalKm also lets a restarted service resume the distance.
        tariffEditor.putString("PackageDisplay", packageDisplay);
        tariffEditor.putLong("TotalFare", Double.doubleToLongBits(totalFare));
        tariffEditor.putLong("TotalKm", Double.doubleToLongBits(totalKm));
        tariffEditor.putString("TotalFareStr", totalFareStr);
        tariffEditor.putString("TotalKmStr", distanceDisplay);
        tariffEditor.commit();


        // Send the trip data on every second tick
        if(tickCounter == 1)
        {
            tickCounter = 0;
            dateStamp = DateTimeUtil.getDateString();
            timeStamp = DateTimeUtil.getTimeString();
            // Sends the raw current position, not the accepted reference point, with the speed and
            // bearing of the last segment.
            dataSender.sendLocation(getApplicationContext(),
                    runningTripId, imeiNo, currentLat, currentLng, dateStamp, timeStamp, speed, bearing, batteryStatus, companyId);
            tickCounter = 0;
        } else
        {
            tickCounter++;
        }
    }

}
