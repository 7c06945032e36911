/*
 * Reads JVM and host figures from the platform management beans through one lazily created,
 * synchronized instance. CPU usage and GC figures are deltas: each call reports the change since
 * the previous call (or since construction) and stores the new sample for the next. Figures that
 * need the operating-system bean return -1 when its proxy could not be created; memory figures
 * come from Runtime in whole mebibytes, rounded down.
 */
package org.zalvilor.profiler;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;

import org.zalvilor.log.HawkLog;

public class HawkJVMMonitor {

	private final MBeanServer server;
	private final OperatingSystemMXBean osm;
	private final RuntimeMXBean runtimeMXBean;
	private final ThreadMXBean threadMXBean;

	private long preUpTime = 0;
	private long preCpuTime = 0;
	/**
	 * Young count, young time, full count and full time from the previous getGc call; starting at
	 * zero makes the first call report totals since the JVM started.
	 */
	private long[] lastGcInfo = { 0, 0, 0, 0 };

	private final List<GarbageCollectorMXBean> garbageCollectorMXBeans;

	/**
	 * Collector names are matched exactly; a name in neither set is logged as unknown and left out
	 * of every count.
	 */
	private static Set<String> SUN_JDK_YOUNG_GC_NAMES = new HashSet<String>();

	private static Set<String> SUN_JDK_FULL_GC_NAMES;

	static {
		SUN_JDK_YOUNG_GC_NAMES.add("G1 Young Generation");
		SUN_JDK_YOUNG_GC_NAMES.add("Copy");
		SUN_JDK_YOUNG_GC_NAMES.add("ParNew");
		SUN_JDK_YOUNG_GC_NAMES.add("PS Scavenge");

		SUN_JDK_FULL_GC_NAMES = new HashSet<String>();
		SUN_JDK_FULL_GC_NAMES.add("G1 Old Generation");
		SUN_JDK_FULL_GC_NAMES.add("MarkSweepCompact");
		SUN_JDK_FULL_GC_NAMES.add("PS MarkSweep");
		SUN_JDK_FULL_GC_NAMES.add("ConcurrentMarkSweep");
	}

	private static HawkJVMMonitor instance = null;
	
	public static synchronized HawkJVMMonitor getInstance() {
		if (instance == null) {
			instance = new HawkJVMMonitor();
		}
		return instance;
	}

	/**
	 * Init MXBeans
	 */
	private HawkJVMMonitor() {
		server = ManagementFactory.getPlatformMBeanServer();
		runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		threadMXBean = ManagementFactory.getThreadMXBean();
		garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
		OperatingSystemMXBean _inst = null;
		try {
			// Proxies the com.sun.management variant of the bean, which adds process CPU time and
			// physical memory size; an IOException leaves osm null.
			_inst = ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, OperatingSystemMXBean.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		osm = _inst;
		preUpTime = ManagementFactory.getRuntimeMXBean().getUptime();
		if (osm != null)
			preCpuTime = osm.getProcessCpuTime();
	}

	/**
	 * Cpu usage
	 * 
	 * @return
	 */
	public double getCpuUsage() {
		if (osm == null)
			return -1;

		long _nowCpuTime = osm.getProcessCpuTime();
		// A negative CPU time means the platform does not report it, so -1 is returned and the
		// previous sample is kept.
		if (_nowCpuTime < 0) {
			return -1;
		}

		long _nowUpTime = runtimeMXBean.getUptime();
		long elapseCpuTime = _nowCpuTime - preCpuTime;
		long elapseTime = _nowUpTime - preUpTime;
		// Two calls within the same millisecond give no elapsed time, so -1 is returned and the
		// sample is not advanced.
		if (elapseTime <= 0)
			return -1;

		// CPU time is in nanoseconds and uptime in milliseconds, so elapsed ms times 10000 over
		// cores gives a percentage; e.g. 2,000,000,000 ns over 1000 ms on 4 cores is 2e9 / (1000 *
		// 10000 * 4) = 50.
		double _cpur = elapseCpuTime / (elapseTime * 10000F * osm.getAvailableProcessors());
		preCpuTime = _nowCpuTime;
		preUpTime = _nowUpTime;
		return _cpur;
	}

	/**
	 * Cpu count
	 * 
	 * @return
	 */
	public int getAvailableProcessors() {
		if (osm == null)
			return -1;

		return osm.getAvailableProcessors();
	}

	/**
	 * Physic memory
	 * 
	 * @return
	 */
	public long getTotalPhysicalMemory() {
		if (osm == null) {
			return -1;
		}
		return osm.getTotalPhysicalMemorySize();
	}

	/**
	 * 获取已经使用的内存大小，单位M。
	 * 
	 * @return
	 */
	public long getUsedMemoryMB() {
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
	}
	
	/**
	 * 获取JVM堆剩余的内存，单位M。
	 * 
	 * @return
	 */
	public long getFreeMemoryMB() {
		// Headroom is the heap the JVM may still grow into plus free space in the current heap,
		// e.g. max 4096, total 1024 and free 256 MB gives 3328.
		return (Runtime.getRuntime().maxMemory() -  Runtime.getRuntime().totalMemory() +
				Runtime.getRuntime().freeMemory()) / (1024 * 1024);
	}
	
	/**
	 * JVM heap 总内存
	 * 
	 * @return
	 */
	public long getTotalMemoryMB() {
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}

	/**
	 * Thread count
	 * 
	 * @return
	 */
	public long getThreadCount() {
		return threadMXBean.getThreadCount();
	}

	/**
	 * Gc collect info
	 * 
	 * @return long[4]
	 */
	public long[] getGc() {
		long[] gcData = new long[4];
		for (GarbageCollectorMXBean gc : garbageCollectorMXBeans) {

			if (SUN_JDK_YOUNG_GC_NAMES.contains(gc.getName())) {
				gcData[0] += gc.getCollectionCount();
				gcData[1] += gc.getCollectionTime();
				continue;
			}

			if (SUN_JDK_FULL_GC_NAMES.contains(gc.getName())) {
				gcData[2] += gc.getCollectionCount();
				gcData[3] += gc.getCollectionTime();
				continue;
			}

			HawkLog.warnPrintln("Unknown gc name:[{}]", gc.getName());
		}
		// temp keeps the running total so the next call subtracts from it, e.g. 12 young
		// collections now after 10 last time reports 2.
		for (int i = 0; i < gcData.length; i++) {
			long temp = gcData[i];
			gcData[i] -= lastGcInfo[i];
			lastGcInfo[i] = temp;
		}
		return gcData;
	}
}
