/*
 * Validates the command-line arguments, starts the shared Spark session and file system, and
 * stores the control type and control-file path in shared config variables. Once the per-type
 * parameters are set, the execution controller runs that control type. Text gathered in a
 * registered string accumulator is then appended to the control file.
 */
package com.bt.haas.zither.driver

import com.bt.haas.zither.accumulator.StringAccumulator
import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.constants.ApplicationConstants._
import com.bt.haas.zither.controller.ExecutionController
import com.bt.haas.zither.exceptions.InvalidApplicationArgumentException
import com.bt.haas.zither.utils.AlertUtils.setAlertConfigParams
import com.bt.haas.zither.utils.FeedUtils.setFeedConfigParams
import com.bt.haas.zither.utils.FileUtils.{appendDataToControlFile, setHousekeepingArgs}
import com.bt.haas.zither.utils.SparkUtils.initializeSparkSessionAndFileSystem
import com.bt.haas.zither.validations.ValidateAllAppArguments.validateAllApplicationArgs
import org.apache.hadoop.fs.Path
import org.apache.log4j.Logger

object Initialize {

  @transient lazy val thisLogger: Logger = Logger.getLogger(this.getClass.getName)
  // Runs when the object initializes, so the shared logger is set before main logs anything.
  logger = thisLogger

  /*
   * args(4) = control type
   * args(5) = control_file_path
   * The remaining arguments are passed on according to the control type.
   */
  def main(args: Array[String]): Unit = {

    logger.info(FORMATTER + "Validating all application input arguments...")
    // Invalid arguments end the JVM with a failure status, before any Spark session exists.
    if (!validateAllApplicationArgs(args)) System.exit(1)

    logger.info(FORMATTER + "Initializing SparkSession and FileSystem instances...")
    initializeSparkSessionAndFileSystem()

    val ec: ExecutionController = new ExecutionController

    logger.info(FORMATTER + "Dispatching to - Setting config parameters...")
    control_type = args(4)
    acc = new StringAccumulator("")
    // Registration lets text added inside Spark tasks be merged back and read on the driver.
    spark.sparkContext.register(acc)
    control_file_path = args(5)

    control_type match {
      // Feed also reads args(6) and args(7), so it needs at least eight arguments.
      case FEED_CONTROL_TYPE => setFeedConfigParams(args(0), args(1), args(2), args(3), args(6), args(7))
      case ALERT_CONTROL_TYPE => setAlertConfigParams(args(0), args(1), args(2), args(3))
      // args(1) and args(3) must be numeric, or toInt throws NumberFormatException.
      case HOUSEKEEPING_CONTROL_TYPE => setHousekeepingArgs(args(0), args(1).toInt, args(2), args(3).toInt, args(6))
      // Reached only after the Spark session has already started.
      case _ => throw InvalidApplicationArgumentException(s"Invalid control type - $control_type")
    }

    logger.info(FORMATTER + "Dispatching to - ExecutionController...")
    ec(control_type)

    logger.info(FORMATTER + s"Inside Initialize accumulator ${acc.value}")
    appendDataToControlFile(new Path(control_file_path), acc.value)

  }

}
