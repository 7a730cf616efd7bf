/*
 * Holds an SSH command's return code and result string, with accessors generated by Lombok.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import lombok.Data;

@Data
public class SshResultDto {
	private int returnCode;
	private String exeResult;
}
