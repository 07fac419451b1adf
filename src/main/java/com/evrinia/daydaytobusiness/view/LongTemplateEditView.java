/*
 * Lays out a tall template as a vertical stack of layer elements, one for each layout in the
 * template data. It then repeats the layouts marked with background_repeat 1 until every selected
 * photo has a slot, and ends with a 300px process layer marked -1. Each insertion goes after the
 * bottom-most repeat element, and the nodes below it are restacked so that each top meets the
 * previous bottom; the background height changes by the same amount. Export runs on a worker
 * thread that takes out the process layer, draws the stack into one bitmap, puts the layer back
 * and saves the file.
 */
package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.templateedit.TemBackground;
import com.evrinia.daydaytobusiness.templateedit.TemBaseLayerElement;
import com.evrinia.daydaytobusiness.templateedit.TemImageElement;
import com.evrinia.daydaytobusiness.templateedit.TemImageManager;
import com.evrinia.daydaytobusiness.templateedit.TemImageManager.ImageCache;
import com.evrinia.daydaytobusiness.templateedit.TemLayerElement;
import com.evrinia.daydaytobusiness.templateedit.TemProcessLayerElement;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.templateedit.base.TemNode;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LongTemplateEditView extends TemplateEditView {
    public LongTemplateEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 背景
     *
     * @param bitmap
     * @param color
     */
    @Override
    protected void initBackground(Bitmap bitmap, String color) {
        // The background height is the sum of all layout heights, so layouts of 500px and 700px
        // give 1200, and the width is fixed at 1242. Later insertions and deletions change this
        // height through setWH.
        int height = 0;
        for (TemplateDetailsResource.Layout item : templateDetailsResource.data.content.layout) {
            height += (int) Util.parseValuePX(item.height);
        }
        addElement(new TemBackground(this,
                1242, height, bitmap, color));
    }

    /**
     * Photos are dealt out in selection order, and each layout takes up to its num photos, so
     * layouts near the end may get fewer or none.
     */
    @Override
    protected void initLayerElements() {
        List<PhotoItem> selectPhoneListTemp = new ArrayList<>();
        selectPhoneListTemp.addAll(selectPhoneList);
        // Total photo capacity of the repeatable layouts. If it is zero, the repeat loop below
        // stops at once, because added layouts could never use up the remaining photos.
        int repeatLatoutImageCount = 0;
        final int size = templateDetailsResource.data.content.layout.size();
        for (int i = 0; i < size; i++) {
            TemplateDetailsResource.Layout item = templateDetailsResource.data.content.layout.get(i);
            List<PhotoItem> subPhoneItme = new ArrayList<>();
            final int itemImageNum = item.num;
            for (int j = 0; j < itemImageNum; j++) {
                if (selectPhoneListTemp.size() > 0) {
                    subPhoneItme.add(selectPhoneListTemp.remove(0));
                } else {
                    break;
                }
            }
            addLayoutElement(item, subPhoneItme);

            // An empty background_repeat counts as 0, and only the value 1 marks a layout as
            // repeatable.
            if (Integer.parseInt(StringUtil.isEmpty(item.background_repeat) ? "0" : item.background_repeat) == 1) {
                repeatLayoutResList.add(item);
                repeatLatoutImageCount += item.num;
            }
        }
        // Example: 7 photos with layout A (num 2) and repeatable layout B (num 3) leave 2 photos
        // after the first pass, so one more B is appended to hold them.
        while (selectPhoneListTemp.size() > 0) {
            List<PhotoItem> subPhoneItme = new ArrayList<>();
            TemplateDetailsResource.Layout item = getRepeatLayoutData();
            if (item == null || repeatLatoutImageCount == 0) {
                break;
            }
            final int itemImageNum = item.num;
            for (int j = 0; j < itemImageNum; j++) {
                if (selectPhoneListTemp.size() > 0) {
                    subPhoneItme.add(selectPhoneListTemp.remove(0));
                } else {
                    break;
                }
            }
            addRepeatLayoutElement(item, subPhoneItme);
        }
        // The process layer is placed right after the last repeat element. When the template has
        // no repeatable layout, addForRepeatLayoutElementAfter does nothing and no process layer
        // is added.
        addProcesLayout();
    }

    /**
     * Repeatable layouts in template order, cycled through by getRepeatLayoutData.
     */
    private List<TemplateDetailsResource.Layout> repeatLayoutResList = new ArrayList<>();
    /**
     * Number of repeat elements added through addRepeatLayoutElement. It is lowered on each
     * delete, reset in clearListObj and returned to callers after add and delete.
     */
    public int currentRepeatCount;

    /**
     * Picks the layout that follows the bottom-most repeat element's layout in
     * repeatLayoutResList, wrapping around: with [B, C] and C at the bottom, (1 + 1) % 2 gives B.
     * A layout missing from the list gives index -1 and so the first entry. Returns null when
     * listObj holds no repeat element.
     */
    private TemplateDetailsResource.Layout getRepeatLayoutData() {
        TemplateDetailsResource.Layout layout = null;
        TemBaseLayerElement layoutElement = getMaxBottomRepeatLayoutElement();
        if (layoutElement != null) {
            int location = repeatLayoutResList.indexOf(layoutElement.layout);
            location = (location + 1) % repeatLayoutResList.size();
            layout = repeatLayoutResList.get(location);
        }
        return layout;
    }

    /**
     * The new element's top is the last node's original bottom when listObj holds more than one
     * node; otherwise it starts at (0, 0).
     */
    private void addLayoutElement(TemplateDetailsResource.Layout item, List<PhotoItem> list) {
        float baseX = 0, baseY = 0;
        if (listObj.size() > 1) {
            TemNode node = listObj.get(listObj.size() - 1);
            baseX = 0;
            baseY = node.mOriginalRect.bottom;
        }
        addElement(new TemLayerElement(this, baseX,
                baseY, list, item));
    }

    /**
     * Created at (0, 0) because addForRepeatLayoutElementAfter sets its real position.
     */
    private void addRepeatLayoutElement(TemplateDetailsResource.Layout item, List<PhotoItem> list) {
        currentRepeatCount++;
        TemBaseLayerElement newLayoutElement = new TemLayerElement(this, 0, 0, list, item);
        addForRepeatLayoutElementAfter(newLayoutElement);
    }

    private void addProcesLayout() {
        TemplateDetailsResource.Layout layout = new TemplateDetailsResource.Layout();
        layout.height = "300px";
        // A background_repeat of -1 marks the process layer. getMaxBottomRepeatLayoutElement skips
        // it because the value is not 1, and exportImage finds it by this value.
        layout.background_repeat = -1 + "";
        TemBaseLayerElement newLayoutElement = new TemProcessLayerElement(this, 0, 0, layout);
        addForRepeatLayoutElementAfter(newLayoutElement);
    }

    /**
     * Inserts the element directly below the bottom-most repeat element. It takes out every node
     * after that element, adds the new one, then re-adds the removed nodes in their old order,
     * each placed at the bottom of whatever is now last. If no repeat element exists, the new
     * element is not added at all.
     */
    private void addForRepeatLayoutElementAfter(TemBaseLayerElement newLayoutElement) {
        TemBaseLayerElement beforLayoutElement = getMaxBottomRepeatLayoutElement();
        if (beforLayoutElement != null) {
            float baseX = 0, baseY = beforLayoutElement.mOriginalRect.bottom;
            newLayoutElement.setPosition(baseX, baseY);
            List<TemNode> afterLayoutElement = new ArrayList<>();
            int afterIndex = listObj.indexOf(beforLayoutElement) + 1;
            while (afterIndex < listObj.size()) {
                afterLayoutElement.add(listObj.remove(afterIndex));
            }
            addElement(newLayoutElement);
            for (int j = 0; j < afterLayoutElement.size(); j++) {
                TemElement beforItem = (TemElement) listObj.get(listObj.size() - 1);
                TemElement currentItem = (TemElement) afterLayoutElement.get(j);
                baseX = 0;
                baseY = beforItem.mOriginalRect.bottom;
                currentItem.setPosition(baseX, baseY);
                addElement(currentItem);

            }
            // The background grows by the new layout's height. Deleting passes the negative
            // height, so the two calls cancel out.
            getTemBackground().setWH(0, Util.parseValuePX(newLayoutElement.layout.height));
        }
    }

    public int addNewRepeatLayoutElement() {
        TemplateDetailsResource.Layout layout = getRepeatLayoutData();
        addRepeatLayoutElement(layout, new ArrayList<PhotoItem>());
        return currentRepeatCount;
    }

    /**
     * Removes the bottom-most repeat element and moves each later node up so its top meets its
     * predecessor's bottom. It then shrinks the background by the removed height and releases the
     * element with clear. Later nodes are cast to TemBaseLayerElement, and the loop reads index
     * position - 1, so the removed element must not be first in listObj.
     */
    public int deleteRepeatLayoutElement() {
        currentRepeatCount--;
        TemBaseLayerElement layoutElement = getMaxBottomRepeatLayoutElement();
        int position = listObj.indexOf(layoutElement);
        listObj.remove(position);
        for (int i = position; i < listObj.size(); i++) {
            TemBaseLayerElement beforElement = (TemBaseLayerElement) listObj.get(i - 1);
            TemBaseLayerElement currentElement = (TemBaseLayerElement) listObj.get(i);
            currentElement.setPosition(0, beforElement.mOriginalRect.bottom);
        }
        getTemBackground().setWH(0, -Util.parseValuePX(layoutElement.layout.height));
        layoutElement.clear();
        return currentRepeatCount;
    }

    /**
     * Scans listObj from the end and returns the first layer element whose background_repeat is 1,
     * passing over the process layer (-1) and non-repeat layouts. Returns null if none is found.
     */
    private TemBaseLayerElement getMaxBottomRepeatLayoutElement() {
        for (int i = listObj.size() - 1; i >= 0; i--) {
            TemNode node = listObj.get(i);
            if (node instanceof TemBaseLayerElement) {
                TemBaseLayerElement beforLayoutElement = (TemBaseLayerElement) node;
                if (Integer.parseInt(StringUtil.isEmpty(beforLayoutElement.layout.background_repeat) ? "0" : beforLayoutElement.layout.background_repeat) == 1) {
                    return beforLayoutElement;
                }
            }
        }
        return null;
    }

    /**
     * Restacks every node after the bottom-most repeat element so that each sits at its
     * predecessor's left and bottom. The cast requires all of those nodes to be layer elements.
     */
    public void repositionProcessLayerElement() {
        TemBaseLayerElement layoutElement = getMaxBottomRepeatLayoutElement();
        if (layoutElement != null) {
            int position = listObj.indexOf(layoutElement);
            for (int i = position + 1; i < listObj.size(); i++) {
                TemBaseLayerElement befor = (TemBaseLayerElement) listObj.get(i - 1);
                TemBaseLayerElement next = (TemBaseLayerElement) listObj.get(i);
                next.setPosition(befor.mOriginalRect.left, befor.mOriginalRect.bottom);
            }
        }
    }

    /**
     * Returns the first image element, in stack order, that a layer element reports from its own
     * checkTemImageElementNull, or null when none does. exportImage uses it to decide whether
     * export may start.
     */
    private TemImageElement checkTemImageElementNull() {
        TemImageElement imageElement = null;
        for (TemNode item : listObj) {
            if (!(item instanceof TemBaseLayerElement)) {
                continue;
            }
            TemBaseLayerElement layoutElement = (TemBaseLayerElement) item;
            imageElement = layoutElement.checkTemImageElementNull();
            if (imageElement != null) {
                break;
            }
        }
        return imageElement;
    }

    @Override
    public void clear() {

        super.clear();

        // Recycles every bitmap in the shared static backgroundCache and then empties it.
        Iterator<Map.Entry<String, Bitmap>> iter = TemBaseLayerElement.backgroundCache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> entry = iter.next();
            String key = entry.getKey();
            Bitmap val = entry.getValue();
            val.recycle();
        }
        TemBaseLayerElement.backgroundCache.clear();
    }

    /**
     * 导出图
     */
    @Override
    public void exportImage() {
        // When a layer reports an image element, export does not start and that element gets focus
        // instead.
        final TemImageElement imageElement = checkTemImageElementNull();
        if (imageElement != null) {
            openFocus(imageElement);
            return;
        } else {
            closeFocus();
        }
        context.openLoadingDialog("合成中...");
        // Only one export thread runs at a time. The success path and both catch blocks set
        // exportImageThread back to null so that a later export can start.
        if (exportImageThread == null) {
            exportImageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    TemBaseLayerElement procesLayout = null;
                    try {
                        TemBackground background = getTemBackground();
                        List<TemBaseLayerElement> afterItems = new ArrayList<>();
                        // Walks the stack from the bottom up and collects the layer elements below
                        // the process layer until the one marked -1 is found.
                        for (int i = listObj.size() - 1; i >= 0; i--) {
                            TemNode node = listObj.get(i);
                            if (node instanceof TemBaseLayerElement) {
                                TemBaseLayerElement layoutItem = (TemBaseLayerElement) node;
                                if (Integer.parseInt(StringUtil.isEmpty(layoutItem.layout.background_repeat) ? "0" : layoutItem.layout.background_repeat) == -1) {
                                    procesLayout = layoutItem;
                                    break;
                                } else {
                                    afterItems.add(layoutItem);
                                }
                            }
                        }
                        listObj.remove(procesLayout);
                        listObj.removeAll(afterItems);
                        // afterItems was filled bottom-first, so iterating it backwards re-adds
                        // the nodes in their original order. For [.., P, X, Y] it holds [Y, X],
                        // and X is added before Y, each under the current last node, or at (0, 0)
                        // if that node is not a layer element.
                        for (int i = afterItems.size() - 1; i >= 0; i--) {
                            TemNode node = listObj.get(listObj.size() - 1);
                            TemBaseLayerElement afterItemsE = afterItems.get(i);
                            if (node instanceof TemBaseLayerElement) {
                                TemBaseLayerElement listObjMaxLastE = (TemBaseLayerElement) node;
                                afterItemsE.setPosition(listObjMaxLastE.mOriginalRect.left, listObjMaxLastE.mOriginalRect.bottom);
                            } else {
                                afterItemsE.setPosition(0, 0);
                            }
                            listObj.add(afterItemsE);
                        }

                        // The process layer's height is already counted in the background, so it
                        // is subtracted here: a 2000px background with the 300px process layer
                        // gives a bitmap 1700px tall.
                        int mHeight = background.mHeight;
                        if (procesLayout != null) {
                            mHeight -= procesLayout.getOriginalHeight();
                        }
                        // Clears the image loader's memory cache and recycles every entry of
                        // TemImageManager.pictureCache before the full-size RGB_565 bitmap is
                        // allocated.
                        ImageLoader.getInstance().clearMemoryCache();
                        Iterator<Map.Entry<String, ImageCache>> iter = TemImageManager.pictureCache.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, ImageCache> entry = iter.next();
                            String key = entry.getKey();
                            ImageCache val = entry.getValue();
                            val.recycle();
                        }

                        // The local keeps the bitmap strongly reachable until it is saved.
                        Bitmap exportImage = Bitmap.createBitmap(background.mWidth, mHeight, Bitmap.Config.RGB_565);
                        SoftReference<Bitmap> softExportImage = new SoftReference<Bitmap>(exportImage);
                        if (softExportImage != null && softExportImage.get() != null) {
                            Canvas canvas = new Canvas(softExportImage.get());
                            background.exportImage(canvas);
                            // Draws the background first and then each node in stack order. Image
                            // elements have their bitmaps recycled right after they are drawn.
                            for (TemNode node : listObj) {
                                node.exportImage(canvas);
                                if (node instanceof TemImageElement) {
                                    ((TemImageElement) node).getImage().recycle();
                                }
                            }
                        }
                        // Re-inserting the process layer adds its height to the background again,
                        // so setWH with the negative height leaves the background as it was before
                        // export.
                        if (procesLayout != null) {
                            addForRepeatLayoutElementAfter(procesLayout);
                            background.setWH(0, -Util.parseValuePX(procesLayout.layout.height));
                        }
                        if (softExportImage != null && softExportImage.get() != null) {
                            // Saves the bitmap and registers the file with the system gallery. It
                            // then reports the path and the template's material_id to the context
                            // and recycles the bitmap.
                            File file = ImageUtils.saveToFile(HlgApplication.getApp().appConfig.PATH_IMAGE_MAKE, true, softExportImage.get());
                            //保存到系统相册
                            ImageUtils.insertSysPictureDatabase(context, file.getAbsolutePath());
                            context.exportImageComplete(file.getAbsolutePath(), templateDetailsResource.data.material_id);
                            exportImage.recycle();
                        }
                        exportImageThread = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        context.closeLoadingDialog();
                        context.toast("保存失败", Toast.LENGTH_SHORT);
                        exportImageThread = null;
                    } catch (OutOfMemoryError e) {
                        // The process layer is put back if the export failed before it was.
                        if (procesLayout != null && !listObj.contains(procesLayout)) {
                            addForRepeatLayoutElementAfter(procesLayout);
                            getTemBackground().setWH(0, -Util.parseValuePX(procesLayout.layout.height));
                        }
                        // The toast is posted to the view's handler because this code runs on the
                        // worker thread.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "图太长，存储失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                        context.closeLoadingDialog();
                        exportImageThread = null;
                    }
                }
            });
            exportImageThread.start();
        }
    }

    /**
     * Resets the repeat bookkeeping along with the node list, so a new template starts its cycle
     * with a count of zero.
     */
    @Override
    protected void clearListObj() {
        repeatLayoutResList.clear();
        currentRepeatCount = 0;
        super.clearListObj();
    }
}
