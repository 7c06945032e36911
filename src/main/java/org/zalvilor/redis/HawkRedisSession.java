package org.zalvilor.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Tuple;

/**
 * redis操作的封装
 * 用于实例化后持有Jedis对象, 以提供对应功能
 */
public class HawkRedisSession {
    private JedisPool jedisPool;

    /**
     * 初始化redis连接池
     * @return
     */
    public boolean init(String addr, int port, int timeout, String password, HawkRedisPoolConfig jedisPoolConfig) {
        // A second init call is refused with false and leaves the existing pool in place, so the
        // address, port and password stay bound to the first successful call.
        if (jedisPool != null) {
            return false;
        }
        try {
            if (jedisPoolConfig == null) {
                jedisPoolConfig = new HawkRedisPoolConfig();
            }
            // An empty or null password selects the constructor without AUTH. Passing an empty
            // password to the other constructor would send AUTH with nothing.
            if (HawkOSOperator.isEmptyString(password)) {
                jedisPool = new JedisPool(jedisPoolConfig, addr, port, timeout);
            } else {
                jedisPool = new JedisPool(jedisPoolConfig, addr, port, timeout, password);
            }
            // Borrowing one connection right away checks that the server is reachable. Pool
            // construction alone may not connect, so init returns true only after a real
            // connection was obtained and handed back.
            Jedis jedis = getJedis();
            if (jedis == null) {
                HawkLog.errPrintln("jedis pool init failed, addr: {}, port: {}", addr, port);
                // The failed pool is dropped, so a later init can try again.
                jedisPool.destroy();
                jedisPool = null;
                return false;
            }
            // close() on a pooled Jedis returns it to the pool rather than closing the socket.
            jedis.close();
            HawkLog.logPrintln("jedis pool init success, addr: {}, port: {}", addr, port);
        } catch (Exception e) {
            HawkException.catchException(e);
            return false;
        }
        return true;
    }

    /**
     * 从连接池获取Jedis实例
     * 需要显式调用close方法释放实例
     * @return
     */
    public Jedis getJedis() {
        try {
            // A null pool here means init was never called or did not succeed.
            if (jedisPool == null) {
                return null;
            }
            Jedis jedis = jedisPool.getResource();
            if (jedis == null) {
                HawkLog.errPrintln("jedis pool resource lack");
            }
            return jedis;
        } catch (Exception e) {
            HawkException.catchException(e);
            return null;
        }
    }

    /**
     * 自增1, 返回自增后结果
     * @param key
     * @return
     */
    public long increase(String key) {
        // When getJedis returns null, the call on jedis throws NullPointerException. The catch
        // below handles it, so an unavailable pool yields the same fallback as a Redis error.
        // Methods written this way rely on that catch instead of an explicit null check.
        try (Jedis jedis = getJedis()) {
            return jedis.incr(key);
        } catch (Exception e) {
            HawkException.catchException(e);
            // A 0 result cannot be told apart from a counter that really reached 0, for example
            // after increments of +1 and -1.
            return 0;
        }
    }

