/*
 * Formats log lines and routes them to stdout or stderr through LoggerTask, using levels read from
 * a log4j setup. configLoggerHelper should run first: it reads the Target and Threshold properties
 * of two named appenders, configures log4j, and stores the kernel and app levels in static fields
 * that every print method reads. Each print call filters on its level, builds a line in a
 * per-thread buffer, then queues it for one or both streams by comparing its level with the
 * threshold.
 */
package com.sohu.searchhub.log;

import com.sohu.searchhub.util.TimeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerHelper {
	
	/**
	 * One reusable 8K-char buffer per thread, so concurrent callers never share a builder;
	 * getStringBuilder clears it before each use.
	 */
	private static ThreadLocal<StringBuilder> builder = new ThreadLocal<StringBuilder>() {
        protected StringBuilder initialValue() {
            return new StringBuilder(8*1024);
        }
    };
    
    private static StringBuilder getStringBuilder() {
    	StringBuilder sb = builder.get();
    	sb.delete(0, sb.length());
        return sb;
    }
	/**
	 * Used only as the log source of the configuration messages, so they carry the LoggerHelper::
	 * prefix.
	 */
	private static LoggerHelper instance = new LoggerHelper();
	
	public static final int TRACE = 1;
	public static final int DEBUG = 2;
	public static final int INFO  = 3;
	public static final int WARN  = 4;
	public static final int ERROR = 5;
	public static final int FATAL = 6;
	
	/**
	 * Until configLoggerHelper runs, both levels stay at TRACE so every message passes the level
	 * check, and both thresholds stay at INFO.
	 */
	static int kernelLevel    = TRACE;
	static int appLevel       = TRACE;
	static boolean kernelToStdErr = false;
	static boolean appToStdErr = false;
	static boolean outputNanoTime = true;
	
	static int kernelThreshold = INFO;
	static int appThreshold = INFO;
	
	public static void configLoggerHelper(String file, String kernel, String app) {
		boolean missing = false;
		File f = new File(file);
		// A missing or unreadable file skips the properties and PropertyConfigurator, but levels
		// are still read from whatever log4j configuration is already in place.
		if(!(f.exists() && f.canRead())) {
			missing = true;
		}
		else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				Properties prop = new Properties();
				prop.load(fis);
				// Set for a System.err target: lines below the threshold then go to stderr, else
				// to stdout.
				kernelToStdErr = "System.err".equals(prop.get("log4j.appender."+kernel+".Target"));
				kernelThreshold = getLoggerLevel((String)prop.get("log4j.appender."+kernel+".Threshold"));
				appToStdErr = "System.err".equals(prop.get("log4j.appender."+app+".Target"));
				appThreshold = getLoggerLevel((String)prop.get("log4j.appender."+app+".Threshold"));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}
			PropertyConfigurator.configure(f.getPath());
		}
		
		Logger l = Logger.getLogger(kernel);
		if(l != null) {
			// This yields only TRACE to WARN, so ERROR and FATAL messages always pass the level check
			// in kernelPrint.
			kernelLevel = (l.isTraceEnabled()?TRACE:(l.isDebugEnabled()?DEBUG:(l.isInfoEnabled()?INFO:WARN)));
		}
		
		l = Logger.getLogger(app);
		if(l != null) {
			appLevel = (l.isTraceEnabled()?TRACE:(l.isDebugEnabled()?DEBUG:(l.isInfoEnabled()?INFO:WARN)));
		}
		
		// Microsecond timestamps are used only when both loggers run at TRACE; otherwise
		// getPrintLog uses printCurrentTime.
		outputNanoTime = (kernelLevel == TRACE && appLevel == TRACE);
		
		if(missing) {
			appPrint(ERROR, instance, "Can't find log4j configuration file " + f.getAbsolutePath() + ", use default settings...");
		}
		else {
			appPrint(INFO, instance, "Load log4j configuration succeeded.");
		}
	}
	
	/**
	 * True for TRACE or DEBUG, so callers can skip building debug text.
	 */
	public static boolean enableKernelDebug() {
		return kernelLevel <= DEBUG;
	}
	
	public static boolean enableAppDebug() {
		return appLevel <= DEBUG;
	}
	
	public static void kernelPrint(int level, Object logSource, String msg) {
		kernelPrint(level, null, logSource, msg);
	}
	
	public static void kernelPrint(int level, Traceable t, Object logSource, String msg) {
		if(level < kernelLevel) return;
		String str = getPrintLog(level, t, logSource, msg, false);
		// At or above the threshold a line goes to both streams. Below it, a line goes only to
		// stdout when kernelToStdErr is false, and only to stderr otherwise.
		if(!kernelToStdErr || level >= kernelThreshold) {
			LoggerTask.addOutputLog(str, false);
		}
		if(kernelToStdErr || level >= kernelThreshold) {
			LoggerTask.addOutputLog(str, true);
		}
	}
	
	public static void appPrint(int level, Object logSource, String msg) {
		appPrint(level, null, logSource, msg);
	}
	
	public static void appPrint(int level, Traceable t, Object logSource, String msg) {
		if(level < appLevel) return;
		String str = getPrintLog(level, t, logSource, msg, false);
		// Same routing as kernelPrint, using the app target and threshold.
		if(!appToStdErr || level >= appThreshold) {
			LoggerTask.addOutputLog(str, false);
		}
		if(appToStdErr || level >= appThreshold) {
			LoggerTask.addOutputLog(str, true);
		}
	}
	
	/**
	 * Skips the appLevel check, so these lines are never filtered; they are always tagged INFO and
	 * stamped with date and time instead of the usual time.
	 */
	public static void appPrintOPLog(String msg) {
		String str = getPrintLog(INFO, null, null, msg, true);
		if(!appToStdErr || INFO >= appThreshold) {
			LoggerTask.addOutputLog(str, false);
		}
		if(appToStdErr || INFO >= appThreshold) {
			LoggerTask.addOutputLog(str, true);
		}
	}
	
	public static interface Traceable {
		public String getUUID();
	}
	
	private static String getPrintLog(int level, Traceable t, Object logSource, String msg, boolean opLog) {
		StringBuilder sb = getStringBuilder();
		// Any level outside 1 to 5 is labelled FATAL. For WARN with a Traceable and a source, the
		// line reads: WARN [time] <uuid> SourceClass::message.
		if(level == INFO)       sb.append("INFO ");
		else if(level == DEBUG) sb.append("DEBUG ");
		else if(level == TRACE) sb.append("TRACE ");
		else if(level == ERROR) sb.append("ERROR ");
		else if(level == WARN)  sb.append("WARN ");
		else sb.append("FATAL ");
		if(opLog) {
			sb.append('[').append(TimeHelper.printCurrentDateTime()).append("] ");
		}
		else {
			if(outputNanoTime) {
				sb.append('[').append(TimeHelper.printCurrentMicroTime()).append("] ");
			}
			else {
				sb.append('[').append(TimeHelper.printCurrentTime()).append("] ");
			}
		}
		if(t != null) {
			sb.append('<').append(t.getUUID()).append("> ");
		}
		if(logSource != null) {
			sb.append(logSource.getClass().getSimpleName()).append("::");
		}
		sb.append(msg);
		return sb.toString();
	}
	
	private static int getLoggerLevel(String str) {
		// Trimmed before matching, so "WARN " gives WARN; null, unknown or lowercase text falls
		// through to TRACE.
		if(str != null) str = str.trim();
		if("FATAL".equals(str)) return FATAL;
		if("ERROR".equals(str)) return ERROR;
		if("WARN".equals(str))  return WARN;
		if("INFO".equals(str))  return INFO;
		if("DEBUG".equals(str)) return DEBUG;
		return TRACE;
	}
}
