/*
 * Holds one row of mode data read from CSV, with nine columns bound by position and kept as raw
 * text; Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package jp.co.ixdadex.oss.ups.va.entity;

import com.opencsv.bean.CsvBindByPosition;
import lombok.Data;

@Data
public class ModeInfoEntity {

  /**
   * Only this column is required, so OpenCSV reports an error for a row whose first column is
   * empty.
   */
  @CsvBindByPosition(position = 0, required = true)
  private String modeId;
  @CsvBindByPosition(position = 1, required = false)
  private String disabled;
  @CsvBindByPosition(position = 2, required = false)
  private String priority;
  @CsvBindByPosition(position = 3, required = false)
  private String modeStartDate;
  @CsvBindByPosition(position = 4, required = false)
  private String modeStartTime;
  @CsvBindByPosition(position = 5, required = false)
  private String modeEndDate;
  @CsvBindByPosition(position = 6, required = false)
  private String modeEndTime;
  @CsvBindByPosition(position = 7, required = false)
  private String createdDatetime;
  @CsvBindByPosition(position = 8, required = false)
  private String updateDatetime;
}
