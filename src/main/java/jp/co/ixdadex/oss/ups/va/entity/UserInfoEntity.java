/*
 * Binds a seven-column user CSV row, indexes 0 to 6, to String fields through OpenCSV, with
 * accessors generated by Lombok @Data.
 */
package jp.co.ixdadex.oss.ups.va.entity;

import com.opencsv.bean.CsvBindByPosition;

import lombok.Data;

/**
 * ユーザ情報テーブルEntityクラス.
 */
@Data
public class UserInfoEntity {

	/**
	 * As the only required column, an empty or missing user ID makes OpenCSV reject the row.
	 */
	@CsvBindByPosition(position = 0, required = true)
	private String userId;

	@CsvBindByPosition(position = 1, required = false)
	private String authorityCode;

	@CsvBindByPosition(position = 2, required = false)
	private String password;

	@CsvBindByPosition(position = 3, required = false)
	private String mailAddress;

	@CsvBindByPosition(position = 4, required = false)
	private String sendEmailFlag;

	@CsvBindByPosition(position = 5, required = false)
	private String createdDatetime;

	@CsvBindByPosition(position = 6, required = false)
	private String updateDatetime;

}
