/*
 * Keeps one shared DBTool per process that runs all of the app's local SQL over a DBOpenHelper.
 * The tables it covers are an entity cache (DATA), per-thread download offsets, an
 * administrative-area tree, search history, chat messages, order counters, product categories,
 * product places and units. Callers reach it through getDBTool. Each data method takes a handle
 * from getReadableDatabase or getWritableDatabase and returns it through close. Those three
 * synchronized methods share a counter, so the handle is really closed only when no other caller
 * still holds one. Bulk saves reuse one compiled insert statement inside a single transaction.
 */
package com.ralvavo.mmt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.pojo.Area;
import com.ralvavo.mmt.pojo.ImMsgEntity;
import com.ralvavo.mmt.pojo.ImMsgHistoryPageData;
import com.ralvavo.mmt.pojo.MCodexsInfo;
import com.ralvavo.mmt.pojo.OrderNotRead;
import com.ralvavo.mmt.pojo.ProductPlace;
import com.ralvavo.mmt.pojo.SearchHistory;
import com.ralvavo.mmt.pojo.Unit;
import com.ralvavo.mmt.pojo.UnitBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBTool {

	/**
	 * Created once in the constructor and shared by every query; all handles given out by this
	 * class come from it.
	 */
	private  DBOpenHelper dbOpenHelper;
	/**
	 * volatile lets the double-checked locking in getDBTool publish a fully constructed instance,
	 * so another thread never sees a half-built object.
	 */
	private  static volatile DBTool dbTool;
	/**
	 * Raised by both getters and lowered by close, always under the instance lock; it reaches zero
	 * only after every handle given out has been returned.
	 */
	private int openedConnections = 0; // 同一时间连接数.

	/**
	 * Private so that getDBTool is the only way to build an instance.
	 */
	private DBTool(Context context) {
		super();
		dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * Synchronized so that raising the counter and fetching the database happen as one step with
	 * respect to close.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		openedConnections++;
		return dbOpenHelper.getReadableDatabase();
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		openedConnections++;
		return dbOpenHelper.getWritableDatabase();
	}

	/**
	 * Example: two threads each hold a handle, so the count is 2. The first close leaves 1 and
	 * keeps the database open so the other thread's query is not cut off; the second close brings
	 * it to 0 and closes.
	 */
	public synchronized void close(SQLiteDatabase db) {
		openedConnections--; // 连接数减一.

		// 没有其他连接在使用时才真正关闭数据库
		if(openedConnections ==0){
			db.close();
		}
	}
	
	 
	/**
	 * 获取数据库工具单例
	 * 
	 * @param context
	 * @return
	 */
	public static DBTool getDBTool(Context context){
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each building one. Only the context from
		// the first call is used.
		if(dbTool == null){
			synchronized (DBTool.class) {
				if(dbTool== null){
					dbTool= new DBTool(context);
				}
			}
		}
		return dbTool;
	}
	
	/**
	 * 保存实体类数据.
	 * @param uBean
	 */
	public void insertData(UnitBean uBean){
		// New rows get LOAD "1"; getData returns only rows whose load is 0, so a fresh row stays
		// hidden from it until updateDatas clears the flag.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL("insert into DATA (entity_id, information, LOAD) values (?, ?, ?)",
					new Object[] { uBean.entityId, uBean.information,"1" });
		}finally{
			this.close(db);
		}

	}

	/**
	 * 删除实体类对象数据.
	 * @param entity_id
	 */
	public long deleteData(int entity_id){
		// Returns how many rows db.delete removed, 0 when no row has that entity id.
		SQLiteDatabase db = this.getWritableDatabase();
		long count = 0;
		try{
			count  =  db.delete("DATA", "ENTITY_ID = ?", 
				new String[] { String.valueOf(entity_id)});
		}finally{
			this.close(db);
		}
		
		return count;
	}

	/**
	 * 更新实体对象信息
	 * @param uBean
	 */
	public void updateData(UnitBean uBean) {
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			// Rewriting the information also sets load back to "1", so the row drops out of
			// getData again until updateDatas runs for it.
			db.execSQL("update DATA set information = ?, load = ? where entity_id = ?",
					new Object[]{uBean.information,"1",uBean.entityId});
		}finally{
			this.close(db);
		}

	}

	/**
	 * Clears the load flag for each bean in one transaction: if any update throws, endTransaction
	 * runs without setTransactionSuccessful and every change is rolled back. An empty list commits
	 * nothing.
	 */
	public void updateDatas(List<UnitBean> uBeanList) {
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			db.beginTransaction();
			for (UnitBean uBean : uBeanList) {
				db.execSQL("update DATA set load = 0 where entity_id = ?",
						new Object[]{uBean.entityId});
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
			this.close(db);
		}
		
	}
	

	/**
	 * 从缓存中获取信息.
	 * @param uBean
	 * @return
	 */
	public String getData(UnitBean uBean){
		SQLiteDatabase db = this.getReadableDatabase();
		String information = null;
		try{
			// Only rows with load = 0 match, that is rows already passed through updateDatas after
			// their last insert or update.
			Cursor cursor = db.rawQuery("select * from DATA where entity_id = ? and load = 0",
					new String[]{String.valueOf(uBean.entityId)});

			// Reads only the first matching row; information stays null when no row matches.
			if (cursor != null && cursor.moveToNext()) {
				information = cursor.getString(cursor.getColumnIndex("INFORMATION"));
				cursor.close();
			}

		}finally{
			this.close(db);
		}
		return information;


	}

	/**
	 * 寻找缓存中的数据对象.
	 * @param uBean
	 * @return
	 */
	public String findIdByInfo(UnitBean uBean){
		SQLiteDatabase db = this.getReadableDatabase();
		String information = null;
		try{
			// Unlike getData, this ignores the load flag and returns the stored information
			// whatever its state.
			Cursor cursor = db.rawQuery("select * from DATA where entity_id = ?",
					new String[]{String.valueOf(uBean.entityId)});
			if (cursor != null && cursor.moveToNext()) {
				information = cursor.getString(cursor.getColumnIndex("INFORMATION"));
				cursor.close();					
			}
		}finally{
			this.close(db);
		}
		return information;

	}

	/**
	 * 查找数据对象.
	 * @param entity_id
	 * @return
	 */
	public UnitBean findIdByEntity(int entity_id){
		SQLiteDatabase db = this.getReadableDatabase();
		UnitBean uBean = null;
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("select * from DATA where entity_id = ?",
					new String[]{String.valueOf(entity_id)});

			// Builds the bean only from the first row; null is returned when the id is unknown.
			if (cursor != null && cursor.moveToNext()) {
				uBean = new UnitBean();
				uBean.entityId = cursor.getInt(cursor.getColumnIndex("ENTITY_ID"));
				uBean.information = cursor.getString(cursor.getColumnIndex("INFORMATION"));
			}

		}finally{
			if(cursor!=null){
				cursor.close();
			}
			this.close(db);
		}
		return uBean;


	}

	/**
	 * 根据缓存中的数据,转换成实体列表.
	 * @return
	 */
	public List<UnitBean> findIdToEntity(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		List<UnitBean> unitBeans = new ArrayList<UnitBean>();
		try{
			cursor = db.rawQuery("select * from DATA", null);

			// Every row of DATA becomes one bean; an empty table yields an empty list, not null.
			while (cursor.moveToNext()) {
				UnitBean uBean = new UnitBean();
				uBean.entityId = cursor.getInt(cursor.getColumnIndex("ENTITY_ID"));
				uBean.information = cursor.getString(cursor.getColumnIndex("INFORMATION"));
				unitBeans.add(uBean);
			}

		}finally{
			if(cursor!=null){
				cursor.close();
			}
			this.close(db);
		}
		return unitBeans;


	}

	/**
	 * 清理数据库.
	 */
	public void delDatas(){
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			// Removes every cached entity row regardless of its load flag.
			db.execSQL("delete from DATA");
		}finally{
			this.close(db);
		}
	}
	
	/**
	 * 获得每条线程已经下载的文件长度
	 */
	public Map<Integer, Integer> getData(String path) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns a map from thread id to bytes already written for this download path; an unknown
		// path gives an empty map.
		Cursor cursor = db.rawQuery(
				"select threadid, downlength from filedownlog where downpath=?",
				new String[] { path });
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		while (cursor.moveToNext()) {
			// Columns are read by position, matching the select order threadid, downlength; if two
			// rows share a thread id, HashMap.put keeps the one read last.
			data.put(cursor.getInt(0), cursor.getInt(1));
		}
		if(cursor!=null){
			cursor.close();
		}
		this.close(db);
		return data;
	}

	/**
	 * 保存每条线程已经下载的文件长度
	 */
	public void save(String path, Map<Integer, Integer> map) {
		// Inserts one row per map entry and never replaces existing rows; changing lengths of rows
		// already saved is left to update.
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {

				db.execSQL(
						"insert into filedownlog(downpath, threadid, downlength) values(?,?,?)",
						new Object[] { path, entry.getKey(), entry.getValue() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		this.close(db);
	}

	/**
	 * 实时更新每条线程已经下载的文件长度.
	 * @param path
	 * @param map
	 */
	public void update(String path, Map<Integer, Integer> map) {
		// Changes only rows that save already created: an entry whose path and thread id have no
		// row updates nothing and is dropped without error.
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {

				db.execSQL(
						"update filedownlog set downlength=? where downpath=? and threadid=?",
						new Object[] { entry.getValue(), path, entry.getKey() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		this.close(db);
	}

	public void delete() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Clears the offsets of all downloads, not only one path.
		db.execSQL("delete from filedownlog",new Object[]{});
		this.close(db);

	}

	/**
	 * 保存行政区域数据.
	 * @param areaLst
	 */
	public void saveAreaPCA(List<Area> areaLst) {
		// The statement is compiled once and rebound for each area, and the whole batch is
		// committed as one transaction.
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "insert into AREA_PCA(PCA_ID,PARENT_ID,PCA_NAME,PCA_PINYIN,TYPE_ID) values(?,?,?,?,?)";
		SQLiteStatement stat = db.compileStatement(sql);
		db.beginTransaction();
		for (Area area : areaLst) {
			stat.bindLong(1,area.PCAID);
			// Appending "" turns the value into text, so a null name is stored as the string
			// "null". PCAPinYin is bound as is and must not be null, since bindString rejects
			// null.
			stat.bindString(2, area.ParentID+"");
			stat.bindString(3, area.PCAName+"");
			stat.bindString(4, area.PCAPinYin);
			stat.bindString(5, area.TypeID+"");
			stat.executeInsert();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		this.close(db);


	}

	/**
	 * 删除所有行政区域.
	 */
	public void delAllAreaPCA() {
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			// Empties the whole area tree; saveAreaPCA after this reloads it without duplicates.
			db.execSQL("delete from AREA_PCA", new String[] {});
		}finally{
			this.close(db);
		}
	}

	/**
	 * 查找行政区域记录数.
	 * @return
	 */
	public int findAllAreaPCA() {
		SQLiteDatabase db = this.getReadableDatabase();
		int count=0;
		try{
			// count(*) always yields exactly one row, so count stays 0 only on an empty table.
			Cursor cursor = db.rawQuery("select count(*) from AREA_PCA",
					new String[] {});

			if (cursor != null) {
				if(cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}
		return count;
	}


	
	public List<Area> findProvince(){
		List<Area> areaLst = new ArrayList<Area>();
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Lists every row whose TYPE_ID is the PROVINCE code; only id and name are filled in
			// each Area.
			Cursor cursor = db.rawQuery("select PCA_ID,PCA_NAME from AREA_PCA where TYPE_ID=?",
					new String[]{String.valueOf(EnumInterface.PACType.PROVINCE.getData())});

			if (cursor != null) {
				while(cursor.moveToNext()){
					Area area = new Area();
					area.PCAID = cursor.getInt(cursor.getColumnIndex("PCA_ID"));
					area.PCAName = cursor.getString(cursor.getColumnIndex("PCA_NAME"));
					areaLst.add(area);
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}

		return areaLst;
	}
	
	public List<Area> findTowns(int parentID){
		List<Area> areaLst = new ArrayList<Area>();
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Children of a province: TOWN-typed rows whose PARENT_ID is the given id.
			Cursor cursor = db.rawQuery("select PCA_ID,PCA_NAME from AREA_PCA where TYPE_ID=? and PARENT_ID=?",
					new String[]{String.valueOf(EnumInterface.PACType.TOWN.getData()),String.valueOf(parentID)});

			if (cursor != null) {
				while(cursor.moveToNext()){
					Area area = new Area();
					area.PCAID = cursor.getInt(cursor.getColumnIndex("PCA_ID"));
					area.PCAName = cursor.getString(cursor.getColumnIndex("PCA_NAME"));
					areaLst.add(area);
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}

		return areaLst;
	}

	public List<Area> findRegions(int parentID){
		List<Area> areaLst = new ArrayList<Area>();
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Children of a town: REGION-typed rows whose PARENT_ID is the given id.
			Cursor cursor = db.rawQuery("select PCA_ID,PCA_NAME from AREA_PCA where TYPE_ID=? and PARENT_ID=?",
					new String[]{String.valueOf(EnumInterface.PACType.REGION.getData()),String.valueOf(parentID)});

			if (cursor != null) {
				while(cursor.moveToNext()){
					Area area = new Area();
					area.PCAID = cursor.getInt(cursor.getColumnIndex("PCA_ID"));
					area.PCAName = cursor.getString(cursor.getColumnIndex("PCA_NAME"));
					areaLst.add(area);
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}

		return areaLst;
	}
	
	public Area findRegion(int addressId){
		Area area = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Looks up a region by its own PCA_ID and fills ParentID and name but not PCAID.
			// ParentID can be passed to findTown to walk one level up; null means no region has
			// that id.
			Cursor cursor = db.rawQuery("select PARENT_ID,PCA_NAME from AREA_PCA where TYPE_ID=? AND PCA_ID=?",
					new String[]{String.valueOf(EnumInterface.PACType.REGION.getData()),String.valueOf(addressId)});
			if (cursor != null) {
				if(cursor.moveToFirst()){
					area = new Area();
					area.ParentID = cursor.getInt(cursor.getColumnIndex("PARENT_ID"));
					area.PCAName = cursor.getString(cursor.getColumnIndex("PCA_NAME"));
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}

		return area;
	}

	public Area findTown(int parentID){
		Area area = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Despite the parameter name, the value is matched against PCA_ID; the returned
			// ParentID leads on to findProvince(int).
			Cursor cursor = db.rawQuery("select PARENT_ID,PCA_NAME from AREA_PCA where TYPE_ID=? AND PCA_ID=?",
					new String[]{String.valueOf(EnumInterface.PACType.TOWN.getData()),String.valueOf(parentID)});
			if (cursor != null) {
				if(cursor.moveToFirst()){
					area = new Area();
					area.ParentID = cursor.getInt(cursor.getColumnIndex("PARENT_ID"));
					area.PCAName = cursor.getString(cursor.getColumnIndex("PCA_NAME"));
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}

		return area;
	}
	
	public Area findProvince(int parentID){
		Area area = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Top of the upward walk: matches a province by its PCA_ID and fills PCAID and name.
			Cursor cursor = db.rawQuery("select PCA_ID,PCA_NAME from AREA_PCA where TYPE_ID=? AND PCA_ID=?",
					new String[]{String.valueOf(EnumInterface.PACType.PROVINCE.getData()),String.valueOf(parentID)});

			if (cursor != null) {
				if(cursor.moveToFirst()){
					area = new Area();
					area.PCAID = cursor.getInt(cursor.getColumnIndex("PCA_ID"));
					area.PCAName = cursor.getString(cursor.getColumnIndex("PCA_NAME"));
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}
		return area;
	}
	
	public List<SearchHistory> findSearchHistory(){
		SQLiteDatabase db = this.getReadableDatabase();
		List<SearchHistory> historyLst = null;
		try{
			// Newest entries come first because rows are ordered by ID descending; an empty table
			// gives an empty list.
			Cursor cursor = db.rawQuery("SELECT ID,SEARCH_KEY,SEARCH_COUNT,SEARCH_LASTTIME FROM SEARCHHISTORY ORDER BY ID DESC",
					new String[]{});
			if(cursor != null){
				historyLst = new ArrayList<SearchHistory>();
				while (cursor.moveToNext()) {
					SearchHistory searchHistory = new SearchHistory();
					searchHistory.ID = cursor.getInt(cursor.getColumnIndex("ID"));
					searchHistory.Search_Key = cursor.getString(cursor.getColumnIndex("SEARCH_KEY"));
					searchHistory.Search_count = cursor.getInt(cursor.getColumnIndex("SEARCH_COUNT"));
					searchHistory.Search_LastTime = cursor.getString(cursor.getColumnIndex("SEARCH_LASTTIME"));
					historyLst.add(searchHistory);
				}
				cursor.close();
			}

		}finally{
			this.close(db);
		}
		return historyLst;
	}
	
	public void saveSearchKey(String keySource){
		// The existence check and the write run on separate handles. A new key starts with count
		// "1" and a repeated key is counted up, so saving "tea" three times leaves one row with
		// count 3.
		if(!exitsSearchKey(keySource)){
			SQLiteDatabase db = this.getWritableDatabase();
			try{
				db.execSQL("insert into SEARCHHISTORY (SEARCH_KEY, SEARCH_COUNT) values (?, ?)",
						new Object[] { keySource,"1" });
			}finally{
				this.close(db);
			}
		}else{
			updateSearchCount(keySource);
		}
	}
	
	public boolean exitsSearchKey(String keySource){
		boolean isExits =false;
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Finding any row is enough; the selected columns are never read.
			Cursor cursor = db.rawQuery("select ID,SEARCH_KEY,SEARCH_COUNT from SEARCHHISTORY where SEARCH_KEY=?",
					new String[]{keySource});

			if (cursor != null && cursor.moveToFirst()) {
				isExits = true;
				cursor.close();
			}
		}finally{
			this.close(db);
		}
		return isExits;
	}
	
	public void updateSearchCount(String keySource){
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			// The increment is done inside SQL, so no value is read into Java and written back.
			db.execSQL("UPDATE SEARCHHISTORY SET SEARCH_COUNT=SEARCH_COUNT+1 WHERE SEARCH_KEY=?",new Object[]{keySource});
		}finally{
			this.close(db);
		}
	}
	
	public void deleteSearchHistory(int searchID){
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is the ID column returned by findSearchHistory.
		db.execSQL("DELETE FROM SEARCHHISTORY WHERE ID=?",new Object[]{searchID});
		this.close(db);
	}
	
	public void deleteAllSearchHistory(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM SEARCHHISTORY",new Object[]{});
		this.close(db);
	}

	/**
	 * 插入通信信息
	 * 
	 * @param message
	 * @return
	 */
	public long insertMessage(ImMsgEntity message) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Flags and numbers are stored as their String.valueOf text, for example true as "true",
		// which the readers turn back with Boolean.valueOf and getInt. Every string field must be
		// non-null because bindString rejects null.
		String sql = "insert into MessageInfo(MessageGuid,SenderIMUID,ReceiverIMUID,SenderName,SenderShopName,SenderIsOpenShop,ReceiverName,ReceiverShopName,ReceiverIsOpenShop,Message,SendTime,Mode,State) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		SQLiteStatement stat = db.compileStatement(sql);

		db.beginTransaction();
		long result = 0;
		try {
			stat.bindString(1, message.MessageGuid);
			stat.bindString(2, message.SenderIMUID);
			stat.bindString(3, message.ReceiverIMUID);
			stat.bindString(4, message.SenderName);
			stat.bindString(5, message.SenderShopName);
			stat.bindString(6, String.valueOf(message.SenderIsOpenShop));
			stat.bindString(7, message.ReceiverName);
			stat.bindString(8, message.ReceiverShopName);
			stat.bindString(9, String.valueOf(message.ReceiverIsOpenShop));
			stat.bindString(10, message.Message);
			stat.bindString(11, message.SendTime);
			stat.bindString(12, String.valueOf(message.Mode));
			stat.bindString(13, String.valueOf(message.State));
			// executeInsert gives the new row id, or -1 when the insert fails.
			result = stat.executeInsert();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			this.close(db);
		}
		return result;
	}

	/**
	 * 更新通信
	 * 
	 * @param MessageGuid
	 * @param message
	 */
	public int updateMessage(String MessageGuid, ImMsgEntity message) {
		int result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Every column is rewritten, MessageGuid included. The row is chosen by the MessageGuid
		// argument, so a different guid in the entity renames the row.
		values.put("MessageGuid", message.MessageGuid);
		values.put("SenderIMUID", message.SenderIMUID);
		values.put("ReceiverIMUID", message.ReceiverIMUID);
		values.put("SenderName", message.SenderName);
		values.put("SenderShopName", message.SenderShopName);
		values.put("SenderIsOpenShop", String.valueOf(message.SenderIsOpenShop));
		values.put("ReceiverName", message.ReceiverName);
		values.put("ReceiverShopName", message.ReceiverShopName);
		values.put("ReceiverIsOpenShop",
				String.valueOf(message.ReceiverIsOpenShop));
		values.put("Message", message.Message);
		values.put("SendTime", message.SendTime);
		values.put("Mode", String.valueOf(message.Mode));
		values.put("State", String.valueOf(message.State));
		try {
			result = db.update("MessageInfo", values, "MessageGuid = ?",
					new String[] { MessageGuid });
		} finally {
			values.clear();
			this.close(db);
		}
		return result;
	}

	/**
	 * 更新通信状态
	 * 
	 * @param reciveIMID
	 *            接收人IMID
	 * @param SenderIMUID
	 *            发送人IMID
	 * @param type
	 *            类型
	 * @return
	 */
	public int updateMessage(String reciveIMID, String SenderIMUID,
			EnumInterface.MessageStatusType type) {
		int result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("State", String.valueOf(type.getData()));
		try {
			// Sets the state only on messages sent by SenderIMUID to reciveIMID; messages going
			// the other way are left as they are. Returns the number of rows changed.
			result = db.update("MessageInfo", values,
					"SenderIMUID=? and ReceiverIMUID=?", new String[] {
							SenderIMUID, reciveIMID });
		} finally {
			values.clear();
			this.close(db);
		}
		return result;
	}

	/**
	 * 
	 * 根据GUID删除
	 * 
	 * @param MessageGuid
	 */
	public int deleteMessage(String MessageGuid) {
		int count = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// 删除数据.
			 count = db.delete("MessageInfo", "MessageGuid = ?",
					new String[] { MessageGuid });

		} finally {
			this.close(db);
		}
		return count;
	}

	/**
	 * 查询未读与 总订单数信息
	 * 
	 * @param userid
	 * @param OrderCategory
	 * @param ordertype
	 * @return
	 */
	public OrderNotRead getOrderNotRead(int userid, int OrderCategory, int ordertype) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		OrderNotRead result = null;
		try {
			db = this.getReadableDatabase();

			// The columns of select * are read by position 0 to 4, taken as UserId, OrderCategory,
			// TotalCount, NotReadCount, OrderType, the same order insertOrderNotRead writes them
			// in.
			cur = db.rawQuery(
					"select * from OrderCount where UserId=? and OrderCategory=? and OrderType=?",
					new String[] { String.valueOf(userid),
							String.valueOf(OrderCategory), String.valueOf(ordertype)});

			// Each row overwrites result, so the last matching row wins; null means no counter
			// exists yet for this user, category and type.
			while (cur.moveToNext()) {
				result = new OrderNotRead();
				result.userId = cur.getInt(0);
				result.OrderCategory = cur.getInt(1);
				result.totalCount = cur.getInt(2);
				result.notreadCount = cur.getInt(3);
				result.orderType = cur.getInt(4);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			this.close(db);
		}
		return result;
	}

	/**
	 * 插入订单统计
	 * 
	 * @param item
	 * @return
	 */
	public long insertOrderNotRead(OrderNotRead item) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Adds a new counter row; updateOrderNotRead changes only rows that already exist, so a
		// missing counter must be inserted here first.
		String sql = "insert into OrderCount(UserId,OrderCategory,TotalCount,NotReadCount,OrderType) values(?,?,?,?,?)";
		SQLiteStatement stat = db.compileStatement(sql);

		db.beginTransaction();
		long result = 0;
		try {
			stat.bindLong(1, item.userId);
			stat.bindLong(2, item.OrderCategory);
			stat.bindLong(3, item.totalCount);
			stat.bindLong(4, item.notreadCount);
			stat.bindLong(5, item.orderType);

			result = stat.executeInsert();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			this.close(db);
		}
		return result;
	}

	/**
	 * 更新订单统计
	 * 
	 * @param item
	 */
	public int updateOrderNotRead(OrderNotRead item) {
		int result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("UserId", item.userId);
		values.put("OrderCategory", item.OrderCategory);
		values.put("TotalCount", item.totalCount);
		values.put("NotReadCount", item.notreadCount);
		values.put("OrderType", item.orderType);
		try {
			// The three key fields are both written and used in the where clause, so the row keeps
			// its identity and only the two counts really change.
			result = db.update(
					"OrderCount",
					values,
					"UserId=? and OrderCategory=? and OrderType=?",
					new String[] { String.valueOf(item.userId),
							String.valueOf(item.OrderCategory), String.valueOf(item.orderType)});
		} finally {
			values.clear();
			this.close(db);
		}
		return result;
	}

	/**
	 * 判断通信消息是否存在
	 * 
	 * @return
	 */
	public boolean getMsg(String messageId) {
		SQLiteDatabase db = null;
		Cursor cur = null;

		try {
			db = this.getReadableDatabase();
			cur = db.rawQuery("select * from MessageInfo where MessageGuid=?",
					new String[] { messageId });
			// Returning inside try still runs finally, so the cursor is closed and the handle
			// counted back before the boolean reaches the caller.
			return cur.moveToNext();
		} finally {
			if (cur != null) {
				cur.close();
			}
			this.close(db);
		}
	}

	/**
	 * 获得未读消息数量
	 * @param reciveIMID	自己IMID
	 * @param type			消息类型
	 * @return
	 */
	public int getMsgNotReadCount(String reciveIMID, EnumInterface.MessageStatusType type) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		int count = 0;
		// A null or empty receiver id returns 0 at once without taking a database handle.
		if (!TextUtils.isEmpty(reciveIMID)) {// 接收者IMID存在
			try {
				db = this.getReadableDatabase();
				cur = db.rawQuery(
						"select count(*) from MessageInfo where ReceiverIMUID=? and State=?",
						new String[] { reciveIMID,
								String.valueOf(type.getData()) });
				if (cur != null) {
					if (cur.moveToFirst()) {// 数据集不为空
						count = cur.getInt(0);
					}
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
				this.close(db);
			}
		}
		return count;
	}

	/**
	 * 获取未读消息的总数和最后发送的消息内容,以逗号相隔开
	 * 
	 * @param reciveIMID
	 *            自己的IMID
	 * @param sendIMID
	 *            对方IMID
	 * @param type
	 *            消息状态
	 * @return
	 */
	public String getMsgNotReadCount(String reciveIMID, String sendIMID,
			EnumInterface.MessageStatusType type) {
		Cursor cur = null;
		SQLiteDatabase db = null;
		StringBuffer sb = new StringBuffer();
		// Either id empty gives an empty string without any query.
		if (!TextUtils.isEmpty(reciveIMID) && !TextUtils.isEmpty(sendIMID)) {
			try {
				db = this.getReadableDatabase();
				// The scalar subquery counts only messages from the peer to me in the given state,
				// while the outer query walks both directions ordered by SendTime descending. The
				// first row is therefore the latest message either way, for example "3,hi,<its
				// time>".
				cur = db
						.rawQuery(
								"select (select count(*) from MessageInfo where ReceiverIMUID=? and SenderIMUID=? and State=?) as Total,Message,SendTime from MessageInfo where (ReceiverIMUID=? and SenderIMUID=?) or (ReceiverIMUID=? and SenderIMUID=?) order by SendTime desc",
								new String[] { reciveIMID, sendIMID,
										String.valueOf(type.getData()),
										reciveIMID, sendIMID, sendIMID,
										reciveIMID });
				// With no messages between the two ids, nothing is appended and the result is "".
				if (cur.moveToNext()) {
					sb.append(cur.getInt(0));//第一列为用户未读的消息总数
					sb.append(",");
					sb.append(cur.getString(1));//第二列为最后一条消息的内容
					sb.append(",");
					sb.append(cur.getString(2));//第三列为最后一条消息的发送时间
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
				this.close(db);
			}
		}
		return sb.toString();
	}

	/**
	 * 获取聊天记录
	 * 
	 * @param reciveIMID
	 *            自己的IMID
	 * @param sendIMID
	 *            对方的IMID
	 * @param pageIndex
	 *            第几页(每页10条)
	 * @return
	 */
	public ImMsgHistoryPageData getMsgHistoryList(String reciveIMID, String sendIMID,int pageIndex) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		ImMsgHistoryPageData result = null;
		try {
			db = this.getReadableDatabase();

			// Left-joining the one-row count onto the page keeps a row even for an empty
			// conversation. The offset is pageIndex * 10, so pages start at 0: page 0 is rows 0 to
			// 9 and page 2 starts at row 20, newest first by ID.
			cur = db.rawQuery(
							"select * from (select count(*) from MessageInfo where (ReceiverIMUID=? and SenderIMUID=?) or (ReceiverIMUID=? and SenderIMUID=?)) left join (select * from MessageInfo where (ReceiverIMUID=? and SenderIMUID=?) or (ReceiverIMUID=? and SenderIMUID=?)) order by ID desc limit ?,?",
							new String[] { reciveIMID, sendIMID, sendIMID,
									reciveIMID, reciveIMID, sendIMID, sendIMID,
									reciveIMID,
									String.valueOf(pageIndex * 10),
									String.valueOf(10)});

			// result stays null when the page has no rows. An empty conversation still yields one
			// row with count 0, which leads to the early return below.
			if (cur.getCount() > 0) {
				result = new ImMsgHistoryPageData();
				result.DataList = new ArrayList<ImMsgEntity>();
			}

			while (cur.moveToNext()) {
				// The count repeats on every row and is the total for the whole conversation, not
				// just this page; 0 means the joined message columns are null, so the empty result
				// is returned.
				result.DataCount = cur.getInt(0);
				if(result.DataCount<=0){
					return result; 
				}
				ImMsgEntity temp = new ImMsgEntity();

				temp.MessageGuid = cur.getString(cur
						.getColumnIndex("MessageGuid"));
				temp.SenderIMUID = cur.getString(cur
						.getColumnIndex("SenderIMUID"));
				temp.ReceiverIMUID = cur.getString(cur
						.getColumnIndex("ReceiverIMUID"));
				temp.SenderName = cur.getString(cur
						.getColumnIndex("SenderName"));
				temp.SenderShopName = cur.getString(cur
						.getColumnIndex("SenderShopName"));
				// The column holds "true" or "false" text written by insertMessage; any other
				// text, or null, gives false.
				temp.SenderIsOpenShop = Boolean.valueOf(cur.getString(cur
						.getColumnIndex("SenderIsOpenShop")));
				temp.ReceiverName = cur.getString(cur
						.getColumnIndex("ReceiverName"));
				temp.ReceiverShopName = cur.getString(cur
						.getColumnIndex("ReceiverShopName"));
				temp.ReceiverIsOpenShop = Boolean.valueOf(cur.getString(cur
						.getColumnIndex("ReceiverIsOpenShop")));
				temp.Message = cur.getString(cur.getColumnIndex("Message"));
				temp.SendTime = cur.getString(cur.getColumnIndex("SendTime"));
				temp.Mode = cur.getInt(cur.getColumnIndex("Mode"));
				temp.State = cur.getInt(cur.getColumnIndex("State"));
				
				result.DataList.add(temp);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			this.close(db);
		}
		return result;
	}

	/**
	 * 通过状态获取消息记录
	 * 
	 * @param reciveIMID
	 *            自己的IMID
	 * @param SenderIMUID
	 *            对方的IMID
	 * @param type
	 *            消息的状态
	 * @return
	 */
	public List<ImMsgEntity> getMessageByState(String reciveIMID,
			String SenderIMUID, EnumInterface.MessageStatusType type) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		List<ImMsgEntity> list = new ArrayList<ImMsgEntity>();
		try {
			db = this.getReadableDatabase();

			// Returns all messages in one direction, from the peer to me, with the given state,
			// with no paging.
			cur = db.rawQuery(
					"select * from MessageInfo where SenderIMUID=? and ReceiverIMUID=? and State=?",
					new String[] { SenderIMUID, reciveIMID,
							String.valueOf(type.getData()) });
			while (cur.moveToNext()) {
				ImMsgEntity temp = new ImMsgEntity();

				temp.MessageGuid = cur.getString(cur
						.getColumnIndex("MessageGuid"));
				temp.SenderIMUID = cur.getString(cur
						.getColumnIndex("SenderIMUID"));
				temp.ReceiverIMUID = cur.getString(cur
						.getColumnIndex("ReceiverIMUID"));
				temp.SenderName = cur.getString(cur
						.getColumnIndex("SenderName"));
				temp.SenderShopName = cur.getString(cur
						.getColumnIndex("SenderShopName"));
				temp.SenderIsOpenShop = Boolean.valueOf(cur.getString(cur
						.getColumnIndex("SenderIsOpenShop")));
				temp.ReceiverName = cur.getString(cur
						.getColumnIndex("ReceiverName"));
				temp.ReceiverShopName = cur.getString(cur
						.getColumnIndex("ReceiverShopName"));
				temp.ReceiverIsOpenShop = Boolean.valueOf(cur.getString(cur
						.getColumnIndex("ReceiverIsOpenShop")));
				temp.Message = cur.getString(cur.getColumnIndex("Message"));
				temp.SendTime = cur.getString(cur.getColumnIndex("SendTime"));
				temp.Mode = cur.getInt(cur.getColumnIndex("Mode"));
				temp.State = cur.getInt(cur.getColumnIndex("State"));

				list.add(temp);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			this.close(db);
		}
		return list;
	}
	
	/**
	 * 插入商品类别数据
	 * @param mcodexBase
	 */
	public void insertCategoryData(MCodexsInfo mcodexBase){
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The entity's MName goes into the MBName column, which loadMCodexPage and
			// findMCodexBases read back into MName.
			db.execSQL("INSERT INTO MCodexBase (MbID, MTypeID, MBName,MPinYin) VALUES (?, ?, ?,?)",
					new Object[] { mcodexBase.MbID, mcodexBase.MTypeID,
					mcodexBase.MName,mcodexBase.MPinYin });
	    }finally{
	    	this.close(db);
	    }
	}
	
	/**
	 * 保存商品类别数据到本地
	 * @param mcodexLst
	 */
	public void saveCategory(List<MCodexsInfo> mcodexLst){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "INSERT INTO MCodexBase (MbID, MTypeID, MBName,MPinYin) VALUES (?, ?, ?,?)";
		// One compiled statement is reused for each category inside a single transaction; MName
		// and MPinYin must be non-null for bindString.
		SQLiteStatement stat = db.compileStatement(sql);
		db.beginTransaction();
		for(MCodexsInfo mCodexItem:mcodexLst){
			stat.bindLong(1, mCodexItem.MbID);
			stat.bindLong(2, mCodexItem.MTypeID);
			stat.bindString(3, mCodexItem.MName);
			stat.bindString(4, mCodexItem.MPinYin);
			stat.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		this.close(db);
	}
	
	/**
	 * 删除所有商品分类数据
	 */
    public void deleteCategoryData(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	try{
    		// Clears all categories of every type.
    		db.execSQL("DELETE FROM MCodexBase", new Object[]{});
    	}finally{
    		this.close(db);
    	}
	}
    
	/**
	 * 获取商品类别数据页数
	 * @param mTypeID	商品类别ID
	 * @param pageSize	每页条数
	 * @return
	 */
	public int getMCodexPageCount(int mTypeID,int pageSize){
		int totalCount = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT count(MbID) FROM MCodexBase WHERE MTypeID=?";
		try{
			Cursor cursor =  db.rawQuery(sql, new String[]{String.valueOf(mTypeID)});
			if(cursor!=null&&cursor.moveToFirst()){
				totalCount = cursor.getInt(0);
				cursor.close();
			}	
		}finally{
			this.close(db);
		}
		// Rounds up, with at least 1 page. For example, 25 rows with size 10 gives 25 % 10 = 5, so
		// 2 + 1 = 3 pages; 20 rows give 2; 10 rows are not more than 10, so 1; 0 rows give 1. With
		// rows present, pageSize must be positive or the modulo throws ArithmeticException.
		if(totalCount>0 && totalCount>pageSize){
			if(totalCount%pageSize>0){
				totalCount = totalCount/pageSize+1;
			}else{
				totalCount = totalCount/pageSize;
			}
		}else{
			totalCount = 1;
		}
		
		return totalCount;
	}

	/**
	 * 加载商品类别列表.
	 * @return
	 */
	public List<MCodexsInfo> loadMCodexPage(int mTypeID,int pageSize,int pageIndex){
		List<MCodexsInfo> mCodexBases = new ArrayList<MCodexsInfo>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Pages start at 1 here, unlike getMsgHistoryList: pageSize 10 and pageIndex 3 give Limit
		// 10 Offset 20. Only int values are joined into the SQL text.
		String sql = "SELECT MbID,MTypeID,MBName,MPinYin FROM MCodexBase WHERE MTypeID=?  "+
				" Limit "+String.valueOf(pageSize)+" Offset "+String.valueOf((pageIndex-1)*pageSize);
		try{
			Cursor cursor =  db.rawQuery(sql, new String[]{String.valueOf(mTypeID)});
			if(cursor!=null){
				while(cursor.moveToNext()){
					MCodexsInfo mCodexItem = new MCodexsInfo();
					mCodexItem.MbID  = cursor.getInt(cursor.getColumnIndex("MbID"));
					mCodexItem.MTypeID = cursor.getInt(cursor.getColumnIndex("MTypeID"));
					mCodexItem.MName = cursor.getString(cursor.getColumnIndex("MBName"));
					mCodexItem.MPinYin= cursor.getString(cursor.getColumnIndex("MPinYin"));
					mCodexBases.add(mCodexItem);
				}
				cursor.close();
			}
		}finally{
			this.close(db);
		}
		return mCodexBases;
	}
	
	/**
	 * 根据商品类别ID查询所有商品
	 * @return
	 */
	public List<MCodexsInfo> findMCodexBases(int mTypeID){
		List<MCodexsInfo> mCodexBases = new ArrayList<MCodexsInfo>();
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Returns every category of the type at once, with no limit or offset.
			Cursor cursor =  db.rawQuery("SELECT MbID,MTypeID,MBName,MPinYin FROM MCodexBase WHERE MTypeID=?", 
					new String[]{String.valueOf(mTypeID)});
			if(cursor!=null){
				while(cursor.moveToNext()){
					MCodexsInfo mCodexItem = new MCodexsInfo();
					mCodexItem.MbID  = cursor.getInt(cursor.getColumnIndex("MbID"));
					mCodexItem.MTypeID = cursor.getInt(cursor.getColumnIndex("MTypeID"));
					mCodexItem.MName = cursor.getString(cursor.getColumnIndex("MBName"));
					mCodexItem.MPinYin= cursor.getString(cursor.getColumnIndex("MPinYin"));
					mCodexBases.add(mCodexItem);
				}
				cursor.close();
			}
		}finally{
			this.close(db);
		}
		return mCodexBases;
	}
	
	/**
	 * MCodexBase数据量
	 * @return
	 */
	public int findAllMCodexBasesCount(){
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Total across all types, unlike getMCodexPageCount which counts one type.
			Cursor cursor =  db.rawQuery("SELECT count(*) FROM MCodexBase", 
					new String[]{});
			if(cursor!=null&&cursor.moveToFirst()){
				count = cursor.getInt(0);
				cursor.close();
			}	
		}finally{
			this.close(db);
		}
		return count;
	}
	
	
	/**
	 * 保存商品存放地
	 * 
	 * @param proPlaceLst
	 */
	public void saveProductPlace(List<ProductPlace> proPlaceLst) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "INSERT INTO ProductPlace (AreaID, AreaName) VALUES (?, ?)";
		// Each place's Id becomes AreaID and its Name becomes AreaName, all in one transaction;
		// Name must be non-null for bindString.
		SQLiteStatement stat = db.compileStatement(sql);
		db.beginTransaction();
		for (ProductPlace placeItem : proPlaceLst) {
			stat.bindLong(1, placeItem.Id);
			stat.bindString(2, placeItem.Name);
			stat.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		this.close(db);
	}
	
	/**
	 * 删除商品存放地数据
	 */
	public void deleteProductPlace(){
		SQLiteDatabase db = this.getWritableDatabase();
    	try{
    		db.execSQL("DELETE FROM ProductPlace", new Object[]{});
    	}finally{
    		this.close(db);
    	}
	}

	
	/**
	 * 获取所有商品存放地.
	 * @return
	 */
	public List<ProductPlace> getProPlace(){
		List<ProductPlace> proPlaceLst = new ArrayList<ProductPlace>();
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// Sorted by AreaID ascending, so the list order does not depend on insert order.
			Cursor cursor = db.rawQuery("SELECT AreaID,AreaName FROM ProductPlace ORDER BY AreaID ASC", new String[]{});
			if(cursor!=null){
				while(cursor.moveToNext()){
					ProductPlace pPlaceItem = new ProductPlace();
					pPlaceItem.Id = cursor.getInt(cursor.getColumnIndex("AreaID"));
					pPlaceItem.Name = cursor.getString(cursor.getColumnIndex("AreaName"));
					proPlaceLst.add(pPlaceItem);
				}
				cursor.close();
			}
		}finally{
			this.close(db);
		}
		return proPlaceLst;
	}

	/**
	 * 获取本地商品存放地数量
	 * @return
	 */
	public int getProPlaceCount(){
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			// count(ID) counts only rows whose ID is not NULL; the ID column is never written by
			// saveProductPlace.
			Cursor cursor = db.rawQuery("SELECT count(ID) FROM ProductPlace", new String[]{});
			if(cursor!=null&&cursor.moveToFirst()){
				count = cursor.getInt(0);
				cursor.close();
			}	
		}finally{
			this.close(db);
		}
		return count;
	}
	
	/**
	 * 保存商品单位
	 * @param units
	 */
	public void saveUnit(List<Unit> units){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "insert into Unit(Key,Value) values(?,?)";
		SQLiteStatement stat = db.compileStatement(sql);
		db.beginTransaction();
		for(Unit u:units){
			stat.bindLong(1,u.Key);
			// Appending "" stores a null Value as the text "null".
			stat.bindString(2, u.Value+"");
			stat.executeInsert();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		this.close(db);
	}
	
	/**
	 * 获取本地商品单位数量.
	 * @return
	 */
	public int findUnits(){
		SQLiteDatabase db = this.getReadableDatabase();
		int count=0;
		try{
			// count(*) always returns one row, so 0 means the Unit table is empty.
			Cursor cursor = db.rawQuery("select count(*) from Unit",new String[] {});
			if (cursor!=null&&cursor.moveToFirst()) {			
				count = cursor.getInt(0);
				cursor.close();
			}
		}finally{
			this.close(db);
		}
		return count;
	}
	
	public void delUnits(){
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			// Empties the table so that saveUnit can reload it without duplicates.
			db.execSQL("delete from Unit", new String[] {});
		}finally{
			this.close(db);
		}
	}

	/**
	 * 获取所有商品单位列表.
	 * @return
	 */
	public List<Unit> findAllUnits(){
		List<Unit> units = new ArrayList<Unit>();
		SQLiteDatabase db = this.getReadableDatabase();
		try{
			Cursor cursor = db.rawQuery("select * from Unit",
					new String[] {});
			if (cursor!=null) {	
				// Key and Value are read by column name from select *; an empty table yields an
				// empty list.
				while(cursor.moveToNext()){
					Unit unit = new Unit();
					unit.Key = cursor.getInt(cursor.getColumnIndex("Key"));
					unit.Value = cursor.getString(cursor.getColumnIndex("Value"));
					units.add(unit);
				}
				cursor.close();
			}
		}finally{
			this.close(db);
		}
		return units;
	}
}
