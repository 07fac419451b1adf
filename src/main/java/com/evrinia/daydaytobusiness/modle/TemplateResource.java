/*
 * Holds a template summary whose preview map is flattened into map_preview, so it can be stored as
 * a single string column. Map2Str must run before saving, and Str2Map must run after loading.
 */
package com.evrinia.daydaytobusiness.modle;

import com.lidroid.xutils.db.annotation.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 模板简单信息类
 */
@Table(name = "TemplateResource")
public class TemplateResource extends Resource{
    public int material_id;
    public Map<Integer,String> preview;
    public String map_preview;
    public int type;
    public int created_at;

    /** 将 preview 序列化为 "key=value," 形式的字符串 */
    public void Map2Str(){
        map_preview = "";
        Set<Map.Entry<Integer,String>> set = preview.entrySet();
        for (Map.Entry<Integer, String> entry : set){
            map_preview = map_preview + entry.getKey() + "=" + entry.getValue() + ",";
        }
    }

    /**
     * Rebuilds preview from map_preview: "1=a,2=b," splits into "1=a" and "2=b", because split
     * drops the trailing empty token. Keys must parse as integers, values must not contain ',' or
     * '=', and an empty string throws NumberFormatException.
     */
    public void Str2Map(){
        preview = new HashMap<>();
        String[] temp = map_preview.split(",");
        for (String aTemp : temp) {
            String [] value = aTemp.split("=");
            preview.put(Integer.parseInt(value[0]),value[1]);
        }
    }
}
