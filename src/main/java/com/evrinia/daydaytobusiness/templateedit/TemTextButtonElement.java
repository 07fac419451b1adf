/*
 * Turns a text element into a clickable button. It draws a dashed outline in the text's font
 * colour, 5px inside the content rectangle, and hands clicks to a listener instead of the
 * text-edit dialog. It also carries a visibility flag that the owning layer reads and sets as it
 * adds or removes the button.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.graphics.Canvas;
import android.graphics.Color;

import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.templateedit.button.OnClickListen;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

public class TemTextButtonElement extends TemTextElement{
	OnClickListen listen;
	boolean isVisiable = true;
	
	public TemTextButtonElement(TemplateEditView parentView, float mRootPointX,
			float mRootPointY, TemplateDetailsResource.Element element) {
		super(parentView, mRootPointX, mRootPointY, element);
		
		// Replaces the base class's fixed outline colour with the element's own font colour.
		dashedPaint.setColor(Color.parseColor(Util.AlphaTohead(textElementRes.font_color)));
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// The outline is drawn after the text, so it lies on top of it.
		dashedPath.reset();
		int offsets = 5;
		dashedPath.moveTo(mContentByMatrix.left + offsets, 
				mContentByMatrix.top + offsets);
		dashedPath.lineTo(mContentByMatrix.right - offsets , 
				mContentByMatrix.top + offsets);
		dashedPath.lineTo(mContentByMatrix.right - offsets, 
				mContentByMatrix.bottom - offsets);
		dashedPath.lineTo(mContentByMatrix.left + offsets, 
				mContentByMatrix.bottom - offsets);
		dashedPath.close();
		canvas.drawPath(dashedPath, dashedPaint);
	}
	
	public void setOnclickListen(OnClickListen listen){
		this.listen = listen;
	}

	@Override
	protected void onClick() {
		if(listen != null){
			listen.onClick();
		}
	}

	/**
	 * Only records the state. Adding or removing the element from a layer is left to the caller.
	 */
	public void setVisiable(boolean is){
		isVisiable = is;
	}
	
	public boolean getVisiable(){
		return isVisiable;
	}
}
