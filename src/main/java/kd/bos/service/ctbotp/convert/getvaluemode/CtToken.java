/*
 * Lists token kinds with fixed integer codes: constant text, variable, and escape character.
 */
package kd.bos.service.ctbotp.convert.getvaluemode;

enum CtToken {
	/** 常数 */
	TEXT(0),
	/** 变量 */
	VARIABLE(1),
	/** 转义字符 */
	ESCAPE(2);

	private int value;

	private CtToken(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
