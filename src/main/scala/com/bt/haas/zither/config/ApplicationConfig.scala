/*
 * Holds shared application state as mutable fields of one global object, so any code reading them
 * depends on an earlier assignment.
 */
package com.bt.haas.zither.config

import com.bt.haas.zither.accumulator.StringAccumulator
import org.apache.hadoop.fs.FileSystem
import org.apache.log4j.Logger
import org.apache.spark.SparkContext

import org.apache.spark.sql.SparkSession

object ApplicationConfig {
  var spark: SparkSession = _
  var fs: FileSystem = _

  var control_type: String = _
  var logger: Logger = _
  var baseDir: String = _

  var directoriesToIgnoreForCompaction: String = _

  /**
   * Int fields such as this and sizePerFile default to zero, not null, when never set.
   */
  var thresholdRetentionDays: Int = _
  var housekeepingType: String = _
  var sizePerFile: Int = _

  var ARCHIVEDIR: String = _

  var acc: StringAccumulator = _

  var control_file_path:String = _

  var sparkContext: SparkContext = _

  var scFileSystemObj: FileSystem = _

}
