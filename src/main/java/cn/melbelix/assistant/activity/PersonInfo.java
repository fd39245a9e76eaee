/*
 * A plain mutable holder for one extension row. DeviceJobsTest reads the number of each such
 * adapter item to list a device's extensions.
 */
package cn.melbelix.assistant.activity;

/*
 * 说明：一条分机信息（号码、姓名、状态）
 */
public class PersonInfo {
	private String number;
	private String name;
	private String status = "1";// 未设置时为"1"

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
