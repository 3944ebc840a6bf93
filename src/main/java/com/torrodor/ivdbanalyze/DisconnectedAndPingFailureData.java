/*
 * Holds one device's disconnect and ping-failure counts, with both arrays indexed the same way: 0
 * total, 1 thirty days, 2 sixty hours, 3 six hours. Named setters and getters address single
 * slots, and toString prints both rows. compareTo orders records by parsed IP address rather than
 * by any count.
 */
package com.torrodor.ivdbanalyze;

import com.torrodor.utils.IpAddress;

public class DisconnectedAndPingFailureData implements Comparable<DisconnectedAndPingFailureData> {

    String ipAddress;
    int descid;
    String name;
    int[] disconnects;
    int[] failures;
    /**
     * -1 means no culled period has been set.
     */
    int culledDisconnectPeriod = -1;

    public DisconnectedAndPingFailureData(String ip, int id, String name) {
        ipAddress = ip;
        descid = id;
        this.name = name;
        disconnects = new int[4];
        failures = new int[4];
    }

    public void setCulledPeriod(int period) {
        culledDisconnectPeriod = period;
    }

    public int getCulledPeriod() {
        return culledDisconnectPeriod;
    }

    public void setTotalDisc(int value) {
        disconnects[0] = value;
    }

    public void set30dayDisc(int value) {
        disconnects[1] = value;
    }

    public void set60hourDisc(int value) {
        disconnects[2] = value;
    }

    public void set6hourDisc(int value) {
        disconnects[3] = value;
    }

    /**
     * Arguments run shortest period first and are stored in reverse order. For example,
     * setDiscValues(1, 2, 3, 4) gives total 4, 30 days 3, 60 hours 2 and 6 hours 1.
     */
    public void setDiscValues(int t6, int t60, int t30, int tT) {
        disconnects[0] = tT;
        disconnects[1] = t30;
        disconnects[2] = t60;
        disconnects[3] = t6;
    }

    public int getTotalDisc() {
        return disconnects[0];
    }

    public int get30dayDisc() {
        return disconnects[1];
    }

    public int get60hourDisc() {
        return disconnects[2];
    }

    public int get6hourDisc() {
        return disconnects[3];
    }

    // total pf is not used at this time
    public void set30dayPF(int value) {
        failures[1] = value;
    }

    public void set60hourPF(int value) {
        failures[2] = value;
    }

    public void set6hourPF(int value) {
        failures[3] = value;
    }

    public int get30dayPF() {
        return failures[1];
    }

    public int get60hourPF() {
        return failures[2];
    }

    public int get6hourPF() {
        return failures[3];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ipAddress);
        sb.append(", ");
        sb.append(name);
        sb.append(", ");
        sb.append(culledDisconnectPeriod);
        sb.append(", ");
        sb.append(disconnects[0]);
        sb.append(" - ");
        sb.append(disconnects[1]);
        sb.append(" - ");
        sb.append(disconnects[2]);
        sb.append(" - ");
        sb.append(disconnects[3]);
        sb.append(",   ");
        // No setter here writes failures[0], so it prints 0 unless the package-visible array is
        // changed directly. Output looks like "ip, name, -1, 4 - 3 - 2 - 1,   0 - 5 - 2 - 1".
        sb.append(failures[0]);
        sb.append(" - ");
        sb.append(failures[1]);
        sb.append(" - ");
        sb.append(failures[2]);
        sb.append(" - ");
        sb.append(failures[3]);
        return sb.toString();
    }

    @Override
    public int compareTo(DisconnectedAndPingFailureData other) {
        // Both addresses are parsed again on every comparison, and the order comes entirely from
        // IpAddress.compareTo. Two records with the same address therefore compare as equal,
        // whatever their counts.
        IpAddress thisIp = new IpAddress(ipAddress);
        IpAddress otherIp = new IpAddress(other.ipAddress);
        return thisIp.compareTo(otherIp);
    }
}
