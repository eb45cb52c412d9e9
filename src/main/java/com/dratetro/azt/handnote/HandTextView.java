/*
 * Lays out a list of handwritten character bitmaps as wrapped text lines above a fixed signature
 * box, with a blinking caret, undo and image export. mStack holds the characters in reading order,
 * and caret.pos is an index into it. addText inserts at the caret, the remove methods move
 * characters onto a 20-deep undoList, and undo reinserts at the caret. onDraw recomputes the
 * layout on every pass and leaves dx, dy and caret.row at the last character's position;
 * saveAsImage reads these to size its bitmap. Blinking starts with initInterTime, whose timer
 * flips even every 500 ms, and stops with destroyTimer.
 */
package com.dratetro.azt.handnote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dratetro.azt.doc.VGDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手写输入示例
 */

@SuppressLint("WrongCall")
public class HandTextView extends View{
	private VGDocument document = new VGDocument();
	
	/**
	 * Shared paint for characters and the caret; onDraw sets its colour per character and again
	 * for the caret line.
	 */
	private Paint paint;
	//页边距
	private Rect margin = new Rect(10, 10, 10, 10);
	
	/**
	 * caret.pos ranges from 0 to mStack.size(), where 0 means before the first character.
	 */
	private Stack<HandText> mStack;//内容空间
	private Stack<HandText> undoList;//撤消操作列表
	
	private Caret caret = new Caret();//插入点
	private int charSpace = 5;//字之间间隔
	private int rowSpace = 8;//行之间间隔
	private int rowHeight = 60;//行高
	
	private int caretColor = Color.RED;//插入点颜色
	private int bgColor = Color.WHITE;//背景色
	
	private boolean paintCaret = true;//是否画插入点和边线标志
	
	private int caretX = 0;//画插入点的X坐标

	private int caretY = 0;//画插入点的Y坐标
	/**
	 * Pen position left by the last onDraw: dx is just past the last laid-out character plus
	 * charSpace, and dy is that row's top.
	 */
	private int dx = 0;
	private int dy = 0;
	
	private Timer timer ;//定时器
	private MyTimerTask task;//定时调用的任务
	
	public HandTextView(Context context) {
        super(context);
        init();
    }

	public HandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HandTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    protected void init(){
    	paint = new Paint();
        paint.setColor(bgColor);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        mStack = new Stack<HandText>();
        undoList = new Stack<HandText>();
    }
    
    public void initInterTime(){
    	timer = new Timer();
	    task = new MyTimerTask();
	    timer.schedule(task, 100, 500);//每隔500毫秒刷新一次界面,达到插入点闪烁的效果
    }
    /**
     * 添加
     * @param text
     */
	public void addText(HandText text){
		// caret.pos must lie within 0..size or Stack.add throws; after the increment the caret
		// sits just after the new character.
		mStack.add(caret.pos, text);//插入到插入点位置
		caret.pos++;
		postInvalidate();//触发重绘
	}
	/**
	 * 获得当前插入点引用插入点位置前的一个字
	 * @return返回移除的字
	 */
	public HandText removeCaretText(){		
		if(mStack.size() > 0 && caret.pos > 0){
			HandText tw = mStack.remove(caret.pos - 1);
			// Caps undo history at 20 by dropping the oldest entry at index 0 before pushing.
			if(undoList.size() >= 20){
				undoList.remove(0);//栈大于20，移除底层
			}
			undoList.push(tw);//存放到撤消列表
			
			caret.pos--;
			postInvalidate();//触发重绘
			return tw;
		}
		return null;
	}
	/**
	 * 删除最后一个字
	 * @return返回移除的最后一个字
	 */
	public HandText removeLastText(){
		if(mStack.size() > 0){
			// Always takes the final character, wherever the caret is.
			HandText tw = mStack.pop();//弹出顶部项
			if(undoList.size() >= 20){
				undoList.remove(0);//栈大于20，移除底层
			}
			undoList.push(tw);//存放到撤消列表
			
			if(caret.pos > 0){
				caret.pos--;
			}
			postInvalidate();//触发重绘
			return tw;
		}
		return null;
	}
	
