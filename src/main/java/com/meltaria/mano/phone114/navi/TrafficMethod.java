/*
 * Plain data holder for one leg of a route, with public fields set and read directly by other
 * code, and a toString used for logging.
 */
package com.meltaria.mano.phone114.navi;

import java.util.ArrayList;
import java.util.List;

public class TrafficMethod {
	public boolean upWay;

	public boolean isBusIcon;
	public boolean isSubway;
	public boolean isBus;
	public List<String> busNo = new ArrayList<String>();
	public List<String> busIDs = new ArrayList<String>();
	
	public String startStationID;
	public String endStationID;
	
	public String startLocationName;
	public String endLocationName;
	
	public double startLatitude;
	public double startLongitude;
	
	public double endLatitude;
	public double endLongitude;
	
	public String transportationID;
	
	public String startLocationDesc;
	public String endLocationDesc;
	
	@Override
	public String toString()  {
		StringBuffer sb = new StringBuffer();
		sb.append("isBus : ").append(isBus).append("\n");
		// Bus numbers are printed only when isBus is set, and the IDs, descriptions and other
		// flags never appear in this text.
		if(isBus) sb.append("busNo : ").append(busNo.toString()).append("\n");
		sb.append("startLocationName : ").append(startLocationName);
		sb.append("\n").append("endLocationName : ").append(endLocationName);
		sb.append("\n").append("startLatitude : ").append(startLatitude);
		sb.append("\n").append("startLongitude : ").append(startLongitude);
		sb.append("\n").append("endLatitude : ").append(endLatitude);
		sb.append("\n").append("endLongitude : ").append(endLongitude);
		sb.append("\n");
		return sb.toString();
	}
}
