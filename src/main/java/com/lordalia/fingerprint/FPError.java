/*
 * Turns a numeric fingerprint-device status code into a Chinese message with the code appended in
 * brackets. For example, GetError(8) gives "指纹不匹配[8]" and an unlisted code such as 100 gives
 * "未知错误[100]". The codes fall into groups: 0–32 for sensor and template results, 240–246 for
 * follow-up packets and flash writing, 257–263 for driver faults, and 512 and 769–772 for
 * transfer, packet, buffer and file faults. The constants in FingerPrintFactory use values from
 * this table, such as 0, 2, 258 and 260.
 */
package com.lordalia.fingerprint;

public class FPError {

	public static String GetError(int nError)
	{
		String sError;
		
		switch(nError)
		{
			case 0:		sError="执行成功"; break;
			case 1:		sError="数据包接收错误"; break;
			case 2:		sError="传感器上没有手指"; break;
			case 3:		sError="录入指纹图象失败"; break;
			case 4:		sError="指纹太淡"; break;
			case 5:		sError="指纹太糊"; break;
			case 6:		sError="指纹太乱"; break;
			case 7:		sError="指纹特征点太少"; break;
			case 8:		sError="指纹不匹配"; break;
			case 9:		sError="没搜索到指纹"; break;
			case 10:	sError="特征合并失败"; break;
			case 11:	sError="地址号超出指纹库范围"; break;
			case 12:	sError="从指纹库读模板出错"; break;
			case 13:	sError="上传特征失败"; break;
			case 14:	sError="模块不能接收后续数据包"; break;
			case 15:	sError="上传图象失败"; break;
			case 16:	sError="删除模板失败"; break;
			case 17:	sError="清空指纹库失败"; break;
			case 18:	sError="不能进入休眠"; break;
			case 19:	sError="口令不正确"; break;
			case 20:	sError="系统复位失败"; break;
			case 21:	sError="无效指纹图象"; break;
			case 22:	sError="在线升级失败"; break;
			case 23:	sError="残留或未移动"; break;
			case 24:	sError="表示读写FLASH出错"; break;
			case 25:	sError="未定义错误"; break;
			case 26:	sError="无效寄存器号"; break;
			case 27:	sError="寄存器设定内容错误号"; break;
			case 28:	sError="记事本页码指定错误"; break;
			case 29:	sError="端口操作失败"; break;
			case 30:	sError="自动注册（enroll）失败"; break;
			case 31:	sError="指纹库满"; break;
			case 32:	sError="空操作"; break;
			case 240:	sError="有后续数据包的指令，正确接收后用0xf0应答"; break;
			case 241:	sError="有后续数据包的指令，命令包用0xf1应答"; break;
			case 242:	sError="表示烧写内部FLASH时，校验和错误"; break;
			case 243:	sError="表示烧写内部FLASH时，包标识错误"; break;
			case 244:	sError="表示烧写内部FLASH时，包长度错误"; break;
			case 245:	sError="表示烧写内部FLASH时，代码长度太长"; break;
			case 246:	sError="表示烧写内部FLASH时，烧写FLASH失败"; break;
			case 257:	sError="驱动初始化失败"; break;
			case 258:	sError="驱动打开失败"; break;
			case 259:	sError="驱动打开失败"; break;
			case 260:	sError="驱动未打开"; break;
			case 261:	sError="连接内核驱动失败"; break;
			case 262:	sError="获取驱动列表失败"; break;
			case 263:	sError="获取驱动描叙失败"; break;
			case 512:	sError="传输数据失败"; break;
			case 769:	sError="应答包校验出错"; break;
			case 770:	sError="命令编码失败"; break;
			case 771:	sError="数据缓冲区太小"; break;
			case 772:	sError="打开文件失败"; break;
			default:	sError="未知错误";
		}
		
		// The number is appended even for unknown codes, so callers can log the raw value.
		return sError+"["+nError+"]";
	}
}
