/*
 * Keeps a name-keyed cache of byte records in MIDP record stores: an index store holds one
 * serialized RecordData per entry, and each entry's data lives in a record store of its own.
 * getInstance builds the single instance and reads the whole index into the entries table. Each
 * lookup normalizes the name with toFileKey and goes through getOrCreate, which adds an in-memory
 * entry for an unknown name. Public operations take the Semaphore lock and call private helpers
 * that assume it is held. Writing a new entry adds its index record, then its data record, then
 * rewrites the index record to hold the data record id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RmsCache {
    static {
        Logger.getLogger("RMS");
    }

    private static RmsCache instance             = null;

    /**
     * Kind of an entry with no index record behind it; exists reports false for it.
     */
    private static byte     INVALID              = 0;

    /**
     * Kind set once addIndex has stored an index record for the entry. removeRecord and
     * clearUserEntries act only on entries of this kind.
     */
    private static byte     USER_RS              = 2;

    /**
     * Serializes the public operations. Private helpers such as findEntry, insertRecord and
     * removeRecord do not take it themselves.
     */
    private Semaphore       lock                 = new Semaphore();

    /**
     * Maps a normalized name to its RecordData. It is null until loadIndex runs and again after
     * clear.
     */
    private Hashtable       entries;

    private RmsCache()
    {
    }

    /**
     * Synchronized so that two first calls cannot each build an instance and read the index.
     */
    public synchronized static RmsCache getInstance() {
        if (instance == null) {
            instance = new RmsCache();
            instance.loadIndex();
        }
        return instance;
    }

    /**
     * The early return makes repeated calls cheap, and after clear the index is read again. A
     * failure while reading stops the scan but keeps the entries read so far. Because register
     * keeps the first entry for a name, a duplicate index record is ignored.
     */
    public final void loadIndex() {
        if (this.entries != null)
            return;
        this.lock.acquire();
        this.entries = new Hashtable();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(FILE_INDEX_MAP, true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                byte[] buf = en.nextRecord();
                RecordData rd = new RecordData();

                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                rd.read(dis);
                register(rd.name, rd);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
            this.lock.release();
        }
    }
    public final void clear()
    {
        this.lock.acquire();
        this.entries = null;
        this.lock.release();
    }
    /**
     * Data store names are FILE_PREFX plus the entry's index record id; for example, index id 5
     * gives "qk_rs@5".
     */
    final static String FILE_INDEX_MAP = "qk_index@";
    final static String FILE_PREFX     = "qk_rs@";

    /**
     * A name already known as valid returns without touching storage. Otherwise the index store is
     * scanned for a record with the same name. In every path the entry returned is the one
     * getOrCreate put in the map.
     */
    private RecordData findEntry(String name) {
        name = toFileKey(name);
        RecordData rd = getOrCreate(name);
        if (rd.kind != INVALID)
            return rd;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(FILE_INDEX_MAP, true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            RecordData stored = new RecordData("");
            while (en.hasNextElement()) {
                byte[] buf = en.nextRecord();

                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                stored.read(dis);

                dis.close();
                bais.close();

                if (name.equals(stored.name)) {
                    return rd;
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }

        return rd;
    }
    /**
     * Writes the entry's current fields back to its index record while holding the lock.
     */
    public final boolean saveEntry(RecordData rd){
        this.lock.acquire();
        try{
            return this.writeEntry(rd);
        }finally{
            this.lock.release();
        }
    }
    /**
     * Overwrites the index record whose id is in indexRecordId. An indexRecordId of -1 means no index record
     * exists, and the call returns false.
     */
    private static boolean writeEntry(RecordData rd) {
        if (rd.indexRecordId == -1) {
            return false;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(FILE_INDEX_MAP, true);
            ByteArrayOutputStream index_bos = new ByteArrayOutputStream();
            DataOutputStream index_dos = new DataOutputStream(index_bos);
            // 写索引信息
            rd.write(index_dos);
            byte[] buf = index_bos.toByteArray();

            index_dos.close();
            index_bos.close();

            rs.setRecord(rd.indexRecordId, buf, 0, buf.length);
        } catch (Exception e) {
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }

        return true;
    }
    public final RecordData getEntry(String name){
        RecordData rd;
        this.lock.acquire();
        try{
         rd= this.findEntry(name);
        }finally{
            this.lock.release();
        }
        return rd;
    }
    /**
     * Stamps the current time and persists it. For an entry without an index record, writeEntry
     * returns false and only the in-memory time changes.
     */
    public final boolean touch(String name){
        this.lock.acquire();
        try{
            RecordData rd =this.findEntry(name);
            rd.timestamp=System.currentTimeMillis();
            return this.writeEntry(rd);
        }finally{
            this.lock.release();
        }
    }
    /**
     * A null version counts as changed. Otherwise both strings are parsed as ints; for example,
     * version "3" against a stored value "2" gives true. A non-numeric or null value throws
     * NumberFormatException, and the finally still releases the lock.
     */
    public final boolean isChanged(String name,String version){
        if(version==null){
            return true;
        }
        this.lock.acquire();
        try{
            RecordData rd =this.findEntry(name);
             int nVersion=Integer.parseInt(version);
           return nVersion!=Integer.parseInt(rd.value);
        }finally{
            this.lock.release();
        }
    }
    /**
     * Returns true only for an entry whose kind is not INVALID, either read from the index or set
     * by insertRecord after addIndex.
     */
    public final boolean exists(String name) {
        this.lock.acquire();
        try{
            RecordData rd = this.findEntry(name);
            return rd.kind != INVALID;
        } finally {
            this.lock.release();
        }
    }
    /**
     * Like save, but a full record store surfaces as RecordStoreFullException after insertRecord
     * has already dropped the entry.
     */
    public final boolean saveLocked(String key, byte[] value, String version)
            throws RecordStoreFullException {
        this.lock.acquire();
        try {
            return this.insertRecord(key, value, version);
        } finally {
            this.lock.release();
        }
    }

    /**
     * Any failure, including a full store, becomes false.
     */
    public final boolean save(String key, byte[] value, String version) {
        this.lock.acquire();
        try {
            return this.insertRecord(key, value, version);
        } catch (Exception rse) {

        } finally {
            this.lock.release();
        }
        return false;
    }

    /**
     * The version is stored as the entry's value only when the entry is created, so saving an
     * existing entry leaves its value unchanged. Example: the first save of qk/account normalizes
     * to qk_account. addIndex gives, say, index id 5 and store qk_rs@5, the data record is added
     * there, and the index record is rewritten to hold its id. A later save overwrites that data
     * record and, with sync still true, skips the index write.
     */
    private boolean insertRecord(String key, byte[] value, String version)
            throws RecordStoreFullException {
            key = toFileKey(key);
            boolean sync = true;
            RecordStore rs = null;
            RecordData rd = getOrCreate(key);
            int recordID = rd.dataRecordId;

            // A new entry starts as INVALID so that a failed addIndex leaves it looking absent.
            // Its kind becomes USER_RS only after the index record exists.
            if (rd.kind == INVALID || rd.indexRecordId == -1) {
                sync = false;
                rd.value = version;
                rd.kind = INVALID;
                rd.indexRecordId = recordID;
                rd.dataRecordId = recordID;
                if (addIndex(rd)) {
                    rd.kind = USER_RS;
                } else {
                    return false;
                }
            }
            try {
                recordID = rd.dataRecordId;
                // A dataRecordId of zero or below means no data record yet. RMS record ids start at 1, so
                // the first added record usually gives dataRecordId 1.
                boolean new_rec = (recordID <= 0);

                String file_name = rd.storeName;
                rs = RecordStore.openRecordStore(file_name, true);
                if (new_rec) {
                    recordID = rs.addRecord(value, 0, value.length);
                    rd.dataRecordId = recordID;
                    sync = false;
                } else {
                    rs.setRecord(recordID, value, 0, value.length);
                }
            } catch (RecordStoreFullException re) {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                        rs = null;
                    } catch (Exception ex2) {
                    }
                }
                try {
                    RecordStore.deleteRecordStore(rd.storeName); // 尝试删除
                }
                catch (Exception ignore) {
                }
                deleteRecord(rd);// 删除
                throw re;
            } catch (RecordStoreException re) {
                return false;
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception ex2) {
                    }
                }
            }

            // 写索引表
            if (!sync) {
                // Rewriting the index stores the new dataRecordId. It is skipped when only
                // existing data was overwritten.
                return writeEntry(rd);
            }
        return true;

    }

    /**
     * Matches by key prefix; for example, "img_" matches "img_a" and "img_b". A name starting with
     * "*" matches every entry. When nothing matches, the result is an empty array, not null.
     */
    private RecordData[] findAll(String name) {
        RecordData[] datas = new RecordData[0];
        Vector vector = new Vector();
        Enumeration enu = this.entries.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            if (key.startsWith(name) || name.startsWith("*")) {
                RecordData rd = (RecordData) this.entries.get(key);
                vector.addElement(rd);
            }
        }
        if (!vector.isEmpty()) {
            datas = new RecordData[vector.size()];
            vector.copyInto(datas);
        }
        return datas;
    }
    /**
     * Guarded by the object's monitor rather than by lock, so it does not wait for an operation
     * that holds the semaphore.
     */
    public synchronized final RecordData[] listAll(String name){
         return this.findAll(name);
    }
    /**
     * Reads without creating the data store. Returns null for an entry with no index record, no
     * data record yet, or any read failure. The outer finally releases the lock even on the early
     * return.
     */
    public final byte[] load(String key) {
        this.lock.acquire();
        try{
        key = toFileKey(key);
        RecordStore rs = null;
        RecordData rd = getOrCreate(key);
        if (rd.kind != INVALID && rd.indexRecordId != -1) {

            try {
                int recordId = rd.dataRecordId;
                if (recordId > 0) {
                    String file_name = rd.storeName;
                    rs = RecordStore.openRecordStore(file_name, false);
                    return rs.getRecord(recordId);
                }
            } catch (Exception re) {
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            }            
        }
        return null;
        }finally{
            this.lock.release();
        }
    }
    public final boolean remove(String name){
        this.lock.acquire();
        try{
            return this.removeRecord(name);
        }finally{
            this.lock.release();
        }
    }
    /**
     * Deletes the entry's whole data store, then its index record and map entry. Only USER_RS
     * entries with a data record qualify; anything else, or any exception, gives false.
     */
    private boolean removeRecord(String name) {
        name = toFileKey(name);

        RecordData rd = getOrCreate(name);
        if (rd.kind == USER_RS && rd.indexRecordId != -1 && rd.storeName != null) {
            try {
                int recordid = rd.dataRecordId;
                if (recordid <= 0)
                    return false;
                String filename = rd.storeName;

                RecordStore.deleteRecordStore(filename);
                return deleteRecord(rd);
            } catch (Exception ignore) {
            }
        }
        return false;

    }
    /**
     * Deletes every USER_RS entry except names starting with qk_, such as qk_account from
     * qk/account. Matches are gathered in one pass and deleted in a second, because deleteRecord
     * removes entries from the table being enumerated. An exception stops the deletions and leaves
     * the remaining entries in place.
     */
    public final void clearUserEntries(){
        if (this.entries == null) {
            return ;
        }
        this.lock.acquire();
        try {
            Vector vector = new Vector();
            Enumeration enu = this.entries.elements();
            while (enu.hasMoreElements()) {
                RecordData rd = (RecordData) enu.nextElement();
                if (rd != null && rd.kind == USER_RS) {
                    if (!rd.name.startsWith("qk_")) {
                        vector.addElement(rd);
                    }
                }
            }
            if (!vector.isEmpty()) {
                enu = vector.elements();
                while (enu.hasMoreElements()) {
                    RecordData rd = (RecordData) enu.nextElement();
                    String rsname = rd.storeName;
                    RecordStore.deleteRecordStore(rsname);
                    deleteRecord(rd);
                    rd.kind = INVALID;
                }
            }
            return ;
        } catch (Exception ex) {
            
        }finally{
            this.lock.release();
        }
    }

    /**
     * Removes every entry whose name starts with the normalized key, or every entry for "*". The
     * private removeRecord is used so that lock is not acquired a second time. When removeRecord
     * declines, for example for an entry with no data record, deleteRecord still drops its index
     * record.
     */
    public final void removeAll(String key) {
        this.lock.acquire();
        try {
            key = toFileKey(key);
            RecordData[] matches = findAll(key);
            for (int i = matches.length - 1; i >= 0; i--) {
                try {
                    if (!this.removeRecord(matches[i].name)) {
                        deleteRecord(matches[i]);
                    }
                } catch (Exception ignore) {
                }
            }
        } finally {
            this.lock.release();
        }
    }

   

    /**
     * Throws when the key and the entry's own name differ. An existing key keeps its first entry,
     * so a later register does not replace it.
     */
    private void register(String key, RecordData data) {

        if (!key.equals(data.name)) {
            throw new IllegalArgumentException("URL dose not Match:" + key
                    + " <>" + data.name);
        }
        if (!this.entries.containsKey(key)) {
            this.entries.put(key, data);
        }
    }

    /**
     * A new entry gets the current time as its timestamp and goes into the map at once, so even a
     * read-only lookup adds it.
     */
    private RecordData getOrCreate(String name) {
        RecordData rd = null;
        if (this.entries != null) {
            rd = (RecordData) this.entries.get(name);
        }
        if (rd == null) {
            rd = new RecordData(name);
            rd.timestamp = System.currentTimeMillis();
            register(name, rd);
        }
        return rd;
    }

    private static String toFileKey(String name) {
        if (name.indexOf("://") != -1) {
            String path = name.substring(name.indexOf("://")
                    + "://".length());
            path = path.substring(path.indexOf("/") + 1);
            name = StringUtils.replaceAll(path, ".", "_");
        }
        name = StringUtils.replaceAll(name, "/", "_");

        return name;
    }

    /**
     * The index record is written twice. Its own id is known only after addRecord, and indexRecordId and
     * storeName are part of the serialized entry.
     */
    private boolean addIndex(RecordData data) {

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(FILE_INDEX_MAP, true);

            ByteArrayOutputStream index_bos = new ByteArrayOutputStream();
            DataOutputStream index_dos = new DataOutputStream(index_bos);
            // 写索引信息
            data.write(index_dos);
            byte[] buf = index_bos.toByteArray();

            index_dos.close();
            index_bos.close();

            int rid = rs.addRecord(buf, 0, buf.length);

            data.indexRecordId = rid;
            data.storeName = FILE_PREFX + rid;

            // 反写索引信息
            index_bos = new ByteArrayOutputStream();
            index_dos = new DataOutputStream(index_bos);
            // 写索引信息
            data.write(index_dos);
            buf = index_bos.toByteArray();
            rs.setRecord(data.indexRecordId, buf, 0, buf.length);

            // Registering here does nothing when getOrCreate already put this entry in the map.
            register(data.name, data);
        } catch (Exception ignore) {
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }

            }

        }
        return true;
    }

    /**
     * An indexRecordId of zero or below is reported as success with nothing deleted. The index store
     * is opened without create, so a missing store returns false.
     */
    private boolean deleteRecord(RecordData rd) {
        boolean ok = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(FILE_INDEX_MAP, false);
            ok = (rd.indexRecordId <= 0);
            // 按记录号查找
            if (!ok && rd.kind != INVALID) {
                byte[] buf = new byte[1];
                rs.setRecord(rd.indexRecordId, buf, 0, buf.length);
                rs.deleteRecord(rd.indexRecordId);
                // Removing the entry from the map means a later getOrCreate builds a fresh entry
                // for this name.
                this.entries.remove(rd.name);
                ok = true;
            }

            // 按key查找
            if (!ok) {
                // This scan by name runs only when indexRecordId is positive but the entry's kind is
                // INVALID.
                RecordData stored = new RecordData();
                // keepUpdated is true so the enumeration tracks the store while records are
                // deleted inside the loop.
                RecordEnumeration en = rs.enumerateRecords(null, null, true);
                while (en.hasNextElement()) {
                    byte[] buf = en.nextRecord();

                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    DataInputStream dis = new DataInputStream(bais);
                    stored.read(dis);

                    dis.close();
                    bais.close();

                    if (rd.name.equals(stored.name)) {
                        // Deletes by the id stored in the matching record itself, not by rd's own
                        // id.
                        rs.deleteRecord(stored.indexRecordId);
                        this.entries.remove(stored.name);
                        ok = true;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }
        return ok;
    }
}