    /**
     * 自增 add, 返回自增后结果
     * @param key
     * @param add
     * @return
     */
    public long increaseBy(String key, long add, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.incrBy(key, add);
                // The expireSeconds > 0 guard appears in every pipelined method. Zero or a
                // negative value leaves any existing TTL untouched rather than deleting the key,
                // which is what EXPIRE with a non-positive value would do.
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                // resp.get() may only be called after sync(). Before that the Response has no
                // value and Jedis throws.
                pipeline.sync();
                // Unboxing a null Long would throw, and that too ends in the catch returning 0.
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return 0;
        }
    }

    /**
     * 获取string数据
     * @param key
     * @return
     */
    public String getString(String key) {
        return getString(key, 0);
    }

    /**
     * 通过pipeline获取string数据
     * @param key
     * @return
     */
    public String getString(String key, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<String> resp = pipeline.get(key);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            // null means either that the key is missing or that the read failed. Callers cannot
            // tell the two apart.
            return null;
        }
    }

    /**
     * 通过pipeline获取byte数据
     * @param key
     * @return
     */
    public byte[] getBytes(byte[] key, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<byte[]> resp = pipeline.get(key);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return null;
        }
    }

    public byte[] getBytes(byte[] key) {
        return getBytes(key, 0);
    }

    /**
     * 设置string数据
     * @param key
     * @param value
     * @return
     */
    public boolean setString(String key, String value) {
        return setString(key, value, 0);
    }

    /**
     * 设置bytes数据
     * @param key
     * @param bytes
     * @return
     */
    public boolean setBytes(String key, byte[] bytes) {
        return setBytes(key, bytes, 0);
    }

    /**
     * set string 数据
     */
    public boolean setString(String key, String value, int expireSeconds) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        Pipeline p = null;
        try {
            p = jedis.pipelined();
            p.set(key, value);
            if (expireSeconds > 0) {
                p.expire(key, expireSeconds);
            }
            // syncAndReturnAll returns one reply per queued command in order: index 0 is the SET
            // reply and index 1, if present, the EXPIRE reply. Only the SET reply decides the
            // result.
            List<Object> rlt = p.syncAndReturnAll();
            if (rlt.isEmpty()) {
                return false;
            }
            // Only an OK SET reply counts as success. A failure reply is carried in the list as
            // an exception object.
            return "OK".equals(rlt.get(0));
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            if (p != null) {
                try {
                    p.close();
                } catch (Exception e) {
                    HawkException.catchException(e);
                }
            }
            jedis.close();
        }
        return false;
    }

    /**
     * set bytes 数据
     * @param key
     * @param value
     * @param expireSeconds
     * @return
     */
    public boolean setBytes(String key, byte[] value, int expireSeconds) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        Pipeline p = null;
        try {
            p = jedis.pipelined();
            p.set(key.getBytes(), value);
            if (expireSeconds > 0) {
                p.expire(key.getBytes(), expireSeconds);
            }
            List<Object> rlt = p.syncAndReturnAll();
            if (rlt.isEmpty()) {
                return false;
            }
            return "OK".equals(rlt.get(0));
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            if (p != null) {
                try {
                    p.close();
                } catch (Exception e) {
                    HawkException.catchException(e);
                }
            }
            jedis.close();
        }
        return false;
    }

    /**
     * 判断key是否存在于redis中
     * @param key
     * @return
     */
    public boolean exists(String key) {
        try (Jedis jedis = getJedis()) {
            return jedis.exists(key);
        } catch (Exception e) {
            HawkException.catchException(e);
            return false;
        }
    }

    /**
     * 删除数据
     * @param key
     * @param bytes
     * @return
     */
    public boolean delete(String key, boolean bytes) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        try {
            if (bytes) {
                return jedis.del(key.getBytes())>0;
            }
            return jedis.del(key) > 0;
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return false;
    }

    /**
     * 删除数据
     * @param key
     * @return
     */
    public long del(String key) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return 0;
        }
        try {
            return jedis.del(key);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0;
    }

    /**
     * 删除数据
     * @param key
     * @return
     */
    public long del(byte[] key) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return 0;
        }
        try {
            return jedis.del(key);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0;
    }

    /**
     * 设置超时时间
     * @param key
     * @param expireSeconds
     * @return
     */
    public boolean expire(String key, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            if (expireSeconds > 0) {
                jedis.expire(key, expireSeconds);
            }
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * 获取哈希表数据
     * @param key
     * @param field
     * @return
     */
    public String hGet(String key, String field, int expireSeconds) {
        try(Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<String> resp = pipeline.hget(key, field);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return null;
    }

    /**
     * 获取哈希表数据
     * @param key
     * @param field
     * @return
     */
    public String hGet(String key, String field) {
        return hGet(key, field, 0);
    }

    /**
     * 获取哈希表数据 to bytes
     * @param key
     * @param field
     * @return
     */
    public byte[] hGetBytes(String key, String field) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return null;
        }
        try {
            return jedis.hget(key.getBytes(), field.getBytes());
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return null;
    }

    /**
     * 获取哈希表全部数据 to bytes
     * @param key
     * @return
     */
    public Map<byte[], byte[]> hGetAllBytes(byte[] key) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return null;
        }
        try {
            return jedis.hgetAll(key);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return null;
    }

    /**
     * 获取哈希表的值
     * @param key
     * @return
     */
    public List<String> hVals(String key, int expireSeconds) {
        try(Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<List<String>> resp = pipeline.hvals(key);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        // Collections.emptyList/emptySet/emptyMap fallbacks throw on modification. Callers that
        // mutate the result must copy it first.
        return Collections.emptyList();
    }

    /**
     * 获取哈希表的值
     * @param key
     * @return
     */
    public List<String> hVals(String key) {
        return hVals(key, 0);
    }

    /**
     * 获取哈希的值 to bytes
     * @param key
     * @return
     */
    public List<byte[]> hValsBytes(String key) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return Collections.emptyList();
        }
        try {
            return jedis.hvals(key.getBytes());
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return Collections.emptyList();
    }

    /**
     * 获取哈希表的key-value对
     * @param key
     * @return
     */
    public Map<String, String> hGetAll(String key, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Map<String, String>> resp = pipeline.hgetAll(key);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptyMap();
    }

    /**
     * 获取哈希表的key-value对
     * @param key
     * @return
     */
    public Map<String, String> hGetAll(String key) {
        return hGetAll(key, 0);
    }

    /**
     * 哈希获取多个指定数据
     * @param key
     * @param fields
     * @return
     */
    public List<String> hmGet(String key, String... fields) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return Collections.emptyList();
        }
        try {
            return jedis.hmget(key, fields);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return Collections.emptyList();
    }

    /**
     * 哈希获取多个指定数据
     * @param key
     * @param fields
     * @return
     */
    public List<byte[]> hmGet(byte[] key, byte[]... fields) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return Collections.emptyList();
        }
        try {
            return jedis.hmget(key, fields);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return Collections.emptyList();
    }

    /**
     * 哈希添加多个key-value对
     * @param key
     * @param hash
     * @return
     */
    public boolean hmSet(String key, Map<String, String> hash, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<String> resp = pipeline.hmset(key, hash);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get().trim().equals("OK");
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * 哈希添加多个key-value对 to bytes
     * @param key
     * @param hash
     * @param expireSeconds
     * @return
     */
    public boolean hmSetBytes(String key, Map<byte[], byte[]> hash, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<String> resp = pipeline.hmset(key.getBytes(), hash);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get().trim().equals("OK");
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * 添加key-value对
     * @param key
     * @param field
     * @param value
     * @return
     */
    public long hSet(String key, String field, String value, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> result = pipeline.hset(key, field, value);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return result.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    public long hSet(String key, String field, String value) {
        return hSet(key, field, value, 0);
    }

    /**
     * 添加key-value对
     * @param key
     * @param field
     * @param value
     * @return
     */
    public long hSetBytes(String key, String field, byte[] value) {
        return hSetBytes(key, field, value, 0);
    }

    public long hSetBytes(String key, String field, byte[] value, int expireSeconds) {
        return hSetBytes(key.getBytes(), field.getBytes(), value, expireSeconds);
    }

    /**
     * Core of the hSetBytes overloads. The String overloads encode key and field with the platform
     * default charset and delegate here.
     */
    public long hSetBytes(byte[] key, byte[] field, byte[] value, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> result = pipeline.hset(key, field, value);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return result.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    /**
     * 删除字段
     * @param key
     * @param field
     * @return
     */
    public Long hDel(String key, String... field) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.hdel(key, field);
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    /**
     * 删除字段 to bytes
     * @param key
     * @param field
     * @return
     */
    public long hDelBytes(String key, byte[]... field) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.hdel(key.getBytes(), field);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1;
    }

    /**
     * 设置哈希key-value
     * 如果field存在, 则操作无效
     * @param key
     * @param field
     * @param value
     * @return
     */
    public long hSetNx(String key, String field, String value) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.hsetnx(key, field, value);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1;
    }

    /**
     * 获取哈希长度
     * @param key
     * @param bytes
     * @return
     */
    public long hLen(String key, boolean bytes) {
        Jedis jedis = getJedis();
        if (jedis == null){
            return 0;
        }
        try {
            if (bytes) {
                return jedis.hlen(key.getBytes());
            }
            return jedis.hlen(key);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0;
    }

    /**
     * 获取哈希的key
     * @param key
     * @return
     */
    public Set<String> hKeys(String key, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Set<String>> resp = pipeline.hkeys(key);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptySet();
    }

    /**
     * 判断哈希中是否存在字段
     * @param key
     * @param field
     * @return
     */
    public Boolean hExists(String key, String field, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Boolean> resp = pipeline.hexists(key, field);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * 哈希字段自增
     * @param key
     * @param field
     * @param value
     * @return
     */
    public boolean hIncrBy(String key, String field, int value) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        try {
            jedis.hincrBy(key, field, value);
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return false;
    }

    /**
     * 哈希字段自增
     * @param key
     * @param field
     * @param value
     * @return
     */
    public boolean hIncrBy(String key, String field, int value, int expireSeconds) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        try {
            jedis.hincrBy(key, field, value);
            if (expireSeconds > 0) {
                jedis.expire(key, expireSeconds);
            }
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return false;
    }

    /**
     * 设置key-value带超时时间
     * @param key
     * @param seconds
     * @param value
     * @return
     */
    public boolean setEx(String key, int seconds, String value) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        try {
            jedis.setex(key, seconds, value);
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return false;
    }

    /**
     * Byte-valued SETEX. The key is encoded with the platform default charset, and seconds must be
     * positive or the call returns false.
     */
    public boolean setBytesEx(String key, int seconds, byte[] bytes) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        try {
            jedis.setex(key.getBytes(), seconds, bytes);
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return false;
    }

    /**
     * 获取list指定位置的内容
     * @param key
     * @param start
     * @param end
     * @return
     */
    public List<String> lRange(String key, long start, long end, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<List<String>> resp = pipeline.lrange(key, start, end);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return new ArrayList<>();
    }

    /**
     * 获取list指定位置的内容 to bytes
     * @param key
     * @param start
     * @param end
     * @return
     */
    public List<byte[]> lRange(byte[] key, long start, long end, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<List<byte[]>> resp = pipeline.lrange(key, start, end);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptyList();
    }

    /**
     * 替换指定位置的内容
     * @param key
     * @param index
     * @param value
     * @return
     */
    public String lSet(String key, long index, String value) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return null;
        }
        try {
            return jedis.lset(key, index, value);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return null;
    }

    /**
     * 列表右端追加
     * @param key
     * @param value
     * @return
     */
    public Long rPush(String key, int expireSeconds, String... value) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.rpush(key, value);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    /**
     * 列表右端追加 to bytes
     * @param key
     * @param value
     * @return
     */
    public long rPushBytes(String key, byte[]... value) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.rpush(key.getBytes(), value);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1L;
    }

    /**
     * 列表左端追加
     * @param key
     * @param value
     * @return
     */
    public Long lPush(byte[] key, int expireSeconds, byte[]... value) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.lpush(key, value);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    /**
     * 获取列表长度
     * @param key
     * @return
     */
    public long lLen(String key) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.llen(key);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1L;
    }

    /**
     * 获取列表长度 to bytes
     * @param key
     * @param expireSeconds
     * @return
     */
    public Long lLen(byte[] key, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.llen(key);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    /**
     * 列表左端追加
     * @param key
     * @param value
     * @return
     */
    public Long lPush(String key, int expireSeconds, String... value) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.lpush(key, value);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    /**
     * 列表左端弹出
     */
    public void lPop(String key, boolean bytes) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return;
        }
        try {
            if (bytes) {
                jedis.lpop(key.getBytes());
            } else {
                jedis.lpop(key);
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
    }

    /**
     * 修剪列表
     * @param key
     * @param start
     * @param end
     * @return
     */
    public String lTrim(String key, long start, long end) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return null;
        }
        try {
            return jedis.ltrim(key, start, end);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return null;
    }

    /**
     * 修剪列表 to bytes
     * @param key
     * @param start
     * @param end
     * @return
     */
    public String lTrim(byte[] key, long start, long end, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<String> resp = pipeline.ltrim(key, start, end);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return null;
    }

    /**
     * 删除元素
     * @param key
     * @param count
     * @param value
     * @return
     */
    public Long lRem(String key, int count, String value) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return 0L;
        }
        try {
            return jedis.lrem(key, count, value);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0L;
    }

    /**
     * 获取指定index位置元素
     * @param key
     * @param index
     * @return
     */
    public String lIndex(String key, long index) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return null;
        }
        try {
            return jedis.lindex(key, index);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return null;
    }

    /**
     * Return the specified range of elements in the sorted set stored at key. The elements are considered to be ordered
     * from the highest to the lowest score. Descending lexicographical order is used for elements with equal score.
     * @param key
     * @param start
     * @param end
     * @return
     */
    public Set<Tuple> zRevrangeWithScores(String key, long start, long end, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Set<Tuple>> resp = pipeline.zrevrangeWithScores(key, start, end);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptySet();
    }

    /**
     * Return the specified range of elements in the sorted set stored at key. 闭区间[start, end]
     * @param key
     * @param start
     * @param end
     * @return
     */
    public Set<Tuple> zRangeWithScores(String key, long start, long end, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Set<Tuple>> resp = pipeline.zrangeWithScores(key, start, end);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptySet();
    }

    /**
     * Return the specified range of elements in the sorted set stored at key. 闭区间[start, end]
     * @param key
     * @param start
     * @param end
     * @return
     */
    public Set<String> zRange(String key, long start, long end, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Set<String>> resp = pipeline.zrange(key, start, end);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptySet();
    }

    /**
     * Returns the specified range of elements in the sorted set stored at key. 闭区间[start, end]
     * The elements are considered to be ordered from the highest to the lowest score. 降序
     * The elements having the same score are returned in reverse lexicographical order.
     * @param key
     * @param start
     * @param end
     * @return
     */
    public Set<String> zRevRange(String key, long start, long end, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Set<String>> resp = pipeline.zrevrange(key, start, end);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptySet();
    }

    /**
     * Return the all the elements in the sorted set at key with a score between max and min (including elements with score equal to max or min). 闭区间[min, max]
     * @param key
     * @param min
     * @param max
     * @return
     */
    public Set<String> zRangeByScore(String key, long min, long max, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Set<String>> resp = pipeline.zrangeByScore(key, min, max);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptySet();
    }

    /**
     * Return the all the elements in the sorted set at key with a score between max and min (including elements with score equal to max or min). 闭区间[min, max]
     * @param key
     * @param min
     * @param max
     * @return
     */
    public Set<byte[]> zRangeByScore(byte[] key, long min, long max, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Set<byte[]>> resp = pipeline.zrangeByScore(key, min, max);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return Collections.emptySet();
    }

    /**
     * Returns the rank of member in the sorted set stored at key, with the scores ordered from low to high.
     * @param key
     * @param member
     * @return
     */
    public Long zRank(String key, String member) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.zrank(key, member);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1L;
    }

    /**
     * Returns the rank of member in the sorted set stored at key, with the scores ordered from high to low.
     * The rank (or index) is 0-based, which means that the member with the highest score has rank 0.
     * @param key
     * @param member
     * @return
     */
    public Long zrevrank(String key, String member, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.zrevrank(key, member);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
            return -1L;
        }
    }

    /**
     * Returns the score of member in the sorted set at key.
     * @param key
     * @param member
     * @return
     */
    public Double zScore(String key, String member, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Double> resp = pipeline.zscore(key, member);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return 0.0;
    }

    /**
     * Remove the specified members from the sorted set stored at key. Non existing members are ignored.
     * @param key
     * @param members
     * @return
     */
    public Long zRem(String key, int expireSeconds, String... members) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.zrem(key, members);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return 0L;
    }

    /**
     * Remove the specified bytes from the sorted set stored at key. Non existing members are ignored.
     * @param key
     * @param members
     * @return
     */
    public Long zRem(byte[] key, byte[]... members) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return 0L;
        }
        try {
            return jedis.zrem(key, members);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0L;
    }

    /**
     * Adds member with score to the sorted set stored at key. If member already exists, its score is updated.
     * @param key
     * @param score
     * @param member
     * @return
     */
    public Long zAdd(String key, double score, String member, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.zadd(key, score, member);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return -1L;
    }

    public Long zAdd(String key, double score, String member) {
        return zAdd(key, score, member, 0);
    }

    /**
     * Adds member with score to the sorted set stored at key. If member already exists, its score is updated.
     * @param key
     * @param score
     * @param member
     * @return
     */
    public Long zAdd(byte[] key, double score, byte[] member, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.zadd(key, score, member);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return -1L;
    }

    public Long zAdd(byte[] key, double score, byte[] member) {
        return zAdd(key, score, member, 0);
    }

    /**
     * Adds all the elements in the specified dictionary at the specified key as the form of member => score to the
     * sorted set stored at key. If member already exists, its score is updated.
     * @param key
     * @param members
     * @return
     */
    public Long zAdd(String key, Map<String, Double> members, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.zadd(key, members);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return -1L;
    }

    public Long zAdd(String key, Map<String, Double> members) {
        return zAdd(key, members, 0);
    }

    /**
     * Return the number of elements in the sorted set at key with a score between min and max.
     * The min and max arguments have the same semantics as described for zrangebyscore.
     * @param key
     * @param min
     * @param max
     * @return
     */
    public Long zCount(String key, long min, long max) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return (0L);
        }
        try {
            return jedis.zcount(key, min, max);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0L;
    }

    /**
     * Return the number of elements in the sorted set at key with a score between min and max.
     * The min and max arguments have the same semantics as described for zrangebyscore.
     * @param key
     * @param min
     * @param max
     * @return
     */
    public Long zCount(byte[] key, long min, long max) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return (0L);
        }
        try {
            return jedis.zcount(key, min, max);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0L;
    }

    /**
     * Remove the specified range of elements from the sorted set stored at key. 闭区间[start, end]
     * @param key
     * @param start
     * @param end
     * @return
     */
    public Long zRemrangeByRank(String key, long start, long end) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.zremrangeByRank(key, start, end);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1L;
    }

    /**
     * Remove the specified range of elements from the sorted set stored at key. 闭区间[start, end]
     * @param key
     * @param start
     * @param end
     * @return
     */
    public Long zRemrangeByRank(byte[] key, long start, long end) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.zremrangeByRank(key, start, end);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1L;
    }

    /**
     * If member already exists in the sorted set adds the increment to its score and updates the position of the element in the sorted set accordingly.
     * If member does not already exist in the sorted set it is added with increment as its score (as if its previous score was 0.0).
     * If key does not exist a new sorted set with the specified member as sole member is created.
     * @param key
     * @param member
     * @param increment
     * @return
     */
    public Double zIncrby(String key, String member, double increment, int expireSeconds) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Double> resp = pipeline.zincrby(key, increment, member);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return 0.0;
    }


    /**
     * remove jedis set
     * @param key
     * @param members
     * @return
     */
    public Long sRem(String key, String... members) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return -1L;
        }
        try {
            return jedis.srem(key, members);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return -1L;
    }

    /**
     * 获取set集合成员的列表
     * @param key
     * @return
     */
    public Set<String> sMembers(String key) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return Collections.emptySet();
        }
        try {
            return jedis.smembers(key);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return Collections.emptySet();
    }

    /**
     * 添加set成员
     * @param key
     * @param members
     * @return
     */
    public Long sAdd(String key, int expireSeconds, String... members) {
        try (Jedis jedis = getJedis()) {
            try (Pipeline pipeline = jedis.pipelined()) {
                Response<Long> resp = pipeline.sadd(key, members);
                if (expireSeconds > 0) {
                    pipeline.expire(key, expireSeconds);
                }
                pipeline.sync();
                return resp.get();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return 0L;
    }

    /**
     * Returns 0 both for a missing set and on failure.
     */
    public long sCard(String key) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return 0L;
        }
        try {
            return jedis.scard(key);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return 0L;
    }

    /**
     * set集合检查
     * @param key
     * @param member
     * @return
     */
    public boolean sIsmember(String key, String member) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        try {
            return jedis.sismember(key, member);
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return false;
    }

    /**
     * 如果key不存在, 则对应key-value设置成功
     * @param key
     * @param val
     * @return
     */
    public boolean setNx(String key, String val) {
        Jedis jedis = getJedis();
        if (jedis == null) {
            return false;
        }
        try {
            return jedis.setnx(key, val) == 1L;
        } catch (Exception e) {
            HawkException.catchException(e);
        } finally {
            jedis.close();
        }
        return false;
    }
}
