package com.ralvavo.mmt.db;

import android.content.Context;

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

import java.util.List;
import java.util.Map;

/**
 * Thin wrapper: every method forwards to the DBTool from DBTool.getDBTool, and only insertData
 * adds a decision of its own.
 */
public class DBOperate {
	private static final String TAG = "DBOperate";
	private DBTool dbTool;

	public DBOperate(Context context){
		dbTool = DBTool.getDBTool(context);
	}

	/**
	 * A match from getData(d) is updated. Otherwise the bean is inserted only when findIdByInfo
	 * finds nothing, so a bean found by findIdByInfo but not by getData is left unchanged.
	 */
	public void insertData(UnitBean d){
		//如果数据库表中已经存在相同的数据则修改      
		if(dbTool.getData(d) != null){      
			dbTool.updateData(d);
		}else {
			//本地数据库未存储该数据时才添加
			String dm = dbTool.findIdByInfo(d);
			if(dm == null){
				dbTool.insertData(d);
			}
		}
	}

	public List<UnitBean> getAllDatas(){
		return dbTool.findIdToEntity();
	}

	public void updateInitData(List<UnitBean> dm){
		dbTool.updateDatas(dm);
	}

	public void delAllDatas()
	{
		dbTool.delDatas();
	}


	/**
	 * Same DBTool method name as in insertData, but this overload takes a load state string and
	 * returns an Integer-to-Integer map.
	 */
	public Map<Integer, Integer> getData(String loadstate){
		return dbTool.getData(loadstate);
	}

	/**
	 * 保存
	 * @param loadstate
	 * @param map
	 */
	public void save(String loadstate, Map<Integer, Integer> map){
		dbTool.save(loadstate, map);
	}


	public void update(String loadstate, Map<Integer, Integer> map){
		dbTool.update(loadstate, map);
	}


	public void delete(){
		dbTool.delete();
	}

	/**           
	 * 保存省市区
	 * @param areaLst
	 */
	public void saveAreaPCA(List<Area> areaLst){
		dbTool.saveAreaPCA(areaLst);
	}

	/**
	 * 删除所有省市区
	 */
	public void delAllAreaPCA(){
		dbTool.delAllAreaPCA();
	}

	/**
	 * Returns an int, not rows; findProvince, findTowns and findRegions read the rows.
	 */
	public int findAllAreaPCA(){
		return dbTool.findAllAreaPCA();
	}

	/**
	 * 排列省
	 * @return 省
	 */
	public List<Area> findProvince() {
		return dbTool.findProvince();
	}

	/**
	 * 排列市
	 * @param parentId
	 * @return
	 */
	public List<Area> findTowns(int parentId){
		return dbTool.findTowns(parentId);
	}

	/**
	 * 排列地区/县
	 * @param parentId
	 * @return
	 */
	public List<Area> findRegions(int parentId){
		return dbTool.findRegions(parentId);
	}
	/**
	 * 找到区/县
	 * @param addressId
	 * @return
	 */
	public Area findRegion(int addressId) {
		
		return dbTool.findRegion(addressId);
	}
	
	/**
	 * 找到市
	 * @param parentId
	 * @return
	 */
	public Area findTown(int parentId) {
		
		return dbTool.findTown(parentId);
	}

	
	/**
	 * 找到省
	 * @param areaId
	 * @return
	 */
	public Area findProvince(int areaId) {
		
		// Overload of findProvince() that looks up a single area by id.
		return dbTool.findProvince(areaId);
	}
	
	
	/**
	 * 获取搜索历史记录
	 * @return
	 */
	public List<SearchHistory> findSearchHistory(){
		return dbTool.findSearchHistory();
	}
	/**
	 * 保存搜索历史记录
	 * @param keySource
	 */
	public void saveSearchKey(String keySource){
		dbTool.saveSearchKey(keySource);
	}
	/**
	 * 关键字是否存在
	 * @param keySource
	 * @return
	 */
	public boolean exitsSearchKey(String keySource){
	return	dbTool.exitsSearchKey(keySource);
	}
	/**
	 * 关键字搜索次数增加
	 * @param keySource
	 */
	public void updateSearchCount(String keySource) {
		dbTool.updateSearchCount(keySource);
	}
	/**
	 * 删除搜索历史记录
	 * @param searchID
	 */
	public void deleteSearchHistory(int searchID){
		dbTool.deleteSearchHistory(searchID);
	}
	/**
	 * 删除所有搜索历史记录
	 */
	public void deleteAllSearchHistory(){
		dbTool.deleteAllSearchHistory();
	}
	
	/**
	 * 保存消息
	 * @param message
	 * @return
	 */
	public long insertMessage(ImMsgEntity message){
		return dbTool.insertMessage(message);
	}
	
	/**
	 * 更新消息
	 * @param messageGuid
	 * @param msg
	 * @return
	 */
	public int updateMessage(String messageGuid,ImMsgEntity msg){
		// updateMessage is overloaded. This one rewrites one message by its guid; the other
		// updates by receiver, sender and status type.
		return dbTool.updateMessage(messageGuid, msg);
	}
	/**
	 * 判断消息是否存在
	 * @param messageId
	 * @return
	 */
	public boolean hasMsg(String messageId){
		// Delegates to DBTool.getMsg, which yields a boolean here.
		return dbTool.getMsg(messageId);
	}
	
	/**
	 * 删除消息
	 * @param messageId
	 * @return
	 */
	public int deleteMessage(String messageId){
		return dbTool.deleteMessage(messageId);
	}
	
