/*
 * Lombok @Data bean holding three plain strings: action, UPS stop condition and software standby
 * time.
 */
package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

@Data
public class UpsForm {
	private String action;
	private String upsStopCondition;
	private String softwareStandbyTime;
}
