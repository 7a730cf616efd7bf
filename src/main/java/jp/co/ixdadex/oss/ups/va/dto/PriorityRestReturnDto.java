/*
 * Bundles a message, a list of Gantt chart rows and two time strings into one response object;
 * Lombok supplies the accessors.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.util.List;

import lombok.Data;

/**
 * RestServiceコントローラークラスからのResultを返却するDto
 */
@Data
public class PriorityRestReturnDto {

	private String message;
	private List<GanttDataDto> ganttDataList;
	private String processingTime;
	private String maxTime;

}
