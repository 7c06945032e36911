/*
 * Collects host and JVM metrics into fastjson objects and keeps per-key task counters for one
 * shared profiler. init must run first: it builds an oshi SystemInfo and keeps its hardware and OS
 * views, which the CPU, network and disk methods read. Each show method clears its own reused
 * JSONObject. If sysProfilerFlag has switched its section off, it returns that object empty;
 * otherwise it fills it, and a caught exception switches the section off. getProfilerStatus
 * gathers thread pool, database and counter state from other managers, guarding each part on its
 * own.
 */
package org.zalvilor.profiler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.db.HawkDBManager;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.thread.HawkThreadPool;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * 系统运行指标分析工具盒
 *
 * [CPU|内存|磁盘|网络]信息
 *
 */
public class HawkSysProfiler {

    /**
     * Null until init runs; showCpuInfo, showNetInfo and showDiskInfo read it, so calling them
     * earlier throws inside their try and disables that section.
     */
    private HardwareAbstractionLayer hal;

    /**
     * Also set by init; only showDiskInfo reads it, for the file system's stores.
     */
    private OperatingSystem os;

    /**
     * Counters keyed by the message class string passed to incMsgTask; nothing in this class
     * removes or resets an entry.
     */
    Map<String, AtomicInteger> msgTaskInfo;
    /**
     * Counters keyed by protocol id; incProtoTask fills this map and incSendProtoTask fills
     * sendProtoTaskInfo below.
     */
    Map<Integer, AtomicInteger> protoTaskInfo;
    Map<Integer, AtomicInteger> sendProtoTaskInfo;

    /**
     * Keys are "cpu", "mem", "gc", "network" and "disk"; a missing key means enabled, and this
     * class only ever writes false, so a failed section stays off for the life of the instance.
     */
    Map<String, Boolean> sysProfilerFlag;

    /**
     * Each object is reused by a single show method and returned as is, so the next call clears
     * and refills what an earlier caller still holds.
     */
    JSONObject cpuInfo = new JSONObject();
    JSONObject memInfo = new JSONObject();
    JSONObject netInfo = new JSONObject();
    JSONObject diskInfo = new JSONObject();
    JSONObject gcInfo = new JSONObject();
    JSONObject statusInfo = new JSONObject();

    /**
     * 单例
     */
    private static HawkSysProfiler instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static HawkSysProfiler getInstance() {
        if (instance == null) {
            instance = new HawkSysProfiler();
        }
        return instance;
    }

    /**
     * 单例私有化
     */
    private HawkSysProfiler() {
        // Concurrent maps make the putIfAbsent calls in the inc methods atomic per key.
        msgTaskInfo = new ConcurrentHashMap<>();
        protoTaskInfo = new ConcurrentHashMap<>();
        sendProtoTaskInfo = new ConcurrentHashMap<>();
        sysProfilerFlag = new ConcurrentHashMap<>();
    }

    /**
     * 初始化
     *
     * @return：初始化结果true/false
     */
    public boolean init() {

        // Both views come from one SystemInfo; the method has no failure path of its own and
        // returns true.
        SystemInfo si = new SystemInfo();
        hal = si.getHardware();
        os = si.getOperatingSystem();

        return true;
    }

    /**
     * 关闭
     */
    public void close() {
        // Releases nothing; it only sleeps for 1000 ms through HawkOSOperator.
        HawkOSOperator.osSleep(1000L);
    }

    public Map<String, AtomicInteger> getMsgTaskInfo() {
        return msgTaskInfo;
    }

    public Map<Integer, AtomicInteger> getProtoTaskInfo() {
        return protoTaskInfo;
    }

    public Map<Integer, AtomicInteger> getSendProtoTaskInfo() {
        return sendProtoTaskInfo;
    }

    /**
     * When two threads both see null, putIfAbsent keeps only the first counter, and the second get
     * returns that winner, so neither increment is lost; e.g. two first calls for "A" leave one
     * counter at 2.
     */
    public void incMsgTask(String msgCls) {
        AtomicInteger counter = msgTaskInfo.get(msgCls);
        if (counter == null) {
            msgTaskInfo.putIfAbsent(msgCls, new AtomicInteger());
            counter = msgTaskInfo.get(msgCls);
        }
        counter.incrementAndGet();
    }

