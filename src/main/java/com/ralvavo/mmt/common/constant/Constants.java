/*
 * Static values shared across the app: preference names, storage paths, timings, sizes, feature
 * flags and product status codes. SDCARD is read from external storage once, when the class loads,
 * and it ends with a separator. The relative directories are built to follow it, so joining them
 * gives full paths. GUID is the one value that is neither final nor fixed: it is a random UUID
 * made per process.
 */
package com.ralvavo.mmt.common.constant;

import android.os.Environment;

import java.io.File;
import java.util.UUID;

/**
 * 常量类
 * 
 */
public class Constants {
	/**zycmmt**/
	public static final String PARENT_DIR = "zycmmt";
	/**客户端内偏好配置**/
	public static final String USERDATA = "userData";
	
	/**
	 * A preference name, like USERDATA above.
	 */
	public static final String INITDATA = "initdata";

	public static final String SETINFO = "setinfo";

	/**
	 * Fixed at class load. Because it ends with File.separator, a relative dir can follow it
	 * directly, e.g. a root of /sdcard gives CACHEDIR /sdcard/zycmmt/cache/.
	 */
	public static final String SDCARD = Environment.getExternalStorageDirectory() + File.separator;

	/**
	 * Relative, with no leading separator, so that it can follow SDCARD.
	 */
	public static final String SDCARD_DIR = PARENT_DIR + File.separator + "cache" + File.separator;

	/**
	 * Built the same way as SDCARD_DIR.
	 */
	public static final String UPLOAD_DIR = PARENT_DIR + File.separator + "upload" + File.separator;
	/**图片缓存**/
	public static final String CACHEDIR = SDCARD + SDCARD_DIR;
	
	/**版本更新下载路径**/  
	public static final String VERSION_UPGRADE_PATH = SDCARD+PARENT_DIR+".apk";
	
	
	/**
	 * A key for the user config record, held with the other names here.
	 */
	public static final String CHANGE_USER_CONFIG = "record_user";
	
	/** WebView页面头部viewport设置 **/
	public static final String s="<head><meta name=viewport content=target-densitydpi=device-dpi/></head>";
	
	/**缓存名称**/
	public static final String MMT_CACHE = "mmtCache";
	
	public static final String CONFIG = "config";

	/**
	 * A config key for positions, alongside CONFIG.
	 */
	public static final String POSITION_CONFIG = "position";
	
	/**DataBase Name**/
	public static final String DATABASE_NAME = "zycmmt.db";
	/**商品上传图片的存放位置**/
	public static final String IMAGE_FILE_LOCATION_FIRST = "file:///sdcard/zycmmt/upload/first.jpg";
	/**
	 * These image URIs are hardcoded under /sdcard rather than built from SDCARD, so they do not
	 * follow the storage root that Environment reports.
	 */
	public static final String IMAGE_FILE_LOCATION_SECOND = "file:///sdcard/zycmmt/upload/second.jpg";
	public static final String IMAGE_FILE_LOCATION_THIRD = "file:///sdcard/zycmmt/upload/third.jpg";
	
	public static final String IMAGE_FILE_LOCATION_FOUR = "file:///sdcard/zycmmt/upload/four.jpg";
	/** 图片类型 **/
	public static final String IMAGE_FILE_SUFFIX = ".jpg";

	/** 摇一摇任意门时间 **/
	public static final int AREAPCA_TIME = 30;

	/** 轮询信息间隔 **/
	public static final int LOOP_MESSAGE = 1800000;

	/**
	 * 120000 ms, which is 2 minutes.
	 */
	public static final int HEART_BEAT = 120000;
	/**
	 * 15000 ms, which is 15 seconds.
	 */
	public static final int REPEAT_HEART_BEAT = 15000;
	/** 上传分享图片 **/
	public static final int IO_DEFAULT_IMAGE_SIZE = 204800;//200kb
	/** 一页显示的行数 **/
	public static final int PAGE_SIZE = 10;
	/** 搜录中热门搜出条数 **/
	public static final int HOT_COUNT = 99;
	/** Server RSA Public Key **/
	public static final String SERVER_PUBLICKEY = "publicKey";
	/** Client RSA Private Key **/
	public static final String CLIENT_PRIVATEKEY = "privateKey";
	/** 接收消息Key **/
	public static final String RECIVE_MSG_KEY = "reciveMsg";
	/** 统计到本地的文件名称 **/
	public static final String STATISTICS = "statistics";
	/** 崩溃信息到本地的文件夹名称 **/
	public static final String CRASH_DIR = "crash";

	/** 客户端的唯一标识 **/
	public static final String CLIENTKEY = "clientKey";

	/** Crash Log存放路径 **/
	public static final String CRASH_PATH = SDCARD + File.separator
			+ PARENT_DIR + File.separator + CRASH_DIR + File.separator;
	/**SD卡内日志后缀名称**/
	public static final String LOG_FILE_SUFFIX = ".log";
	/** 默认guid **/
	public static final String DEFAULT_GUID = "00000000-0000-0000-0000-000000000000";

