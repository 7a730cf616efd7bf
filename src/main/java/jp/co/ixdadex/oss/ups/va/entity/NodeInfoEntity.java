/*
 * Holds one row of node data read from CSV, with nineteen text columns bound by position 0 to 18,
 * plus a copy constructor and a hand-written toString. Because the copy constructor is declared,
 * Java supplies no default constructor, so @NoArgsConstructor adds the empty one that bean-style
 * CSV binding needs to create the object before filling its fields.
 */
package jp.co.ixdadex.oss.ups.va.entity;

import com.opencsv.bean.CsvBindByPosition;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class NodeInfoEntity {

  /**
   * Only this column is marked required, so OpenCSV reports an error for a row whose first column
   * is empty, while later columns may be blank.
   */
  @CsvBindByPosition(position = 0, required = true)
  private String nodeId;
  @CsvBindByPosition(position = 1, required = false)
  private String typeCode;
  @CsvBindByPosition(position = 2, required = false)
  private String statusCode;
  @CsvBindByPosition(position = 3, required = false)
  private String hostName;
  @CsvBindByPosition(position = 4, required = false)
  private String ipAddress;
  @CsvBindByPosition(position = 5, required = false)
  private String machineId;
  @CsvBindByPosition(position = 6, required = false)
  private String description;
  @CsvBindByPosition(position = 7, required = false)
  private String softTypeCode;
  @CsvBindByPosition(position = 8, required = false)
  private String userId;
  @CsvBindByPosition(position = 9, required = false)
  private String password;
  @CsvBindByPosition(position = 10, required = false)
  private String community;
  /**
   * Port values stay as raw text; nothing in this class checks that they are numeric or within the
   * port range.
   */
  @CsvBindByPosition(position = 11, required = false)
  private String sshPort;
  @CsvBindByPosition(position = 12, required = false)
  private String snmpPort;
  @CsvBindByPosition(position = 13, required = false)
  private String httpPortType;
  @CsvBindByPosition(position = 14, required = false)
  private String httpPort;
  @CsvBindByPosition(position = 15, required = false)
  private String stopPrioritysetFlag;
  @CsvBindByPosition(position = 16, required = false)
  private String startPrioritysetFlag;
  @CsvBindByPosition(position = 17, required = false)
  private String createdDatetime;
  @CsvBindByPosition(position = 18, required = false)
  private String updateDatetime;

  /**
   * Copies each field from obj one by one; since every field is an immutable String, the copy
   * shares no state that either object can change. A null obj throws NullPointerException, and a
   * field added to the class stays null in copies unless a line is added here.
   */
  public NodeInfoEntity(NodeInfoEntity obj) {
    nodeId = obj.nodeId;
    typeCode = obj.typeCode;
    statusCode = obj.statusCode;
    hostName = obj.hostName;
    ipAddress = obj.ipAddress;
    machineId = obj.machineId;
    description = obj.description;
    softTypeCode = obj.softTypeCode;
    userId = obj.userId;
    password = obj.password;
    community = obj.community;
    sshPort = obj.sshPort;
    snmpPort = obj.snmpPort;
    httpPortType = obj.httpPortType;
    httpPort = obj.httpPort;
    stopPrioritysetFlag = obj.stopPrioritysetFlag;
    startPrioritysetFlag = obj.startPrioritysetFlag;
    createdDatetime = obj.createdDatetime;
    updateDatetime = obj.updateDatetime;
    
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("NodeInfoEntity [nodeId=").append(nodeId)
        .append(", typeCode=").append(typeCode)
        .append(", statusCode=").append(statusCode)
        .append(", hostName=").append(hostName)
        .append(", ipAddress=").append(ipAddress)
        .append(", machineId=").append(machineId)
        .append(", description=").append(description)
        .append(", softTypeCode=").append(softTypeCode)
        .append(", userId=").append(userId)
        .append(", password=").append(password)
        .append(", community=").append(community)
        .append(", sshPort=").append(sshPort)
        .append(", snmpPort=").append(snmpPort)
        .append(", httpPortType=").append(httpPortType)
        .append(", httpPort=").append(httpPort)
        .append(", stopPrioritysetFlag=").append(stopPrioritysetFlag)
        .append(", startPrioritysetFlag=").append(startPrioritysetFlag)
        .append(", createdDatetime=").append(createdDatetime)
        .append(", updateDatetime=").append(updateDatetime)
        .append("]");
    return builder.toString();
  }
}
