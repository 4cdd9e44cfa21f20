package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class UnzipHelper {

  private String workingDirectory = null;
  private String unzipDirectory = null;
  private String zipFilePath = null;
  private Logger logger = null;
  private boolean sourceCopied = false;
  private boolean unzipped = false;

  // encoded string table, decoded once when the class is loaded
  private static final String[] constants;

  static {
    String[] encoded = new String[] { "", "" };
    constants = new String[encoded.length];
    for(int i = 0; i < encoded.length; i++)
      constants[i] = decode(encoded[i]);
  }

  // XOR of every char with a repeating five-value key
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for(int i = 0; i < chars.length; i++) {
      int key;
      switch(i % 5) {
        case 0:
          key = 2;
          break;
        case 1:
          key = 68;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 106;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public UnzipHelper(String workspacePath, String name, Logger logger) {
    boolean ec = ZipHelper.countingEnabled;

    this.logger = logger;

    // unique working directory inside the workspace
    this.workingDirectory = workspacePath + File.separator + constants[1] + UUID.randomUUID().toString();

    // complete unzip directory
    this.unzipDirectory = this.workingDirectory + File.separator + name;

    // full zip path
    this.zipFilePath = this.unzipDirectory + constants[0];

    if(ec)
      JSONObject.counter++;

  }

  /**
   * Copies the source zip file as a file to the working directory
   * @param sourceZipFilePath
   * @throws Exception
   */
  public void copySourceZipAsFile(String sourceZipFilePath) throws Exception {
    // make sure that the workspace is created before copying the source zip
    // file to it
    try {
      // this can be called only once
      if(this.sourceCopied) {

        logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
        throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
      } else {

        // can never copy a source before cleanup is called again

        // create the workspace folder
        if(!new File(this.workingDirectory).exists() && !new File(this.workingDirectory).mkdirs()) {

          logMessage(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(this.workingDirectory));
          throw new Exception(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(this.workingDirectory));
        }

        // copy the zip file to the working directory
        try {
          FileUtil.copyFile(sourceZipFilePath, this.workingDirectory, true);

          this.sourceCopied = true;

        } catch(Exception e) {

          logThrowable(e);
          logMessage(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath, this.workingDirectory)
              + e.getLocalizedMessage());
          throw new Exception(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath, this.workingDirectory)
              + e.getLocalizedMessage(), e);
        }
      }
    } catch(Exception e) {
      throw e;
    }
  }

  /**
   * Gets the source zip as stream to the working diretory
   * @param sourceZipStream
   * @throws Exception
   */
  public void copySourceZipAsStream(InputStream sourceZipStream) throws Exception {
    // make sure that the workspace is created before copying the source stream
    // to it

    try {
      // this can only be done once
      if(this.sourceCopied) {

        logMessage(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
        throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
      } else {

        // create the workspace folder
        if(!new File(this.workingDirectory).exists() && !new File(this.workingDirectory).mkdirs()) {

          logMessage(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(this.workingDirectory));
          throw new Exception(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(this.workingDirectory));
        }

        // copy the stream to the working directory using nio
        try {
          FileUtil.writeStreamToFileNIO(sourceZipStream, this.zipFilePath);

          this.sourceCopied = true;
        } catch(Exception e) {

          logThrowable(e);
          logMessage(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message() + e.getLocalizedMessage());
          throw new Exception(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message() + e.getLocalizedMessage(), e);
        } finally {

          // make sure to close the stream if opened
          if(sourceZipStream != null)
            sourceZipStream.close();
        }
      }
    } catch(Exception e) {
      throw e;
    }
  }

  /**
   * Unzips the file to a folder in the working directory
   * @throws Exception
   */
  public void unzipFileToFolder() throws Exception {
    try {
      // make sure that the zip has been copied before unzipping
      if(!this.sourceCopied) {

        logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
        throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
      }
    } catch(Exception e) {
      throw e;
    }

    // make sure that we don't unzip twice
    try {
      if(this.unzipped) {

        logMessage(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(this.zipFilePath));
        throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(this.zipFilePath));
      }
    } catch(Exception e) {
      throw e;
    }

    // unzip the file now
    try {
      ZipUtil.unzip(this.zipFilePath, this.unzipDirectory);
      this.unzipped = true;
    } catch(Exception e) {

      logThrowable(e);
      logMessage(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(this.zipFilePath) + e.getLocalizedMessage());
      throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(this.zipFilePath) + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Copies the whole folder to a destination folder on disk
   * @param destinationFolderPath
   * @throws Exception
   */
  public void copyFolderToDestination(String destinationFolderPath) throws Exception {
    try {
      // make sure that the zip has been copied and unzipped before copying the folder
      if(!this.sourceCopied || !this.unzipped) {

        logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(this.unzipDirectory, destinationFolderPath));
        throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(this.unzipDirectory,
            destinationFolderPath));
      }
    } catch(Exception e) {
      throw e;
    }

    try {
      FileUtil.copyDir(this.unzipDirectory, destinationFolderPath, true);
    } catch(Exception e) {

      logThrowable(e);
      logMessage(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(this.unzipDirectory,
          destinationFolderPath) + e.getLocalizedMessage());
      throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(this.unzipDirectory,
          destinationFolderPath) + e.getLocalizedMessage(), e);
    }
  }

  /**
   * cleanup start from scratch
   */
  public void cleanup() {

    FileUtil.deleteDirWithRetries(this.workingDirectory, 10, 1000L);

    this.sourceCopied = false;
    this.unzipped = false;
  }

  private void logMessage(String message) {
    if(this.logger != null) {
      this.logger.debug(message);
    }
  }

  private void logThrowable(Throwable t) {
    if(this.logger != null) {
      this.logger.debug(t);
    }
  }
}
