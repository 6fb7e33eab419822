/*
 * Checks stores produced by the map classes. Each check opens a store file read-only, looks up
 * keys, and prints a result or throws; main writes a small LQStringMap, optimizes it through
 * finishLoad and reads a value back.
 */
package com.sohu.searchhub.lqdb4j;

import com.sohu.searchhub.lqdb4j.LQDB.lqdb_db_data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LQMapTest
{
    /**
     * Fails unless the list under query has non-null entries at indexes 0 to max-1. A missing key
     * gives a null list and a NullPointerException, and a shorter list gives an
     * IndexOutOfBoundsException.
     */
    public static final void checkList(String file, String query, int max) throws Exception
    {
        LQMap<String, ArrayList<String>> docMap = new LQMap<String, ArrayList<String>>(file);
        ArrayList<String> qrs = docMap.get(query);
        int i = 0;
        for (; i < max; ++i)
        {
            if (qrs.get(i) == null)
            {
                throw new IllegalArgumentException("expected list of length " + max + ", but the " + i + "nd data is null");
            }
        }

        System.out.println(file + " check OK!");
        System.gc();
    }

    /**
     * Passes only if the stored value equals expected by equals, so expected must be non-null.
     */
    public static final <K extends Serializable, V extends Serializable> void checkKV(String file, K key, V expected) throws Exception
    {
        LQMap<K, V> docMap = new LQMap<K, V>(file);
        V qrs = docMap.get(key);
        if (!expected.equals(qrs))
        {
            throw new IllegalArgumentException("expected string: " + expected + " for key: " + key);
        }

        System.out.println(file + " check OK!");
        System.gc();
    }

    public static final void testDB(String file, long begin, long end, String lqdb) throws IOException
    {
        long idx = 0;
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "GBK"));
            LQMap<String, String> docMap = new LQMap<String, String>(lqdb);
            String line = null;
            while ((line = in.readLine()) != null)
            {
                if (line.startsWith("\t"))
                {
                    continue;
                }
                ++idx;
                if (idx <= begin || (end > 0 && idx > end))
                {
                    continue;
                }
                String key = null;
                // pos is never 0 here because tab-led lines were already skipped; a line with no
                // tab is used whole, trimmed.
                int pos = line.indexOf('\t');
                if (pos > 0)
                {
                    key = line.substring(0, pos).trim();
                }
                else
                {
                    key = line.trim();
                }
                if (!docMap.containsKey(key) || docMap.get(key) == null)
                {
                    System.out.println("[ERROR] key:" + key + ", val:" + docMap.get(key));
                }
            }
            System.out.println("check finish: " + file + "(" + lqdb + ")" + ", num:" + idx + ", start: " + begin + ", end:" + end);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
            System.gc();
        }
    }

    public static void printValue(String file, List<String> keys) throws IOException
    {
        LQMap<String, String> docMap = new LQMap<String, String>(file);
        for (String key : keys)
        {
            System.out.println(" key: " + key + ", value:" + docMap.get(key));
        }
    }

    /**
     * Follows the write path: create the file-backed map, put entries, finishLoad, then save and
     * read back.
     */
    public static final void main(String[] args)
    {
        String key = "11";
        try
        {
            LQStringMap docMap = new LQStringMap("D:/test.lqdb", 100);
            if (!docMap.containsKey(key))
            {
                docMap.put(key, "value");
            }
            docMap.put("22", "中文");
            docMap.finishLoad();
            docMap.saveLQDBFile("D:/test.lqdb");
            System.out.println(docMap.get("22"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static lqdb_db_data get(LQDB db, byte[] bytesKey)
    {
        return null;
    }
}
