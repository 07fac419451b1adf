/*
 * Carries a list of TextResource entries as a ResourceList's data.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.List;

/**
 * 文字模板类
 */
public class TextResourceList extends ResourceList{
    public List<TextResource> data;
}
