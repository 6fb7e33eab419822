package com.sohu.searchhub.memcached;

import java.io.Serializable;
import java.util.Date;

/**
 * Memcached中的对象的生存有效期 ，缓冲管理器检测Memcached中的对象是否在指定时间段中存在，如果不存在，缓冲管理器中对应时间片段的数组
 * 就不需要维持对应Key
 * 
 */
public interface MemoryCacheable extends Serializable {
	/** 对Cache内对象Date类型的Long值，指定最大的生存过期时间(7天) */
	public final long UNLIMITED_VALID_TIME = 7 * 24 * 60 * 60 * 1000L;
	/** 对Cache内对象Date类型的Long值，指定1天的生存过期时间 */
	public final long LIMITED_VALID_TIME = 24 * 60 * 60 * 1000L;

	/** 指定Cache对象是否来自Cache，true为Cache */
	public boolean isFromCache();

	/** 设置是否为来自Cache，true为Cache */
	public void setFromCache(boolean fromCache);

	/** 将Cache中的Key从管理中删除的时间 当Date时间到达，缓冲管理器的后台线程就会将对应的Key从其维持的数据结构中删除 */
	public Date getCleanDate();

	/** 将Cache中的对象从Memcached中删除的时间 */
	public Date getExpireDate();
}
