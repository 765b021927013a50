/*
 * Measures how far the stored current position is from a given latitude and longitude using the
 * spherical law of cosines, and returns the result in kilometres rounded to two decimals. The
 * current position is kept in radians in mLatitude and mLongitude. It is filled by setLocation, or
 * by initLocationService from the network provider's last known fix or a later update callback.
 * Until one of those runs, both values are 0, so distances are measured from latitude 0, longitude
 * 0. isLocated reports whether a fix has been stored.
 */
package jaltetix.phone.hylib.lbs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.math.BigDecimal;

public class GPSDistanceComputing
{
	/**
	 * Kilometre value that distanceComputing multiplies the central angle by, so every distance it
	 * returns is in kilometres.
	 */
	private final double EARTH_DIAMETER = 6371;// 地球半徑
	private final double EARTH_RADIUS = 6378.137;// 地球半徑

	private LocationManager locationManager;

	public boolean isLocated;// 用來判斷是否有定位到
	private Location location;
	private Context context;

	/**
	 * Held in radians, not degrees, so distanceComputing can pass it straight to Math.sin and
	 * Math.cos.
	 */
	private double mLatitude;// 緯度
	private double mLongitude;// 經度

	public GPSDistanceComputing(Context context)
	{
		this.context = context;
	}

	/**
	 * 初始化定位服務
	 */
	private void initLocationService()
	{
		
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Only the network provider is consulted; if it is disabled, no position is stored and
		// isLocated stays false.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null)
			{
				getLocation(location);
				isLocated = true;
			} 
			else
			{
				// With no cached fix, updates are requested every 2000 ms with a 0 m minimum
				// distance, and the callback later flips isLocated to true. The callback sets it
				// true even when it receives a null location, in which case the old coordinates
				// stay.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 2000, 0,
						new LocationListener()
						{
							@Override
							public void onLocationChanged(Location location)
							{
								if (location != null)
								{
									getLocation(location);
								}

								isLocated = true;
							}

							@Override
							public void onStatusChanged(String provider,
									int status, Bundle extras)
							{
							}

							@Override
							public void onProviderEnabled(String provider)
							{
							}

							@Override
							public void onProviderDisabled(String provider)
							{
							}
						});
				// The request returns at once, so the flag stays false until the listener fires on
				// a later callback.
				isLocated = false;
			}
		} 
		else
		{
			isLocated = false;
		}
	}

	private void getLocation(Location location)
	{
		mLatitude = convertDegreeToRadians(location.getLatitude());
		mLongitude = convertDegreeToRadians(location.getLongitude());
	}
	
	/**
	 * 計算目前位置與其他經緯度的距離
	 * @param latitude 緯度
	 * @param longitude 經度
	 * @return 目前位置與指定經緯度的距離
	 */
	public double distanceComputing(double latitude, double longitude)
	{

		// / 將其他地點的經緯度也轉成弧度
		double otherLatitude, otherLongtitude;
		// Despite the names, otherLatitude holds the converted longitude argument and
		// otherLongtitude the converted latitude, and the formula below uses them in exactly those
		// roles.
		otherLatitude = convertDegreeToRadians(longitude);
		otherLongtitude = convertDegreeToRadians(latitude);

		// 求弧長:弧長=圓半徑*夾角
		// 圓半徑為地球半徑
		// 夾角由兩個座標於地球中心的連線量測
		// 由餘弦定理可得二個座標到地球中心的長度
		double a, b, angle;
		a = Math.sin(mLatitude) * Math.sin(otherLongtitude);
		b = Math.cos(mLatitude) * Math.cos(otherLongtitude)
				* Math.cos(otherLatitude - mLongitude);
		// 利用 acos() 就可以得到以弧度為單位的角度
		angle = Math.acos(Math.max(-1.0, Math.min(1.0, a + b)));
		// Example: two points one degree of latitude apart on the same meridian give an angle of
		// 0.0174533 rad, and 6371 × 0.0174533 ≈ 111.1949 km, which round then turns into 111.19.
		double distance = EARTH_DIAMETER * angle;

		// 二個座標距離(公里)
		return round((distance * 1000) / 1000,2);
	}

	/**
	 * 將角度換算成弧度
	 */
	private double convertDegreeToRadians(double degree)
	{
		// For example, 180 degrees becomes π, about 3.14159 radians.
		return (degree * (Math.PI / 180.0));
	}
	
	/**
	 * 四捨五入計算
	 */
	private double round(double value, int i)
	{
		// Going through Double.toString keeps the short decimal form, so 12.345 rounds half-up to
		// 12.35 rather than being affected by its binary expansion. Dividing by one with scale i
		// and HALF_UP is what performs the rounding to i decimal places.
		BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
		BigDecimal one = new BigDecimal("1");
		 return bigDecimal.divide(one, i, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	public boolean isLocated()
	{
		return isLocated;
	}

	/**
	 * Stores the caller's fix in radians but does not set isLocated.
	 */
	public void setLocation(Location location)
	{
		this.mLatitude = convertDegreeToRadians(location.getLatitude());
		this.mLongitude = convertDegreeToRadians(location.getLongitude());
	}
}
