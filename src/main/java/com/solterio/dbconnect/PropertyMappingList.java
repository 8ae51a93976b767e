/*
 * Holds a named set of property mappings together with to-many mappings, an optional update
 * mapping and read resolvers. Setting the property mappings re-derives the cached ID mapping, and
 * setting either mapping array reruns a name check that rejects a to-many table name that matches
 * a property mapping name, ignoring case. All fields are transient, so Java serialization goes
 * through the IOUtil XML hooks at the end of the class.
 */
package com.solterio.dbconnect;

import com.solterio.dbconnect.mappings.IDToManyPropertyMapping;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.dbconnect.mappings.UpdateMapping;
import com.solterio.util.MigUtil;
import com.solterio.util.PropertyConsumer;
import com.solterio.util.io.IOUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/** Defines the properties, the relations to master objects, related objects (one-to-many objects)
 * and the a UpdateMapping for this mapping.
 */
public class PropertyMappingList implements Serializable
{
	private transient String name = null;
	private transient PropertyMapping[] propertyMappings = null;
	private transient IDToManyPropertyMapping[] idToManyPropertyMappings = null;
	private transient UpdateMapping updateMapping = null;
	/**
	 * Starts as an empty array so readResolve can loop without a null check.
	 */
	private transient Resolver[] resolvers = new Resolver[0];
	/**
	 * Derived by setPropertyMappings as the first mapping of the ID type, or null if there is
	 * none.
	 */
	private transient PropertyMapping idMapping = null;
	private transient boolean canHaveNullProperties = true;

	/**
	 * Uses the name "null", empty mapping arrays and no update mapping.
	 */
	public PropertyMappingList() {this("null", new PropertyMapping[0], new IDToManyPropertyMapping[0], null);}

	public PropertyMappingList(String description, PropertyMapping[] propertyMappings)
	{
		this(description, propertyMappings, (IDToManyPropertyMapping[]) null, null);
	}

	public PropertyMappingList(String description, PropertyMapping[] propertyMappings, IDToManyPropertyMapping toManyPropertyMappings, UpdateMapping updateMapping)
	{
		// A single to-many mapping is wrapped in a one-element array; null is passed on and later
		// becomes an empty array.
		this(description, propertyMappings, toManyPropertyMappings != null ? new IDToManyPropertyMapping[]{toManyPropertyMappings} : null, updateMapping);
	}

	private PropertyMappingList(String description, PropertyMapping[] propertyMappings, IDToManyPropertyMapping[] idToManyPropertyMappings, UpdateMapping updateMapping)
	{
		setName(description);
		// The name check run here returns early because the to-many mappings are still null on
		// first construction.
		setPropertyMappings(propertyMappings);
		setIDToManyPropertyMappings(idToManyPropertyMappings);
		setUpdateMapping(updateMapping);
		// Runs after both arrays are set, so a clash among constructor arguments throws
		// IllegalArgumentException.
		checkNames();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name != null ? name : "null";
	}

	/** Returns whether null properties are allowed.
	 */
	public boolean isCanHaveNullProperties()
	{
		return canHaveNullProperties;
	}

	public void setCanHaveNullProperties(boolean canHaveNullProperties)
	{
		this.canHaveNullProperties = canHaveNullProperties;
	}

	public PropertyMapping[] getPropertyMappings()
	{
		return propertyMappings;
	}

	public void setPropertyMappings(PropertyMapping[] propertyMappings)
	{
		// Null is rejected because getMappingOfType and checkNames iterate this array.
		if (propertyMappings == null) throw new NullPointerException();
		this.propertyMappings = propertyMappings;
		// For mappings [A of type STRING, B of type ID], idMapping becomes B.
		this.idMapping = getMappingOfType(PropertyMapping.MTYPE_ID);
		checkNames();
	}

	public IDToManyPropertyMapping[] getIDToManyPropertyMappings()
	{
		return idToManyPropertyMappings;
	}

	public void setIDToManyPropertyMappings(IDToManyPropertyMapping[] mappings)
	{
		// Null is stored as an empty array, so the getter never returns null.
		this.idToManyPropertyMappings = mappings != null ? mappings : new IDToManyPropertyMapping[0];
		checkNames();
	}

	public UpdateMapping getUpdateMapping()
	{
		return updateMapping;
	}

	public void setUpdateMapping(UpdateMapping updateMapping)
	{
		this.updateMapping = updateMapping;
	}

	public void readResolve(PropertyConsumer obj)
	{
		// Resolvers run in array order, each on the same object.
		for (int i = 0; i < resolvers.length; i++)
			resolvers[i].resolve(obj);
	}

	public void addReadResolver(Resolver r)
	{
		resolvers = (Resolver[]) MigUtil.addToArray(resolvers, r, Integer.MAX_VALUE);
	}

	public boolean removeReadResolver(Resolver r)
	{
		int s = resolvers.length;
		resolvers = (Resolver[]) MigUtil.removeFromArray(resolvers, r, true);
		// True only if the array length changed, meaning r was found and removed.
		return s != resolvers.length;
	}

	public void setReadResolvers(Resolver[] r)
	{
		resolvers = r != null ? r : new Resolver[0];
	}

	public Resolver[] getReadResolvers()
	{
		return resolvers;
	}

	/** Returns the PropertyMapping that has the ID mapping-type
	 */
	public PropertyMapping getIDMapping()
	{
		return idMapping;
	}

	public PropertyMapping getMappingOfType(int type)
	{
		// Returns the first match, so a second mapping of the same type is never found here.
		for (int i = 0; i < propertyMappings.length; i++)
		{
			PropertyMapping cm = propertyMappings[i];
			if (cm.getMappingType() == type) return cm;
		}
		return null;
	}

	public int getIndexOfType(int type)
	{
		for (int i = 0; i < propertyMappings.length; i++)
			if (propertyMappings[i].getMappingType() == type) return i;
		// -1 means no mapping has that type.
		return -1;
	}

	private void checkNames()
	{
		// Skips the check until both arrays exist, as on the first setter call during
		// construction.
		if (propertyMappings == null || idToManyPropertyMappings == null) return;
		for (int i = 0; i < idToManyPropertyMappings.length; i++)
		{
			String idToManyTableName = idToManyPropertyMappings[i].getTableName();
			for (int j = 0; j < propertyMappings.length; j++)
			{
				// A to-many table named "Tags" and a property mapping named "tags" throw here.
				if (idToManyTableName.equalsIgnoreCase(propertyMappings[j].getName()))
				{
					throw new IllegalArgumentException("A table name for an IDToManyMapping can not be same as a column name. Name: " + propertyMappings[j].getName());
				}
			}
		}
	}

	private static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException {return IOUtil.getSerializedObject(this);}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Only an exact PropertyMappingList writes its XML form; a subclass writes nothing here.
		if (getClass() == PropertyMappingList.class) IOUtil.writeAsXML(out, this);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}
}
