/*
 * Builds one template layer from its layout description, adding fixed elements, then image
 * elements, then text elements through addElementZindex. Selected photos are handed to the image
 * elements in list order, and export draws the background color, then the background bitmap, then
 * each child in list order.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.graphics.Canvas;

import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.templateedit.base.TemNode;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

import java.util.List;

public class TemLayerElement extends TemBaseLayerElement {
	
	/**
	 * 选择的图片
	 */
	private List<PhotoItem> selectPhoneList;

	public TemLayerElement(TemplateEditView parentView, float x, float y,
			List<PhotoItem> selectPhoneList, TemplateDetailsResource.Layout layout) {
		
		super(parentView, x, y, layout);
		
		this.selectPhoneList = selectPhoneList;
		
		initElement();
	}
	
	// ***********************************
	// *********************
	// *************init 

	private void initElement(){
		
		// 固定元素
		if(layout.fixedelement != null){
			for(TemplateDetailsResource.Fixedelement item : layout.fixedelement){
				
				addElementZindex(new TemFixedElement(parentView, mOriginalRect.left, mOriginalRect.top, item));

			}
		}
		
		// 图片元素
		if(layout.imageelement != null){
			int index = 0;
			for(TemplateDetailsResource.Imageelement item : layout.imageelement){
				
				PhotoItem bitUri = null;
				
				// Photos are assigned by position; with 2 selected photos and 3 image slots, the
				// third slot gets null and shows the add-picture placeholder.
				if(index < selectPhoneList.size()){
					bitUri = selectPhoneList.get(index);
				}
				
				addElementZindex(new TemImageElement(parentView, mOriginalRect.left, mOriginalRect.top, bitUri, item));
				
				++index;
			}
		}
		
		// 文字元素
		if(layout.textelement != null){
			for(TemplateDetailsResource.Textelement item : layout.textelement){
				
				addElementZindex(new TemTextElement(parentView, mOriginalRect.left, mOriginalRect.top, item));

			}
		}
	}
	
	// **********************************************
	// *************** public **************************
	
	public void openTemTextElementHint() {
		// Starts the color hint animation on each text element of this layer, leaving other
		// element types unchanged.
		for (TemNode item : listObj) {
			if (item instanceof TemTextElement) {
				((TemTextElement) item).startColorHintAnimaiton();
			}
		}
	}

	@Override
	public void exportImage(Canvas canvas) {
		// The background color is drawn first so a background bitmap with transparent areas is
		// laid over it.
		if(backgroundPaint != null){
			canvas.drawRect(mOriginalRect, backgroundPaint);
		}
		if(background != null){
			canvas.drawBitmap(background, backgroundOrgnialRect, mOriginalRect, paint);
		}
		
		for(TemNode node : listObj){
			node.exportImage(canvas);
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		
	}

}
