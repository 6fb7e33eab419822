/*
 * Maps String keys to String values in an LQDB store. Keys go through String.valueOf and values
 * are stored directly as their GBK bytes, without serialization. Construction, the finishLoad
 * optimize-and-reopen step, and the shared db handle work as in LQMap: a file-backed map is filled
 * with put, then finishLoad closes the writable store, runs lqdb_opt into a .opt file and reopens
 * the result read-only in memory. Map methods that need iteration or counting throw
 * RuntimeException, and I/O failures are printed and turned into null or false.
 */
package com.sohu.searchhub.lqdb4j;

import com.sohu.searchhub.lqdb4j.LQDB.OPEN_OPT;
import com.sohu.searchhub.lqdb4j.LQDB.STORE_OPT;
import com.sohu.searchhub.lqdb4j.LQDB.lqdb_db_data;
import com.sohu.searchhub.lqdb4j.LQDB.lqdb_db_key;
import com.sohu.searchhub.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * This class provide a map implementation for String to String mapping based on LQDB, as LQDB is based on bytes, values are
 * encoded with the charset GBK, and we do not use java "serialize" here
 */
public class LQStringMap implements Map<String, String>
{
	/**
	 * Charset used for every value in putObject and getObject; keys use StringHelper's GBK
	 * encoding.
	 */
	private final static Charset cs = Charset.forName("GBK");
    private static final int MAX_OBJECT_SIZE = 512;
    /**
     * Key bytes used for a null key, so null is stored and looked up under a zero-length key.
     */
    private static final byte[] ZERO_INNER_KEY = new byte[0];
    private static final String FILE_TEMPLATE = "searchhub.lqmap";
    /**
     * Non-null only after a writable file-backed constructor and until finishLoad, or close for a
     * temporary file, clears it. This is what makes finishLoad run its optimize step at most once.
     */
    private volatile File file;
    /**
     * True only for generated temporary files; finishLoad and close then delete what this map
     * created.
     */
    private boolean deleteOnDestroy = false;
    private volatile LQDB db;
    /**
     * Shared counter that keeps temporary names distinct even when nanoTime repeats.
     */
    private static AtomicLong gCounter = new AtomicLong(0L);

    public LQStringMap() throws IOException
    {
        this(3000000);
    }

    /**
     * Creates a relative temporary file such as searchhub.lqmap123456789_1.tmp in the working
     * directory, owned by this map and also deleted at JVM exit.
     */
    public LQStringMap(int count) throws IOException
    {
        this(new File(FILE_TEMPLATE + System.nanoTime() + "_" + gCounter.incrementAndGet() + ".tmp"), count);
        deleteOnDestroy = true;
        file.deleteOnExit();
    }

    public LQStringMap(String file, int count) throws IOException
    {
        this(new File(file), count);
    }

    /**
     * Opens the file read-write with file storage and remembers it for finishLoad; count goes to
     * lqdb_open unchanged.
     */
    public LQStringMap(File file, int count) throws IOException
    {
        this.file = file;
        db = new LQDB();
        db.lqdb_open(OPEN_OPT.O_WRRD, STORE_OPT.O_FILE, count, 0, file.getAbsolutePath());
    }

    /**
     * In-memory writable store with no file, so finishLoad and close have no file to handle.
     */
    public LQStringMap(int count, long cap) throws IOException
    {
        db = new LQDB();
        db.lqdb_open(OPEN_OPT.O_WRRD, STORE_OPT.O_MEM, cap, count, 0, 0x00000001);
    }

    public LQStringMap(String file) throws IOException
    {
        this(new File(file));
    }

    /**
     * Opens an existing store read-only into memory; with file null, finishLoad does nothing.
     */
    public LQStringMap(File file) throws IOException
    {
        db = new LQDB();
        db.lqdb_open(OPEN_OPT.O_RDONLY, STORE_OPT.O_MEM, 0, 0, file.getAbsolutePath());
    }

    public void finishLoad() throws IOException
    {
        finishLoad(null);
    }

