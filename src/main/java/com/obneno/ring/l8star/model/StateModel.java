package com.obneno.ring.l8star.model;

import org.litepal.crud.DataSupport;

/**
 * One connection state record of a ring: when it was received, the state and the step count.
 */
public class StateModel extends DataSupport {
    private String address;
    private long recvTime;
    private int state;
    private int steps;
    private int isSync;
    private int isCurrent;

    public String getAddress() {
        return address;
    }

    public long getRecvTime() {
        return recvTime;
    }

    public int getState() {
        return state;
    }

    public int getSteps() {
        return steps;
    }

    public int getIsSync() {
        return isSync;
    }

    public int getIsCurrent() {
        return isCurrent;
    }
}
