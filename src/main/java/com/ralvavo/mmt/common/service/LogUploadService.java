/*
 * Uploads each .log file in a given folder to the server as base64 chunks on a background thread,
 * then stops itself. A file is deleted once the server reports it fully received. onStartCommand
 * walks the folder and sizes the first chunk, and uploadFile sends the chunks recursively, moving
 * on by the position the server returns. Per-file state is kept in fields that both methods share,
 * so the files are handled one after another.
 */
package com.ralvavo.mmt.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.IDataRequest;
import com.ralvavo.mmt.common.data.IDataRequestImp;
import com.ralvavo.mmt.pojo.UploadImageCS;
import com.ralvavo.mmt.pojo.UploadImageSC;

import java.io.File;
import java.io.FileInputStream;

import net.tsz.afinal.utils.GZipTool;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 上传本地崩溃日志文件
 */
public class LogUploadService extends Service{
	protected IDataRequest dataReq = new IDataRequestImp(); 
	private File currentFile;  //当前正在上传的文件
	private int IO_DEFAULT_BUFFER_SIZE = 1024*100;  //每次读取100k
	private int IO_TOTAL_BUFFER_SIZE;  //文件的大小
	private int IO_FIRST_BUFFER_SIZE;  //第一次读取的大小，之后剩余部分正好以IO_DEFAULT_BUFFER_SIZE的整数倍大小读取
	private String[] fileNames;
	private String md5 = "";
	private int uploadPostion = 0;
	private boolean isFinish = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LoggerUtil.d("onStartCommand", "onStartCommand");
		// With a null intent no thread starts and stopSelf is not called.
		if(intent != null){
			final String folderPath = intent.getStringExtra("folderPath");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						File folder = new File(folderPath);
						if(!folder.exists()){
							folder.mkdirs();
						}
						fileNames = folder.list();
						for(int i=0;i<fileNames.length;i++){
							currentFile = new File(folderPath,fileNames[i]);
							if(!currentFile.exists() || !currentFile.getName().endsWith(".log")){
								continue;
							}
							md5 = Utils.getFileMD5(currentFile);
							// Files whose MD5 comes back empty are skipped and left in place.
							if(TextUtils.isEmpty(md5)){
								LoggerUtil.d("LogUploadService","文件无效");
								continue;
							}
							IO_TOTAL_BUFFER_SIZE = (int)currentFile.length();
				        	// Sizes the first chunk so the rest are whole 100k reads: a
				        	// 256000-byte file gives 256000 % 102400 = 51200 first, then two
				        	// chunks of 102400. A file under 102400 bytes, or an exact multiple
				        	// such as 204800, is sent whole as the first chunk.
				        	if(IO_TOTAL_BUFFER_SIZE < IO_DEFAULT_BUFFER_SIZE){
								IO_FIRST_BUFFER_SIZE =  IO_TOTAL_BUFFER_SIZE;
							}else{
								if((IO_TOTAL_BUFFER_SIZE % IO_DEFAULT_BUFFER_SIZE )==0){
									IO_FIRST_BUFFER_SIZE =  IO_TOTAL_BUFFER_SIZE;
								}else{
									IO_FIRST_BUFFER_SIZE =  IO_TOTAL_BUFFER_SIZE % IO_DEFAULT_BUFFER_SIZE;
								}
							}
							// Empty files are never sent; uploadPostion is reset in both branches
							// so the next file starts reading at 0.
							if(IO_TOTAL_BUFFER_SIZE > 0 && uploadFile(0)){
								uploadPostion = 0;
							}else{
								uploadPostion = 0;
								LoggerUtil.d("LogUploadService","上传失败");
							}
					    }
					}finally{
						stopSelf();  //服务停止之后，上次保存的上传信息都结束了
					}
				}}).start();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Reads IO_FIRST_BUFFER_SIZE bytes from uploadPostion and sends them with the MD5, offset and
	 * total size, then recurses with the position the server returns until it reaches the total.
	 * The offset sent comes from the parameter, while the read uses the field; both start at 0 and
	 * later hold the same returned position. It returns the shared isFinish field, so each outer
	 * call returns what the deepest call stored.
	 */
	private boolean uploadFile(int posion){
		try {
			byte[] bytesRead = GZipTool.readInputStream(new FileInputStream(currentFile),uploadPostion,IO_FIRST_BUFFER_SIZE);
			UploadImageCS uploadImageCS = new UploadImageCS();
			uploadImageCS.FileExt = ".log";
			uploadImageCS.MD5 = md5;
			uploadImageCS.Posotion = posion;
			uploadImageCS.Stream = Base64.encodeToString(bytesRead,Base64.DEFAULT);
			uploadImageCS.TotalSize = IO_TOTAL_BUFFER_SIZE ;
			uploadImageCS.FileTypeID = 100;
			UploadImageSC uploadSC =  dataReq.updateFile(uploadImageCS);
			if(uploadSC != null && uploadSC.Data != null && uploadSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA){
				uploadPostion = uploadSC.Data.Position;
				// After the first chunk every read is a full 100k, matching the sizing done in
				// onStartCommand.
				IO_FIRST_BUFFER_SIZE = IO_DEFAULT_BUFFER_SIZE;
				if(uploadSC.Data.Position < IO_TOTAL_BUFFER_SIZE){
					uploadFile(uploadSC.Data.Position);
				}else{
					isFinish = true;
					// The file is deleted only once the server's position reaches the total size.
					currentFile.delete();  //上传完成后删除文件
				}
			}else if(uploadSC != null){
				isFinish = false;
			}else{
			   isFinish = false;
			}
		} catch (Exception e) {
		   isFinish = false;
		}
		return isFinish;
	}
	
	

}
