package com.bt.haas.zither.components

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame

/**
 * The steps chain: getAlertEntriesFromEnriched feeds generateAttachment, whose returned Path goes
 * to appendAlertEntryInOozieAlertMgmtTablePath, so they must run in that order.
 */
trait Alert {
  /**
   * Abstract vars need implementers to supply both getter and setter, such as a var of the same
   * name.
   */
  var hiveQuery: String
  var attachmentPath: String
  var oozieHiveTablePath: String

  /**
   * Each implementation decides what makes an entry valid.
   */
  def validateAlertEntry(entry: Map[String, String]): Boolean

  /** Get the data for alert from the enriched data based on the hiveQuery field
   * of the  implementing class.
   *
   * @param query :String
   * @return Dataframe containg the data generate by running the query
   *         on enriched data.
   */
  def getAlertEntriesFromEnriched(query: String): DataFrame

  /** Generate a csv file with "," as delimiter from the dataframe generated
   * from the getAlertEntriesFromEnriched() function. The name of the folder is
   * "attachment" and is written at the attachmentPath field of the implementing
   * class.
   *
   * @param queryOutputDf : DataFrame
   * @return Filepath of the attachment generated
   */
  def generateAttachment(queryOutputDf: DataFrame): Path

  /** Writes a alert file ending with ".alert" which contains information related
   * to alert such as the dataset name, alert name, recipients ; which are fetched
   * from the alert config file.
   * oozieHiveTablePath field which is also present in  the Alert config file is
   * used to specify the location of the Hive table which is a part of alert mgmt system.
   *
   * @param attachmentFilePath : Filepath of the attachment generated
   */
  def appendAlertEntryInOozieAlertMgmtTablePath(attachmentFilePath: Path): Unit

}
