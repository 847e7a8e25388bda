/*
 * Case class holding one job's identity, queue, state, user, start time and mapper count.
 */
package com.bt.haas.zither.utils

case class jobDfList(JOB_ID : String,JOB_NAME : String,QUEUE_NAME : String,STATE : String,USER_NAME : String,START_TIME : String,MAPPER_COUNT : Long)
