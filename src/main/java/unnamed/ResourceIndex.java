/*
 * Reads a stream holding StreamHeader records keyed by name and an index that maps integer map
 * indices to lists of those names. dispatch hands every header listed under one map index to the
 * MapView. The stream holds a start marker long, a header count, the headers, an entry count, the
 * index entries and an end marker long. A marker that does not match makes read throw IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceIndex {

	private Hashtable entriesByName;

	private Hashtable namesByIndex;

	private String[] defaultNames = new String[0];

	private MapView handler;

	public ResourceIndex(MapView handler) {
		this.handler = handler;
		entriesByName = new Hashtable();
		namesByIndex = new Hashtable();
	}

	public final void read(DataInputStream input) throws IOException {
		long start = input.readLong();
		// The read must start with this fixed marker; any other value stops the read before
		// anything is stored.
		if (start != -858993460L)
			throw new IOException(start + " is not a start flag");

		// Header
		int headerChunkCount = input.readInt();
		for (short i = 0; i < headerChunkCount; i++) {
			StreamHeader h = new StreamHeader(input);
			// A later header with the same name replaces the earlier one in the table.
			entriesByName.put(h.name, h);
		}

		// Index
		int idxEntryCount = input.readInt();
		for (short i = 0; i < idxEntryCount; i++) {
			IndexEntry idxEntry = new IndexEntry(input);
			addIndexEntry(idxEntry);
		}

		long end = input.readLong();
		if (end != -572662307L)
			throw new IOException(end + " is not a end flag");
	}

	private void addIndexEntry(IndexEntry idxEntry) {
		for (int i = 0; i < idxEntry.indices.length; i++) {
			Integer key = new Integer(idxEntry.indices[i]);
			Vector v = (Vector) namesByIndex.get(key);
			if (v == null) {
				v = new Vector();
			}
			// Each name is recorded once per index; a repeated name for the same index is skipped.
			if (!v.contains(idxEntry.name)) {
				v.addElement(idxEntry.name);
				namesByIndex.put(key, v);
			}
		}
	}

	public final boolean dispatch(int mapIndex) {
		String[] names = null;
		Vector v = (Vector) namesByIndex.get(new Integer(mapIndex));
		if (v != null) {
			names = new String[v.size()];
			v.copyInto(names);
		} else {
			// defaultNames is empty, so an index with no entry makes dispatch return false.
			names = defaultNames;
		}

		if (names == null || names.length <= 0) {
			return false;
		}
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (name == null)
				continue;
			// Names without a matching header are skipped, yet the method still returns true once
			// it has a non-empty name list.
			if (!entriesByName.containsKey(name))
				continue;
			StreamHeader entry = (StreamHeader) entriesByName.get(name);
			if (entry != null && handler != null) {
				handler.dispatchEvent(entry);
			}
		}
		return true;
	}
}
