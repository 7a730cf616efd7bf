/*
 * Holds one server's settings as thirteen strings and turns them into an indexed key-value map.
 * cloneAndSet builds a copy with six fields replaced, and getMap flattens every field into keys
 * that carry the given index.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PhysicalServerSetting {
	private String ipAddress;
	private String selectOutlet;
	private String protocol;
	private String condition;
	private String loginId1;
	private String password1;
	private String loginId2;
	private String password2;
	private String reconnectCount;
	private String commandTimeoutSec;
	private String waitTimeSec;
	private String scriptNo;
	private String testResult;

	/**
	 * Returns a new object and leaves this one unchanged; fields not passed in, such as
	 * selectOutlet and protocol, are copied from this instance.
	 */
	public PhysicalServerSetting cloneAndSet(
			String _ipAddress,
			String _condition,
			String _loginId1,
			String _password1,
			String _waitTimeSec,
			String _scriptNo) {
		return new PhysicalServerSetting(_ipAddress, selectOutlet, protocol, _condition, _loginId1,
				_password1, loginId2, password2, reconnectCount, commandTimeoutSec, _waitTimeSec,
				_scriptNo, testResult);
	}

	/**
	 * With indexStr "2", ipAddress goes under net.ul.ip[2]; each of the thirteen fields gets
	 * exactly one key, and a null field is stored as a null value because HashMap allows it.
	 */
	public Map<String, String> getMap(String indexStr) {
		Map<String, String> resultMap = new HashMap<String, String>() {{
			put("net.ul.ip[" + indexStr + "]", ipAddress);
			put("net.ul.oid[" + indexStr + "]", selectOutlet);
			put("net.ul.type[" + indexStr + "]", protocol);
			put("net.ul.atype[" + indexStr + "]", condition);
			put("net.ul.userid[" + indexStr + "]", loginId1);
			put("net.ul.pwd[" + indexStr + "]", password1);
			put("net.ul.suid[" + indexStr + "]", loginId2);
			put("net.ul.supwd[" + indexStr + "]", password2);
			put("net.ul.retrytimes[" + indexStr + "]", reconnectCount);
			put("net.ul.timeout[" + indexStr + "]", commandTimeoutSec);
			put("net.ul.wait4run[" + indexStr + "]", waitTimeSec);
			put("net.ul.commandidx[" + indexStr + "]", scriptNo);
			put("net.ul.result[" + indexStr + "]", testResult);
		}};
		return resultMap;
	}
}
