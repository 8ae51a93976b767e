package com.solterio.dbconnect;

import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.Types;

/**
 * Wraps an SQL type (typically one of the constants in java.sql.Types) so that the type of a
 * column is known when a null value is used in a query.
 */
public class NullSQLType implements Serializable
{
	/**
	 * Shared instances for common java.sql.Types codes. wrap and the constructor always create a
	 * new object and equals is not overridden, so compare with getType() rather than by identity.
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	public static final NullSQLType BIGINT = new NullSQLType(Types.BIGINT);

	@SuppressWarnings({"UnusedDeclaration"})
	public static final NullSQLType INTEGER = new NullSQLType(Types.INTEGER);

	@SuppressWarnings({"UnusedDeclaration"})
	public static final NullSQLType CHAR = new NullSQLType(Types.CHAR);

	@SuppressWarnings({"UnusedDeclaration"})
	public static final NullSQLType VARCHAR = new NullSQLType(Types.VARCHAR);

	@SuppressWarnings({"UnusedDeclaration"})
	public static final NullSQLType LONGVARCHAR = new NullSQLType(Types.LONGVARCHAR);

	static
	{
		// The delegate rebuilds instances through the one argument constructor from the "type"
		// property (getType). It is needed because there is no no-arg constructor and sqlType is
		// final.
		IOUtil.setDelegate(NullSQLType.class, new DefaultPersistenceDelegate(new String[] {"type"}));
	}

	/** Wraps the supplied int into a new NullSQLType object.
	 */
	public static NullSQLType wrap(int i) {return new NullSQLType(i);}

	/**
	 * Constructs a NullSQLtype from an integer (typically corresponding to a
	 * static final int value in java.sql.Types)
	 *
	 */
	public NullSQLType(int sqlType) {this.sqlType = sqlType;}

	/** Returns the integer value of this SQL type.
	 */
	public int getType()
	{
		return sqlType;
	}

	public String toString()
	{
		return "NullSQLType: " + sqlType;
	}

	/**
	 * Transient because the value travels in the XML form written by writeObject, not through
	 * default field serialization.
	 */
	private final transient int sqlType ;
	private static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException {return IOUtil.getSerializedObject(this);}
	/**
	 * Only the exact class writes XML. A subclass writes nothing from this method.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {if (getClass() == NullSQLType.class) IOUtil.writeAsXML(out, this);}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));}
}