    /**
     * Same lookup, putIfAbsent and re-read pattern as incMsgTask, keyed by the int id boxed to
     * Integer.
     */
    public void incProtoTask(int protocolId) {

        AtomicInteger counter = protoTaskInfo.get(protocolId);
        if (counter == null) {
            protoTaskInfo.putIfAbsent(protocolId, new AtomicInteger());
            counter = protoTaskInfo.get(protocolId);
        }
        counter.incrementAndGet();
    }

    public void incSendProtoTask(int protocolId) {
        AtomicInteger counter = sendProtoTaskInfo.get(protocolId);
        if (counter == null) {
            sendProtoTaskInfo.putIfAbsent(protocolId, new AtomicInteger());
            counter = sendProtoTaskInfo.get(protocolId);
        }
        counter.incrementAndGet();
    }

    /**
     * 获取本机各个CPU的使用率
     *
     * @return oshi cpu信息
     */
    public synchronized JSONObject showCpuInfo() {
        // Clearing before the flag check means a disabled section returns an empty object, not
        // stale values.
        cpuInfo.clear();
        if (sysProfilerFlag.containsKey("cpu") && !sysProfilerFlag.get("cpu")) {
            return cpuInfo;
        }
        try {
            CentralProcessor processor = hal.getProcessor();
            // oshi samples load over a 400 ms delay, so this call blocks that long while holding
            // the instance lock that the other synchronized methods also need.
            double[] result = processor.getProcessorCpuLoad(400L);
            for (int i = 0; i < result.length; i++) {
                // Keys are 1-based and values are percentages; e.g. loads {0.25, 0.5} become cpu-1
                // = 25.0 and cpu-2 = 50.0.
                cpuInfo.put("cpu-" + (i + 1), result[i] * 100.0);
            }
        } catch (Exception e) {
            // Once this false is stored, every later call returns at the flag check without
            // touching oshi.
            sysProfilerFlag.put("cpu", false);
            HawkLog.errPrintln("oshi get cpu info exception");
            HawkException.catchException(e);
        }

        return cpuInfo;
    }

    public synchronized JSONObject showMemInfo() {
        memInfo.clear();

        if (sysProfilerFlag.containsKey("mem") && !sysProfilerFlag.get("mem")) {
            return memInfo;
        }

        try {
            // The values are whatever HawkJVMMonitor returns, stored under these two keys
            // unchanged.
            memInfo.put("usedMem", HawkJVMMonitor.getInstance().getUsedMemoryMB());
            memInfo.put("totalMem", HawkJVMMonitor.getInstance().getTotalMemoryMB());
        } catch (Exception e) {
            sysProfilerFlag.put("mem", false);
            HawkLog.errPrintln("get memory info exception, E : {}", e.getMessage());
            HawkException.catchException(e);
        }

        return memInfo;
    }

    /**
     * Synchronized like the other show methods, so concurrent calls never clear and fill the
     * shared gcInfo at the same time.
     */
    public synchronized JSONObject showGcInfo() {
        gcInfo.clear();

        if (sysProfilerFlag.containsKey("gc") && !sysProfilerFlag.get("gc")) {
            return gcInfo;
        }

        try {
            // Index order is fixed by the keys below: 0 and 1 go to the young counts and time, 2
            // and 3 to the full counts and time.
            long[] gc = HawkJVMMonitor.getInstance().getGc();
            gcInfo.put("ygcCount", gc[0]);
            gcInfo.put("ygcTime", gc[1]);
            gcInfo.put("fgcCount", gc[2]);
            gcInfo.put("fgcTime", gc[3]);
        } catch (Exception e) {
            sysProfilerFlag.put("gc", false);
            HawkLog.errPrintln("oshi get memory info exception");
            HawkException.catchException(e);
        }

        return gcInfo;
    }