	/**
	 * 撤消
	 */
	public void undo(){
		if(undoList.size() > 0){
			// Reinserts the most recently removed character at the current caret, not where it was
			// removed from.
			addText(undoList.pop());//弹出顶部项添加
		}		
	}
	
	/**
	 * 删除全部
	 */
	public void removeAllText(){
		while(mStack.size() > 0){
			if(undoList.size() >= 20){
				undoList.remove(0);//栈大于20，移除底层
			}
			// The first character ends up on top, so with 20 or fewer characters repeated undo
			// calls rebuild them in their original order, because each reinsertion advances the
			// caret.
			undoList.push(mStack.pop());//弹出顶部项添加
		}
		
		caret.pos = 0;
	}
	
	/**
	 * 移动插入点
	 * @param dir 小于0向左移一位,大于0向右移一位
	 * @descr 与方向键配合使用
	 */
	public void moveCaret(int dir){
		if(dir < 0){
			if(caret.pos == 0) return;
			caret.pos--;
		}else if(dir > 0){
			// The caret can go no further right than mStack.size(), the position after the last
			// character.
			if(mStack.size() == caret.pos) return;
			caret.pos++;
		}
	}
	
	/**
	 * 移动插入点
	 * @param x
	 * @param y
	 * @descr 与点击屏幕配合使用
	 */
	public void moveCaret(float x,float y){
		int px = margin.left;
		int py = margin.top;
		
		//本字的左边界和所在行顶部
		int rx1 = getWidth();
		int ry1 = getHeight();
		
		int maxWidth = getWidth();//最大宽度		
		// Repeats onDraw's wrapping to find each character's cell; characters without a bitmap
		// take no space, as in onDraw. If no cell is hit, the caret is unchanged.
		for(int i=0; i<mStack.size(); i++){
			Bitmap bitmap = mStack.get(i).bitamp;
			if(null == bitmap) continue;//没有图的字不画
			//与onDraw同样缩放
			float scaleRate = bitmap.getHeight() > rowHeight + rowSpace ? 60.0f/bitmap.getHeight() : 1.0f;
			int charWidth = zoomBitmap(bitmap,scaleRate,scaleRate).getWidth();
			//判断是否超出最大宽度
			if(px + charWidth + margin.right > maxWidth){
				py += rowHeight + rowSpace;//转到下一行
				px = margin.left;
			}
			rx1 = px;
			ry1 = py;
			px = px + (charWidth + charSpace);
			// The hit cell runs from the character's left edge rx1 to px, within its row.
			// Example: rx1=10, px=70 gives a midpoint of 40, so a tap at x=30 puts the caret
			// before character i.
			if(x >= rx1 && y >= ry1 && x < px && y < py + rowHeight){
				if(x < (rx1 + px) / 2){
					caret.pos = i;//向前移一个字位置单位
				}else{
					caret.pos = i+1;//向后移一个字位置单位
				}
				postInvalidate();//触发重绘
				break;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		
		RectF rect = new RectF();	
		
		dx = margin.left;
		dy = margin.top;
		
		caretX = dx;
		caretY = dy;
		//重画时坐标行同步
		caret.col = 0;
		caret.row = 0;
		
		int maxWidth = getWidth();//最大宽度	
		int maxHeight = getHeight();//行绘制最大高度
		
		/*
		 * 签名区
		 */
		int signArealeftWidth = 15;//签名区距屏边界左边的距离
		// The signature box spans the bottom 150 pixels with a 5-pixel bottom gap and 15-pixel
		// side insets; for example, a 1000-pixel-high view puts its top at 845.
		int signAreaTopHeight = maxHeight-150-5;
		int signArearightWidth = maxWidth-15;
		int signAreaBottomHeight =maxHeight-5;
		Paint paint = new Paint();
		drawSignRect(paint,signArealeftWidth, signAreaTopHeight, signArearightWidth, signAreaBottomHeight,canvas);
		
		// Ruled lines are then drawn only above the signature box.
		maxHeight = signAreaTopHeight;//减低底部签批文字区域高度
		//画边线 
		drawTextLine(paint,maxWidth,maxHeight,canvas);

		//指定长度重绘
		for(int i=0; i<mStack.size(); i++){			
			HandText tw = mStack.get(i);
			tw.path.computeBounds(rect, true);
			Matrix scaleMatrix = new Matrix();
			this.paint.setColor(tw.color);
			Bitmap bitmap = tw.bitamp;
			if( null != bitmap ){
	            int charWidth = bitmap.getWidth();
	            int charHeight = bitmap.getHeight();
	            //判断字符高度是否大于文本行高度
	            float scaleRate = 1.0f;
				if(charHeight > rowHeight + rowSpace){
	            	scaleRate = 60.0f/charHeight;
	            }
	            bitmap = zoomBitmap(bitmap,scaleRate,scaleRate);
	        	charWidth = bitmap.getWidth();
				//反复判断是否超出文本行宽度(右边空间了)
				if(dx + charWidth + margin.right > maxWidth){
					dy += rowHeight + rowSpace;//转到下一行
					dx = margin.left;
					caret.row++;
					caret.col = 0;
					//画边线
					drawTextLine(paint,maxWidth,maxHeight,canvas);
				}
				else{
					caret.col++;
				}
				canvas.drawBitmap(bitmap,dx,dy,this.paint);
				dx = dx + (charWidth + charSpace);
				//move caret point
				if(i + 1 == caret.pos){
					caretX = dx;
					caretY = dy;
				}
			}
		}
				
		if(even && paintCaret){
			this.paint.setColor(caretColor);
		}else{
			this.paint.setColor(bgColor);
		}

		//在插入点处画线段表明插入点
        if(even && paintCaret){
			this.paint.setColor(caretColor);
		}else{
			this.paint.setColor(bgColor);
		}
        canvas.drawLine(caretX, caretY, caretX, caretY + rowHeight,
        		this.paint);
	}
	/**
	 *保存为图片
	 * @param file 图片文件
	 * @return 操作成功返回true 
	 */
	public boolean saveAsImage(File file,Bitmap.CompressFormat format,int quality){
		// Clears paintCaret so the exported image shows no caret; it is set back on both the
		// success and failure paths.
		paintCaret = false;
		
		// Size comes from the previous onDraw: a single row crops to dx, and more rows use the
		// full width, with height dy plus one row pitch. Example: one row with dx=310 and dy=10
		// gives 310 x 78.
		int imgWidth = caret.row < 1?dx:getWidth(); 
		Bitmap bitmap = Bitmap.createBitmap(imgWidth,dy + rowHeight + rowSpace, 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Redraws the whole view into the bitmap from its top-left, ruled lines and signature box
		// included.
		this.onDraw(canvas);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if(bitmap.compress(format, quality, fos)){
				fos.flush();
				fos.close();
				paintCaret = true;
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		paintCaret = true;
		return false;
	}
	/**
	 *转换为字节数组
	 * @param format图片格式
	 * @param quality图片质量
	 * @return图片字节数组
	 */
	public byte[] saveAsImage(Bitmap.CompressFormat format,int quality){
		// With no characters there is nothing to export, so the caller gets null.
		if(mStack.isEmpty()){
			return null;//没有字
		}
		paintCaret = false;
		int imgWidth = caret.row < 1?dx:getWidth(); 
		Bitmap bitmap = Bitmap.createBitmap(imgWidth,dy + rowHeight + rowSpace, 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		this.onDraw(canvas);
		paintCaret = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(format, quality, baos);
		return baos.toByteArray();
	}
	/**
	 * Bitmap转换为字节数组
	 * @param bm Bitmap对象
	 * @return 图片字节数组
	 */
	public static byte[] convertBitmap2Bytes(Bitmap bm){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * 保存为VG文档(未实现)
	 * @param file 文件对象
	 * @return 始终返回false
	 */
	public boolean saveAsVG(File file){
		return false;
	}

	/**
	 * 计时器清除 
	 * @descr 应于某处显示调用
	 */
	public void destroyTimer(){
    	// Cancelling stops the timer thread, so the caret stops blinking.
    	if(null != this.timer){
    		this.timer.cancel();
    		this.timer = null;
    	}
    	this.task = null;
	}
    
    boolean even = false;
    
	/**
	 * Runs on the Timer's own thread, which is why it requests a redraw with postInvalidate.
	 */
	class MyTimerTask extends TimerTask{
		@Override
		public void run() {
			even = !even;
			postInvalidate();//触发重绘
		}
	}
	
	/**
	 * Returns a filtered bitmap scaled by the given factors; the caller uses the result's width
	 * for layout.
	 */
	private Bitmap zoomBitmap(Bitmap bitmap,float xscale,float yscale){
		Matrix mat = new Matrix();
		mat.postScale(xscale, yscale);
		return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),
				bitmap.getHeight(),mat,true);
	}
	/**
	 * 绘制每页文本行
	 * @param paint
	 * @param maxWidth
	 * @param maxHeight
	 * @param canvas
	 */
	private void drawTextLine(Paint paint,int maxWidth,int maxHeight,Canvas canvas){
		// One dashed line per row pitch; for example, a maxHeight of 845 gives 12 lines at y = 68,
		// 136 and so on. The same lines are redrawn on each wrap.
		int lineCount = maxHeight/(rowHeight + rowSpace);
		Path linePath;
		for(int i=0;i<lineCount;i++){			
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.BLUE);
			linePath = new Path();
			linePath.moveTo(0,((rowHeight + rowSpace)*(i+1)));
			linePath.lineTo(maxWidth,((rowHeight + rowSpace)*(i+1)));
			// Dashes are 5 pixels drawn, 5 pixels skipped.
			PathEffect pe = new DashPathEffect( new float[] {5,5,5,5}, 1);
			paint.setPathEffect(pe);
			//画虚线
			canvas.drawPath(linePath,paint);
		}
	}
	/**
	 * 绘制矩形框
	 * @descr 签批区
	 * @param paint
	 * @param signArealeftWidth
	 * @param signAreaTopHeight
	 * @param signArearightWidth
	 * @param signAreaBottomHeight
	 * @param canvas
	 */
	private void drawSignRect(Paint paint,int signArealeftWidth,int 
			signAreaTopHeight,int signArearightWidth , int signAreaBottomHeight,Canvas canvas){
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.RED);
		canvas.drawRect(new Rect(signArealeftWidth,signAreaTopHeight,signArearightWidth,
				signAreaBottomHeight),paint);
		
		paint.setTextSize(60);// 设置大小
		// Publishes the box bounds into OverlayInputView's static fields on every draw.
		OverlayInputView.signArealeftWidth=signArealeftWidth;
		OverlayInputView.signAreaTopHeight = signAreaTopHeight;
		OverlayInputView.signArearightWidth = signArearightWidth;
		OverlayInputView.signAreaBottomHeight=signAreaBottomHeight;
		// Label placed near the box centre, offset 120 pixels left and 30 pixels down to suit the
		// 60-pixel text size.
		canvas.drawText("签批区域",0,4,(signArearightWidth-signArealeftWidth)/2+signArealeftWidth-120, (signAreaBottomHeight-signAreaTopHeight)/2+signAreaTopHeight+30, paint);
		
	}
	
}
