package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/*
 * Messages without a log code; their texts are in the same bundle as those of CommonLogCode.
 */
public enum CommonMessages {
	READ_LOCK_WAIT_TIME_EXPIRED,
	WRITE_LOCK_WAIT_TIME_EXPIRED,
	UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP,
	UNZIP_HELPER_CREATE_WORKSPACE_FAILED,
	UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED,
	UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM,
	UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED,
	UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP,
	UNZIP_HELPER_CANNOT_UNZIP_AGAIN,
	UNZIP_HELPER_FAILED_TO_UNZIP,
	UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER,
	UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION;

	public String getMessage(Object... args) {
		LogCodeImpl code = new LogCodeImpl(0, name());
		code.params(args);
		return code.message(CommonLogCode.bundle);
	}

	public String message() {
		return getMessage();
	}
}
