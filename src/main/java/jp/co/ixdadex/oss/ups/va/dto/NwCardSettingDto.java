/*
 * Carries the outcome of one connection test: a connected flag plus five optional integer
 * readings. All of them are set in a constructor and read back through getters only, so an
 * instance does not change after it is built.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.util.Optional;

/**
 * 接続テストの結果を表すDto
 */
public class NwCardSettingDto {
    private boolean isConnected;
    /**
     * Each reading is wrapped in Optional so that any one of them can be absent independently of
     * the others.
     */
    private Optional<Integer> shutdownStatus;
    private Optional<Integer> shutdownDelay;
    private Optional<Integer> outletA;
    private Optional<Integer> outletB;
    private Optional<Integer> outletC;

    /**
     * Shorthand for a successful test: isConnected is always set to true here, so a caller
     * reporting a failed connection must use the six-argument constructor instead.
     */
    public NwCardSettingDto(
            final Optional<Integer> shutdownStatus,
            final Optional<Integer> shutdownDelay,
            final Optional<Integer> outletA,
            final Optional<Integer> outletB,
            final Optional<Integer> outletC) {
        this.isConnected    = true;
        this.shutdownStatus = shutdownStatus;
        this.shutdownDelay  = shutdownDelay;
        this.outletA        = outletA;
        this.outletB        = outletB;
        this.outletC        = outletC;
    }

    /**
     * Lets the caller set the connected flag directly; nothing ties the Optional values to that
     * flag, so a false result can still carry present readings.
     */
    public NwCardSettingDto(final boolean isConnected, final Optional<Integer> shutdownStatus,
                            final Optional<Integer> shutdownDelay, final Optional<Integer> outletA,
                            final Optional<Integer> outletB, final Optional<Integer> outletC) {
        this.isConnected = isConnected;
        this.shutdownStatus = shutdownStatus;
        this.shutdownDelay = shutdownDelay;
        this.outletA = outletA;
        this.outletB = outletB;
        this.outletC = outletC;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public Optional<Integer> getShutdownStatus() {
        return shutdownStatus;
    }

    public Optional<Integer> getShutdownDelay() {
        return shutdownDelay;
    }

    public Optional<Integer> getOutletA() {
        return outletA;
    }

    public Optional<Integer> getOutletB() {
        return outletB;
    }

    public Optional<Integer> getOutletC() {
        return outletC;
    }

}