	/**
	 * 获取某条消息未读条数
	 * @param reciveIMID
	 * @param type
	 * @return
	 */
	public int getNotReadMsg(String reciveIMID,EnumInterface.MessageStatusType type ) {
		// Unread count as an int; the per-sender overload below returns a String.
		return dbTool.getMsgNotReadCount(reciveIMID, type);
	}
	
	/**
	 * 获取某条消息未读条数(获取某个店铺的消息未读条数)
	 * @param reciveIMID 消息接收者的IMID
	 * @param SenderIMUID 消息发送者的IMID
	 * @param type 消息状态
	 * @return
	 */
	public String getNotReadMsg(String reciveIMID,String SenderIMUID,EnumInterface.MessageStatusType type) {
		return  dbTool.getMsgNotReadCount(reciveIMID, SenderIMUID, type);
	}
	/**
	 * 获取历史消息
	 * @param reciveIMID
	 * @param SenderIMUID
	 * @param pageIndex
	 * @return
	 */
	public ImMsgHistoryPageData getMsgHistoryList(String reciveIMID,String SenderIMUID,int pageIndex ){
		return dbTool.getMsgHistoryList(reciveIMID, SenderIMUID, pageIndex);
	}
	
	/**
	 * 获取交易数量统计
	 * @param userid
	 * @param OrderCategory
	 * @param ordertype
	 * @return
	 */
	public OrderNotRead getOrderNotRead(int userid,int OrderCategory,int ordertype){
		return dbTool.getOrderNotRead(userid, OrderCategory, ordertype);
	}
	/**
	 * 保存交易数量统计
	 * @param notRead
	 * @return
	 */
	public long insertOrderNotRead(OrderNotRead notRead){
		return dbTool.insertOrderNotRead(notRead);
	}
	/**
	 * 更新交易数量统计
	 * @param notRead
	 * @return
	 */
	public int updateOrderNotRead(OrderNotRead notRead){
		return dbTool.updateOrderNotRead(notRead);
	}
	/**
	 * 获取聊天消息
	 * @param reciveIMID
	 * @param SenderIMUID
	 * @param type
	 * @return
	 */
	public List<ImMsgEntity> getMessageByState(String reciveIMID, String SenderIMUID, EnumInterface.MessageStatusType type){
		return dbTool.getMessageByState(reciveIMID, SenderIMUID, type);
	}
	
	/**
	 * 更新客户端聊天记录
	 * @param reciveIMID
	 * @param SenderIMUID
	 * @param type
	 * @return
	 */
	public int updateMessage(String reciveIMID, String SenderIMUID, EnumInterface.MessageStatusType type){
		return dbTool.updateMessage(reciveIMID, SenderIMUID, type);
	}
	
	/**
	 * 保存商品一级分类
	 * @param mcodexBase
	 */
	public void insertCategoryData(MCodexsInfo mcodexBase){
		dbTool.insertCategoryData(mcodexBase);
	}
	
	/**
	 * 保存商品一级分类列表
	 * @param mcodexLst
	 */
	public void saveCategory(List<MCodexsInfo> mcodexLst){
		dbTool.saveCategory(mcodexLst);
	}
	
	/**
	 * 删除商品一级分类
	 */
	public void deleteCategoryData(){
		dbTool.deleteCategoryData();
	}
	
	/**
	 * 分页加载商品信息
	 * @param mTypeID
	 * @param pageSize
	 * @param pageIndex
	 * @return
	 */
	public List<MCodexsInfo> LoadMCodexPage(int mTypeID, int pageSize, int pageIndex){
		// Upper-case name kept; it forwards to DBTool.loadMCodexPage.
		return dbTool.loadMCodexPage(mTypeID, pageSize, pageIndex);
	}
	
	/**
	 * 获取商品分页总页数
	 * @param mTypeID
	 * @param pageSize
	 * @return
	 */
	public int getMCodexPageCount(int mTypeID, int pageSize){
		return dbTool.getMCodexPageCount(mTypeID, pageSize);
	}
	
	
	
public List<MCodexsInfo> findMCodexBases(int mTypeId){
		
		return dbTool.findMCodexBases(mTypeId);
	}
	
	public int findAllMCodexBasesCount(){
		return dbTool.findAllMCodexBasesCount();
	}
	
	
	/**
	 * 保存一级省份
	 * @param proPlaceLst
	 */
	public void saveProductPlace(List<ProductPlace> proPlaceLst){
		dbTool.saveProductPlace(proPlaceLst);
	}
	
	/**
	 * 刪除省份信息
	 */
	public void deleteProductPlace(){
		dbTool.deleteProductPlace();
	}
	
	/**
	 * 获取省份信息
	 * @return
	 */
	public List<ProductPlace> getProPlace(){
		return dbTool.getProPlace();
	}
	
	/**
	 * 获取省份数量
	 * @return
	 */
	public int getProPlaceCount(){
		return dbTool.getProPlaceCount();
	}
	
	/**
	 * 查看本地是否有单位信息
	 * @return
	 */
	public int findUnits(){
		// Returns an int; findAllUnits returns the rows.
		return dbTool.findUnits();
	}
	/**
	 * 保存单位
	 */
	public void saveUnits(List<Unit> units){
		 // Forwards the whole list to DBTool.saveUnit, whose name is singular.
		 dbTool.saveUnit(units);
	}
	/**
	 * 删除单位
	 */
	public void delUnits(){
		dbTool.delUnits();
	}
	/**
	 * 获取所有单位信息
	 * @return
	 */
	public List<Unit> findAllUnits(){
		return dbTool.findAllUnits();
	}
}
