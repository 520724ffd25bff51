/*
 * Holds one candidate route as a list of TrafficMethod legs plus summary counts, and addPath
 * appends each leg after the ones already added.
 */
package com.meltaria.mano.phone114.navi;

import java.util.ArrayList;

public class TrafficPath {
	public int priority;
	public int totalTransitCnt;		//승차 횟수
	public int time;
	public int walk;				// 도보 시간
	public boolean hasOnlyBus;
	public int id;				
	public ArrayList<TrafficMethod> path = new ArrayList<TrafficMethod>();
	
	public void addPath(TrafficMethod method){
		path.add(method);
	}
	public String description;
}
