/*
 * Walks a directory tree under the configured base directory and runs one housekeeping action on
 * every collected directory. The action is chosen by the configured type: delete files older than
 * the retention threshold, compact small files, or archive all files. manage first fills the
 * caller's buffer through the recursive directory walk. It then loops over that buffer and
 * dispatches each path to the file utilities.
 */
package com.bt.haas.zither.housekeeping

import com.bt.haas.zither.config.ApplicationConfig.{baseDir, fs, housekeepingType, logger, sizePerFile, thresholdRetentionDays}
import com.bt.haas.zither.constants.ApplicationConstants
import com.bt.haas.zither.constants.ApplicationConstants.{ATTACHMENT_AS_WORD, CSV_FORMAT, FORMATTER, PARQUET_FORMAT}
import com.bt.haas.zither.exceptions.EntityNameMismatchException
import com.bt.haas.zither.utils.FileUtils.{archiveAllFiles, compactSmallFiles, deleteOldFiles}
import org.apache.hadoop.fs.Path

import scala.collection.mutable.ListBuffer

class HousekeepingManager {
   /* This function is used to pass a base directory and get a list of sub directories */
   private def getAllSubDirectories(dPath: String,buffer: ListBuffer[String]): ListBuffer[String] = {
     logger.info(FORMATTER + s"getting sub directories for ${dPath}")
     fs.listStatus(new Path(dPath))
       .filter(_.isDirectory)
       .map(_.getPath)
       .foreach(path =>getAllSubDirectories(path.toString,buffer))
     if(dPath.contains("hdfs://")) {
       buffer += dPath
     }
     logger.info(FORMATTER + s"the list of subdirectories are $buffer and $dPath")
     return buffer
   }

   /* This is accepts the ListBuffer type containing the list of directories from the getAllSubDirectories and performs
   the appropriate operation on them - Delete, Compact or Archive*/
   def manage(buffer : ListBuffer[String]) : Unit = {

     logger.info(FORMATTER + "Initializing housekeeping module...")
     logger.info(FORMATTER + s"Getting all sub dirs for base dir $baseDir")

     /* populating listbuffer with directories */
     getAllSubDirectories(baseDir,buffer)

     logger.info(FORMATTER + s"HOUSEKEEPING TYPE = $housekeepingType")

     // Entries already in the caller's buffer are processed too. An empty buffer does nothing, and
     // so never reaches the type check.
     for (path <- buffer) {
       logger.info(FORMATTER + s"Processing path: $path ")
       (housekeepingType) match {
         case ApplicationConstants.HOUSEKEEPING_CONTROL_TYPE_DELETE =>  deleteOldFiles(thresholdRetentionDays,new Path(path))
         // Paths containing the attachment word are compacted as CSV, and all other paths as
         // Parquet.
         case ApplicationConstants.HOUSEKEEPING_CONTROL_TYPE_COMPACT => if(path.contains(ATTACHMENT_AS_WORD))
                                                                      compactSmallFiles(new Path(path), CSV_FORMAT, sizePerFile)
                                                                      else compactSmallFiles(new Path(path), PARQUET_FORMAT, sizePerFile)
         case ApplicationConstants.HOUSEKEEPING_CONTROL_TYPE_ARCHIVE => archiveAllFiles(new Path(path))
         // An unrecognised type throws on the first path, so no directory gets processed.
         case _ => throw new EntityNameMismatchException(s"Invalid Housekeeping type - $housekeepingType." +
           s"Only [h_delete OR h_compact] is applicable.")
       }
   }
     logger.info(FORMATTER + s"the for loop for the buffer ended")
   }
 }
