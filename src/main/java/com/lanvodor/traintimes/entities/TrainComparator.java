package com.lanvodor.traintimes.entities;

import java.util.Comparator;

/**
 * Generic Sorter for Train times objects, will sort in the following order:
 * ArrivalTime: earliest first
 * DepartureTime: earliest first
 */
public class TrainComparator implements Comparator<TrainTime> {
    @Override
    public int compare(TrainTime train1, TrainTime train2) {
        int train1ArrivalTime = getArrivalTime(train1);
        int train2ArrivalTime = getArrivalTime(train2);

        if (train1ArrivalTime > train2ArrivalTime){
            return 1;
        }else if (train1ArrivalTime < train2ArrivalTime){
            return -1;
        }else{
            // Ties on arrival fall back to getTime(). Equal on both means the trains compare as
            // equal.
            int train1DepartureTime = train1.getTime();
            int train2DepartureTime = train2.getTime();

            //if arrival times are equal, compare the departure times
            if (train1DepartureTime > train2DepartureTime){
                return 1;
            }else if (train1DepartureTime < train2DepartureTime){
                return -1;
            }else{
                return 0;
            }
        }
    }

    /**
     * A train with a subTrain is placed by that subTrain's destination time instead of its own.
     */
    private int getArrivalTime(TrainTime trainTime){
        if (trainTime.subTrain!=null)
            return trainTime.subTrain.getDestinationTime();
        else
            return trainTime.getDestinationTime();
    }
}
