/*
 * Holds one IPX call record: called number and name.
 */
package cn.melbelix.assistant.activity;

/*
 * 说明：一条IPX拨打记录结构
 * 
 */

public class IPXSession {
	public String ipxNumber;	// IPX被叫号码
	public String ipxName;		// IPX被叫姓名
}
