/*
 * Keeps named shared values of four types in one concurrent map, creating each on first request
 * and returning the same object to every later caller. A name stays bound to the type it was first
 * created with; asking for it as another type throws ClassCastException. updateValue changes an
 * existing value from text but never creates one, and getValues returns a snapshot sorted by name.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.SharedBoolean;
import cl.mivavel.lib.server.SharedInteger;
import cl.mivavel.lib.server.SharedLong;
import cl.mivavel.lib.server.SharedString;
import cl.mivavel.lib.server.SharedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final class SharedValueRegistry {

    /**
     * Keyed by value name; getValues sorts by each entry's own getName.
     */
    private final ConcurrentHashMap<String, SharedValue> values;
    
	SharedValueRegistry() {
	
		super();
		
        this.values = new ConcurrentHashMap<String, SharedValue>();
	}
	
	/**
	 * Builds a new list on each call, so callers may change it without touching the map; values
	 * added later do not appear in it.
	 */
	final List<SharedValue> getValues() {
		final List<SharedValue> result = new ArrayList<SharedValue>(this.values.values());
		Collections.sort(result, Comparator.comparing(SharedValue::getName));
		return result;
	}

	/**
	 * Returns false for an unknown name instead of creating a value, since no type is known for
	 * it; how bad text is handled is left to the value's parse.
	 */
	final boolean updateValue(final String name, final String text) {
		
		if (name == null || name.isBlank())
			throw new NullPointerException("shared value name is null or blank");
		
		if (text == null)
			throw new NullPointerException("shared text value is null");
		
		final SharedValue value;
		if ((value = this.values.get(name)) != null) {
			value.parse(text);
			return true;
		}
		
		return false;
	}

    final SharedBoolean getOrCreateBoolean(final String name, final boolean initialValue) {
    	
		if (name == null || name.isBlank())
			throw new NullPointerException("SharedBoolean name is null or blank");
    	
    	// computeIfAbsent creates at most one value per name, even under concurrent calls. When
    	// the name already exists, initialValue is ignored and the stored value is returned in
    	// whatever state it has.
    	final SharedValue data = this.values.computeIfAbsent(name, k -> new SharedBoolean(k, initialValue));

        if (data instanceof SharedBoolean) {
            return SharedBoolean.class.cast(data);
        }

        // Example: after getOrCreateInteger("count", 5), a call to getOrCreateBoolean("count",
        // false) finds the SharedInteger and fails here with "Shared value [count] is a
        // SharedInteger and not a SharedBoolean".
        throw new ClassCastException("Shared value [" + name + "] is a " + (data != null ? data.getClass().getSimpleName() : "?") + " and not a SharedBoolean");
    }

    final SharedInteger getOrCreateInteger(final String name, final int initialValue) {
    	
		if (name == null || name.isBlank())
			throw new NullPointerException("SharedInteger name is null or blank");
    	
    	final SharedValue data = this.values.computeIfAbsent(name, k -> new SharedInteger(k, initialValue));

        if (data instanceof SharedInteger) {
            return SharedInteger.class.cast(data);
        }

        throw new ClassCastException("Shared value [" + name + "] is a " + (data != null ? data.getClass().getSimpleName() : "?") + " and not a SharedInteger");
    }

    final SharedLong getOrCreateLong(final String name, final long initialValue) {
    	
		if (name == null || name.isBlank())
			throw new NullPointerException("SharedLong name is null or blank");
    	
    	final SharedValue data = this.values.computeIfAbsent(name, k -> new SharedLong(k, initialValue));

        if (data instanceof SharedLong) {
            return SharedLong.class.cast(data);
        }

        throw new ClassCastException("Shared value [" + name + "] is a " + (data != null ? data.getClass().getSimpleName() : "?") + " and not a SharedLong");
    }

    final SharedString getOrCreateString(final String name, final String initialValue) {
    	
		if (name == null || name.isBlank())
			throw new NullPointerException("SharedString name is null or blank");

		// A null initialValue is passed to the SharedString constructor unchanged; only the name
		// is checked here.
		final SharedValue data = this.values.computeIfAbsent(name, k -> new SharedString(k, initialValue));

        if (data instanceof SharedString) {
            return SharedString.class.cast(data);
        }

        throw new ClassCastException("Shared value [" + name + "] is a " + (data != null ? data.getClass().getSimpleName() : "?") + " and not a SharedString");
    }

}
