package com.meltaria.mano.phone114.bus;

/**
 * The next two trains in one direction at one station. Seconds count down in place while the
 * popup shows them.
 */
public class SubwayArrivalVo {

	public String subwayName;
	public boolean firstAvailable = false;
	public boolean secondAvailable = false;
	/**
	 * Despite the bus names these hold train seconds; each stays 0 when that train is absent.
	 */
	public int firstBusSeconds = 0;
	public int secondBusSeconds = 0;
	public String firstHead;
	public String firstType;
	public String secondHead;
	public String secondType;
}
