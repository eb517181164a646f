/*
 * Stand-in for the analysis framework's metadata interface: what the target program defines
 * statically, such as its loggers and record sizes.
 */
package com.ti.dvt.rta.interfaces;

public interface IMetaData {

    enum LoggerType { Printf, System, Load, Stats }

    String getBIOSVersion();

    int getBitsPerChar();

    int getEventArgSize();

    String getFileName();

    String[] getLogLevels();

    String[] getEventNames();

    String[] getLoggerNames();

    String[] getModuleNames();

    String getNode(String tagName);

    int getRecordSize(int logId);

    String getTargetName();

    String getXDCVersion();

    boolean isBigEndian();

    int lookupEventId(String eventName);

    String lookupEventModule(String eventName);

    String lookupEventMsg(String eventName);

    int lookupLoggerId(String loggerName);

    LoggerType lookupLoggerType(String loggerName);

    int lookupModuleId(String moduleName);

    String lookupModuleLogger(String moduleName);
}
