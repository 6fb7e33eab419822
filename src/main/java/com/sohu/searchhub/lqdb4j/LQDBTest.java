/*
 * Exercises LQDB by hand: get wraps a lookup of a byte key, and main reads one key from a
 * read-only file store, then writes 10000 keys, closes, reopens the same file read-only in memory
 * and prints every value back. Each stored value is the key's own bytes.
 */
package com.sohu.searchhub.lqdb4j;

import com.sohu.searchhub.lqdb4j.LQDB.lqdb_db_data;
import com.sohu.searchhub.lqdb4j.LQDB.lqdb_db_key;

import java.io.IOException;

public class LQDBTest {
	
	public static final lqdb_db_data get(LQDB lqdb, byte[] key) throws IOException {
	     lqdb_db_key dkey = new lqdb_db_key();
	     dkey.key = key;
	     // size must match the key length; lqdb_get fills the returned data object.
	     dkey.size = dkey.key.length;
	     int flags = 0;
	     lqdb_db_data data  = new lqdb_db_data();
	     lqdb.lqdb_get(dkey, data, flags);
	     return data;
	}

	
	public static final void main(String[] args) throws IOException {
		LQDB db = new LQDB();
		db.lqdb_open(LQDB.OPEN_OPT.O_RDONLY, LQDB.STORE_OPT.O_FILE, "D:/test.lqdb");
		lqdb_db_data ldd = get(db, "的".getBytes());
		System.out.println(new String(ldd.data,0,ldd.size,"GBK"));
		
		db.lqdb_open(LQDB.OPEN_OPT.O_WRRD, LQDB.STORE_OPT.O_FILE, 100000, 2, "/search/1.lqdb");
		for(int i = 0; i < 10000; i++) {
			lqdb_db_key dkey = new lqdb_db_key();
		     // The trailing NUL char is part of the key bytes, and getBytes uses the platform
		     // default charset, so the read loop must build keys the same way to find them.
		     dkey.key = ("lmz"+i+'\0').getBytes();
		     dkey.size = dkey.key.length;
		     int flags = 0;
		     lqdb_db_data data  = new lqdb_db_data();
		     data.data = dkey.key;
		     data.size = dkey.size;
		     db.lqdb_put(dkey, data, flags);
		}
		db.lqdb_close(0);
		
		db.lqdb_open(LQDB.OPEN_OPT.O_RDONLY, LQDB.STORE_OPT.O_MEM, "/search/1.lqdb");
		for(int i = 0; i < 10000; i++) {
			lqdb_db_key dkey = new lqdb_db_key();
		     dkey.key = ("lmz"+i+'\0').getBytes();
		     dkey.size = dkey.key.length;
		     int flags = 0;
		     lqdb_db_data data  = new lqdb_db_data();
		     db.lqdb_get(dkey, data, flags);
			System.out.println("val:" + new String(data.data,0,data.size,"GBK"));
		}
		
	}
}
