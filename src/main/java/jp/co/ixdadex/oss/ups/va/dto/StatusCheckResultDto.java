/*
 * Holds one status-check result: battery and ident enums looked up from id strings, a status
 * division, and a countdown counter with its step. isAbNormal returns true at once for ABNORMAL or
 * SCHEDULE, but for COUNTDOWN or STARTING only once the counter has reached zero. So callers call
 * resetCounter before countDown, and clearCounter makes isCounterEnd false again. outputResultText
 * renders a one-line summary, and clone copies every field into a new instance.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.util.Objects;

import jp.co.ixdadex.oss.ups.va.enums.EnumNwCardStatusDiv;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsBatteryStatus;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsIdentStatus;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
public class StatusCheckResultDto {

    private EnumUpsBatteryStatus batteryStatus;
    private EnumUpsIdentStatus identStatus;
    @Getter
    @Setter
    private EnumNwCardStatusDiv statusDiv;
    @Getter
    @Setter
    private String lastNextOff;

    /**
     * A boxed Integer, so it can be null. clearCounter nulls it, and isCounterEnd then returns
     * false instead of unboxing it.
     */
    private Integer counter;
    private int period;

    public void setBatteryStatus(String status) {
        this.batteryStatus = EnumUpsBatteryStatus.getById(status);
    }

    public void setIdentStatus(String status) {
        this.identStatus = EnumUpsIdentStatus.getById(status);
    }

    /**
     * statusDiv must be set before this is called, or the first equals call throws
     * NullPointerException.
     */
    public boolean isAbNormal() {
        if (this.statusDiv.equals(EnumNwCardStatusDiv.ABNORMAL) || this.statusDiv.equals(EnumNwCardStatusDiv.SCHEDULE)) {
            return true;
        }

        if(this.statusDiv.equals(EnumNwCardStatusDiv.COUNTDOWN) && isCounterEnd()) {
            return true;
        }

        if(this.statusDiv.equals(EnumNwCardStatusDiv.STARTING) && isCounterEnd()) {
            return true;
        }

        return false;
    }

    public void resetCounter(int counter, int period) {
        this.counter = counter;
        this.period = period;
    }

    public Integer getCount() {
        return this.counter;
    }

    /**
     * Subtracts period but clamps at zero. For example, counter 25 with period 10 gives 15, then
     * 5, then 0. The counter must be non-null, since comparing null throws.
     */
    public void countDown() {
        if (this.counter <= this.period) {
            this.counter = 0;
        } else {
            this.counter = this.counter - this.period;
        }
    }

    public void clearCounter() {
        this.counter = null;
    }

    public boolean isCounterEnd() {
        if (Objects.nonNull(this.counter) && this.counter == 0) {
            return true;
        }

        return false;
    }

    /**
     * A null enum prints a fixed placeholder instead of its name and id, for example
     * "batteryStatus:<placeholder> identStatus:NAME(id) result:ABNORMAL".
     */
    public String outputResultText () {
        String batteryStatusText = "batteryStatus:";

        if (Objects.isNull(this.batteryStatus)) {
            batteryStatusText += "不明";
        } else {
            batteryStatusText += this.batteryStatus.name() + "(" + this.batteryStatus.getId() + ")";
        }

        String identStatusText = "identStatus:";

        if (Objects.isNull(this.identStatus)) {
            identStatusText += "不明";
        } else {
            identStatusText += this.identStatus.name() + "(" + this.identStatus.getId() + ")";
        }

        String result = "result:";
        result += this.statusDiv.name();

        return batteryStatusText + " " + identStatusText + " " + result;    }

    /**
     * Shallow copy through the Lombok all-args constructor, whose parameters follow field
     * declaration order, so these arguments must keep that order.
     */
    @Override
    public StatusCheckResultDto clone() {
        return new StatusCheckResultDto(
                this.batteryStatus,
                this.identStatus,
                this.statusDiv,
                this.lastNextOff,
                this.counter,
                this.period
        );
    }
}
