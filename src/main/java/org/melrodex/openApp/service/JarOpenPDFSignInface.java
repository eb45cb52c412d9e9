package org.melrodex.openApp.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

import org.melrodex.ui.viewer.ViewerActivity;

/**
 * Builds explicit Intents for ViewerActivity. Every entry point opens filePath with type
 * application/pdf and module "-1", then launches it through openPDFSignInface.
 */
public class JarOpenPDFSignInface {
	Context context;
	SharedPreferences mPre=null;
	/**
	 * Shared by setCertificate; the certificate is stored under the key "pfxDataBase64" in this
	 * file.
	 */
	private  static String DATASTORAGE_Preference_FILE_NAME = "preferenceTest";
	private String loginname;
	private boolean isInface=true; //用于接口调用方式打开文件时控制是否有未签章文件显示的功能
	// 定位模式1：坐标，2：关键字
	private final int coorOcationMode=1;
	private final int theKeyWordOcationMode=2;
	private boolean isTitleShow=true;

    /**
     * loginname stays null here, so every "loginname" extra sent by this instance is null.
     */
    public JarOpenPDFSignInface(Context context) {
	    this.context=context;
	    isTitleShow=false;
	    isInface=false;
    }
    public JarOpenPDFSignInface(Context context,boolean isTitleShow,boolean isInface) {
        this.context=context;
        this.isTitleShow=isTitleShow;
        this.isInface=isInface;
    }
    public JarOpenPDFSignInface(Context context,boolean isTitleShow,String loginname,boolean isInface) {
        this.context=context;
        this.loginname=loginname;
        this.isTitleShow=isTitleShow;
        this.isInface=isInface;
    }

