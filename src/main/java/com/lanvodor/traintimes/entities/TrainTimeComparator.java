/*
 * Sorts TrainTime objects by their raw time value in ascending order, so times past 2400 sort
 * after same-day times.
 */
package com.lanvodor.traintimes.entities;

import java.util.Comparator;

public class TrainTimeComparator implements Comparator<TrainTime> {
    public int compare(TrainTime o1, TrainTime o2) {
        return (o1.getTime() > o2.getTime() ? 1 : (o1.getTime() < o2.getTime() ? -1 : 0));
    }
}
