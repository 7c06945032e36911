package example;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.zalvilor.annotation.ProtocolHandler;
import org.zalvilor.app.HawkApp;
import org.zalvilor.app.HawkAppCfg;
import org.zalvilor.app.HawkAppObj;
import org.zalvilor.config.HawkConfigBase;
import org.zalvilor.config.HawkConfigManager;
import org.zalvilor.config.HawkConfigStorage;
import org.zalvilor.db.HawkDBEntity;
import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.net.session.HawkSession;
import org.zalvilor.obj.HawkObjBase;
import org.zalvilor.script.HawkScript;
import org.zalvilor.script.HawkScriptHttpInfo;
import org.zalvilor.xid.HawkXID;

/**
 * Example app: loads its settings from cfg/app.xml, creates one player object for each client on
 * its first protocol, answers protocol 1 (body: an item id as text) with protocol 2 (body: the
 * item's name from the config table ItemCfg), serves the script "online" at
 * http://127.0.0.1:9602/script/online, and runs until SIGTERM. With a database configured in
 * cfg/app.xml it also saves one PlayerEntity per player.
 */
public class ExampleApp extends HawkApp {
	/** Object type of players */
	public static final int PLAYER = 1;
	/** Protocol types */
	public static final int ASK_ITEM = 1, ITEM_NAME = 2;

	/** Next player id */
	private final AtomicLong playerIds = new AtomicLong();

	public ExampleApp() {
		// HawkXID.valueOf(100, 1) is the app's own identifier. The base class constructor takes
		// it.
		super(HawkXID.valueOf(100, 1));
	}

	public static void main(String[] args) throws Exception {
		// Reads cfg/app.xml right away. Each HawkAppCfg it builds becomes
		// HawkAppCfg.getInstance(), so this happens before init.
		HawkConfigStorage storage = new HawkConfigStorage(HawkAppCfg.class);
		// Only the first record of the file is handed to init.
		HawkAppCfg cfg = (HawkAppCfg) storage.getConfigIterator().next();
		ExampleApp app = new ExampleApp();
		// Exit status 1 when init fails, before any manager or loop exists.
		if (!app.init(cfg)) {
			System.exit(1);
		}
		// Must follow a successful init. run() returns only when the app stops, so nothing placed
		// after it runs while the app is up.
		app.createObjMan(PLAYER, true);
		app.run();
	}

	/**
	 * A client's first protocol creates its player and binds the session to it
	 */
	@Override
	public boolean onSessionProtocol(HawkSession session, HawkProtocol protocol) {
		// Only a session's first protocol creates a player. Later protocols reuse the object bound
		// here.
		if (session.getAppObject() == null) {
			// incrementAndGet makes ids unique across worker threads and starts them at 1. An id
			// is used up even when createObj fails, so the online count includes failed creations.
			HawkObjBase<HawkXID, HawkAppObj> objBase = createObj(HawkXID.valueOf(PLAYER, playerIds.incrementAndGet()));
			if (objBase == null) {
				// The session stays unbound, so its next protocol tries again with a new id.
				return false;
			}
			session.setAppObject(objBase.getImpl());
		}
		return super.onSessionProtocol(session, protocol);
	}

	@Override
	protected HawkAppObj onCreateObj(HawkXID xid) {
		// Only PLAYER xids get an object. Any other type yields null.
		if (xid.getType() != PLAYER) {
			return null;
		}
		// Saving needs both settings, the same rule HawkAppCfg states for the database.
		if (appCfg.dbHbmXml != null && appCfg.dbConnUrl != null) {
			PlayerEntity entity = new PlayerEntity();
			// Ids restart at 1 on every run, so the current time keeps keys distinct across runs.
			// For example, time 5000 and id 3 give "5000-3".
			entity.setPrimaryKey(getCurrentTime() + "-" + xid.getId());
			entity.create(false);
		}
		return new Player(xid);
	}

	/**
	 * A player
	 */
	public static class Player extends HawkAppObj {
		public Player(HawkXID xid) {
			super(xid);
		}

		@ProtocolHandler(code = ASK_ITEM)
		void onAskItem(HawkProtocol protocol) {
			// The body must be a decimal int in UTF-8. Whitespace is trimmed, so "42\n" gives 42.
			// Any other text makes parseInt throw NumberFormatException.
			int itemId = Integer.parseInt(new String(protocol.getData(), StandardCharsets.UTF_8).trim());
			ItemCfg item = HawkConfigManager.getInstance().getConfigByKey(ItemCfg.class, itemId);
			// An unknown id is still answered, with "none".
			String name = item == null ? "none" : item.name;
			protocol.getSession().sendProtocol(HawkProtocol.valueOf(ITEM_NAME, name.getBytes(StandardCharsets.UTF_8)));
			HawkLog.logPrintln("player {} asked item {}: {}", getXid(), itemId, name);
		}
	}

	/**
	 * Config table of items, cfg/item.xml
	 */
	@HawkConfigManager.XmlResource(file = "cfg/item.xml")
	public static class ItemCfg extends HawkConfigBase {
		@HawkConfigBase.Id
		protected int id;
		protected String name;
	}

	/**
	 * GM script: the number of players created
	 */
	@HawkScript.Declare(id = "online")
	public static class OnlineScript extends HawkScript {
		@Override
		public String action(Map<String, String> params, HawkScriptHttpInfo httpInfo) {
			// Counts players created since start. The counter never goes down, so this is not the
			// number connected now.
			return successResponse("players: " + ((ExampleApp) HawkApp.getInstance()).playerIds.get());
		}
	}

	/**
	 * A player's row, saved only with a database configured (entityPackages="example" and the
	 * table: create table example_player (id varchar(64) primary key, createTime bigint, updateTime bigint))
	 */
	@Entity
	@Table(name = "example_player")
	public static class PlayerEntity extends HawkDBEntity {
		@javax.persistence.Id
		@Column(name = "id")
		private String id;
		@Column(name = "createTime")
		private long createTime;
		@Column(name = "updateTime")
		private long updateTime;

		@Override
		public String getPrimaryKey() {
			return id;
		}

		@Override
		public void setPrimaryKey(String primaryKey) {
			id = primaryKey;
		}

		@Override
		public long getCreateTime() {
			return createTime;
		}

		@Override
		public void setCreateTime(long createTime) {
			this.createTime = createTime;
		}

		@Override
		public long getUpdateTime() {
			return updateTime;
		}

		@Override
		public void setUpdateTime(long updateTime) {
			this.updateTime = updateTime;
		}
	}
}