    /**
     * 在第1页盖章
     * @param docId
     * @param filePath
     * @param fileName
     */
    public void addSealInface(String docId, String filePath, String fileName) {
        // Page 1 at (0,0) with loginType "2", so isPassSignLocation ends up false.
        addSealFormCoordInface(docId, filePath, fileName, 0, 0, 1, "2");
    }
    /**
     * 只盖一个印章
     * @param docId
     * @param filePath
     * @param fileName
     * @param bitmap 印章
     */
    public void addSealFormImageInface(String docId, String filePath, String fileName, byte[] bitmap) {
        // Same defaults as addSealInface, plus the seal image.
        addSealFormImageOrCoor(docId, filePath, fileName, 0, 0, 1, "2",bitmap);
    }
    /**
     * 选择坐标盖章 进入盖章界面
     * @param docId
     * @param filePath
     * @param fileName
     * @param docX 坐标
     * @param docY
     * @param page 页码
     */
    public void addSealFormCoordInface(String docId,String filePath,String fileName,int docX,
            int docY,int page,String loginType){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("docX", docX);//docX ：文档x轴坐标
        intent.putExtra("docY", docY);//docY ：文档y轴坐标
        intent.putExtra("page", page);//page ：文档定位page页
        // Any loginType other than "1" or "2", including null, leaves this false, the same as "2".
        boolean isPassSignLocation = false;
        if("1".equals(loginType)){
            isPassSignLocation = true; // 跳过定位，直接盖章
        }else if("2".equals(loginType)){
            isPassSignLocation = false;    // 加一页然后盖章
        }
        intent.putExtra("isPassSignLocation", isPassSignLocation);//是定位盖章还是添加一页盖章
        intent.putExtra("module", "-1");
        // Keyword sealing also sends "2"; the receiver tells the two apart only by ocationMode.
        intent.putExtra("infaceType", "2"); //接口调用方式标识，
        intent.putExtra("ocationMode",coorOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        openPDFSignInface(context, intent);
    }
    /**
     * 选择坐标盖章 进入盖章界面
     * @param docId
     * @param filePath
     * @param fileName
     * @param docX 坐标
     * @param docY
     * @param page 页码
     */
    public void addSealFormImageOrCoor(String docId,String filePath,String fileName,int docX,
            int docY,int page,String loginType,byte[] bitmap){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("docX", docX);//docX ：文档x轴坐标
        intent.putExtra("docY", docY);//docY ：文档y轴坐标
        intent.putExtra("page", page);//page ：文档定位page页
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        boolean isPassSignLocation = false;
        if("1".equals(loginType)){
            isPassSignLocation = true; // 跳过定位，直接盖章
        }else if("2".equals(loginType)){
            isPassSignLocation = false;    // 加一页然后盖章
        }
        intent.putExtra("isPassSignLocation", isPassSignLocation);//是定位盖章还是添加一页盖章
        // The image travels inside the Intent, so a large array can exceed the Binder transaction
        // limit and make the launch fail.
        intent.putExtra("Bitmap", bitmap);//印章图片 byte[]
        intent.putExtra("module", "-1");
        intent.putExtra("infaceType", "2"); //接口调用方式标识，
        intent.putExtra("ocationMode",coorOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        openPDFSignInface(context, intent);
    }
    /**
     * 添加批注 进入盖章界面
     * @param docId
     * @param filePath
     * @param fileName
     * @param page 页码
     */
    public void addNotationInface(String docId,String filePath,String fileName, int page){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        // Annotation shares the layout of the coordinate seal call but has no docX/docY and uses
        // infaceType "3".
        intent.putExtra("isPassSignLocation", false);//是定位盖章还是添加一页盖章
        intent.putExtra("page", page);//page ：文档定位page页
        intent.putExtra("module", "-1");
        intent.putExtra("infaceType", "3"); //接口调用方式标识，1:为“全部验章”,2:为“指定页面盖章”,3：为“添加批注”
        intent.putExtra("ocationMode",coorOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        openPDFSignInface(context, intent);
    }
    /**
     * 进行文本添加
     * @param docId
     * @param filePath
     * @param fileName
     * @param page
     */
    public void addTextInface(String docId,String filePath,String fileName, int page){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("page", page);//page ：文档定位page页
        intent.putExtra("isPassSignLocation", false);//是否跳过定位
        intent.putExtra("ocationMode",coorOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("module", "-1");
        // "6" is used for text entry, although the legend in the comment lists only 1 to 3.
        intent.putExtra("infaceType", "6"); //接口调用方式标识，1:为“全部验章”,2:为“指定页面盖章”,3：为“添加批注”
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        openPDFSignInface(context, intent);
    }
    /**
     * 根据关键字打开文档盖章
     * @param docId
     * @param filePath
     * @param fileName
     * @param theKeyword 通过关键字定位盖章
     * @param offX 坐标
     * @param offY
     * @param position 偏移位置
     * @param page 页码
     */
    public void addSignFormTheKeyWord(String docId,String filePath,String fileName,String theKeyword,
            int offX, int offY,int position,int page){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("offX", offX);//x轴偏移量
        intent.putExtra("offY", offY);//y轴偏移量
        // position is forwarded unchecked; values outside 0 to 8 reach the viewer as they are.
        intent.putExtra("position", position);//偏移位置，一共有9个位置[0~8]表示：左上左中左下中上中中中下右上右中右下
        intent.putExtra("page", page);//page ：文档定位page页
        intent.putExtra("ocationMode",theKeyWordOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("module", "-1");
        intent.putExtra("infaceType", "2"); //接口调用方式标识，1:为“全部验章”,2:为“指定页面盖章”,3：为“添加批注”

        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        intent.putExtra("theKeyword", theKeyword); //通过关键字定位盖章
        openPDFSignInface(context, intent);
    }
    /**
     * 通过文本内容进行盖章
     * @param docId
     * @param filePath
     * @param fileName
     * @param theKeyword 通过关键字定位盖章
     * @param offX 坐标
     * @param offY
     * @param position 偏移位置
     * @param bitmap 印章图片
     * @param page 页码
     */
    public void addSignFormTheKeyWordOrBitmap(String docId,String filePath,String fileName,String theKeyword,
            int offX,int offY,int position,byte[] bitmap,int page){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("offX", offX);//x轴偏移量
        intent.putExtra("offY", offY);//y轴偏移量
        intent.putExtra("position", position);//偏移位置，一共有9个位置[0~8]表示：左上左中左下中上中中中下右上右中右下
        intent.putExtra("page", page);//page ：文档定位page页
        intent.putExtra("Bitmap", bitmap);//印章图片
        intent.putExtra("ocationMode",theKeyWordOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("module", "-1");
        intent.putExtra("infaceType", "2"); //接口调用方式标识，1:为“全部验章”,2:为“指定页面盖章”,3：为“添加批注”
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("theKeyword", theKeyword); //通过关键字定位盖章
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        openPDFSignInface(context, intent);
    }
    /**
     * 通过关键字定位批注的
     * @param docId
     * @param filePath
     * @param fileName
     * @param theKeyword 通过关键字定位盖章
     * @param offX 坐标
     * @param offY
     * @param position 偏移位置
     * @param page 页码
     */
    public void addNotationFormTheKeyWord(String docId,String filePath,String fileName,String theKeyword,
            int offX, int offY,int position,int page){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("offX", offX);//x轴偏移量
        intent.putExtra("offY", offY);//y轴偏移量
        intent.putExtra("position", position);//偏移位置，一共有9个位置[0~8]表示：左上左中左下中上中中中下右上右中右下
        intent.putExtra("page", page);//page ：文档定位page页
        intent.putExtra("module", "-1");
        intent.putExtra("infaceType", "3"); //接口调用方式标识，1:为“全部验章”,2:为“指定页面盖章”,3：为“添加批注”
        intent.putExtra("ocationMode",theKeyWordOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        intent.putExtra("theKeyword", theKeyword); //通过关键字定位盖章
        openPDFSignInface(context, intent);
    }
    /**
     * 通过关键字定位文本添加
     * @param docId
     * @param filePath
     * @param fileName
     * @param offX
     * @param offY
     * @param position
     * @param page
     */
    public void addTextFormTheKeyWord(String docId,String filePath,String fileName,String theKeyword,int offX, int offY,
            int position,int page){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("offX", offX);//x轴偏移量
        intent.putExtra("offY", offY);//y轴偏移量
        intent.putExtra("position", position);//偏移位置，一共有9个位置[0~8]表示：左上左中左下中上中中中下右上右中右下
        intent.putExtra("page", page);//page ：文档定位page页
        intent.putExtra("ocationMode",theKeyWordOcationMode); // 定位模式（0：其他，1：坐标，2：关键字）
        intent.putExtra("module", "-1");
        intent.putExtra("infaceType", "6"); //接口调用方式标识，1:为“全部验章”,2:为“指定页面盖章”,3：为“添加批注”
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        intent.putExtra("theKeyword", theKeyword); //通过关键字定位盖章
        openPDFSignInface(context, intent);
    }
    /**
     * 批量验证
     * @param docId
     * @param filePath
     * @param fileName
     */
    public void batchValidation(String docId,String filePath,String fileName){
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("isPassSignLocation", false);//是定位盖章还是添加一页盖章
        intent.putExtra("module", "-1");
        // "7" marks batch validation; no ocationMode is sent, so the receiver sees whatever
        // default it reads.
        intent.putExtra("infaceType", "7"); //接口调用方式标识，1:为“全部验章”,2:为“指定页面盖章”,3：为“添加批注”
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        openPDFSignInface(context, intent);
    }

    /**
     * 全部验章的属性
     * @param docId 文档的ID号
     * @param filePath  filePath：文档的绝对路径
     * @param fileName fileName ：文档名称
     * @param conUrl 服务器的url地址
     */
    public void openAPPInface(String docId,String filePath,String fileName,String conUrl) {
        // Sends neither infaceType nor ocationMode. Certificate type 1 (long-term) distinguishes
        // this overload from the one below, which sends 2.
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("isPassSignLocation", false);//是定位盖章还是添加一页盖章
        intent.putExtra("module", "-1");
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        intent.putExtra("conUrl", conUrl);//服务器的url地址
        intent.putExtra("isLongTermOrTemporary", 1); // 1是长期证书
        openPDFSignInface(context, intent);
    }
    /**
     * 批量验章 // 0任意证书，1长期证书，2临时证书
     * @param docId 文档的ID号
     * @param filePath  filePath：文档的绝对路径
     * @param fileName fileName ：文档名称
     * @param conUrl 服务器的url地址
     */
    public void openAPPInface(String docId, String filePath, String fileName, String conUrl, byte[] pfxData,
            String certPassword,  byte[] bitmap) {
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("docId", docId);//docId：文档的ID号
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("fileName", fileName);//fileName ：文档名称
        intent.putExtra("isPassSignLocation", false);//是定位盖章还是添加一页盖章
        intent.putExtra("module", "-1");
        intent.putExtra("loginname", loginname);//loginname 当前登录用户的用户名
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        intent.putExtra("conUrl", conUrl);//服务器的url地址
        intent.putExtra("isLongTermOrTemporary", 2); // 2是临时证书
        // pfxData and certPassword are both passed as plain Intent extras, so the size limit noted
        // above applies to pfxData and bitmap together.
        intent.putExtra("pfxData", pfxData);
        intent.putExtra("certPassword", certPassword);
        intent.putExtra("Bitmap", bitmap); // 盖的章
        openPDFSignInface(context, intent);
    }
    /**
     * 单个验章 // 0任意证书，1长期证书，2临时证书
     * @param filePath  filePath：文档的绝对路径(必须带)
     */
    public void pdfSingAPPInface(String filePath,byte[] pfxData,byte[] bitmap) {
        // Sends no docId, fileName or loginname.
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/pdf");//filePath：文档的绝对路径
        intent.putExtra("isPassSignLocation", false);//是定位盖章还是添加一页盖章
        intent.putExtra("module", "-1");
        intent.putExtra("isInface", isInface);//文件未签章时是否打开附件文件
        intent.putExtra("isLongTermOrTemporary", 2); // 2是临时证书
        intent.putExtra("pfxData", pfxData);
        intent.putExtra("Bitmap", bitmap); // 盖的章
        intent.putExtra("isTitleShow", isTitleShow);
        openPDFSignInface(context, intent);
    }

    /**
     * 设置证书，存入SharedPreferences
     * @return pfxDataBase64不为null时返回true
     */
    public boolean setCertificate(String pfxDataBase64) {
        // A null argument returns false and leaves the preferences unchanged. Any non-null value,
        // including an empty string, overwrites the stored one.
        if (pfxDataBase64 != null) {
            mPre = context.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME, Context.MODE_PRIVATE);
            // commit() writes synchronously on the calling thread; its result does not affect the
            // return value.
            mPre.edit().putString("pfxDataBase64", pfxDataBase64).commit();
            return true;
        }
        return false;
    }
    /**
     * context must be an Activity, otherwise the cast throws ClassCastException. Every call uses
     * request code 1, so onActivityResult cannot tell which entry point started the viewer.
     */
    private void openPDFSignInface(Context context,Intent intent) {
        ((Activity)context).startActivityForResult(intent,1);
    }

}
