/*
 * Defines single-bit option flags, each a distinct power of two from 0x01 to 0x800, so several can
 * be combined with bitwise OR into one short and tested with AND.
 */
package com.ralvavo.mmt.common.constant;

/** @description 选项命令字 */
public final class MOption {

		/**后续包标志*/
		public final static short FLAG_NEXT_REQ = 0x01;

		/**包无尾部标志*/
		public final static short FLAG_PACKET_END = 0x04;
		public final static short FLAG_REC_NOTEND = 0x02;
		public final static short FLAG_PACKET_NOTEND = 0x08;

		/**数据格式标志*/
		public final static short FLAG_BINARY = 0x10;
		public final static short FLAG_SERVERDATA = 0x20;
		public final static short FLAG_PACKET_FIRST = 0x40;

		/**加密标志标志*/
		public final static short FLAG_ENCRYPT_NONE = 0x100;
		/**
		 * Each encryption choice has its own bit, so a mask test checks one flag and does not, by
		 * itself, rule out another being set.
		 */
		public final static short FLAG_ENCRYPT_AES = 0X200;
		public final static short FLAG_ENCRYPT_RSA = 0x400;
		/**压缩标志标志*/
		public final static short FLAG_COMPRESS = 0x800;

}