    public void finishLoad(LQStringMap loaded) throws IOException
    {
        // Returns immediately when there is no writable file, including on a second call.
        if (file != null)
        {
            String opt = file.getAbsolutePath() + ".opt";
            File optFile = new File(opt);
            if (deleteOnDestroy)
            {
                optFile.deleteOnExit();
            }
            try
            {
                if (optFile.exists())
                {
                    optFile.delete();
                }
                db.lqdb_close(0);
                // Stays -1 if the tool cannot be launched, which selects the unoptimized file
                // below.
                int ret = -1;
                Process p = null;
                try
                {
                    ProcessBuilder builder = new ProcessBuilder("lqdb_opt", "-2", file.getAbsolutePath(), opt);
                    builder.redirectErrorStream(true);
                    p = builder.start();
                    // The tool's output is read to its end and dropped, so a full pipe never stops it.
                    InputStream output = p.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (output.read(buffer) >= 0)
                    {
                    }
                    // Only exit status 0 selects the .opt output.
                    ret = p.waitFor();
                    p.destroy();
                }
                catch (IOException e)
                {
                }
                catch (InterruptedException e)
                {
                    // The tool is stopped and the interrupt is kept for the caller.
                    p.destroy();
                    Thread.currentThread().interrupt();
                    throw new IOException("[FAIL] lqdb_opt -2 " + file.getAbsolutePath() + " " + opt + "] lqdb_opt operation is enterrupted :" + e.getLocalizedMessage());
                }
                // fall back to the unoptimized file if lqdb_opt failed
                String f = ret == 0 ? opt : file.getAbsolutePath();
                if (loaded != null)
                {
                    // share db with loaded maps
                    LQDB db = loaded.db;
                    // Both maps end up holding this one LQDB object, so closing either map closes
                    // the store for both.
                    db.lqdb_open(OPEN_OPT.O_RDONLY, STORE_OPT.O_MEM, f);
                    this.db = db;
                    loaded.db = db;
                }
                else
                {
                    LQDB db = new LQDB();
                    db.lqdb_open(OPEN_OPT.O_RDONLY, STORE_OPT.O_MEM, f);
                    this.db = db;
                }
            }
            finally
            {
                // Runs even if the tool or the reopen fails, and nulls file so that close will not
                // try again.
                if (deleteOnDestroy)
                {
                    file.delete();
                    optFile.delete();
                }
                file = null;
            }
        }
    }

    private static final byte[] getInnerKey(Object key)
    {
        // Key lookup is by string form, so a non-String key object works if its toString matches a
        // stored key.
        return (key == null) ? ZERO_INNER_KEY : StringHelper.getBytes(String.valueOf(key), StringHelper.CharSet.GBK);
    }

    public void clear()
    {
        throw new RuntimeException("Unsupported Operation!!!");
    }