    public synchronized JSONObject showNetInfo() {

        netInfo.clear();

        if (sysProfilerFlag.containsKey("network") && !sysProfilerFlag.get("network")) {
            return netInfo;
        }

        try {
            // Only the first interface oshi lists is reported; with none, the object is returned
            // empty.
            List<NetworkIF> list = hal.getNetworkIFs();
            if (!list.isEmpty()) {
                NetworkIF net = list.get(0);
                netInfo.put("hwaddr", net.getMacaddr().toUpperCase());
                // An interface with no IPv4 address gets an empty string, not a missing key.
                netInfo.put("address", net.getIPv4addr().length > 0 ? net.getIPv4addr()[0] : "");
                netInfo.put("TxBytes", net.getBytesSent());
                netInfo.put("RxBytes", net.getBytesRecv());
                netInfo.put("TxPackets", net.getPacketsSent());
                netInfo.put("RxPackets", net.getPacketsRecv());
            }
        } catch (Exception e) {
            sysProfilerFlag.put("network", false);
            HawkLog.errPrintln("oshi get network info exception");
            HawkException.catchException(e);
        }

        return netInfo;
    }

    public synchronized JSONObject showDiskInfo() {

        this.diskInfo.clear();

        if (sysProfilerFlag.containsKey("disk") && !sysProfilerFlag.get("disk")) {
            return this.diskInfo;
        }

        try {
            List<HWDiskStore> list = hal.getDiskStores();
            FileSystem fileSystem = os.getFileSystem();
            // Keyed by volume, or by "volume-" plus the store name when the volume is empty, so
            // the keys can meet partition identifications in the join below.
            Map<String, JSONObject> fileSysInfoMap = new HashMap<String, JSONObject>();
            for (OSFileStore fs : fileSystem.getFileStores()) {
                JSONObject json = new JSONObject();
                json.put("mount", fs.getMount());
                json.put("totalSpace", fs.getTotalSpace());
                json.put("freeSpace", fs.getFreeSpace());
                fileSysInfoMap.put(HawkOSOperator.isEmptyString(fs.getVolume()) ? "volume-" + fs.getName() : fs.getVolume(), json);
            }

            Map<String, JSONObject> diskInfoMap = new HashMap<String, JSONObject>();
            for (HWDiskStore disk : list) {
                List<HWPartition> partitions = disk.getPartitions();
                // A disk without partitions is keyed by its own name, so it can only match a file
                // store whose key equals that name.
                if (partitions.isEmpty()) {
                    JSONObject json = new JSONObject();
                    json.put("readBytes", disk.getReadBytes());
                    json.put("writeBytes", disk.getWriteBytes());
                    json.put("disk", disk.getName());
                    diskInfoMap.put(disk.getName(), json);
                    continue;
                }
                for (HWPartition part : partitions) {
                    JSONObject json = new JSONObject();
                    // Each partition is given the whole disk's read and write byte counts and the
                    // disk's name, so the totals below count a disk's I/O once however many of
                    // its partitions match.
                    json.put("readBytes", disk.getReadBytes());
                    json.put("writeBytes", disk.getWriteBytes());
                    json.put("disk", disk.getName());
                    // A later partition with the same identification overwrites the earlier entry
                    // in this HashMap.
                    diskInfoMap.put(part.getIdentification(), json);
                }
            }
            JSONArray diskArray = new JSONArray();
            long total = 0;
            long totalFree = 0;
            long totalUsed = 0;
            long totalReadBytes = 0;
            long totalWriteBytes = 0;
            Set<String> countedDisks = new HashSet<String>();
            for (Map.Entry<String, JSONObject> entry : fileSysInfoMap.entrySet()) {
                // Only file stores whose key also appears in diskInfoMap are reported. This local
                // shadows the field, which is why the field is written as this.diskInfo. HashMap
                // iteration leaves the order of diskInfos unspecified.
                JSONObject diskInfo = diskInfoMap.get(entry.getKey());
                if (diskInfo == null) {
                    continue;
                }
                JSONObject fileInfo = entry.getValue();
                long totalSpace = fileInfo.getLongValue("totalSpace");
                long freeSpace = fileInfo.getLongValue("freeSpace");
                // The percentage comes from the raw byte counts, before the divisions by 1024
                // below.
                double usePercent = ((totalSpace - freeSpace) * 100.0) / totalSpace;
                JSONObject diskObj = new JSONObject();
                diskObj.put("name", entry.getKey());
                diskObj.put("mountDir", fileInfo.getString("mount"));
                // Each value is truncated on its own before being summed, so used need not equal
                // total minus free. For example, 1500 and 600 bytes give total 1, free 0 and used
                // 0, since 900 / 1024 is 0.
                diskObj.put("total", totalSpace / 1024);
                total += totalSpace / 1024;
                diskObj.put("free", freeSpace / 1024);
                totalFree += freeSpace / 1024;
                diskObj.put("used", (totalSpace - freeSpace) / 1024);
                totalUsed += (totalSpace - freeSpace) / 1024;
                diskObj.put("usage", HawkProfilerAnalyzer.decimalFormat.format(usePercent) + "%");
                diskArray.add(diskObj);
                // 读写字节数记录在磁盘信息中, 文件系统信息里没有
                if (countedDisks.add(diskInfo.getString("disk"))) {
                    long readBytes = diskInfo.getLongValue("readBytes");
                    totalReadBytes += readBytes;
                    long writeBytes = diskInfo.getLongValue("writeBytes");
                    totalWriteBytes += writeBytes;
                }
            }
            this.diskInfo.put("diskInfos", diskArray);
            // Unlike the other totals, total is stored as a String.
            this.diskInfo.put("total", String.valueOf(total));
            this.diskInfo.put("totalFree", totalFree);
            this.diskInfo.put("totalUsed", totalUsed);
            this.diskInfo.put("totalReadBytes", totalReadBytes);
            this.diskInfo.put("totalWriteBytes", totalWriteBytes);

        } catch (Exception e) {
            sysProfilerFlag.put("disk", false);
            HawkLog.errPrintln("oshi get disk info exception");
            HawkException.catchException(e);
        }

        return this.diskInfo;
    }

