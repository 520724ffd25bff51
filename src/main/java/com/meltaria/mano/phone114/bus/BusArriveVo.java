/*
 * Arrival data for one route: for each of the next two buses, availability, display text, seconds
 * left and a full flag.
 */
package com.meltaria.mano.phone114.bus;

public class BusArriveVo {
	
	public boolean firstBusAvailable = true;
	public boolean secondBusAvailable = true;
	public String busNumber;
	public String firstBusTime;
	public String secondBusTime;
	public int firstBusSeconds = 0;
	public int secondBusSeconds = 0;
	public boolean firstFullBus;
	public boolean secondFullBus;
}
