package com.galbelix.hc.logger;

/**
 * Category carried by each log entry; GENERAL is the default.
 */
public enum LogCategory {GENERAL, SERVICE }
