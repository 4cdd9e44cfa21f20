package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/*
 * The log codes shared by the library; their texts are in the messages bundle beside this class.
 */
public enum CommonLogCode implements LogCode {
	LOG_SVC_CONNXN_FAIL(9001),
	JMX_CONNECTION_FAILED(9002),
	LOCK_CONFLICT_INFO(9003),
	STORE_IN_USE_ERR(9004),
	FOLDER_IN_USE(9005),
	EXP_TIME_POS_MSG(9006),
	RANGE_INVAILD(9007),
	DECRYPT_FAIL(9008),
	EMPTY_NAME(9009),
	ILLEGAL_CHAR_IN_NAME(9010),
	INVALID_SVC_NAME(9011),
	INVALID_FOLDER_NAME(9012);

	static final ResourceBundle bundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.messages");

	private final LogCodeImpl code;

	CommonLogCode(int value) {
		this.code = new LogCodeImpl(value, name());
	}

	/*
	 * Sets the parameters of the next message.
	 */
	public CommonLogCode params(Object... args) {
		code.params(args);
		return this;
	}

	@Override
	public int value() {
		return code.value();
	}

	@Override
	public String message() {
		return code.message(bundle);
	}
}
