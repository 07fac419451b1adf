/*
 * Holds app-wide static caches that initCacheData fills once, after storing the context that the
 * loaders need. Tag, paster and text lists come from database tables; stickers are imported from
 * the sticker folder into the database a single time. Two-dimension-code entries come from a
 * folder, brushes are fixed values, and purchase IDs come from preferences. The public tag and
 * paster loaders clear and reload their lists, choosing the local or cloud table based on
 * HlgApplication.mLoginInfo. The other lists are only appended to, so calling initCacheData again
 * duplicates their entries.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.modle.CloundPasterResource;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.modle.ScrawlResource;
import com.evrinia.daydaytobusiness.modle.StickerResource;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataJsonStorage;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.evrinia.daydaytobusiness.modle.datamodle.UserTextResource;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CacheData {

	public static Bitmap imageCache;
	private static Context mContext;
	/**
	 * Caps how many of the newest sticker files are imported: with 12 files present, only the 8
	 * most recently modified are used.
	 */
	public static final int STICKER_LIMIT = 8;
	public static String cid = "";//用户登陆id
	public static String devId = "";
	/**
	 * Purchased IDs parsed from comma-separated preference strings by initMarkBuyRecord and
	 * initTemBuyRecord.
	 */
	public static List<Integer> mMarkBuyRecordList = new ArrayList<>();
	public static List<Integer> mTemBuyRecordList = new ArrayList<>();
	public static List<StickerResource> createStickerData;
	//标签
	public static List<TagResource> localTagResource = new ArrayList<>();
	public static List<PasterResource> localPasterResource = new ArrayList<>();
	public static List<ScrawlResource> scrawlData = new ArrayList<>();
	public static HashMap<Integer, TemplateDetailsResource> TemplateDetailsData = new HashMap<>();
	public static List<LocalMarkResource> localTDCResource = new ArrayList<>();
	public static ArrayList<String> batchMakeData=new ArrayList<>();


	public static int curTempId = 0;
	public static int isRefreshWall=3;//刷新图墙参数
	public static boolean isAppUpdate=false;
	public static int isMarkSync = -1;
	public static List<TextResource> localTextResource = new ArrayList<>();

    /**
     * With a null context the method returns before anything is set. Otherwise mContext is stored
     * first, because several loaders return early or query the database through it.
     */
    public static void initCacheData(Context appContext) {
		if (appContext == null) {
			return;
		}
        mContext = appContext;
        //本地标签初始化
		initLocalTagResource();
		//本地贴纸初始化
		initLocalStickerResource();
        //本地画笔初始化
        initLocalPasterResource();
        //涂鸦笔粗细及颜色初始化
        initScrawlResource();
        //初始化模板信息
		initTemDetailResource();
        //本地二维码图片初始化
        initLocalTDCResource();
        //初始化文字
        initLocalTextResource();
        //已购买的模板和素材
        initTemBuyRecord();
        // An exception thrown by an earlier loader, such as malformed text JSON, skips this step
        // and any others still left.
        initMarkBuyRecord();
    }

    /**
     * 贴纸初始化
     */
    private static void initLocalStickerResource() {
        // Any exception here is printed and swallowed; if it happens before the marker is saved,
        // the import runs again on the next start.
        try {
        // A DataJsonStorage row with id "isStickerSync" marks that the import already ran; when
        // the row exists, the whole block is skipped.
        DataJsonStorage sticker = DBHelp.find(mContext, "id", "=","isStickerSync",DataJsonStorage.class);
        if(sticker == null) {
            File assdir = new File(HlgApplication.getApp().appConfig.PATH_IMAGE_STICKER);
            if (assdir.exists()) {
                File[] files = assdir.listFiles();
                if (files != null) {
                    List<File> sortList = sortFilesBy(files);
                    // count equals min(files, STICKER_LIMIT); for example, 3 files gives 3 and 20
                    // files gives 8.
                    int count = sortList.size() > STICKER_LIMIT ? STICKER_LIMIT : sortList.size();
                    for (int i = 0; i < count; i++) {
                        File file = sortList.get(i);
                        String path = file.getAbsolutePath();
                        // Drawable.createFromPath returns null for a file it cannot decode, so
                        // such files are skipped and never saved.
                        Drawable d = Drawable.createFromPath(path);
                        if (d != null) {
                            UserStickerResource stickerMark = null;
                            try {
                                DbUtils db = DBHelp.getInstance(mContext);
                                // Looks for an existing row with a null picture and this path so
                                // the same file is not inserted twice; a DbException leaves
                                // stickerMark null, and the file is then saved.
                                stickerMark = (UserStickerResource) db.findFirst(Selector.from(UserStickerResource.class).where("picture", "==", null).and("path", "=", path));
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            if (stickerMark == null) {
                                stickerMark = new UserStickerResource(path, 2);
                                if(HlgApplication.mLoginInfo!=null){
                                    // A non-numeric user_id throws NumberFormatException, which
                                    // the outer catch handles; that ends the import before the
                                    // marker is written.
                                    stickerMark.setUser_id(Integer.valueOf(HlgApplication.mLoginInfo.user_id));
                                }
                                DBHelp.save(mContext, stickerMark);
                            }
                        }
                    }
                }
            }
            // The marker is saved even when the folder is missing or empty, so the import is not
            // attempted again.
            DataJsonStorage isSticker=new DataJsonStorage();
            isSticker.id = "isStickerSync";
            isSticker.data_gson = "1";
            isSticker.timestamp = System.currentTimeMillis();
            DBHelp.saveOrUpdate(mContext,isSticker);
        }
        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * 获取本地标签信息
     */
    public static void initLocalTagResource() {
		// Needs mContext from initCacheData. Clearing the list first lets this be called again to
		// reload it, for example after the login state changes.
		if (mContext == null) {
			return;
		}
		localTagResource.clear();
        if(HlgApplication.mLoginInfo==null){
            List<TagResource> listTemp = DBHelp.findAll(mContext, TagResource.class);
            if(listTemp!=null){
				for (int i = 0; i < listTemp.size(); i++) {
					TagResource tagResource = listTemp.get(i);
					if (tagResource != null) {
						tagResource.setPath(tagResource.effect);
						tagResource.setType(8);
						localTagResource.add(tagResource);
					}
				}
            }
        }else{
            // Logged-in users read CloundTagResource rows instead of TagResource; both have their
            // path set from effect and their type set to 8, and null rows are skipped.
            List<CloundTagResource> listTemp = DBHelp.findAll(mContext, CloundTagResource.class);
            if(listTemp!=null){
				for (int i = 0; i < listTemp.size(); i++) {
					CloundTagResource tagResource = listTemp.get(i);
					if (tagResource != null) {
						tagResource.setPath(tagResource.effect);
						tagResource.setType(8);
						localTagResource.add(tagResource);
					}
                }
            }
        }
	}

    /**
     * 获取本地画笔信息
     */
    public static void initLocalPasterResource() {
        // Works the same way as the tag loader, but with paster tables and type 6.
        if (mContext == null) {
            return;
        }
        localPasterResource.clear();
        if(HlgApplication.mLoginInfo==null){
            List<PasterResource> listTemp = DBHelp.findAll(mContext, PasterResource.class);
            if(listTemp!=null){
                for (int i = 0; i < listTemp.size(); i++) {
                    PasterResource pasterResource = listTemp.get(i);
                    if (pasterResource != null) {
                        pasterResource.setPath(pasterResource.getEffect());
                        pasterResource.setType(6);
                        localPasterResource.add(pasterResource);
                    }
                }
            }
        }else{
            List<CloundPasterResource> listTemp = DBHelp.findAll(mContext, CloundPasterResource.class);
            if(listTemp!=null){
                for (int i = 0; i < listTemp.size(); i++) {
                    CloundPasterResource pasterResource = listTemp.get(i);
                    if (pasterResource != null) {
                        pasterResource.setPath(pasterResource.getEffect());
                        pasterResource.setType(6);
                        localPasterResource.add(pasterResource);
                    }
                }
            }
        }
    }

    /**
     * 本地二维码初始化
     */
    private static void initLocalTDCResource() {
        // Every file in the folder is added, newest first and with type 4, without checking that
        // it decodes; the list is not cleared beforehand.
        File assdir = new File(HlgApplication.getApp().appConfig.PATH_IMAGE_TWO_DIEMNSION_CODE);
        if (assdir.exists()) {
            File[] files = assdir.listFiles();
            if (files != null) {
                List<File> sortList = sortFilesBy(files);
                for (int i = 0; i < sortList.size(); i++) {
                    File file = sortList.get(i);
                    LocalMarkResource mark = new LocalMarkResource(file.getAbsolutePath(), 4);
                    localTDCResource.add(mark);
                }
            }
        }
    }

    /**
     * 本地文字初始化
     */
    private static void initLocalTextResource() {
        localTextResource.clear();
        List<UserTextResource>  list = DBHelp.findAll(mContext,UserTextResource.class);
        if(list!=null){
            Gson gson=new Gson();
            for(int i=0;i<list.size();i++){
                UserTextResource marktext=list.get(i);
                // Each row's data_gson is parsed as a TextResource; malformed JSON throws and is
                // not caught here.
                TextResource textResource=gson.fromJson(marktext.data_gson,TextResource.class);
                localTextResource.add(textResource);
            }
			// Clears only the query result; the parsed TextResource objects stay in
			// localTextResource.
			list.clear();
        }

    }

    /**
     * 画笔粗细及颜色初始化
     */
    private static void initScrawlResource() {
        // Seven fixed brushes with ids 0 to 6; the first one uses a fully transparent colour,
        // argb(0, 0, 0, 0).
        scrawlData.add(new ScrawlResource(0, 1, R.drawable.ic_mosaic, Color.argb(0, 0, 0, 0)));
        scrawlData.add(new ScrawlResource(1, 3, R.drawable.ic_fluorescence_red, Color.WHITE));
        scrawlData.add(new ScrawlResource(2, 2, R.drawable.ic_red, Color.RED));
        scrawlData.add(new ScrawlResource(3, 2, R.drawable.ic_yellow, Color.YELLOW));
        scrawlData.add(new ScrawlResource(4, 2, R.drawable.ic_pink, Color.parseColor("#F5A9F2")));
        scrawlData.add(new ScrawlResource(5, 2, R.drawable.ic_simple_red, Color.parseColor("#FA58AC")));
        scrawlData.add(new ScrawlResource(6, 2, R.drawable.ic_green, Color.GREEN));
    }

    /**
     * 模板详情信息初始化
     */
    private static void initTemDetailResource() {
    }

    /**
     * "3,7,12" becomes 3, 7 and 12. An empty or non-numeric piece such as the middle of "3,,7"
     * makes Integer.parseInt throw, and that is not caught.
     */
    private static void initMarkBuyRecord() {
        String purchaseMark = PreferencesUtil.getString(HlgApplication.getApp(), "mMarkBuyRecordList");
        if (!StringUtil.isEmpty(purchaseMark)) {
            String[] strings = purchaseMark.split(",");
            for (String mark : strings) {
                mMarkBuyRecordList.add(Integer.parseInt(mark));
            }
        }
    }

    /**
     * Parses the same comma-separated format as initMarkBuyRecord, but into mTemBuyRecordList.
     */
    private static void initTemBuyRecord() {
        String purchaseTem = PreferencesUtil.getString(HlgApplication.getApp(), "mTemBuyRecordList");
        if (!StringUtil.isEmpty(purchaseTem)) {
            String[] strings = purchaseTem.split(",");
            for (String s : strings) {
                mTemBuyRecordList.add(Integer.parseInt(s));
            }
        }
    }

    /****
     * 根据文件最后修改日期降序排序
     *
     * @param pFiles
     *            文件组
     * @return 降序排序后的文件列表
     */
    private static List<File> sortFilesBy(File[] pFiles) {
        // Arrays.asList is backed by the array, so sorting the list also reorders pFiles.
        List<File> list = Arrays.asList(pFiles);
        Collections.sort(list, new Comparator<File>() {
            public int compare(File file, File newFile) {
                // Reversed arguments give descending order: modification times 100, 300 and 200
                // sort to 300, 200, 100.
                return Long.compare(newFile.lastModified(), file.lastModified());
            }
        });
        return list;
    }
}
