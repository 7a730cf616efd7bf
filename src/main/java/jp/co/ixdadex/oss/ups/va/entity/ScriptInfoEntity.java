/*
 * Maps one CSV row into ten text fields by position, 0 through 9, with Lombok @Data generating the
 * accessors and value methods. Every field, port and timeout included, is kept as an unparsed
 * String.
 */
package jp.co.ixdadex.oss.ups.va.entity;

import com.opencsv.bean.CsvBindByPosition;

import lombok.Data;

@Data
public class ScriptInfoEntity {
	
    /**
     * This column is required, so a row with an empty first column fails to bind, while columns 1
     * to 9 may be left blank.
     */
    @CsvBindByPosition(position = 0, required = true)
    private String scriptId;

    @CsvBindByPosition(position = 1, required = false)
    private String scriptName;

    @CsvBindByPosition(position = 2, required = false)
    private String description;

    @CsvBindByPosition(position = 3, required = false)
    private String hostName;

    @CsvBindByPosition(position = 4, required = false)
    private String port;

    @CsvBindByPosition(position = 5, required = false)
    private String userId;

    @CsvBindByPosition(position = 6, required = false)
    private String password;

    @CsvBindByPosition(position = 7, required = false)
    private String timeoutPeriod;

    @CsvBindByPosition(position = 8, required = false)
    private String createdDatetime;

    @CsvBindByPosition(position = 9, required = false)
    private String updateDatetime;
	
}
