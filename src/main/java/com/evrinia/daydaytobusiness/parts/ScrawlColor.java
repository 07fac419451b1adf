/*
 * A free-hand stroke drawn with one finger that can then be dragged or deleted. While addPoint is
 * true, each touch point is stored and appended to a path. Shortly after the first lift the object
 * switches to move mode, where drags translate every stored point through mMatrix and the path is
 * rebuilt. In move mode, with focus, the outline and a trash button are drawn, and a lift on the
 * trash removes the stroke. exportImage redraws the path with the background's offset and scale.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.ScrawlResource;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.MathUtil;
import com.evrinia.daydaytobusiness.view.ImageProceView;

import java.util.ArrayList;
import java.util.List;

public class ScrawlColor extends BaseObj{
	protected ScrawlResource scrawlResource;
	protected int LINE_WIDTH = 6;
	public ScrawlColor(ImageProceView parentView,ScrawlResource res)
	{
		this.parentView = parentView;
		this.scrawlResource = res;
		lineWidth = DisplayUtil.dip2px(parentView.getContext(), LINE_WIDTH);//启动时根据屏幕分辨率转换下笔画的大小
		float deleteSizeW =  parentView.getResources().getDimension(R.dimen.arrows_delete_size_width);
		float deleteSizeH =  parentView.getResources().getDimension(R.dimen.arrows_delete_size_height);
		// The trash button sits near the right screen edge, three quarters of the way down, and
		// deletes this stroke when clicked.
		delete = new Button.Build()
				.setImage(parentView, R.drawable.trash)
				.setSize(deleteSizeW,deleteSizeH)
				.setPosition(
						HlgApplication.getApp().getScreenWidth()-deleteSizeW*0.8f,
						HlgApplication.getApp().getScreenHeight()*0.75f)
				.setListen(new Button.OnClickListen() {
					@Override
					public boolean onClick(Button but, float x, float y) {
						delect();
						return true;
					}
				})
				.creat();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// Corner rounding of radius 40 smooths the joins of the straight segments between touch
		// points.
		mPaint.setPathEffect(new CornerPathEffect(40));
		mPaint.setStrokeWidth(lineWidth);
		mPaint.setColor(res.color);

		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStrokeWidth(1);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
		mBorderPaint.setStrokeCap(Paint.Cap.ROUND);
		mBorderPaint.setPathEffect(new CornerPathEffect(40));
		mBorderPaint.setColor(Color.BLUE);
		mMatrix = new Matrix();
		addPoint = true;
	}
	protected void delect() {
		parentView.delectObjet(ScrawlColor.this);
		recordOperation(3);
		postInvalidate();
	}

	protected Path pointsPath;
	protected int lineWidth;
	protected Button delete;
	//当前是否画画状态，true 是处于画画中 false 是未画画中 目前根据 手指松开 和 手指移动来确定
	protected boolean addPoint;
	public List<float[]> points = new ArrayList<float[]>();
	protected float[] point1 = new float[2];
	
	public void setPoints(List<float[]> arg)
	{
		points.clear();
		points = arg;
		// Expects a non-empty list and an existing path, since updataByMatrix reads the first
		// point and resets pointsPath.
		updataByMatrix(mMatrix);
		parentView.postInvalidate();
	}

	//添加点后把再次画添加点画
	public void setAddPoint(boolean add) {
		this.addPoint = add;
	}
	
	@Override
	public void upDate() {
	}
	@Override
	public void draw(Canvas canvas) {
		if(pointsPath!=null)
		{
			canvas.drawPath(pointsPath, mPaint);
			if(!addPoint&&hasFocus()){//在取消画状态是绘制 包围框 和按钮
				canvas.drawPath(pointsPath, mBorderPaint);
				delete.draw(canvas);				
			}			
		}
		
	}
	protected void addPoint(float x,float y)
	{
		points.add(new float[]{x,y});
		// The first point starts the path; later points extend it with straight segments.
		if(pointsPath==null)
		{
			pointsPath = new Path();
			pointsPath.moveTo(x, y);
		}
		else
		{
			pointsPath.lineTo(x, y);
		}
		parentView.postInvalidate();
	}

	public void updataByMatrix(Matrix matrix)
	{
		pointsPath.reset();
        // Points are mapped in place, so they hold the cumulative position and the matrix is reset
        // at the end; each call applies only the movement gathered since the previous one.
        // Dragging by (5, 3) shifts every point by (5, 3) and leaves the identity matrix.
        matrix.mapPoints(points.get(0));
        pointsPath.moveTo(points.get(0)[0],points.get(0)[1]);
        for(int i=1;i<points.size();i++)
        {
            matrix.mapPoints(points.get(i));
            pointsPath.lineTo(points.get(i)[0], points.get(i)[1]);
        }
		parentView.postInvalidate();
		matrix.reset();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();
		float cX ;
		float cY;
        switch(event.getAction()&MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			point1[0] = x;
			point1[1] = y;
			if(addPoint)
			{
				addPoint(x, y);
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			if(addPoint)
			{
				addPoint(x, y);
			}
			else 
			{
				cX = x-point1[0];
				cY = y-point1[1];							
				// Moves under 2 pixels from the anchor leave the anchor in place, so slow drags
				// still add up: going from (100, 100) to (103, 104) is 5 pixels and translates the
				// stroke by (3, 4).
				if(FloatMath.sqrt(cX*cX +cY*cY)>2)
				{
					recordOperation(2);
					isRecord = false;
					mMatrix.postTranslate(cX, cY);
					point1[0] = x;
					point1[1] = y;
					updataByMatrix(mMatrix);
				}
			}
			
			break;
		case MotionEvent.ACTION_UP:			
			if(addPoint)
			{
				// The switch to move mode is delayed, so addPoint is still true below and the lift
				// that ends the drawing does not test the trash button.
				parentView.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAddPoint(false);
                    }
                }, 100);				
			}
			// This deletes only when the trash button is shown and the lift lands inside it.
			// Recording, off since the drag began, is back on first, so that the delete can be
			// undone.
			isRecord = true;
			if(!addPoint&&hasFocus())
			{
				delete.onClick(x, y);
			}

			postInvalidate();
			break;
		}
		return true;
	}
		
	@Override
	public boolean isInRect(float x,float y) {
		// With focus, the trash area also counts as a hit on this stroke.
		if(hasFocus()&&delete.isInRect(x, y))
		{
			return true;
		}
		else 
		{
			for (int i=0;i<points.size();i++) {
				 float dis = MathUtil.distancePoints(x, y, points.get(i)[0], points.get(i)[1]);
				 // Only stored points are tested, not the segments between them: where lineWidth
				 // is 18 pixels, a touch within 28 pixels of a point is a hit.
				 if(dis<lineWidth+10)
				 {
					 return true;
				 }
			}
		}		
		return false;		
	}

	@Override
	public void clear() {
		parentView.delectObjet(ScrawlColor.this);
	}
	@Override
	public void notifyUpdate(float dy) {		
		// Shifts the stroke vertically by dy through the same matrix step a drag uses.
		mMatrix.postTranslate(0, dy);
		updataByMatrix(mMatrix);
	}

	@Override
	public void postInvalidate() {
		parentView.postInvalidate();
	}

	//按背景的偏移和缩放比例将路径绘制到导出画布上
	@Override
	public void exportImage(Canvas canvas) 
	{
		Matrix baseMatrix = new Matrix();
        // Removes the background's vertical offset, then scales about the origin: with offset 100
        // and scale 2 the point (50, 300) becomes (100, 400), and an 18-pixel stroke is drawn 36
        // wide before the width is restored.
        baseMatrix.postTranslate(0, -parentView.background.moveDitheight);
        baseMatrix.postScale(parentView.background.getScale(),parentView.background.getScale(), 0, 0);
        Path tempPath = new Path(pointsPath);
        tempPath.transform(baseMatrix);
        mPaint.setStrokeWidth(parentView.background.getScale()*lineWidth);
        canvas.drawPath(tempPath, mPaint);
        mPaint.setStrokeWidth(lineWidth);
	}	
}
