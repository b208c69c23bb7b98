/*
 * Stores PDF key/value pairs in insertion order and ties values to the dictionary's store, as
 * arrays do. Lookups try the exact key first, then the first case-insensitive match, and get
 * resolves references. Writing emits the pairs in insertion order, with values that have their own
 * reference written as references. Copying keeps such values as shared references.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A PDF dictionary. Keys are looked up exactly first, then ignoring case. Equality is identity.
 */
public class Dictionary extends PDFObject {
	protected LinkedHashMap<String, PDFObject> entries = new LinkedHashMap<String, PDFObject>();

	public Dictionary() {
	}

	/**
	 * A linear scan in insertion order, so when no key matches exactly, the earliest key that
	 * differs only in case wins.
	 */
	private String findKey(String key) {
		if (entries.containsKey(key))
			return key;
		for (String k : entries.keySet()) {
			if (k.equalsIgnoreCase(key))
				return k;
		}
		return null;
	}

	/**
	 * Returns the value, with a reference resolved, or null.
	 */
	public PDFObject get(String key) throws PDFException {
		PDFObject value = getReference(key);
		return value instanceof ReferenceObject ? ((ReferenceObject) value).getObject() : value;
	}

	/**
	 * Returns the value as stored, without resolving a reference.
	 */
	public PDFObject getReference(String key) {
		String k = findKey(key);
		return k == null ? null : entries.get(k);
	}

	/**
	 * The keys, in the order they were set.
	 */
	public Set<String> keySet() {
		return entries.keySet();
	}

	public boolean containsKey(String key) {
		return findKey(key) != null;
	}

	/**
	 * Sets the value; null removes the key.
	 */
	public void set(String key, PDFObject value) {
		if (value == null) {
			remove(key);
			return;
		}
		// The key is stored exactly as given, so setting a key that differs in case from an
		// existing one adds a new entry.
		entries.put(key, value);
		if (store != null)
			value.adopt(store);
		changed();
	}

	/**
	 * Stores the value indirectly: its own reference when it has one, else a new one in this
	 * dictionary's store.
	 */
	public ReferenceObject putDictionary(String key, PDFObject value) throws PDFException {
		// Any value, not only a dictionary, is stored here indirectly; a value without a reference
		// needs this dictionary to have a store.
		ReferenceObject ref = indirectReference(value);
		set(key, ref);
		return ref;
	}

	public void remove(String key) {
		// Removes only an exact key match, and marks the store modified only when something was
		// removed.
		if (entries.remove(key) != null)
			changed();
	}

	@Override
	public void adopt(ObjectStoreBase owner) {
		if (store == null) {
			store = owner;
			for (PDFObject value : entries.values())
				value.adopt(owner);
		}
	}

	@Override
	public PDFObject copy() {
		Dictionary copy = new Dictionary();
		copyEntries(copy);
		return copy;
	}

	protected void copyEntries(Dictionary copy) {
		for (Map.Entry<String, PDFObject> e : entries.entrySet())
			copy.entries.put(e.getKey(), copyValue(e.getValue()));
	}

	@Override
	public void remapReferences(Hashtable map) {
		for (Map.Entry<String, PDFObject> e : entries.entrySet())
			e.setValue(remap(e.getValue(), map));
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		out.write("<<"); //$NON-NLS-1$
		boolean first = true;
		for (Map.Entry<String, PDFObject> e : entries.entrySet()) {
			if (!first)
				out.write(' ');
			first = false;
			NameObject.writeName(out, e.getKey());
			out.write(' ');
			writeValue(e.getValue(), out, target, num, gen);
		}
		out.write(">>"); //$NON-NLS-1$
	}
}
