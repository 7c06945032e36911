/*
 * Base for parsed configuration records: setStorage assigns the owning storage and a resource type
 * together (ResType XML 1 or KV 2). assemble, checkValid and onParseBegin are overridable hooks
 * with pass-through defaults. In debug mode with the modify check enabled, assemble fingerprints
 * the record's own instance fields with MD5 and throws if they differ from the fingerprint taken
 * on the first pass. Id and CombineId are retained at runtime for reflective lookup of key fields.
 */
package org.zalvilor.config;

import com.alibaba.fastjson.annotation.JSONField;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.cryption.HawkMd5;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;
import org.zalvilor.serializer.HawkSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;

public abstract class HawkConfigBase implements HawkReloadable {
	protected static class ResType {
		final static int XML = 1;
		final static int KV = 2;
	}
	protected static final Logger logger = LoggerFactory.getLogger("Hawk");
	/**
	 * 唯一ID的字段
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD, ElementType.METHOD })
	public @interface Id {
	}
	
	/**
	 * 代表联合主键ID的字段
	 * 
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface CombineId {
		String[] fields() default { "" };
	}
	/**
	 * 用以组合处理解析后的数值.
	 */
	protected boolean assemble() {
		// 元数据防篡改检查
		if (HawkAppCfg.getInstance().isDebug() && HawkAppCfg.getInstance().getConfigModifyCheck() > 0) {
			checkDataModify();
		}
		return true;
	}
	protected boolean checkValid() {
		return true;
	}
	
	@JSONField(serialize = false)
	private HawkConfigStorage storage;
	
	@JSONField(serialize = false)
	private String dataMd5 = null;

	@JSONField(serialize = false)
	private int resType = 0;

	protected NamedNodeMap onParseBegin(NamedNodeMap attrMap) {
		return attrMap;
	}
	public HawkConfigBase() {
	}
	public HawkConfigStorage getStorage() {
		return storage;
	}
	public void setStorage(HawkConfigStorage storage, int resType) {
		this.storage = storage;
		this.resType = resType;
	}
	
	public int getResType() {
		return resType;
	}
	
	protected void checkDataModify() {
		String calcMd5 = null;
		List<Object> fieldVals = new LinkedList<Object>();
		try {
			// Only fields declared by the runtime subclass itself are hashed, minus static and
			// final ones; inherited fields, including storage and dataMd5 here, lie outside
			// getDeclaredFields, so storing the hash never changes the next hash.
			for (Field field : getClass().getDeclaredFields()) {
				if ((field.getModifiers() & Modifier.STATIC) != 0) {
					continue;
				}
				if ((field.getModifiers() & Modifier.FINAL) != 0) {
					continue;
				}

				field.setAccessible(true);
				fieldVals.add(field.get(this));
			}
			
			calcMd5 = HawkMd5.makeMD5(HawkSerializer.serialize(fieldVals));
		} catch (Exception e) {
			// On failure calcMd5 stays null: on a first pass the baseline stays null, but once a
			// baseline exists the null never matches it and the record is reported as modified.
			HawkException.catchException(e);
		}
		
		// 首次计算或数据一致
		if (this.dataMd5 == null || this.dataMd5.equals(calcMd5)) {
			this.dataMd5 = calcMd5;
			return;
		}
		
		// The manager is notified before the error is logged and thrown, so it learns of the
		// damaged class even though the caller gets a RuntimeException.
		HawkConfigManager.getInstance().notifyConfigDamaged(this.getClass());
		
		String errMsg = "config data been modified: " + this.getClass().getName();
		HawkLog.errPrintln(errMsg);
		throw new RuntimeException(errMsg);
	}
}
