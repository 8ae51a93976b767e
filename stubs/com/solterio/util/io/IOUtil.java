/*
 * Stand-in for IOUtil of the calendar component's utility library, which cannot be had here.
 * XML writing with registered persistence delegates, the hand-over of an object that travels as
 * XML inside Java serialization, and stream buffering.
 */
package com.solterio.util.io;

import java.beans.ExceptionListener;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public final class IOUtil
{
	private static final HashMap DELEGATES = new HashMap();
	/** Objects rebuilt in readObject, keyed by the shell that readResolve is called on. */
	private static final IdentityHashMap SERIALIZED = new IdentityHashMap();

	private IOUtil()
	{
	}

	/** Registers the delegate that every XMLEncoder made here uses for the class.
	 */
	public static void setDelegate(Class c, PersistenceDelegate delegate)
	{
		synchronized (DELEGATES)
		{
			DELEGATES.put(c, delegate);
		}
	}

	/** Writes the object as XML to the stream and closes the stream.
	 */
	public static void writeXMLObject(OutputStream os, Object o, ExceptionListener exceptionListener)
	{
		XMLEncoder encoder = new XMLEncoder(os);
		if (exceptionListener != null)
			encoder.setExceptionListener(exceptionListener);
		synchronized (DELEGATES)
		{
			for (Iterator it = DELEGATES.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				encoder.setPersistenceDelegate((Class) entry.getKey(), (PersistenceDelegate) entry.getValue());
			}
		}
		encoder.writeObject(o);
		encoder.close();
	}

	public static InputStream bufferInputStream(InputStream is, int size)
	{
		return is instanceof BufferedInputStream ? is : new BufferedInputStream(is, size);
	}

	public static OutputStream bufferOutputStream(OutputStream os, int size)
	{
		return os instanceof BufferedOutputStream ? os : new BufferedOutputStream(os, size);
	}

	/** Writes the object's XML form into the serialization stream.
	 */
	public static void writeAsXML(ObjectOutputStream out, Object o) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeXMLObject(bos, o, null);
		out.writeObject(bos.toByteArray());
	}

	/** Reads an object written by writeAsXML, or returns null when this class level wrote nothing.
	 */
	public static Object readAsXML(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		byte[] xml;
		try
		{
			xml = (byte[]) in.readObject();
		} catch (OptionalDataException ex)
		{
			if (ex.eof)
				return null;
			throw ex;
		}
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml));
		Object o = decoder.readObject();
		decoder.close();
		return o;
	}

	/** Keeps the object rebuilt for the shell until getSerializedObject asks for it. A null object
	 * is not kept.
	 */
	public static void setSerializedObject(Object shell, Object o)
	{
		if (o != null)
			synchronized (SERIALIZED)
			{
				SERIALIZED.put(shell, o);
			}
	}

	/** Returns and forgets the object rebuilt for the shell, or the shell itself if there is none.
	 */
	public static Object getSerializedObject(Object shell)
	{
		synchronized (SERIALIZED)
		{
			Object o = SERIALIZED.remove(shell);
			return o != null ? o : shell;
		}
	}
}
