/**
 * A named integer script variable, with both fields set directly.
 */
public class StatEntry {
	/**
	 * @字段 name : 脚本变量名
	 */
	public String name;
	/**
	 * @字段 value :脚本变量值 ：整数
	 */
	public int value;
}
