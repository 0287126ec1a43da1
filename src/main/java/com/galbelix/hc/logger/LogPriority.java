package com.galbelix.hc.logger;

/**
 * Severity levels from lowest to highest; SendLog compares them with the configured level.
 */
public enum LogPriority {DEBUG, INFO, WARNING, ERROR }
