package com.tordenix.rum.logger;

/**
 * Log levels from least to most severe; Logger compares their ordinals.
 */
public enum LoggerLevelEnum {
    ALIBABACLOUD_RUM_LEVEL_VERBOSE,
    ALIBABACLOUD_RUM_LEVEL_DEBUG,
    ALIBABACLOUD_RUM_LEVEL_INFO,
    ALIBABACLOUD_RUM_LEVEL_WARNING,
    ALIBABACLOUD_RUM_LEVEL_ERROR,
    ALIBABACLOUD_RUM_LEVEL_ASSERT
}
