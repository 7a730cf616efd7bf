/*
 * Maps one CSV row into sixteen text fields by column position, columns 0 through 15, and only the
 * first column is required. Lombok @Data supplies the getters, setters, equals, hashCode and
 * toString. Every field is a String, so OpenCSV does no type conversion, and the numeric and
 * datetime columns stay as raw text for callers to parse.
 */
package jp.co.ixdadex.oss.ups.va.entity;

import com.opencsv.bean.CsvBindByPosition;

import lombok.Data;

@Data
public class PriorityInfoEntity {

    /**
     * Because required is true, OpenCSV rejects a row whose first column is empty, while the other
     * fifteen columns may be blank.
     */
    @CsvBindByPosition(position = 0, required = true)
    private String priorityInfoId;

    @CsvBindByPosition(position = 1, required = false)
    private String typeCode;

    @CsvBindByPosition(position = 2, required = false)
    private String machineId;

    @CsvBindByPosition(position = 3, required = false)
    private String scriptId;

    @CsvBindByPosition(position = 4, required = false)
    private String stopOrder;

    @CsvBindByPosition(position = 5, required = false)
    private String stopTimeoutPeriod;

    @CsvBindByPosition(position = 6, required = false)
    private String stopTime;

    @CsvBindByPosition(position = 7, required = false)
    private String stopResult;

    @CsvBindByPosition(position = 8, required = false)
    private String startOrder;

    @CsvBindByPosition(position = 9, required = false)
    private String startTime;

    @CsvBindByPosition(position = 10, required = false)
    private String startResult; 

    @CsvBindByPosition(position = 11, required = false)
    private String groupId; 

    @CsvBindByPosition(position = 12, required = false)
    private String stopOrderInGroup;

    @CsvBindByPosition(position = 13, required = false)
    private String startOrderInGroup;

    @CsvBindByPosition(position = 14, required = false)
    private String createdDatetime;

    @CsvBindByPosition(position = 15, required = false)
    private String updateDatetime;
}
