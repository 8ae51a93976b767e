package com.solterio.dbconnect;

import com.solterio.util.PropertyConsumer;

/**
 * Run on an object after its properties were read from storage, to fix up what the mappings
 * could not.
 */
public interface Resolver
{
	void resolve(PropertyConsumer obj);
}
