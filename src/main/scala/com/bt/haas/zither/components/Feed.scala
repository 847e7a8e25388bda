package com.bt.haas.zither.components

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame

/** This trait is a template for various exclusive ETL  jobs. The subclasses
 * should implement all the methods.
 */
trait Feed {

  /** Specifies the path where success file should be dumped at the end of
   * an exclusive ETL job run.
   */
  var successControlDirPath: String;
  /** Contains the cluster name for the exclusive job enqueued which is
   * extracted out of the feed config file and assigned to this field so as
   * the methods implemented within can make use of this field directly.
   */
  var clusterId: String;
  /** Directory path where the raw data fetched from the rest call is stored. The
   * path is HDFS.
   */
  var tempDir: String;
  /** Directory path where the parsed data is stored. The
   * path is HDFS.
   */
  var parsedDir: String;
  /** Directory path where the enriched data is stored. The
   * path is HDFS.
   */
  var enrichedDir: String;
  /** Placeholder of the cmd for the rest call in the feed config file.
   */
  var cmdPlaceholder: String;

  /** Delete control file post an exclusive ETL job run.
   *
   * @param directoryPath :String  contains directory path of control file,
   * @param feedName      :String   feedname for which control file has to be deleted
   * @return Boolean specifying whether the delete operation was successful
   *         or not.
   */
  def deleteSuccessControlFile(directoryPath: String, feedName: String): Boolean

  /** Validates the map between the file parameter name and the file parameter
   * value fetched from feed config file.
   *
   * @param entry Map[String, String] map between the file parameter name and the file parameter
   *              value fetched from feed config file.
   * @return Boolean specifying whether the validation was successful or not.
   */
  def validateFeedEntry(entry: Map[String, String]): Boolean

  /** Getes the raw data from the rest call and store it on HDFS. HDFS path for location
   * of raw data is specified by the field tempDir of the implementing class. Use
   * the cmdPlaceholder field to replace the cmd  for the rest call in feed
   * config file.
   *
   */
  def getRawDataFromRestCallAndWriteToTempDir(): Path

  /** Get the raw data from tempDir, parse it and store the parsed data  on HDFS.
   * HDFS path for location
   * of parsed data is specified by the field parsedDir of the implementing class.
   *
   */
  def parseRawDataAndWriteToPartitionDir(tempDirPath: Path): Path

  /** Get the parsed data from parsedGir, enriched it and store the enriched data  on HDFS.
   * HDFS path for location
   * of enriched data is specified by the field enrichedDir of the implementing class.
   *
   */
  def enrichParsedDataAndWriteToPartitionDir(parsedPartitionDirPath: Path): Unit

  /** Queries the raw data to get records containing partitionCol values  for
   * partitions which have either added, modified or deleted records ; function of which
   * are fetched by running the input query on raw data.
   *
   * @param commands :String
   * @return Dataframe containg records ffor partitions which have either added, modified or
   *         deleted records.
   */
  def getThresholdRecordsFromRawData(commands: String): DataFrame

  /** Runs the feed: every step above, in order.
   */
  def apply(): Unit

}
