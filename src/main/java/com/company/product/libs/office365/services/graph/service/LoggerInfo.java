/*
 * Carries three SLF4J loggers and a debug flag from the constructor to code such as
 * SharePointOnlineService, which reads only getLogger in the shown code. The setters can swap any
 * logger later, but the debug flag has no setter, so it keeps its constructed value.
 */
package com.company.product.libs.office365.services.graph.service;

import org.slf4j.Logger;

public class LoggerInfo {
    private Logger logger;
    private Logger dumpLogger;
    private Logger exceptionLogger;
    private boolean debugMode;

    public LoggerInfo(Logger logger, Logger dumpLogger, Logger exceptionLogger, boolean debugMode) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.debugMode = debugMode;
    }

    public Logger getLogger() {
        return logger;
    }

    public Logger getDumpLogger() {
        return dumpLogger;
    }

    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setDumpLogger(Logger dumpLogger) {
        this.dumpLogger = dumpLogger;
    }

    public void setExceptionLogger(Logger exceptionLogger) {
        this.exceptionLogger = exceptionLogger;
    }
}
