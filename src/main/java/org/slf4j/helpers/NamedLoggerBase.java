/*
 * Abstract logger base that stores a logger name and leaves every level method to subclasses. On
 * deserialization it replaces itself with the logger that LoggerFactory returns for the stored
 * name. Each level (trace, debug, info, warn, error) declares an enabled check and message
 * variants, all repeated with a Marker argument. Subclasses supply the output and the level
 * filtering.
 */
package org.slf4j.helpers;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public abstract class NamedLoggerBase implements Logger, Serializable {

	/**
	 * A fixed serial version lets a serialized instance be read back even after the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 7535258609338176893L;

	/**
	 * The only state kept here; getName and readResolve both read it, so a subclass must set it
	 * before the logger is used or serialized.
	 */
	public String name;

	public String getName() {
		return name;
	}

	/**
	 * Trace level: the check tells callers whether building the message is worth it, and the
	 * variants take zero, one, two or any number of format arguments or a Throwable.
	 */
	public abstract boolean isTraceEnabled();

	public abstract void trace(String paramString);

	public abstract void trace(String paramString, Object paramObject);

	public abstract void trace(String paramString,
			Object paramObject1, Object paramObject2);

	public abstract void trace(String paramString, Object... paramArrayOfObject);

	public abstract void trace(String paramString, Throwable paramThrowable);

	/**
	 * The Marker variants repeat the plain set with a Marker as an extra first argument, so a
	 * subclass can filter or tag by marker.
	 */
	public abstract boolean isTraceEnabled(Marker paramMarker);

	public abstract void trace(Marker paramMarker, String paramString);

	public abstract void trace(Marker paramMarker,
			String paramString, Object paramObject);

	public abstract void trace(Marker paramMarker,
			String paramString, Object paramObject1, Object paramObject2);

	public abstract void trace(Marker paramMarker,
			String paramString, Object... paramArrayOfObject);

	public abstract void trace(Marker paramMarker,
			String paramString, Throwable paramThrowable);

	/**
	 * Debug level repeats the same pattern of check, argument variants, Throwable variant and
	 * Marker forms.
	 */
	public abstract boolean isDebugEnabled();

	@Override
	public abstract void debug(String paramString);

	public abstract void debug(String paramString, Object paramObject);

	public abstract void debug(String paramString,
			Object paramObject1, Object paramObject2);

	public abstract void debug(String paramString, Object... paramArrayOfObject);

	public abstract void debug(String paramString, Throwable paramThrowable);

	public abstract boolean isDebugEnabled(Marker paramMarker);

	public abstract void debug(Marker paramMarker, String paramString);

	public abstract void debug(Marker paramMarker,
			String paramString, Object paramObject);

	public abstract void debug(Marker paramMarker,
			String paramString, Object paramObject1, Object paramObject2);

	public abstract void debug(Marker paramMarker,
			String paramString, Object... paramArrayOfObject);

	public abstract void debug(Marker paramMarker,
			String paramString, Throwable paramThrowable);

	/**
	 * Info level mirrors the debug set one for one.
	 */
	public abstract boolean isInfoEnabled();

	@Override
	public abstract void info(String paramString);

	public abstract void info(String paramString, Object paramObject);

	public abstract void info(String paramString,
			Object paramObject1, Object paramObject2);

	public abstract void info(String paramString, Object... paramArrayOfObject);

	public abstract void info(String paramString, Throwable paramThrowable);

	public abstract boolean isInfoEnabled(Marker paramMarker);

	public abstract void info(Marker paramMarker, String paramString);

	public abstract void info(Marker paramMarker, String paramString, Object paramObject);

	public abstract void info(Marker paramMarker,
			String paramString, Object paramObject1, Object paramObject2);

	public abstract void info(Marker paramMarker,
			String paramString, Object... paramArrayOfObject);

	public abstract void info(Marker paramMarker,
			String paramString, Throwable paramThrowable);

	/**
	 * Java serialization calls readResolve after reading an object and returns its result instead,
	 * so a deserialized logger becomes the factory's logger for the same name rather than a
	 * detached copy.
	 */
	public Object readResolve() throws ObjectStreamException {
		return LoggerFactory.getLogger(getName());
	}

	/**
	 * Warn level follows the same pattern of check, argument variants and Marker forms.
	 */
	public abstract boolean isWarnEnabled();

	@Override
	public abstract void warn(String paramString);

	@Override
	public abstract void warn(String paramString, Object paramObject);

	@Override
	public abstract void warn(String paramString,
			Object paramObject1, Object paramObject2);

	public abstract void warn(String paramString, Object... paramArrayOfObject);

	public abstract void warn(String paramString, Throwable paramThrowable);

	public abstract boolean isWarnEnabled(Marker paramMarker);

	public abstract void warn(Marker paramMarker, String paramString);

	public abstract void warn(Marker paramMarker, String paramString,
			Object paramObject);

	public abstract void warn(Marker paramMarker, String paramString,
			Object paramObject1, Object paramObject2);

	public abstract void warn(Marker paramMarker, String paramString,
			Object... paramArrayOfObject);

	public abstract void warn(Marker paramMarker,
			String paramString, Throwable paramThrowable);

	/**
	 * Error level follows the same pattern, and its Throwable variant is the usual way to log an
	 * exception with its stack trace.
	 */
	public abstract boolean isErrorEnabled();

	@Override
	public abstract void error(String paramString);

	public abstract void error(String paramString, Object paramObject);

	public abstract void error(String paramString,
			Object paramObject1, Object paramObject2);

	public abstract void error(String paramString, Object... paramArrayOfObject);

	@Override
	public abstract void error(String paramString, Throwable paramThrowable);

	public abstract boolean isErrorEnabled(Marker paramMarker);

	public abstract void error(Marker paramMarker,
			String paramString);

	public abstract void error(Marker paramMarker,
			String paramString, Object paramObject);

	public abstract void error(Marker paramMarker,
			String paramString, Object paramObject1, Object paramObject2);

	public abstract void error(Marker paramMarker,
			String paramString, Object... paramArrayOfObject);

	public abstract void error(Marker paramMarker,
			String paramString, Throwable paramThrowable);
}