	/**
	 * A key in XML RSAKeyValue form that includes the private parts; SERVER_PUBLICKEY and
	 * CLIENT_PRIVATEKEY above are only key names, not key material.
	 */
	public static final String DEFAULT_SERVER_PRIVATEKEY = "<RSAKeyValue><Modulus>3nqYnW0aByoGZ8xL0l/TwBr57mYNNNiQar0/RUJggG6qiGouibYb9pWQ8kMJNJTS9tjju7sN+M97oy9F8/F9nTaC9fnsLCxgNw9GPbs8ep73lYhD/CJtruP8CH8pLFPQ8TG5ZpEoKA92MT1fwS2C+cznfm5wts/IGrkkfltBDBE=</Modulus><Exponent>AQAB</Exponent><P>8XMB4s90QEByrkb0J1tmH9LhOu4OCrIr5LrMMoWDJZ0J0VeFlVSEzIBMZzUfpsFzgn0PA6ceDgCKExbc3kpZlw==</P><Q>6+LrwPNGYl1OEIo0M7vEz4EVyx2eSIZYe9l1Xwb/O4FMkVoqXjUwgdWX9RYshmhpkHKz5iMaBHG7DMzTZ4nslw==</Q><DP>J7vWZp3fMqeod7ejfEqVPs10VT9Rvj7d7FE1Q2cnUuxJ7lJp4E49YG4IpL9gSw/w01uDOgWpc4JxNnz/sfEoVw==</DP><DQ>jvaxO/g1qFg0gAHDMbeTyM/LjZcd34bNCgL6B+YNutratR2YoBBMneP+fSQ7SBrwIAPk1I5hrl/fphpd5lrJcQ==</DQ><InverseQ>zw5AjTVFRyRnn4ieSpaPqmVQDcLsGxZDcEgAj1hK76VR2JGHIKaLheIJgs70tyJajbrJa8Pk2cSwOBxm5LwbKw==</InverseQ><D>d2NwvKJMomWR9Ge0lJtqBaA0WROYqLBCp5UQ+/jH0oQQrY3VlX8NeIEAvJDuwrHOmDsB0r9pmwi0v3hh4KvKDPCI8v1R1iToHxfEDQmAXEfT1P7qeyGl1T+ZFC50sNqVr+/DouLooYoz7C2pDbR3HaxKXe2sbzzpb+uC1FS4/2U=</D></RSAKeyValue>";

	public static final String DEFAULT_CLIENT_PRIVATEKEY = "<RSAKeyValue><Modulus>5IoNMxR6KS2Df/BhjjTeslK5bYGG9mGUZAiqLfV316lp0Bm17DQpRiffqHHp9PnT2hsFjr+OrBl5MezKQ01oeWcn8xfdAGB3U6+V2qYfp8OD+jKLcMvg5jJ4xHaXwlutpvyQJDtU+eWKWuGom1pU120qyPAQBhvwfK2RviqpUk0=</Modulus><Exponent>AQAB</Exponent><P>9+yqffZ+7OoFcabtNLVjjN5VsoM5uuQcInbGUjuylexnAo1PbHhrUnFpvSI6onHZsj4K/pwMjOIqLSmYufssRw==</P><Q>6/u9oalUKiwjvXs7dxEFaH5aLsFxBZGGdcBJsVJeoIZMBgN3sMkSjVYKeK+ZOqhEXFeyUg1jwR/Bu//O5xIayw==</Q><DP>PdcXk8HXWQrqfrXPdxVDlpCiuZtH3Bkn92S/BSYE3qaP7zAGPp0uz+qgIGAYVgql7XLSVT3hV4bWVFuKz+EZ4w==</DP><DQ>5XVyTbhlk2A6HGuwRbVyScnajO4hpOV9FhA0V8ydIH+Vep9yiZ7qgC2ynuk4GHY3iobnaKuGXOoxKkmx+LN9Aw==</DQ><InverseQ>MLmTYsw9DDEZN+UlUUvhkMrk6xZB7tEktEDA6AArjcclaQrZ5XePmpuRhKBw6hIQpkO9lSKPu+2GTSgwWWZ4JA==</InverseQ><D>3bRTE7+EttexXvb6HLOLaqC3w9TI8dE93EFPnmAoD24I+VlH08nSVH2wCj/f/8gwTcCzBoUsSiY4HUeh++JnOrF3fkBNUNaDzXBpTDoaQ8RH91+bcdp4B0/o9741o8UDSM/mZhYcPs90AMSpCkOhKVzo6CqNoTvyeDwhH/pFB90=</D></RSAKeyValue>";

	/** 设置长toast显示时间 **/
	public static final int LENGTH_LONG = 3000;
	/** 查找地址延时时间 **/
	public static final int SEARCH_DELAY_TIME = 600;
	/** 处理别的消息延迟时间 **/
	public static final int DELAY_OTHER_TIME = 150;
	/**处理速度消息延迟时间**/
	public static final int DELAY_SPEED_TIME = 500;
	/**操作后数据刷新延时的时间**/
	public static final int DELAY_TIME = 200;
	/** ImageLoader Thread Num **/
	public static final int THREAD_NUM = 3;
	/** Banner定时跳转默认时间 **/
	public static final int REFRESH_BANNER = 5000;
	/** 商圈数据刷新的时间间隔 **/
	public static final int REFRESH_MAP = 10 * 60 * 1000;
	/**随机生成的guid**/
	public static  String GUID = UUID.randomUUID().toString();
	
	/** 是否开启数据加密 **/
	public static final boolean ISOPENENCRYPT = true;
	/** 是否是Gzip压缩 **/
	public static final boolean IS_GZIP = true;
	/** 产品状态 **/
	public interface ProductStats {
		/** 待售-SKU状态都已经未上架或删除 **/
		public static final int UNSELL = 10;
		/** 待售 -下面只要有一个SKU未上架则状态为未上架状态。 **/
		public static final int UNSELL_SKU = 6;
		/** 待售 下面SKU状态都已经删除 **/
		public static final int UNSELL_SKU_DEL = 102;
		/** 在售 -下面SKU非全部删除。(包括未上、已上、下架) **/
		public static final int SELLING = 3;
		/** 在售- 下面SKU类全部删除 **/
		public static final int SELLING_SKU_DEL = 301;
		/** 审核中 **/
		public static final int AUDITING = 11;
		/** 审核失败 **/
		public static final int AUDITFAIL = 13;
	}
	
}
