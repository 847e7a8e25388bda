/*
 * Runs Initialize.main with bad arguments and checks the exception type for each case. Blank
 * cluster values fail before any SparkSession exists, and unknown control types, feeds or alerts
 * are refused without a control record.
 */
package com.bt.haas.zither

import com.bt.haas.zither.ZitherTestCluster._
import com.bt.haas.zither.driver.Initialize
import com.bt.haas.zither.exceptions.{ConfigEntryNotFoundException, InvalidApplicationArgumentException}
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

/** Job 0: the arguments are checked before Spark starts; unknown control types and names are refused. */
class ArgumentsTest {

  @Test def blankArgumentsAreRefusedBeforeSparkStarts(): Unit = {
    val session = SparkSession.getDefaultSession
    // Each of empty, whitespace and null is tried as the cluster argument.
    for (blank <- Seq("", " ", null)) {
      assertThrows(classOf[InvalidApplicationArgumentException],
        () => Initialize.main(Array("/cfg", "f_yarn_cluster", blank, "1D", "t_feed", "/ctrl")))
    }
    // getDefaultSession is an Option; if the validation had started or replaced a session, this
    // value would differ from the one taken before the loop.
    assertEquals("no session was started", session, SparkSession.getDefaultSession)
  }

  @Test def unknownControlTypeFeedAndAlertAreRefused(): Unit = {
    // t_unknown is not a control type and is refused as an argument.
    assertThrows(classOf[InvalidApplicationArgumentException],
      () => run(FeedConfig, "f_yarn_cluster", jceks, "1D", "t_unknown", ControlFile, KeytabArg, Properties))
    // Feed and alert names are checked against the config entries, so they fail with a different
    // exception.
    assertThrows(classOf[ConfigEntryNotFoundException], () => runFeed("f_unknown_feed"))
    assertThrows(classOf[ConfigEntryNotFoundException], () => runAlert("a_unknown_alert"))
    // find gives None when no field of the control file mentions unknown, and getOrElse turns that
    // into "".
    assertEquals("nothing is recorded for a refused run", "", read(ControlFile).split("\\|").find(_.contains("unknown")).getOrElse(""))
  }
}
