/*
 * Builds the set of field names the copy must not carry from source to target and stores it on the
 * context, where SrcCopyProjectHeadData reads it. The fixed part covers ids, parent links,
 * statuses, workflow nodes, audit fields, numbering, sequence numbers and scheduling dates.
 * Source-tracking fields are added as well unless issource is "2" or "3".
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.HashSet;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 获取排除字段
 **/
public class SrcCopyCompGetExcludedFields implements IExtPluginHandler {

    /** 序列号 **/
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
    	getExcludedFields(context);
    }

    /**
     * 排除字段获取
     */
    protected void getExcludedFields(ExtPluginContext context){
        //1、系统字段、流程、状态等无需处理的字段
        Set<String> excludedFields = new HashSet<>(32);
        // Names are plain property keys, so each one is skipped wherever a head or entry property
        // has that name.
        excludedFields.add("id");
        excludedFields.add("parentid");
        excludedFields.add("entryparentid");
        excludedFields.add("enrollparentid");
        excludedFields.add("projectf7");
        excludedFields.add("currentnode");
        excludedFields.add("currentnodename");
        excludedFields.add("pentitykey");
        excludedFields.add("pbizstatus");
        excludedFields.add("pbillstatus");
        excludedFields.add("entrystatus");
        excludedFields.add("billstatus");
        excludedFields.add("bidstatus");
        excludedFields.add("bizstatus");
        excludedFields.add("costdetail");
        excludedFields.add("creator");
        excludedFields.add("createtime");
        excludedFields.add("modifier");
        excludedFields.add("modifytime");
        excludedFields.add("auditor");
        excludedFields.add("auditdate");
        excludedFields.add("cfmstatus");
        excludedFields.add("cfm");
        excludedFields.add("cfmdate");
        excludedFields.add("fseq");
        excludedFields.add("seq");
        excludedFields.add("template");
        excludedFields.add("billno");
        excludedFields.add("openstatus");
        excludedFields.add("projectcreator");
        excludedFields.add("projectcreatetime");
        excludedFields.add("isspecial");
        excludedFields.add("billdate");
        excludedFields.add("isbidnotice");
        excludedFields.add("isendnotice");
        excludedFields.add("isneedinvite");
        excludedFields.add("isneedinvite2");
        excludedFields.add("negscheme");
        excludedFields.add("agent");
        excludedFields.add("agenttype");
        excludedFields.add("replydate");
        excludedFields.add("stopbiddate");
        excludedFields.add("opendate");
        excludedFields.add("scorer");
        excludedFields.add("expertcount");
        excludedFields.add("sumscore");
        excludedFields.add("ischanged");
        excludedFields.add("datefrom");
        excludedFields.add("dateto");
        excludedFields.add("proscheme");
        excludedFields.add("qfilter");
        // Version is excluded here; SrcProjectCopyService passes the source version separately
        // through the param map.
        excludedFields.add("version");
        
        //2、特殊组件字段的处理
        String isSource = PdsCommonUtils.object2String(context.getParamMap().get("issource"), "");
        
        // SrcProjectCopyService sets issource to "", so a copy started there always excludes the
        // source fields below.
        if(!"2".equals(isSource) && !"3".equals(isSource)){
            //issource 不为2、3时排除来源相关字段
            excludedFields.add("source");
            excludedFields.add("scene");
            excludedFields.add("srcbilltype");
            excludedFields.add("srcbillno");
            excludedFields.add("srcbillid");
            excludedFields.add("srcentryid");
            excludedFields.add("sourcebillid");
            excludedFields.add("sourceentryid");
        }
       
        // Replaces any set already on the context.
        context.setExcludedFields(excludedFields);
    }
}
