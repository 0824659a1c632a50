package com.timer.sql;

/**
 * The timers' store. ConnectActivity only names it as a field type.
 */
public class MyDataBaseLIKE {
}
