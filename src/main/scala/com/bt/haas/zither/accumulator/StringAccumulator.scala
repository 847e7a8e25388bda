/*
 * Spark accumulator that builds one string by concatenation: add and merge both append, so the
 * text's order follows the order of those calls.
 */
package com.bt.haas.zither.accumulator

import org.apache.spark.util.AccumulatorV2

class StringAccumulator(var line: String) extends AccumulatorV2[String, String] {

  /**
   * Empty text is the zero state that isZero reports.
   */
  override def reset(): Unit = line = new String

  override def add(v: String): Unit = line += v

  override def value: String = line

  override def isZero: Boolean = line.isEmpty

  override def copy(): AccumulatorV2[String, String] = new StringAccumulator(line)

  override def merge(other: AccumulatorV2[String, String]): Unit = line += other.value
}
