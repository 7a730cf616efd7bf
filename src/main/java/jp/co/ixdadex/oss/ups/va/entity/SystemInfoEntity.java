/*
 * Maps one CSV row of system settings to a bean through OpenCSV, binding column indexes 0 to 23 in
 * order to String fields, so reordering columns means renumbering positions. Lombok @Data
 * generates the getters, setters, equals, hashCode and toString used by callers.
 */
package jp.co.ixdadex.oss.ups.va.entity;

import com.opencsv.bean.CsvBindByPosition;

import lombok.Data;

/**
 * システム情報Entityクラス.
 */
@Data
public class SystemInfoEntity {

	/**
	 * Column 0 is the only required column here. When OpenCSV reads a row whose first column is
	 * empty or absent, it raises an error instead of building the bean.
	 */
	@CsvBindByPosition(position = 0, required = true)
	private String connectionSetCode;

	@CsvBindByPosition(position = 1, required = false)
	private String ipAutoFlag;

	@CsvBindByPosition(position = 2, required = false)
	private String localHostName;

	@CsvBindByPosition(position = 3, required = false)
	private String netmask;

	@CsvBindByPosition(position = 4, required = false)
	private String gateway;

	@CsvBindByPosition(position = 5, required = false)
	private String dnsAutoFlag;

	@CsvBindByPosition(position = 6, required = false)
	private String dns1;

	@CsvBindByPosition(position = 7, required = false)
	private String dns2;

	@CsvBindByPosition(position = 8, required = false)
	private String ntp1;

	@CsvBindByPosition(position = 9, required = false)
	private String ntp2;

	@CsvBindByPosition(position = 10, required = false)
	private String smtpCode;

	@CsvBindByPosition(position = 11, required = false)
	private String smtpAuthenticationCode;

	@CsvBindByPosition(position = 12, required = false)
	private String smtp;

	@CsvBindByPosition(position = 13, required = false)
	private String smtpUserId;

	@CsvBindByPosition(position = 14, required = false)
	private String smtpPassword;

	@CsvBindByPosition(position = 15, required = false)
	private String smtpPort;

	@CsvBindByPosition(position = 16, required = false)
	private String constitutionCode;

	@CsvBindByPosition(position = 17, required = false)
	private String upsStopCondition;

	@CsvBindByPosition(position = 18, required = false)
	private String upsStandbyTime;

	@CsvBindByPosition(position = 19, required = false)
	private String softwareVersion;

	/**
	 * The four datetime columns, 20 to 23, are plain Strings. No date format is parsed or checked,
	 * so whatever text the column holds is kept unchanged.
	 */
	@CsvBindByPosition(position = 20, required = false)
	private String stopDatetime;

	@CsvBindByPosition(position = 21, required = false)
	private String startDatetime;

	@CsvBindByPosition(position = 22, required = false)
	private String createdDatetime;

	@CsvBindByPosition(position = 23, required = false)
	private String updateDatetime;

}