    /**
     * Each section is guarded separately so a failure in one still returns the others; unlike the
     * show methods, failures here never disable later calls. Synchronized like them, since it
     * refills the shared statusInfo.
     */
    public synchronized JSONObject getProfilerStatus() {

        // Clearing first drops sections from the last call, so a section that throws is simply
        // absent from this result.
        statusInfo.clear();

        try {
            // A null manager skips both pool entries, and a null pool skips only its own key.
            if (null != HawkTaskManager.getInstance()) {
                HawkThreadPool threadPool = HawkTaskManager.getInstance().getTaskExecutor();
                if (null != threadPool) {
                    statusInfo.put("threadState", threadPool.getStatusDesc());
                }

                HawkThreadPool extraThreadPool = HawkTaskManager.getInstance().getExtraExecutor();
                if (null != extraThreadPool) {
                    statusInfo.put("extraThreadState", extraThreadPool.getStatusDesc());
                }
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }

        try {
            if (null != HawkDBManager.getInstance()) {
                JSONObject dbState = new JSONObject();
                // The thread count comes from HawkAppCfg while the other two values come from the
                // DB manager; all of them share one try.
                dbState.put("threadCount", HawkAppCfg.getInstance().getDbThreads());
                dbState.put("taskCount", HawkDBManager.getInstance().getThreadPoolTaskSize());
                dbState.put("asyncCount", HawkDBManager.getInstance().getAsyncListSize());

                statusInfo.put("database", dbState);

                JSONObject mysqlState = new JSONObject();
                mysqlState.put("insert", HawkDBManager.getInstance().getDbOpTimes(HawkDBManager.OpType.INSERT));
                mysqlState.put("delete", HawkDBManager.getInstance().getDbOpTimes(HawkDBManager.OpType.DELETE));
                mysqlState.put("update", HawkDBManager.getInstance().getDbOpTimes(HawkDBManager.OpType.UPDATE));
                mysqlState.put("select", HawkDBManager.getInstance().getDbOpTimes(HawkDBManager.OpType.SELECT));
                statusInfo.put("mysqlState", mysqlState);
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }

        try {
            Map<String, AtomicInteger> msgState = HawkSysProfiler.getInstance().getMsgTaskInfo();
            // These maps are stored as JSON text strings, not as nested JSONObjects, so readers
            // must parse them again.
            statusInfo.put("msgTaskState", JSON.toJSONString(msgState));

            Map<Integer, AtomicInteger> protoState = HawkSysProfiler.getInstance().getProtoTaskInfo();
            statusInfo.put("protoTaskState", JSON.toJSONString(protoState));
        } catch (Exception e) {
            HawkException.catchException(e);
        }

        return statusInfo;
    }
}
