/*
 * Carries a list of TemplateResource entries as a ResourceList's data.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.List;

/**
 * 模板列表类
 */
public class TemplateResourceList extends ResourceList{
    public List<TemplateResource> data;
}