    /**
     * Store errors are printed and reported as false.
     */
    public boolean containsKey(Object key)
    {
        try
        {
            byte[] k = getInnerKey(key);
            lqdb_db_key dbKey = new lqdb_db_key();
            dbKey.key = k;
            dbKey.size = k.length;
            return db.containsKey(dbKey, 0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean containsValue(Object value)
    {
        throw new RuntimeException("Unsupported Operation!!!");
    }

    public Set<Map.Entry<String, String>> entrySet()
    {
        throw new RuntimeException("Unsupported Operation!!!");
    }

    /**
     * Null means either a missing key or a failed read.
     */
    public String get(Object key)
    {
        try
        {
            return getObject(getInnerKey(key));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isEmpty()
    {
        throw new RuntimeException("Unsupported Operation!!!");
    }

    public Set<String> keySet()
    {
        throw new RuntimeException("Unsupported Operation!!!");
    }

    /**
     * Returns the given value; a store IOException is printed and not rethrown.
     */
    public String put(String key, String value)
    {
        byte[] k = getInnerKey(key);
        try
        {
            putObject(k, value);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return value;
    }

    public void putAll(Map<? extends String, ? extends String> mapData)
    {
        for (Map.Entry<? extends String, ? extends String> entry : mapData.entrySet())
        {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Always returns null; the status from del is discarded.
     */
    public String remove(Object key)
    {
        del(getInnerKey(key));
        return null;
    }

    public int size()
    {
        throw new RuntimeException("Unsupported Operation!!!");
    }

    public Collection<String> values()
    {
        throw new RuntimeException("Unsupported Operation!!!");
    }

    public int putObject(byte[] key, String val) throws IOException
    {
        return putObject(key, val, 0);
    }

    /**
     * The value is stored as its raw GBK bytes, e.g. "中文" as 4 bytes at two per character. A null
     * val throws NullPointerException from getBytes.
     */
    public int putObject(byte[] key, String val, int flag) throws IOException
    {
        lqdb_db_key dbKey = new lqdb_db_key();
        dbKey.key = key;
        dbKey.size = dbKey.key.length;

        lqdb_db_data dbData = new lqdb_db_data();
        dbData.data = val.getBytes(cs);
        dbData.size = dbData.data.length;

        return db.lqdb_put(dbKey, dbData, flag);
    }

    public String getObject(byte[] key) throws IOException, ClassNotFoundException
    {
        return getObject(key, 0, key.length, 0);
    }

    /**
     * Looks up bytes offset to offset+length of key. A negative status yields null; otherwise the
     * first size bytes of the data are decoded as GBK.
     */
    public String getObject(byte[] key, int offset, int length, int flag) throws IOException, ClassNotFoundException
    {
        lqdb_db_key dbKey = new lqdb_db_key();
        dbKey.key = Arrays.copyOfRange(key, offset, offset + length);
        dbKey.size = length;

        lqdb_db_data dbData = new lqdb_db_data();
        int ret = db.lqdb_get(dbKey, dbData, flag);
        if (ret >= 0)
        {
            try
            {
                return new String(dbData.data, 0, dbData.size, cs);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    public int del(byte[] key)
    {
        return del(key, key.length, 0);
    }

    /**
     * The array is passed whole, with size set to length and no offset applied.
     */
    public int del(byte[] key, int length, int flag)
    {
        lqdb_db_key dbKey = new lqdb_db_key();
        dbKey.key = key;
        dbKey.size = length;
        return db.lqdb_del(dbKey, flag);
    }

    /**
     * Close errors are ignored; an owned temporary file still recorded in file is deleted.
     */
    public void close() throws IOException
    {
        try
        {
            db.lqdb_close(0);
        }
        catch (IOException e)
        {
            // do nothing
        }
        if (deleteOnDestroy && file != null)
        {
            file.delete();
            file = null;
        }
    }

    public void finalize()
    {
        try
        {
            close();
        }
        catch (Exception e)
        {
            // keep silent
        }
    }

    public void saveLQDBFile(String file) throws IOException
    {
        db.writeToFile(file);
    }

    /**
     * Prints and returns the Java serialization size of o; this class stores GBK bytes instead, so
     * the figure is not what putObject writes.
     */
    public static final int testObjectSize(Object o) throws IOException
    {
        ByteArrayOutputStream bb = new ByteArrayOutputStream(512);
        new ObjectOutputStream(bb).writeObject(o);
        System.out.println("class:" + o.getClass().getName() + ", size:" + bb.size());
        return bb.size();
    }

    public static final void usage() throws IOException
    {
        testObjectSize(new Integer(0));
        testObjectSize(new Integer(1000));
        testObjectSize(new Float(0.2f));
        List<Integer> l = new LinkedList<Integer>();
        l.add(0);
        l.add(100);
        testObjectSize(l);
        l.add(100);
        testObjectSize(l);
        l.add(Integer.MAX_VALUE);
        testObjectSize(l);
        l.add(Integer.MAX_VALUE);
        testObjectSize(l);
        l.add(100);
        testObjectSize(l);

        List<Integer> l2 = new ArrayList<Integer>();
        l2.add(0);
        l2.add(100);
        testObjectSize(l2);
        l2.add(100);
        testObjectSize(l2);
        testObjectSize(String.valueOf("1"));
        testObjectSize(String.valueOf("2"));
        testObjectSize(String.valueOf("12"));
        testObjectSize(String.valueOf("21"));
    }
}
