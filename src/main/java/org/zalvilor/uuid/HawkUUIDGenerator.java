/*
 * Builds string IDs of the form serverId-secondsOffset-counter for Hibernate entities, and
 * converts them to and from a packed long. Until prepareUUIDGenerator sets a server ID, genUUID
 * returns a random UUID with its dashes removed. genUUID keeps the current and latest seconds and
 * their counters in static fields that change only under the class lock, so IDs stay distinct
 * across threads and when the clock steps back.
 */
package org.zalvilor.uuid;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.UUID;

import org.zalvilor.db.HawkDBEntity;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkTime;
import org.zalvilor.util.HawkNumberConvert;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.UUIDGenerator;

/**
 * UUID的生成工具，格式为：
 * serverId-秒数偏移-秒内自增
 * 转为long时serverId在高位，其后依次为秒数偏移和秒内自增
 */
public class HawkUUIDGenerator extends UUIDGenerator {
    /**
     * Not read by the generator.
     */
    static final int UUID_MAX_LENGTH = 32;
    /**
     * Subtracted from the current seconds, so the middle ID part is an offset rather than the raw
     * clock value.
     */
    static volatile int UUID_TIME_BASE = 1510000000;
    static String serverId = null;
    /**
     * lastSeconds and secondsId hold the second in use and its counter; maxSeconds and
     * maxSecondsId hold the latest second reached and the highest counter recorded at a change of
     * second.
     */
    static volatile int lastSeconds = 0;
    static volatile int secondsId = 0;
    static volatile int maxSeconds = 0;
    static volatile int maxSecondsId = 0;
    
    /**
     * Masks for the packed long: 29 bits of seconds offset sit above 17 bits of counter, and the
     * top 18 bits hold the server ID.
     */
    static final long TIME_BIT        = 0x00003FFFFFFE0000L;
    static final long INCREASE_NUM_BIT = 0x000000000001FFFFL;
    static final long SERVER_ID_BIT   = 0xFFFFC00000000000L;
    
    public static void prepareUUIDGenerator(String serverId) {
        // Empty or non-numeric input leaves the earlier server ID unchanged, and a parse error is
        // passed to catchException.
        if (!HawkOSOperator.isEmptyString(serverId)) {
            try {
                HawkUUIDGenerator.serverId = 
                        HawkNumberConvert.convertString(Integer.valueOf(serverId));
            } catch (Exception e) {
                HawkException.catchException(e);
            }
        }
    }
    
    @Override
    public Serializable generate(SessionImplementor session, Object object)
            throws HibernateException {
        if (object instanceof HawkDBEntity) {
            Field field = HawkDBEntity.getUUIDField(object.getClass().getSimpleName());
            if (field != null) {
                String value = null;
                try {
                    // A value already set on the entity is kept as its ID; a failed read is only
                    // reported, and a new ID is generated instead.
                    value = (String) field.get(object);
                } catch (Exception e) {
                    HawkException.catchException(e);
                }
                if (!HawkOSOperator.isEmptyString(value)) {
                    return value;
                }
            }
        }
        
        String uuid = genUUID();
        if (uuid == null || uuid.length() <= 0) {
            uuid = super.generate(session, object).toString().replace("-", "");
        }

        return uuid;
    }
    
    public static String genUUID() {
        if (HawkOSOperator.isEmptyString(serverId)) {
            return UUID.randomUUID().toString().replace("-", "");
        }

        int curSeconds = HawkTime.getSeconds();
        int curSecondsId = 0;

        synchronized (HawkUUIDGenerator.class) {
            // Example: with lastSeconds 100, secondsId 7 and maxSeconds 100, a clock back at 99
            // records maxSecondsId 7 and resumes at 8; a clock moving on to 101 restarts the
            // counter and issues 1.
            if (curSeconds != lastSeconds) {
                if (secondsId > maxSecondsId) {
                    maxSecondsId = secondsId;
                }
                lastSeconds = curSeconds;
                // 时间未超过已用过的最大秒数时，自增从已用过的最大值继续，避免重复
                if (maxSeconds >= curSeconds) {
                    secondsId = maxSecondsId;
                } else {
                    secondsId = 0;
                }
                if (curSeconds > maxSeconds) {
                    maxSeconds = curSeconds;
                }
            }
            curSecondsId = ++secondsId;
        }

        return String.format("%s-%s-%s", serverId, 
                HawkNumberConvert.convertString(curSeconds - UUID_TIME_BASE), 
                HawkNumberConvert.convertString(curSecondsId));
    }
    
    public static long strUUID2Long(String uuid) {
        String[] values = uuid.split("-");
        if (values.length != 3) {
            throw new InvalidParameterException("incorrect uuid: " + uuid);
        }
        
        long serverId = HawkNumberConvert.convertLong(values[0]);
        long time = HawkNumberConvert.convertLong(values[1]);
        long increNum = HawkNumberConvert.convertLong(values[2]);
        // Each part must fit its field, with seconds below 2^29 and the counter below 131072, or
        // it spills into the bits above. Example: parts 5, 3 and 2 give 5<<46 | 3<<17 | 2 =
        // 351843721281538.
        return (serverId << 46) | (time << 17) | increNum;
    }
    
    public static String longUUID2Str(long uuid) {
        StringBuilder sb = new StringBuilder(15);
        sb.append(HawkNumberConvert.convertString(uuid >> 46));
        sb.append("-");
        sb.append(HawkNumberConvert.convertString((uuid & TIME_BIT) >> 17));
        sb.append("-");
        sb.append(HawkNumberConvert.convertString(uuid & INCREASE_NUM_BIT));
        return sb.toString();
    }
}
