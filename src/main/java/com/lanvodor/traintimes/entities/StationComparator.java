/*
 * Sorts stations in ascending order of their stored distance, closest first. Equal distances
 * return 0, so Collections.sort keeps their existing order.
 */
package com.lanvodor.traintimes.entities;

import java.util.Comparator;

/**
 * Used for sorting nearby stations by distance
 */
public class StationComparator implements Comparator<Station> {
    @Override
    public int compare(Station s1, Station s2) {
        int distance1 = s1.getDistance();
        int distance2 = s2.getDistance();

        if (distance1>distance2){
            return 1;
        }else if (distance1<distance2){
            return -1;
        }else{
            return 0;
        }
    }
}
