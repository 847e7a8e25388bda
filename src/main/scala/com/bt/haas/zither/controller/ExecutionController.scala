/*
 * Runs one of three jobs picked by a control-type string: feed processing, alert processing or
 * housekeeping. The feed path reads every row for the configured feed from its HDFS config file.
 * For each row it clears the success control file, runs FeedController, deletes the raw temp data
 * and then recreates the success file. The alert path parses only the first matching row and hands
 * it to AlertController. Names and config paths come from the shared FeedConfig and AlertConfig
 * objects, so those must be set before apply runs.
 */
package com.bt.haas.zither.controller

import com.bt.haas.zither.config.{AlertConfig, ApplicationConfig, FeedConfig}
import com.bt.haas.zither.constants.{ApplicationConstants, FeedConstants}
import com.bt.haas.zither.exceptions.{ConfigEntryNotFoundException, InvalidApplicationArgumentException}
import com.bt.haas.zither.housekeeping.HousekeepingManager
import com.bt.haas.zither.utils.{AlertUtils, FeedUtils, FileUtils, HdfsUtils}
import org.apache.hadoop.fs.Path

import scala.collection.mutable.ListBuffer

class ExecutionController() {
  /**
   * Rows run in order, and an exception from any row stops the rows after it, leaving earlier
   * rows' success files in place.
   */
  def initializeFeedController() {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "calling the getFeedConfigContents method and getting map ...")
    val rows = HdfsUtils.getRecordsFromFile(FeedConfig.feed_config_file_path, FeedConfig.feed_name)
    // An empty lookup fails the run outright instead of finishing with nothing processed.
    if (rows.isEmpty) throw ConfigEntryNotFoundException(s"No entry for feed ${FeedConfig.feed_name} in feed config file: ${FeedConfig.feed_config_file_path}.")

    var feedEntry: Map[String, String] = Map.empty[String, String]
    var successControlFilePath = ""
    for (row <- rows) {
      feedEntry = FeedUtils.getFeedConfigContents(row)
      // A missing SUCCESS_CTRL_DIR or TEMP_DIR key makes .get throw NoSuchElementException and
      // ends the loop.
      successControlFilePath = feedEntry.get(FeedConstants.SUCCESS_CTRL_DIR).get + "/" + FeedUtils.getSuccessControlFileName(FeedConfig.feed_name)

      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Processing feed entry - " + feedEntry)
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Deleting old success control file: " + successControlFilePath)
      // The old success file is removed before the feed runs, so a failing entry ends the run with
      // it deleted and not recreated.
      HdfsUtils.deleteFile(new Path(successControlFilePath))

      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Initializing FEED controller...")
      new FeedController().controlFeedProcess(FeedConfig.feed_name, feedEntry)

      // TEMP_DIR is read only after the feed has run, so a missing key throws after processing and
      // before the success file exists.
      val rawDataTempDirPath = feedEntry.get(FeedConstants.TEMP_DIR).get
      FileUtils.deleteRawTempData(new Path(rawDataTempDirPath))
      ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Create new success control file: " + successControlFilePath)
      // The success file is written last, so it exists only when the feed run and the temp cleanup
      // both returned normally for this row.
      HdfsUtils.createFile(new Path(successControlFilePath))
    }
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Dispatching to - " + "Delete RAW temp dir files...")
  }

  def initializeAlertController() {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "calling the getFeedConfigContents method and getting map ...")
    val rows = HdfsUtils.getRecordsFromFile(AlertConfig.alert_config_file_path, AlertConfig.alert_name)
    // Mirrors the feed check: no matching row for the alert name is an error.
    if (rows.isEmpty) throw ConfigEntryNotFoundException(s"No entry for alert ${AlertConfig.alert_name} in alert config file: ${AlertConfig.alert_config_file_path}.")

    var alertEntry: Map[String, String] = Map.empty[String, String]
    // Any name containing ex_ anywhere, not only as a prefix, selects the exclusive parser.
    if(AlertConfig.alert_name.contains("ex_")){
      // Only the first row is used.
      alertEntry = AlertUtils.getExclusiveAlertConfigContents(rows(0))
    }
    else{
      alertEntry = AlertUtils.getAlertConfigContents(rows(0))
    }

    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Processing Alert entry - " + alertEntry)

    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "Initializing ALERT controller...")
    new AlertController().controlAlertProcess(AlertConfig.alert_name, alertEntry)
  }

  @throws(classOf[InvalidApplicationArgumentException])
  def apply(controlType: String) {
    try {
      if (ApplicationConstants.FEED_CONTROL_TYPE == controlType)
        initializeFeedController()
      else if (ApplicationConstants.ALERT_CONTROL_TYPE == controlType)
        initializeAlertController()
      else if (ApplicationConstants.HOUSEKEEPING_CONTROL_TYPE == controlType){
        // A fresh empty buffer goes to each housekeeping run, and this method does not read it
        // afterwards.
        val buffer = ListBuffer.empty[String]
        new HousekeepingManager().manage(buffer)
      }
      else{
        // The catch below handles this throw, so an unknown type prints a stack trace and apply
        // returns normally.
        throw new InvalidApplicationArgumentException("Invalid control type - " + controlType)
      }
    }
    catch {
      // Only the invalid control type is swallowed here; any other exception reaches the caller.
      case e: InvalidApplicationArgumentException => e.printStackTrace()
    }
  }
}
